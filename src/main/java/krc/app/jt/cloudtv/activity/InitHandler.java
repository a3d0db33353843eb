/*
 * Handler that runs startup when a message arrives. It swaps the loading dialog for a cancelable
 * progress dialog and starts a PlanSyncTask that reports to InitTaskListener. The dialog's dismiss
 * listener cancels that task, so dismissing the dialog, including by back press, stops the sync.
 */
package krc.app.jt.cloudtv.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.iptv.cloudtv.PlanSyncTask;
import gv.cloudtvbox.R;

class InitHandler extends Handler {
    final InitBoxChannelActivity activity;

    InitHandler(InitBoxChannelActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        // Any message triggers the same work; message.what is not read.
        this.activity.loadingDialog.dismiss();
        this.activity.waitDialog = new ProgressDialog(this.activity);
        this.activity.waitDialog.setCancelable(true);
        this.activity.waitDialog.setMessage(this.activity.getString(R.string.text_init_data));
        this.activity.waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.activity.waitDialog.setOnDismissListener(new InitDismissListener(this));
        this.activity.waitDialog.show();
        // The task is stored on the activity so the dismiss listener can reach it.
        this.activity.authenticator = new PlanSyncTask(this.activity, this.activity.waitDialog, new InitTaskListener(this));
        // executeOnExecutor is only available from API 11
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread pool executor lets this task run alongside other AsyncTasks, which
            // execute() would run one at a time from API 11 on.
            this.activity.authenticator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            this.activity.authenticator.execute();
        }

    }
}
