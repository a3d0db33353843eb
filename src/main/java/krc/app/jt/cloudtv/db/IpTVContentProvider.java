/*
 * Exposes the two cloudtv.db tables through a content provider under the gv.cloudtv.db authority.
 * Each operation turns the request URI, plus any selection, into a table and filter through
 * UriInfo and runs it on the database opened by CloudTvDbHelper. Writes that change rows then
 * notify observers of the URI. onCreate must run before any other call, since it creates the
 * helper that all of them use.
 */
package krc.app.jt.cloudtv.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class IpTVContentProvider extends ContentProvider {
	private SQLiteOpenHelper dbHelper;
	public static final Uri BASE_URI = Uri.parse("content://gv.cloudtv.db");
	public static final Uri CAT_CHANNELS_URI = Uri.parse(BASE_URI+"/cat_channels");
	public static final Uri CHANNELS_DETAILS_URI = Uri.parse(BASE_URI+"/channels_details");

	/**
	 * Observers are notified unless the URI carries a notify query parameter other than the exact
	 * string true. For example, ?notify=false or ?notify=TRUE suppresses the notice, while a URI
	 * with no such parameter sends it.
	 */
	private void notifyChanged(Uri uri) {
		String notify = uri.getQueryParameter("notify");
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int bulkInsertNumber = 0;
		UriInfo uriInfo = new UriInfo(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All rows go in one transaction. If any insert returns -1, the early return skips
		// setTransactionSuccessful, so endTransaction rolls back the whole batch, no notice is
		// sent, and 0 is returned.
		db.beginTransaction();
		try{
			for (ContentValues value : values) {
				if (db.insert(uriInfo.table, null, value) < 0) {
					return bulkInsertNumber;
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		notifyChanged(uri);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delCount = db.delete(uriInfo.table, uriInfo.selection, uriInfo.selectionArgs);
		if (delCount > 0) {
			notifyChanged(uri);
		}
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		UriInfo uriInfo = new UriInfo(uri, null, null);
		if (TextUtils.isEmpty(uriInfo.selection)) {
			return "vnd.android.cursor.dir/" + uriInfo.table;
		}
		else {
			return "vnd.android.cursor.item/" + uriInfo.table;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		UriInfo uriInfo = new UriInfo(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLite returns -1 on failure. The item URI, such as .../cat_channels/5 for row 5, is
		// built and notified only for a positive row id; otherwise the result is null.
		long rowId = db.insert(uriInfo.table, null, values);
		if (rowId > 0) {
			Uri newUri = ContentUris.withAppendedId(uri, rowId);
			notifyChanged(newUri);
			return newUri;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new CloudTvDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(uriInfo.table);
		Cursor c = builder.query(dbHelper.getWritableDatabase(), projection,
				uriInfo.selection, uriInfo.selectionArgs, null, null, sortOrder);
		// The cursor watches the request URI and its descendants, so the item URIs that insert
		// notifies also refresh cursors opened on the table URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updated = db.update(uriInfo.table, values, uriInfo.selection, uriInfo.selectionArgs);
		if (updated > 0) {
			notifyChanged(uri);
		}
		return updated;
	}

}
