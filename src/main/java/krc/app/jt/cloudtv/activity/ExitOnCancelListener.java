/*
 * Cancelling LaunchActivity's bitrate dialog sets exitRequested and finishes the activity, so its
 * onDestroy ends the process.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {

	final LaunchActivity activity;

	ExitOnCancelListener(LaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The flag must be set before finish, because LaunchActivity's onDestroy reads it when
		// deciding whether to end the process.
		activity.exitRequested = true;
		activity.finish();
	}

}
