/*
 * Runs on its own thread and polls DownloadManager about once a second for the download whose id
 * is stored on the updater. Each pass sends the percent done to the main handler as message 1000.
 * The loop ends on success (message 200 after saving the local URI), on failure (message 401 with
 * the reason), or when the thread is interrupted by a cancel.
 */
package unnamed;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Message;

class DownloadProgressPoller
      implements Runnable
{
  final DownloadClickListener clickListener;
  
  DownloadProgressPoller(DownloadClickListener clickListener)
  {
    this.clickListener = clickListener;
  }
  
  public void run()
  {
    while (!Thread.interrupted())
    {
      Cursor cur = this.clickListener.task.updater.downloadManager.query(new DownloadManager.Query().setFilterById(this.clickListener.task.updater.downloadId));
      try
      {
        // With no row for the id, the pass is retried at once without the pause; the cursor is
        // still closed by the finally block.
        if (!cur.moveToFirst()) {
          continue;
        }
        long total = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        long progress = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        Message msg = this.clickListener.task.updater.mainHandler.obtainMessage();
        // For example, 2,500,000 of 10,000,000 bytes gives arg1 = 25.
        msg.what = 1000;
        // The total is -1 (or 0) until the download knows it; the progress shows 0 until then.
        msg.arg1 = total > 0 ? ((int)(progress * 100L / total)) : 0;
        this.clickListener.task.updater.mainHandler.sendMessage(msg);
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag, which the sleep clears, so the while check stops the loop
          // after a cancel.
          Thread.currentThread().interrupt();
        }
        // The status comes from the cursor queried at the top of this pass, before the pause.
        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL)
        {
          // The local URI is stored before message 200 is sent, because the handler reads it to
          // start the install.
          this.clickListener.task.updater.downloadUrl = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
          this.clickListener.task.updater.mainHandler.sendEmptyMessage(200);
          break;
        }
        if (status == DownloadManager.STATUS_FAILED)
        {
          int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
          Message downloadError = this.clickListener.task.updater.mainHandler.obtainMessage();
          downloadError.what = 401;
          downloadError.arg1 = reason;
          this.clickListener.task.updater.mainHandler.sendMessage(downloadError);
          
          return;
        }
      }
      finally
      {
        cur.close();
      }
    }
  }
}
