/*
 * Turns cancelling the download progress dialog into message 400, which stops polling and removes
 * the download.
 */
package unnamed;

import android.content.DialogInterface;

class CancelDownloadListener
      implements DialogInterface.OnCancelListener
{
  final UpdateHandler handler;
  
  CancelDownloadListener(UpdateHandler handler)
  {
    this.handler = handler;
  }
  
  public void onCancel(DialogInterface dialog)
  {
    this.handler.updater.mainHandler.sendEmptyMessage(400);
  }
}
