/*
 * Dialog button handler for leaving adult password setup: it reports the cancellation in the info
 * text, and it neither stores a password nor opens a channel.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.view.View;

import gv.cloudtvbox.R;

class PasswordSetupCancelListener implements DialogInterface.OnClickListener {
    final BoxChannelActivity activity;

    PasswordSetupCancelListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.infoText.setText(this.activity.getString(R.string.text_adult_password_setup_cancelled));
        this.activity.infoText.setVisibility(View.VISIBLE);
    }
}
