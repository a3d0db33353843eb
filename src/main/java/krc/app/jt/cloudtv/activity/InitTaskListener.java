/*
 * Receives the outcome of the startup sync for the init activity. Success closes the progress
 * dialog and starts BoxChannelActivity for a result. An error shows an alert whose text depends on
 * the exception type, and the activity ends only when the user confirms it through
 * ErrorDismissListener. Cancellation finishes the activity at once.
 */
package krc.app.jt.cloudtv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import gv.cloudtvbox.R;

import java.io.IOException;

import app.iptv.cloudtv.IpTVApplication;
import app.iptv.cloudtv.UpdateCallback;

import unnamed.AuthException;

class InitTaskListener implements UpdateCallback {
    final InitHandler owner;

    InitTaskListener(InitHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        this.owner.activity.waitDialog.dismiss();
        // Request code 0 sends the result back to the init activity's onActivityResult.
        this.owner.activity.startActivityForResult(new Intent(this.owner.activity, BoxChannelActivity.class), 0);
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        this.owner.activity.waitDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
        AlertDialog dialog = builder.create();
        // An IOException and any exception other than AuthException both show the same
        // server-unavailable text.
        if(exception instanceof IOException) {
            dialog.setMessage(this.owner.activity.getResources().getString(R.string.text_server_unavailable));
        } else if(exception instanceof AuthException) {
            // For auth failures, the username from the application's cloud auth, labelled MAC, is
            // appended on a new line.
            dialog.setMessage(this.owner.activity.getResources().getString(R.string.text_auth_exception) + "\n" + "MAC: " + ((IpTVApplication)this.owner.activity.getApplication()).getCloudAuth().getUsername());
        } else {
            dialog.setMessage(this.owner.activity.getResources().getString(R.string.text_server_unavailable));
        }

        // Confirming closes the activity.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.owner.activity.getResources().getString(R.string.text_confirm), new ErrorDismissListener(this));
        dialog.show();
    }

    @Override
    public void onCancel() {
        this.owner.activity.waitDialog.dismiss();
        // killOnDestroy is set before finish().
        this.owner.activity.killOnDestroy = true;
        this.owner.activity.finish();
    }
}
