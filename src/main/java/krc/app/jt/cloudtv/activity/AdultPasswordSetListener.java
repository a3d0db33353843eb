package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import unnamed.Channel;

/**
 * Dialog button handler that stores the typed text as the adult password, then opens the pending
 * channel.
 */
class AdultPasswordSetListener implements DialogInterface.OnClickListener {
    private final Channel channel;
    private final EditText text;
    final BoxChannelActivity activity;

    AdultPasswordSetListener(BoxChannelActivity activity, EditText text, Channel channel) {
        this.activity = activity;
        this.text = text;
        this.channel = channel;
    }

    public void onClick(DialogInterface dialog, int which) {
        String password = this.text.getText().toString();
        // commit() writes synchronously, so the new password is saved before the channel opens.
        // Empty input is stored as is.
        this.activity.preferences.edit().putString("ADULT_PASSWORD", password).commit();
        if (this.activity.channelSelectListener != null) {
            this.activity.channelSelectListener.onChannelSelected(this.channel.getChannel());
            // Authorization is granted only when a listener exists to open the channel.
            this.activity.adultAuthorized = true;
        }

    }
}
