package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the player's messages on the main thread. 33403 (the stream answered 403) is passed to the
 * error listener as info 1, -50403.
 */
class PlaybackHandler extends Handler {
	final CdnPlayer player;

	PlaybackHandler(CdnPlayer player) {
		super(Looper.getMainLooper());
		this.player = player;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 33403 && player.errorListener != null) {
			player.errorListener.onInfo(player, 1, -50403);
		}
	}
}
