/*
 * Dialog button handler that stores the typed text as the adult password and then opens the
 * channel that asked for it.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import unnamed.Channel;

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
        // The text is saved as typed, with no check here.
        String password = this.text.getText().toString();
        // commit() writes synchronously, so the password is stored before the channel opens.
        this.activity.prefs.edit().putString("ADULT_PASSWORD", password).commit();
        // Authorization is granted before the channel opens, so it plays without asking again.
        this.activity.adultVerified = true;
        this.activity.onChannelSelected(this.channel);

    }
}
