/*
 * Player prepared callback that hides the info text and buffering mask once the stream is ready to
 * play.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;

import unnamed.CdnPlayer;
import unnamed.PreparedCallback;

class HideOverlayListener implements PreparedCallback {
    final BoxChannelActivity activity;

    HideOverlayListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(CdnPlayer player) {
        // INVISIBLE keeps the views' layout space.
        this.activity.infoText.setVisibility(View.INVISIBLE);
        this.activity.bufferingMask.setVisibility(View.INVISIBLE);
    }
}
