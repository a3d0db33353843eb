/*
 * Ties the MediaPlayer's life to the surface: a new one is made with each new surface and released
 * when the surface goes, so player.mediaPlayer is null while there is no surface.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Creates the player's MediaPlayer on the new surface and releases it with the surface. The media
 * player's prepared, info and error events go to the player's statusListener, bufferingListener
 * and errorListener.
 */
class SurfaceCallback implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
	final CdnPlayer player;

	SurfaceCallback(CdnPlayer player) {
		this.player = player;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		player.mediaPlayer = mediaPlayer;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player.mediaPlayer != null) {
			player.mediaPlayer.release();
			// Cleared so later calls do not reach a released player.
			player.mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The flag is set before start and the listener, so the listener's code already sees the
		// stream as prepared.
		player.prepared.set(true);
		mediaPlayer.start();
		if (player.statusListener != null) {
			player.statusListener.onPrepared(player);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (player.bufferingListener != null) {
			player.bufferingListener.onError(player, what, extra);
		}
		// True marks the event as handled.
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (player.errorListener != null) {
			player.errorListener.onInfo(player, what, extra);
		}
		// Returning true keeps the MediaPlayer from calling its completion listener after the
		// error.
		return true;
	}
}
