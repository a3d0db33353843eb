package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The CDN node service of package um.cdn.link8, as CdnPlayer binds it.
 */
public interface NodeService extends IInterface {
	void start() throws RemoteException;

	void stop() throws RemoteException;

	/**
	 * Returns the URL that the media player is to open for this stream URL.
	 */
	String resolveUrl(String url) throws RemoteException;
}
