/*
 * Focus listener that swaps a view's background between a highlight color when focused and a
 * darker one otherwise.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;

class FocusHighlightListener implements View.OnFocusChangeListener {
    final BoxChannelActivity activity;

    FocusHighlightListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Colors are ARGB ints with alpha in the high byte, so both backgrounds are partly
            // transparent.
            view.setBackgroundColor(0x900066FF);
        } else {
            view.setBackgroundColor(0x80000000);
        }

    }
}
