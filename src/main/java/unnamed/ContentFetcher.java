package unnamed;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The player's worker: takes each channel id from urlQueue, asks the server for its stream map
 * (quality to URL) with the device's access token, and hands the map to resolveStreamUrl. A 401
 * renews the token once; an id the server does not know, or a failed request, is logged and
 * skipped.
 */
class ContentFetcher extends Thread {
	final CdnPlayer player;

	ContentFetcher(CdnPlayer player) {
		super("ContentFetcher");
		this.player = player;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			String id;
			try {
				id = (String) player.urlQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				Map map = fetchStreamMap(id, true);
				if (map != null) {
					player.resolveStreamUrl(map);
				}
			} catch (Exception e) {
				Log.w("IPTVPlayer", "Stream map request failed for channel " + id, e);
			}
		}
	}

	private Map fetchStreamMap(String id, boolean mayRenew) throws Exception {
		AccessToken token = player.tokenProvider.getAccessToken();
		HttpURLConnection conn = (HttpURLConnection) new URL(
				player.channelUrl + "/streams/" + URLEncoder.encode(id, "utf-8")).openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + token.getToken());
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED && mayRenew) {
				token.refresh();
				return fetchStreamMap(id, false);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w("IPTVPlayer", String.format("No stream map for channel %s: %s", id, code));
				return null;
			}
			JSONObject json = new JSONObject(TextUtils2.readAll(conn.getInputStream()));
			Map map = new HashMap();
			for (Iterator keys = json.keys(); keys.hasNext(); ) {
				String key = (String) keys.next();
				map.put(key, json.getString(key));
			}
			return map;
		} finally {
			conn.disconnect();
		}
	}
}
