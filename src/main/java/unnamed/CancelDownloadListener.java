package unnamed;

import android.content.DialogInterface;

class CancelDownloadListener
      implements DialogInterface.OnCancelListener
{
  final UpdateHandler handler;
  
  CancelDownloadListener(UpdateHandler h)
  {
    this.handler = h;
  }
  
  public void onCancel(DialogInterface dialog)
  {
    this.handler.updater.mainHandler.sendEmptyMessage(400);
  }
}
