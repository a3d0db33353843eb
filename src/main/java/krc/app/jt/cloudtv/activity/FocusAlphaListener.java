/*
 * Focus listener that dims a view to half opacity when it loses focus and restores full opacity
 * when it gains focus.
 */
package krc.app.jt.cloudtv.activity;

import android.os.Build;
import android.view.View;

class FocusAlphaListener implements View.OnFocusChangeListener {
    final BoxChannelActivity activity;

    FocusAlphaListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // setAlpha is only available from API 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On older APIs the view keeps its opacity on both events.
            if (!hasFocus) {
                view.setAlpha(0.5F);
            } else {
                view.setAlpha(1.0F);
            }
        }

    }
}
