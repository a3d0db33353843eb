package unnamed;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Message;

class DownloadProgressPoller
      implements Runnable
{
  final DownloadClickListener clickListener;
  
  DownloadProgressPoller(DownloadClickListener dcl)
  {
    this.clickListener = dcl;
  }
  
  public void run()
  {
    while (!Thread.interrupted())
    {
      Cursor cur = this.clickListener.task.updater.downloadManager.query(new DownloadManager.Query().setFilterById(new long[] { this.clickListener.task.updater.downloadId }));
      try
      {
        if (!cur.moveToFirst()) {
          continue;
        }
        long total = cur.getLong(cur.getColumnIndex("total_size"));
        long progress = cur.getLong(cur.getColumnIndex("bytes_so_far"));
        Message msg = this.clickListener.task.updater.mainHandler.obtainMessage();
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
          Thread.currentThread().interrupt();
        }
        int status = cur.getInt(cur.getColumnIndex("status"));
        if (status == 8)
        {
          this.clickListener.task.updater.downloadUrl = cur.getString(cur.getColumnIndex("local_uri"));
          this.clickListener.task.updater.mainHandler.sendEmptyMessage(200);
          break;
        }
        if (status == 16)
        {
          int reason = cur.getInt(cur.getColumnIndex("reason"));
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
