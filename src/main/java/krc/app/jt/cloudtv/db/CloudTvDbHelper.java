/*
 * Creates and versions the local SQLite database cloudtv.db at schema version 2. It holds a
 * cat_channels table of channel entries and a channels_details table of schedule rows. Android
 * calls onCreate the first time the database is opened and onUpgrade when the stored version is
 * older.
 */
package krc.app.jt.cloudtv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CloudTvDbHelper extends SQLiteOpenHelper {
	private final Context context;

	public CloudTvDbHelper(Context context) {
		super(context, "cloudtv.db", null, 2);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(IpTVContentProvider.class.getSimpleName(), "creating new database");
		// Each table is created only if sqlite_master has no table of that name, so onCreate also
		// works on a file that already holds one of them.
		Cursor c = db.query("sqlite_master", new String[]{"name"}, "type = ? AND name = ?", new String[]{"table", "cat_channels"}, null, null, null);
		if (c == null || c.getCount() == 0) {
			db.execSQL("CREATE TABLE cat_channels (_id PRIMARY KEY,category TEXT, channel_no TEXT,title TEXT, url TEXT );");
		}
		if (c != null) {
			c.close();
		}
		c = db.query("sqlite_master", new String[]{"name"}, "type = ? AND name = ?", new String[]{"table", "channels_details"}, null, null, null);
		if (c == null || c.getCount() == 0) {
			db.execSQL("CREATE TABLE channels_details (_id INTEGER PRIMARY KEY,channel_no TEXT, schedule TEXT, show TEXT, weekday TEXT );");
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Any version change rebuilds only cat_channels and discards its rows; channels_details and
	 * its data are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//TODO: should make this smarter and not overwrite all existing records
		db.execSQL("DROP TABLE cat_channels");
		db.execSQL("CREATE TABLE cat_channels (_id PRIMARY KEY, category TEXT, channel_no TEXT, title TEXT, url TEXT);");
	}

}
