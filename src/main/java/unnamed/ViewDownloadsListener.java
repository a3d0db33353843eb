/*
 * Handles Ok on the insufficient-space dialog by opening the system downloads list, where space
 * can be freed. NEW_TASK lets a non-activity context start it.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;

class ViewDownloadsListener
      implements DialogInterface.OnClickListener
{
  final UpdateHandler handler;
  
  ViewDownloadsListener(UpdateHandler handler)
  {
    this.handler = handler;
  }
  
  public void onClick(DialogInterface dialog, int which) // display download manager
  {
    Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.handler.updater.context.startActivity(intent);
  }
}
