/*
 * Callback through which a list reports the channel the user picked.
 */
package krc.app.jt.cloudtv.activity;

import unnamed.Channel;

public interface ChannelSelectListener {
    void onChannelSelected(Channel channel);
}
