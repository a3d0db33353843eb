/*
 * Player info callback that shows a forbidden-access message in the activity's info text for one
 * what/extra pair and ignores every other event.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;

import gv.cloudtvbox.R;

import unnamed.CdnPlayer;
import unnamed.InfoCallback;

class HttpErrorListener implements InfoCallback {
    final BoxChannelActivity activity;

    HttpErrorListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInfo(CdnPlayer player, int what, int extra) {
        // -50403 is shown as an HTTP forbidden response
        if (what == 1 && extra == -50403) {
            // The text stays visible until something hides infoText again, such as
            // HideOverlayListener on the next prepare.
            this.activity.infoText.setText(this.activity.getString(R.string.text_http_forbidden));
            this.activity.infoText.setVisibility(View.VISIBLE);
        }

    }
}
