/*
 * Dismiss listener for the init progress dialog that cancels the running sync task, if there is
 * one, when the dialog goes away.
 */
package krc.app.jt.cloudtv.activity;

import android.content.DialogInterface;

class InitDismissListener implements DialogInterface.OnDismissListener {
    final InitHandler owner;

    InitDismissListener(InitHandler owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        if(this.owner.activity.authenticator != null) {
            // cancel(true) also interrupts the task's worker thread if it is running.
            this.owner.activity.authenticator.cancel(true);
        }

    }
}
