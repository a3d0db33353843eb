/*
 * Timer task that hides the menu layout by posting HideViewRunnable, because views are not touched
 * from the Timer thread.
 */
package krc.app.jt.cloudtv.activity;

import java.util.TimerTask;

class HideViewTask extends TimerTask {
    final BoxChannelActivity activity;

    HideViewTask(BoxChannelActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.menuLayout.post(new HideViewRunnable(this));
    }
}
