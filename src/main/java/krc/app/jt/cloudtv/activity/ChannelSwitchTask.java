/*
 * Timer task holding a collected channel number that hands it to the UI thread and starts a fresh
 * input buffer.
 */
package krc.app.jt.cloudtv.activity;

import java.util.TimerTask;

class ChannelSwitchTask extends TimerTask {
    final BoxChannelActivity activity;
    String channelNo;

    public ChannelSwitchTask(BoxChannelActivity activity, String channelNo) {
        this.activity = activity;
        this.channelNo = channelNo;
    }

    public void run() {
        // A TimerTask runs on the Timer's thread, so the view work is posted to the view's thread.
        this.activity.playerInfoView.postDelayed(new ChannelLoadRunnable(this), 1L);
        this.activity.channelInput = new StringBuilder();
    }
}
