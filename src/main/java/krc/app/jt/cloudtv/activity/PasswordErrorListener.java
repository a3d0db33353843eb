/*
 * Dialog button handler that shows the wrong-password message in the activity's info text without
 * opening any channel.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.view.View;

import gv.cloudtvbox.R;

class PasswordErrorListener implements DialogInterface.OnClickListener {
    final BoxChannelActivity activity;

    PasswordErrorListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.infoText.setText(this.activity.getString(R.string.home_dialog_pw_error));
        // The text stays shown until another handler hides infoText.
        this.activity.infoText.setVisibility(View.VISIBLE);
    }
}
