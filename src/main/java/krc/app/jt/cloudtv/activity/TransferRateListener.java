/*
 * Player error callback used only for debug logging: when the activity's debug flag is set, it
 * logs the new transfer rate carried in extra.
 */
package krc.app.jt.cloudtv.activity;

import android.util.Log;

import unnamed.CdnPlayer;
import unnamed.ErrorCallback;

class TransferRateListener implements ErrorCallback {
    final BoxChannelActivity activity;

    TransferRateListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(CdnPlayer player, int what, int extra) {
        // 901 reports a changed transfer rate in extra
        if (what == 901 && this.activity.debug) {
            Log.d("BoxChannelActivity: ", "Transfer rate changed: " + extra);
        }

    }
}
