/*
 * Starts InitBoxChannelActivity and finishes the launch screen without writing the bitrate flag.
 * That key stays removed, so initPlayer reads it as false and does not prefer low definition.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.content.Intent;

class StandardBitrateListener implements DialogInterface.OnClickListener {

	final LaunchActivity activity;

	StandardBitrateListener(LaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity,	InitBoxChannelActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
