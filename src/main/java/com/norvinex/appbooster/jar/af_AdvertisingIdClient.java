/*
 * Binds to the Play services advertising-ID service and waits up to ten seconds for the binder. It
 * then sends one transaction carrying the interface token and reads a string from the reply. The
 * service is unbound in a finally block once the bind has succeeded.
 */
package com.norvinex.appbooster.jar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising ID from the Google Play services advertising-ID
 * service over a plain Binder transaction. Blocks: call it off the main thread.
 */
public final class af_AdvertisingIdClient {

	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	/**
	 * The transaction code sent to the service for the ID.
	 */
	private static final int TRANSACTION_GET_ID = 1;
	private static final long CONNECT_TIMEOUT_SECS = 10;

	/**
	 * Immutable holder for the ID string read from the reply.
	 */
	public static final class AdInfo {
		private final String mId;

		AdInfo(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	/**
	 * @throws Exception when the service is missing or does not answer
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// the connection callback comes on the main thread: waiting there would never end
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("called on the main thread");
		}
		// A one-element array, because the anonymous connection can only capture final locals yet
		// must hand the binder back.
		final IBinder[] service = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = binder;
				// countDown happens-before the return of await, so the waiting thread sees the
				// binder stored just above.
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("advertising ID service not available");
		}
		try {
			// A timeout or a null binder both end in IOException, and the outer finally still
			// unbinds.
			if (!connected.await(CONNECT_TIMEOUT_SECS, TimeUnit.SECONDS) || service[0] == null) {
				throw new IOException("advertising ID service not connected");
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(SERVICE_DESCRIPTOR);
				service[0].transact(TRANSACTION_GET_ID, data, reply, 0);
				// readException rethrows an exception the service wrote into the reply, before the
				// string is read.
				reply.readException();
				return new AdInfo(reply.readString());
			} finally {
				reply.recycle();
				data.recycle();
			}
		} finally {
			context.unbindService(connection);
		}
	}
}
