/*
 * UI-thread step of a channel switch by number: it clears the player info text and selects the
 * channel with the entered number.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;

import unnamed.Channel;

class ChannelLoadRunnable implements Runnable {
    final ChannelSwitchTask task;

    ChannelLoadRunnable(ChannelSwitchTask task) {
        this.task = task;
    }

    public void run() {
        this.task.activity.playerInfoView.setText("");
        this.task.activity.playerInfoView.setVisibility(View.INVISIBLE);
        // The number is matched against the list adapter; if no channel has that number, nothing
        // is selected and only the info view is cleared.
        Channel channel = this.task.activity.channelListFragment.getAdapter().findByChannelNo(this.task.channelNo);
        if(channel != null) {
            BoxChannelActivity.selectChannel(this.task.activity, channel.getId());
        }

    }
}
