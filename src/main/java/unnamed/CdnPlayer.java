/*
 * Plays a channel stream on a SurfaceView through an Android MediaPlayer. The constructor
 * registers a surface callback, starts and binds an external node service when its package is
 * installed, and starts a ContentFetcher worker thread. enqueueUrl leaves only the newest URL in a
 * one-slot queue. resolveStreamUrl takes a map of quality variants, picks one, follows a single
 * HTTP redirect, and prepares the player through a local StreamProxy or, once nodeService is set,
 * through a URL that service resolves.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CdnPlayer {
	private static boolean lowPowerDevice = false;

	static {
		// Runs once when the class loads. lowPowerDevice is set only when EfuseReader returns an
		// id that starts with the prefix 00100.
		LibraryLoader.load("1");

		if (EfuseReader.getDeviceId() != null && EfuseReader.getDeviceId().startsWith("00100")) {
			lowPowerDevice = true;
		}
	}

	public final SurfaceView surfaceView;
	
	private boolean preferLowDefinition;
	
	private final int bufferSize;

	final AuthClient tokenProvider;
	
	final String channelUrl;

	MediaPlayer mediaPlayer;

	BufferingCallback streamResolver;

	PreparedCallback statusListener;

	InfoCallback errorListener;

	CompletionCallback progressListener;

	ErrorCallback bufferingListener;

	boolean debug;

	Timer timer;

	final BlockingQueue urlQueue = new ArrayBlockingQueue(1);

	final AtomicBoolean prepared = new AtomicBoolean(false);
	
	private Context context;

	private boolean tcpMode;

	StreamProxy proxyServer;
	
	private int counter = 0;
	String lastUrl = null;
	
	NodeService nodeService = null;

	/**
	 * Scans every installed application for an exact package-name match. The constructor calls it
	 * on the constructing thread.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
	    PackageManager pm = context.getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(packagename)) 
	        	return true;
	    }
	    return false;
	}
	
	
	private ServiceConnection serviceConnection = new BoundServiceConnection(this);
	
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	@SuppressLint("NewApi")
	public void enqueueUrl(String url) {
		// Clearing and adding under the queue's lock replaces any pending URL. Without the clear,
		// add on the full one-slot queue would throw IllegalStateException.
		synchronized (urlQueue) {
			urlQueue.clear();

			urlQueue.add(url);
		}
	}

	public void setErrorListener(InfoCallback errorListener) {
		this.errorListener = errorListener;
	}

	public void setBufferingListener(ErrorCallback bufferingListener) {
		this.bufferingListener = bufferingListener;
	}

	public void setStatusListener(PreparedCallback statusListener) {
		this.statusListener = statusListener;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void pause() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	private Thread worker;

	/**
	 * Only the exact string TCP turns TCP mode on; null, tcp or anything else turns it off. The
	 * mode applies to the next proxy that resolveStreamUrl creates.
	 */
	public void setTransport(String transport) {
		if ("TCP".equals(transport))
			tcpMode = true;
		else
			tcpMode = false;
	}

	/**
	 * Stops the player only if it is playing and shuts down the proxy, but keeps the MediaPlayer.
	 * A stopped player must be prepared again before start can play it.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
		if (proxyServer != null) {
			proxyServer.shutdown();
			proxyServer = null;
		}
	}

	/**
	 * Nulling mediaPlayer here makes a later resolveStreamUrl stop before preparing. The service
	 * is stopped and unbound only when nodeService is non-null; a RemoteException from stop is
	 * printed, and unbinding still goes ahead.
	 */
	public void release() {
		if (timer != null)
			timer.cancel();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (proxyServer != null) {
			proxyServer.shutdown();
			proxyServer = null;
		}
		if (worker != null) {
			worker.interrupt();
		}

		if (nodeService != null) {
			try {
				nodeService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			context.unbindService(serviceConnection);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	protected CdnPlayer(Context context, String channelUrl,
			AuthClient tokenProvider, SurfaceView surfaceView, final int bufferSize, boolean preferLowDefinition) {
		super();
		this.context = context;
		this.surfaceView = surfaceView;
		this.bufferSize = bufferSize;
		this.tokenProvider = tokenProvider;
		this.channelUrl = channelUrl;
		this.preferLowDefinition = preferLowDefinition;

		SurfaceHolder holder = surfaceView.getHolder();

		holder.addCallback(new SurfaceCallback(this));

		// The service is started as well as bound, so it keeps running on its own after
		// unbindService. Its intents name the package, as Android 5 and later require.
		if (CdnPlayer.isPackageInstalled(context, "um.cdn.link8")) {
			context.startService(new Intent("um.cdn.link8.NodeService").setPackage("um.cdn.link8"));
			context.bindService(new Intent("um.cdn.link8.NodeService").setPackage("um.cdn.link8"), serviceConnection, Context.BIND_AUTO_CREATE);
		}

		worker = new ContentFetcher(this);
		worker.start();
	}

	private Handler handler = new PlaybackHandler(this);

	/**
	 * Picks the URL from the map keys ld, sd and hd. With preferLowDefinition the order is ld, sd,
	 * hd, otherwise hd, sd, ld, so a map holding only sd yields its sd entry either way. If no key
	 * is found, the method only logs in debug mode.
	 */
	void resolveStreamUrl(Map map) {

		String url = null;
		
		if (preferLowDefinition) {
			url = (String) map.get("ld");

			if (url == null) {
				url = (String) map
						.get("sd");
			}

			if (url == null) {
				url = (String) map
						.get("hd");
			}

		} else {

			url = (String) map.get("hd");

			if (url == null) {
				url = (String) map
						.get("sd");
			}

			if (url == null) {
				url = (String) map
						.get("ld");
			}
		}

		if (url != null) {

			HttpURLConnection http = null;

			try {
				http = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are not followed automatically. For 302, 303 and 307 the Location
				// header replaces url, one hop only. A 403 posts message 33403 to handler and
				// returns. Any exception is printed, leaving url unchanged, and preparation goes
				// on.
				http.setInstanceFollowRedirects(false);
				if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
						|| http.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
						|| http.getResponseCode() == 307) {
					url = http.getHeaderField("Location");

				} else if (http.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					handler.sendEmptyMessage(33403);
								
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (http != null)
					http.disconnect();
			}

			if (debug)
				Log.d("IPTVPlayer", String.format(
						"Preparing player for url %s", url));
			if (mediaPlayer == null) {
				if (debug)
					Log.d("IPTVPlayer",
							"Mediaplayer is gone, stop preparing player.");
				return;
			}
			
			if (nodeService == null) {
			try {
				// reset returns the player to its idle state, the only state in which
				// setDataSource is allowed. prepareAsync then finishes asynchronously.
				mediaPlayer.reset();
				// A proxy left from an earlier preparation, such as a paused channel's, is shut down.
				if (proxyServer != null)
					proxyServer.shutdown();
				proxyServer = new StreamProxy("127.0.0.1", 8128, new URL(url));
				if (tcpMode)
					proxyServer.setTransport("TCP");
				mediaPlayer.setDataSource(proxyServer.getAddress());
				mediaPlayer.prepareAsync();
				if (timer != null)
					timer.cancel();
			} catch (Exception e) {
				if (debug)
					Log.w("IPTVPlayer", e);
			}

		} else {
					
			try {
				mediaPlayer.reset();
				// With the node service bound, the chosen URL is handed to it, and the player
				// opens whatever URL it returns, with no local proxy.
				url = nodeService.resolveUrl(url);
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				if (timer != null)
					timer.cancel();
			} catch (Exception e) {
				if (debug)
					Log.w("IPTVPlayer", e);
			}	
			
			
			}
		} else {
			if (debug)
				Log.w("IPTVPlayer", "Preparing player, but url is null");

		}
	}

}
