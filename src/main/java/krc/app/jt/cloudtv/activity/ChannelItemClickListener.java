/*
 * Item click handler for the channel list that maps the clicked row to a Channel and forwards it
 * to the fragment's listener.
 */
package krc.app.jt.cloudtv.activity;

import android.view.View;
import android.widget.AdapterView;

import unnamed.Channel;
import unnamed.ChannelListAdapter;

class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    final ChannelListFragment fragment;

    ChannelItemClickListener(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row view carries its channel id as a String tag, and the adapter looks the channel
        // up by that id rather than by position.
        String tag = (String)view.getTag();
        Channel channel = ((ChannelListAdapter)parent.getAdapter()).findById(tag);
        // With no listener set, the click is ignored.
        if(this.fragment.listener != null) {
            this.fragment.listener.onChannelSelected(channel);
        }

    }
}
