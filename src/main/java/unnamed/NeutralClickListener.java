package unnamed;

import android.content.DialogInterface;

class NeutralClickListener
        implements DialogInterface.OnClickListener
{
    final UpdateHandler handler;

    NeutralClickListener(UpdateHandler h)
    {
        this.handler = h;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
