package krc.app.jt.cloudtv.activity;

import java.util.TimerTask;

/**
 * Hands the stored string to the player's enqueueUrl from the Timer thread, and loads the program
 * guide of the channel with that number.
 */
class DelayedActionTask extends TimerTask {
    final BoxChannelActivity activity;
    private String channelNo;

    public DelayedActionTask(BoxChannelActivity activity, String channelNo) {
        this.activity = activity;
        this.channelNo = channelNo;
    }

    public void run() {
        this.activity.player.enqueueUrl(this.channelNo);
        this.activity.channelDetailFragment.loadDetail(this.channelNo);
    }
}
