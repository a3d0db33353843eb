/*
 * Handler bound to the given Looper that turns message code 7326 into a call to the activity's
 * tuneSavedChannel.
 */
package krc.app.jt.cloudtv.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ActivityHandler extends Handler {
    final BoxChannelActivity activity;

    /**
     * The looper decides which thread handleMessage runs on, and so which thread calls into the
     * activity.
     */
    public ActivityHandler(BoxChannelActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        switch(message.what) {
            // Tune the saved channel, or the first one
            case 7326:
                this.activity.tuneSavedChannel();
            default:
                super.handleMessage(message);
        }
    }
}
