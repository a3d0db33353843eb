package unnamed;

import android.content.Context;
import android.widget.SimpleCursorAdapter;

import krc.app.jt.cloudtv.db.IpTVContentProvider;

/**
 * The program guide rows of one channel number: the show, and its weekday and time below.
 */
public class ProgramGuideAdapter extends SimpleCursorAdapter {

	public ProgramGuideAdapter(Context context, String channelNo) {
		super(context, android.R.layout.simple_list_item_2,
				context.getContentResolver().query(IpTVContentProvider.CHANNELS_DETAILS_URI,
						new String[]{"_id", "show", "weekday || ' ' || schedule AS time"},
						"channel_no = ?", new String[]{channelNo}, "_id"),
				new String[]{"show", "time"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
	}
}
