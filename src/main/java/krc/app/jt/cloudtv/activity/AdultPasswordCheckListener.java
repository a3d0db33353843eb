package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import gv.cloudtvbox.R;

import unnamed.Channel;

/**
 * Opens the pending channel when the typed text equals the stored adult password.
 */
class AdultPasswordCheckListener implements DialogInterface.OnClickListener {
    private final Channel channel;

    final BoxChannelActivity activity;
    private final EditText text;

    AdultPasswordCheckListener(BoxChannelActivity activity, EditText text, Channel channel) {
        this.activity = activity;
        this.text = text;
        this.channel = channel;
    }

    public void onClick(DialogInterface dialog, int which) {
        String password = this.text.getText().toString();
        // The comparison is exact and case-sensitive.
        if(this.activity.preferences.getString("ADULT_PASSWORD", "").equals(password)) {
            // Without a listener, a correct password neither opens the channel nor grants
            // authorization.
            if(this.activity.channelSelectListener != null) {
                this.activity.channelSelectListener.onChannelSelected(this.channel.getChannel());
                this.activity.adultAuthorized = true;
            }
        } else {
            // A wrong password only shows an error; the dialog is not reopened.
            this.activity.messageView.setText(this.activity.getString(R.string.home_dialog_pw_error));
            this.activity.messageView.setVisibility(0);
        }

    }
}
