/*
 * Button handler for the startup error dialog that closes the dialog and ends the init activity.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener {
    final InitTaskListener owner;

    ErrorDismissListener(InitTaskListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The flag is raised first, so it is in place by the time finish() leads to the activity's
        // destruction.
        this.owner.owner.activity.killOnDestroy = true;
        this.owner.owner.activity.finish();
    }
}
