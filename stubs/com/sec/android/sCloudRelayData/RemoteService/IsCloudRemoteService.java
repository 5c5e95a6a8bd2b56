/*
 * Stand-in for the relay app's AIDL interface IsCloudRemoteService (another app's type). Only the
 * members the backup app calls: a local binder hands back its own interface, anything else gives
 * null, as no remote relay runs here.
 */
package com.sec.android.sCloudRelayData.RemoteService;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IsCloudRemoteService extends IInterface {
	AuthInformation getAuthInformation(boolean fresh) throws RemoteException;

	abstract class Stub extends android.os.Binder implements IsCloudRemoteService {
		private static final String DESCRIPTOR = "com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IsCloudRemoteService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// Generated AIDL code wraps a non-local binder in a Proxy; this stub returns null
			// instead.
			return local instanceof IsCloudRemoteService ? (IsCloudRemoteService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
