/*
 * Dialog button handler that finishes the activity, whichever button it is attached to.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;

class CloseActivityListener implements DialogInterface.OnClickListener {
    final BoxChannelActivity activity;

    CloseActivityListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
