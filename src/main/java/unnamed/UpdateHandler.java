/*
 * Runs the download UI on the updater's main looper, driven by message codes from the listeners
 * and the poller. 100 opens the progress dialog and 1000 updates it. 200 launches the installer
 * for the downloaded file, 400 cancels the download, and 401 reports a failure, using arg1 as the
 * DownloadManager reason. Every code except 100 uses the progress dialog that 100 created, so 100
 * must arrive first.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

class UpdateHandler
      extends Handler
{
  final ApkDownloader updater;
  
  UpdateHandler(ApkDownloader updater, Looper looper)
  {
    super(looper);
    this.updater = updater;
  }
  
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    default: 
      break;
    // Cancelling this dialog sends message 400 through CancelDownloadListener.
    case 100: 
      this.updater.progressDialog = new ProgressDialog(this.updater.context);
      this.updater.progressDialog.setMessage("Downloading...");
      this.updater.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.updater.progressDialog.setOnCancelListener(new CancelDownloadListener(this));
      if (!(this.updater.context instanceof Activity)) {
        // system alert window, needed when not shown from an activity
        this.updater.progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      this.updater.progressDialog.show();
      break;
    case 1000: 
      this.updater.progressDialog.setProgress(msg.arg1);
      break;
    // Opens the downloaded file with the APK MIME type so the system installer handles it.
    // NEW_TASK lets a non-activity context start the activity.
    case 200: 
      this.updater.progressDialog.dismiss();
      Log.d(ApkDownloader.TAG, "Install apk: " + this.updater.downloadUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(this.updater.downloadUrl), "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.updater.context.startActivity(intent);
      break;
    // Interrupting ends the polling loop. DownloadManager.remove stops the download and deletes
    // any partial or complete file.
    case 400: 
      this.updater.progressDialog.dismiss();
      this.updater.downloadThread.interrupt();
      this.updater.downloadManager.remove(this.updater.downloadId);
      break;
    case 401: 
      this.updater.progressDialog.dismiss();
      this.updater.downloadManager.remove(this.updater.downloadId);
      // Reason 1006 gets the insufficient-space dialog; any other reason gets a generic error that
      // shows the reason number.
      switch (msg.arg1)
      {
      default: 
        AlertDialog errorDialog = new AlertDialog.Builder(this.updater.context)
          .setTitle(ResourceStrings.title_error)
          .setMessage(this.updater.context.getString(ResourceStrings.unhandled_error_message, msg.arg1))
          .setNeutralButton("OK", new NeutralClickListener(this))
          .create();
        if (!(this.updater.context instanceof Activity)) {
          errorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        errorDialog.show();
        break;
      case 1006: 
        AlertDialog alertDialog = new AlertDialog.Builder(this.updater.context)
            .setTitle(ResourceStrings.insufficient_space_title)
            .setMessage(ResourceStrings.insufficient_space_message)
            .setPositiveButton("Ok", new ViewDownloadsListener(this))
            .setNegativeButton("Cancel", new NegativeClickListener(this))
            .create();
        if (!(this.updater.context instanceof Activity)) {
          alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alertDialog.show();
      }
      break;
    }
    super.handleMessage(msg);
  }
}
