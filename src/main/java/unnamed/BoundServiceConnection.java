/*
 * Receives the bound node service's binder, stores its interface on the owning CdnPlayer and
 * starts it; a RemoteException from start is printed, and disconnection clears the owner's
 * reference.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class BoundServiceConnection implements ServiceConnection {
	final CdnPlayer owner;

	BoundServiceConnection(CdnPlayer owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName comp, IBinder binder) {
		owner.nodeService = NodeServiceStub.asInterface(binder);
		try {
			owner.nodeService.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName comp) {
		owner.nodeService = null;
	}

}
