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
  
  DownloadClickListener(UpdateCheckTask paramUpdateCheckTask, UpdateInfo paramUpdateInfo)
  {
    this.task = paramUpdateCheckTask;
    this.update = paramUpdateInfo;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    if (task.updater.completionListener != null) {
      task.updater.completionListener.onCompletion(task.updater);
    }
    Uri downloadUri = Uri.parse(this.update.url);
    DownloadManager.Request req = new DownloadManager.Request(downloadUri);
    File dstUri = task.updater.uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadUri.getLastPathSegment());
    if (!dstUri.getParentFile().exists()) {
      dstUri.getParentFile().mkdirs();
    }
    req.setDestinationUri(Uri.fromFile(dstUri));
    task.updater.downloadId = task.updater.downloadManager.enqueue(req);
    task.updater.mainHandler.sendEmptyMessage(100);
    task.updater.downloadThread = new Thread(new DownloadProgressPoller(this));
    task.updater.downloadThread.start();
  }
}
