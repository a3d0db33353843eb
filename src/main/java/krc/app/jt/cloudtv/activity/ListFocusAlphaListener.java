/*
 * Focus listener for list views that dims the list to half opacity when focus leaves it and
 * restores full opacity when focus returns.
 */
package krc.app.jt.cloudtv.activity;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

class ListFocusAlphaListener implements View.OnFocusChangeListener {
    final BoxChannelActivity activity;

    ListFocusAlphaListener(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // The cast throws ClassCastException if this listener is attached to anything but a
        // ListView.
        ListView listView = (ListView)view;
        // setAlpha is only available from API 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!hasFocus) {
                listView.setAlpha(0.5F);
            } else {
                listView.setAlpha(1.0F);
            }
        }

    }
}
