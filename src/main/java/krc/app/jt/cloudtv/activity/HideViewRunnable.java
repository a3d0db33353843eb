/*
 * Runnable that hides the activity's menu layout; HideViewTask posts it to the layout's thread.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;

class HideViewRunnable implements Runnable {
    final HideViewTask task;

    HideViewRunnable(HideViewTask task) {
        this.task = task;
    }

    public void run() {
        this.task.activity.menuLayout.setVisibility(View.INVISIBLE);
    }
}
