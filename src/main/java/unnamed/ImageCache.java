/*
 * Caches bitmaps by URL in a synchronized map of soft references, so the garbage collector may
 * reclaim them under memory pressure. getBitmap returns null both for unknown URLs and for
 * reclaimed bitmaps.
 */
package unnamed;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {

	private Map bitmaps = Collections.synchronizedMap(new HashMap());

	public Bitmap getBitmap(String url) {

		if (!bitmaps.containsKey(url))
			return null;

		SoftReference ref = (SoftReference) this.bitmaps.get(url);
		return (Bitmap) ref.get();
	}

	public void putBitmap(String url, Bitmap bitmap) {
		this.bitmaps.put(url, new SoftReference(bitmap));
	}
}
