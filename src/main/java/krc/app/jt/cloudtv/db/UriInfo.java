package krc.app.jt.cloudtv.db;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Splits content://gv.cloudtv.db/{table}[/{id}] into the table and the row selection. An id
 * segment becomes "_id=?", joined with any selection the caller gives.
 */
class UriInfo {
	final String table;
	final String selection;
	final String[] selectionArgs;

	UriInfo(Uri uri) {
		this(uri, null, null);
	}

	UriInfo(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		table = segments.get(0);
		if (segments.size() < 2) {
			this.selection = selection;
			this.selectionArgs = selectionArgs;
		} else {
			this.selection = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
			int extra = selectionArgs == null ? 0 : selectionArgs.length;
			this.selectionArgs = new String[extra + 1];
			this.selectionArgs[0] = segments.get(1);
			if (extra > 0) {
				System.arraycopy(selectionArgs, 0, this.selectionArgs, 1, extra);
			}
		}
	}
}
