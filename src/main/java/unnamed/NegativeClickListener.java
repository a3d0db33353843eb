/*
 * Listener for Cancel on the insufficient-space dialog; it does nothing beyond the dialog's own
 * dismissal.
 */
package unnamed;

import android.content.DialogInterface;

class NegativeClickListener
        implements DialogInterface.OnClickListener
{
    final UpdateHandler handler;

    NegativeClickListener(UpdateHandler handler)
    {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
