/*
 * Handles Ok on the update dialog by starting the APK download through DownloadManager. It then
 * tells the main handler to show progress and starts a polling thread.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

class DownloadClickListener
      implements DialogInterface.OnClickListener
{
  final UpdateCheckTask task;
  private final UpdateInfo update;
  
  DownloadClickListener(UpdateCheckTask task, UpdateInfo update)
  {
    this.task = task;
    this.update = update;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    if (task.updater.completionListener != null) {
      task.updater.completionListener.onCompletion(task.updater);
    }
    Uri downloadUri = Uri.parse(this.update.url);
    DownloadManager.Request req = new DownloadManager.Request(downloadUri);
    // The file goes in the public Downloads directory, named after the URL's last path segment;
    // uniqueFile picks the final name.
    File destination = task.updater.uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadUri.getLastPathSegment());
    if (!destination.getParentFile().exists()) {
      destination.getParentFile().mkdirs();
    }
    req.setDestinationUri(Uri.fromFile(destination));
    // The id is kept on the updater, because the poller queries by it and cancel and failure
    // remove it.
    task.updater.downloadId = task.updater.downloadManager.enqueue(req);
    // Message 100 is queued before the poller starts, so the progress dialog exists before the
    // first progress message 1000 reaches the same queue.
    task.updater.mainHandler.sendEmptyMessage(100);
    task.updater.downloadThread = new Thread(new DownloadProgressPoller(this));
    task.updater.downloadThread.start();
  }
}
