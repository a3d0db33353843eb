/*
 * Opens SettingActivity for a result with request code 34567. BoxChannelActivity's
 * onActivityResult matches that code, then reapplies the transport setting and replays the
 * selected channel.
 */
package krc.app.jt.cloudtv.activity;

import android.content.Intent;
import android.view.View;

class SettingClickListener implements View.OnClickListener {

	final BoxChannelActivity activity;

	SettingClickListener(BoxChannelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity,SettingActivity.class);
		activity.startActivityForResult(intent,34567);
	}
}
