/*
 * Both sides agree on DESCRIPTOR and on the three transaction codes. A call on Proxy writes the
 * interface token and an optional string, transacts, and reads an exception header from the reply.
 * onTransact on the service side checks the token, runs the method, and writes the no-exception
 * header before any result.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of NodeService: a service implements it, and a client turns the binder it is given
 * into a NodeService with asInterface, which for a binder of another process is a proxy that
 * transacts.
 */
public abstract class NodeServiceStub extends Binder implements NodeService {
	static final String DESCRIPTOR = "um.cdn.link8.NodeService";
	static final int TRANSACTION_START = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_STOP = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_RESOLVE_URL = IBinder.FIRST_CALL_TRANSACTION + 2;

	public NodeServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static NodeService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// A binder of this same process gives back the stub itself, so calls reach its methods
		// without any parcel.
		IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof NodeService) {
			return (NodeService) local;
		}
		return new Proxy(binder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case TRANSACTION_START:
			data.enforceInterface(DESCRIPTOR);
			start();
			// Written before any result because the proxy reads the exception header first.
			reply.writeNoException();
			return true;
		case TRANSACTION_STOP:
			data.enforceInterface(DESCRIPTOR);
			stop();
			reply.writeNoException();
			return true;
		case TRANSACTION_RESOLVE_URL:
			data.enforceInterface(DESCRIPTOR);
			String url = resolveUrl(data.readString());
			reply.writeNoException();
			reply.writeString(url);
			return true;
		default:
			// Unknown codes go to Binder, which answers the built-in transactions such as the
			// interface query.
			return super.onTransact(code, data, reply, flags);
		}
	}

	private static class Proxy implements NodeService {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		private Parcel call(int code, String argument) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				// A null argument writes nothing, as start and stop send no argument.
				if (argument != null) {
					data.writeString(argument);
				}
				// Flags 0 makes this a two-way call that waits for the reply.
				remote.transact(code, data, reply, 0);
				// Rethrows an exception the service wrote into the reply.
				reply.readException();
				// The caller owns the returned reply and must recycle it; on failure it is
				// recycled here, and data is recycled in every case.
				return reply;
			} catch (RemoteException | RuntimeException e) {
				reply.recycle();
				throw e;
			} finally {
				data.recycle();
			}
		}

		@Override
		public void start() throws RemoteException {
			call(TRANSACTION_START, null).recycle();
		}

		@Override
		public void stop() throws RemoteException {
			call(TRANSACTION_STOP, null).recycle();
		}

		@Override
		public String resolveUrl(String url) throws RemoteException {
			Parcel reply = call(TRANSACTION_RESOLVE_URL, url);
			try {
				return reply.readString();
			} finally {
				reply.recycle();
			}
		}
	}
}
