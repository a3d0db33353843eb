package unnamed;

import android.content.DialogInterface;

class NegativeClickListener
        implements DialogInterface.OnClickListener
{
    final UpdateHandler handler;

    NegativeClickListener(UpdateHandler h)
    {
        this.handler = h;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
