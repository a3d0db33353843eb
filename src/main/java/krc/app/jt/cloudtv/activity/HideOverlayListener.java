package krc.app.jt.cloudtv.activity;

import unnamed.CdnPlayer;
import unnamed.PreparedCallback;

/**
 * Once the stream is prepared, hides the message and status views.
 */
class HideOverlayListener implements PreparedCallback {
    final BoxChannelActivity activity;

    HideOverlayListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(CdnPlayer player) {
        // 4 is View.INVISIBLE, so the views keep their layout space.
        this.activity.infoText.setVisibility(4);
        this.activity.bufferingMask.setVisibility(4);
    }
}
