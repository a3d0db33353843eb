package unnamed;

import android.content.DialogInterface;

/**
 * Cancel button of the update dialog: the update is declined and nothing is downloaded.
 */
class DeclineUpdateListener
      implements DialogInterface.OnClickListener
{
  final UpdateCheckTask task;

  DeclineUpdateListener(UpdateCheckTask task)
  {
    this.task = task;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
