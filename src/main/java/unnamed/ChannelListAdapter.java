/*
 * Reads every row of the channels table once, in the constructor, sorted by channel_no cast to an
 * integer so 9 comes before 10. Later changes to the table show only in a new adapter. getView
 * shows number and name, and the lookups search the same list in order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import krc.app.jt.cloudtv.db.IpTVContentProvider;

/**
 * The stored channels in number order. Each row view's tag is its channel's id.
 */
public class ChannelListAdapter extends BaseAdapter {
	private final Context context;
	private final List<Channel> channels = new ArrayList<Channel>();

	public ChannelListAdapter(Context context) {
		this.context = context;
		Cursor c = context.getContentResolver().query(IpTVContentProvider.CAT_CHANNELS_URI,
				new String[]{"_id", "channel_no", "title", "category"}, null, null, "CAST(channel_no AS INTEGER)");
		// A null cursor leaves the list empty.
		if (c != null) {
			while (c.moveToNext()) {
				channels.add(new Channel(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
			}
			c.close();
		}
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; the channel id is kept in the row's tag instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		Channel channel = channels.get(position);
		row.setText(channel.getNumber() + "  " + channel.getName());
		// Set on every call, so a recycled row never keeps the tag of the channel it showed
		// before.
		row.setTag(channel.getId());
		return row;
	}

	/**
	 * Returns the position of the channel with this id, or -1.
	 */
	public int indexOfId(String id) {
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public Channel findById(String id) {
		int index = indexOfId(id);
		return index < 0 ? null : channels.get(index);
	}

	public Channel findByChannelNo(String number) {
		for (Channel channel : channels) {
			// Exact string match, so "07" does not find channel "7".
			if (channel.getNumber().equals(number)) {
				return channel;
			}
		}
		return null;
	}
}
