/*
 * Stores the low-bitrate flag as true, then starts InitBoxChannelActivity and finishes the launch
 * screen. exitRequested stays false, so the process keeps running.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.content.Intent;

class LowBitrateListener implements DialogInterface.OnClickListener {

	final LaunchActivity activity;

	LowBitrateListener(LaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// commit makes the flag durable before the next activity starts; BoxChannelActivity later
		// reads it in initPlayer.
		activity.prefs.edit().putBoolean("VIDEO_QUALITY_PREFER_LOW", true).commit();
		Intent intent = new Intent(activity, InitBoxChannelActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
