/*
 * Listener for OK on the unhandled-download-error dialog; it does nothing beyond the dialog's own
 * dismissal.
 */
package unnamed;

import android.content.DialogInterface;

class NeutralClickListener
        implements DialogInterface.OnClickListener
{
    final UpdateHandler handler;

    NeutralClickListener(UpdateHandler handler)
    {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
