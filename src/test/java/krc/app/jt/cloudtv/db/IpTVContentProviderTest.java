/*
 * Checks the app's content provider through the ContentResolver: table and single-row URIs with
 * their MIME types, rows picked by an id appended to the URI, and all-or-nothing bulk inserts.
 * count runs a query and returns the cursor's row count.
 */
package krc.app.jt.cloudtv.db;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpTVContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues show(String channelNo, String show) {
        ContentValues values = new ContentValues();
        values.put("channel_no", channelNo);
        values.put("show", show);
        return values;
    }

    private int count(Uri uri, String selection, String... args) {
        // An empty varargs array becomes null so selections without placeholders pass no
        // arguments; try-with-resources closes each cursor.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void rowsByTableAndById() {
        Uri details = IpTVContentProvider.CHANNELS_DETAILS_URI;
        // The first insert into the empty table is expected to get id 1, so the returned URI is
        // the table URI plus /1.
        Uri row = resolver.insert(details, show("1", "News"));
        assertEquals(Uri.withAppendedPath(details, "1"), row);
        resolver.insert(details, show("1", "Weather"));
        assertEquals("vnd.android.cursor.dir/channels_details", resolver.getType(details));
        assertEquals("vnd.android.cursor.item/channels_details", resolver.getType(row));

        try (Cursor c = resolver.query(row, new String[]{"show"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("News", c.getString(0));
            assertEquals(1, c.getCount());
        }
        // The item URI's id is combined with the selection: Weather is row 2, so row 1 filtered by
        // show = Weather matches nothing.
        assertEquals(0, count(row, "show = ?", "Weather"));
        assertEquals(1, resolver.update(row, show("1", "Late News"), null, null));
        assertEquals(1, count(details, "show = ?", "Late News"));
        // Deleting by item URI removes one of the two rows; deleting by table with a selection
        // then removes Weather, leaving none.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, count(details, null));
        assertEquals(1, resolver.delete(details, "show = ?", new String[]{"Weather"}));
        assertEquals(0, count(details, null));
    }

    @Test
    public void channelIdsInTheUriAreText() {
        ContentValues news = new ContentValues();
        // Here _id is text, so the appended segment c-news-51 must select the row as a string, not
        // as a number.
        news.put("_id", "c-news-51");
        news.put("channel_no", "1");
        assertNotNull(resolver.insert(IpTVContentProvider.CAT_CHANNELS_URI, news));
        assertEquals(1, count(Uri.withAppendedPath(IpTVContentProvider.CAT_CHANNELS_URI, "c-news-51"), null));
    }

    @Test
    public void bulkInsertKeepsAllRowsOrNone() {
        Uri channels = IpTVContentProvider.CAT_CHANNELS_URI;
        ContentValues a = new ContentValues();
        a.put("_id", "a");
        ContentValues b = new ContentValues();
        b.put("_id", "b");
        assertEquals(2, resolver.bulkInsert(channels, new ContentValues[]{a, b}));
        ContentValues c = new ContentValues();
        c.put("_id", "c");
        // The second batch repeats a's id, so the whole batch is rolled back: 0 is returned and c
        // is not kept either.
        assertEquals(0, resolver.bulkInsert(channels, new ContentValues[]{c, a}));
        assertEquals(2, count(channels, null));
        assertEquals(0, count(channels, "_id = ?", "c"));
    }
}
