/*
 * Dialog button handler that checks the typed text against the adult password stored in the
 * activity's preferences. On a match it opens the channel; otherwise it shows a password error in
 * the activity's info text.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import gv.cloudtvbox.R;

import unnamed.Channel;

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
        // The text is read when the button is clicked, not when the dialog is built.
        String password = this.text.getText().toString();
        if(this.activity.prefs.getString("ADULT_PASSWORD", "").equals(password)) {
            // Authorization is granted before the channel opens, so it plays without asking again.
            this.activity.adultVerified = true;
            this.activity.onChannelSelected(this.channel);
        } else {
            // On a mismatch the channel is not opened and adultVerified is left as it was.
            this.activity.infoText.setText(this.activity.getString(R.string.home_dialog_pw_error));
            this.activity.infoText.setVisibility(View.VISIBLE);
        }

    }
}
