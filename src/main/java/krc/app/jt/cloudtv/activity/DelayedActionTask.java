package krc.app.jt.cloudtv.activity;

import java.util.TimerTask;

/**
 * Hands the stored string to the player's enqueueUrl from the Timer thread, and loads the program
 * guide of the channel with that number.
 */
class DelayedActionTask extends TimerTask {
    final BoxChannelActivity activity;
    private String channelId;

    public DelayedActionTask(BoxChannelActivity activity, String channelId) {
        this.activity = activity;
        this.channelId = channelId;
    }

    public void run() {
        this.activity.player.enqueueUrl(this.channelId);
        this.activity.channelDetailFragment.loadDetail(this.channelId);
    }
}
