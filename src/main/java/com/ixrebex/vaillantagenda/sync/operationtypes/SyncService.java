package com.ixrebex.vaillantagenda.sync.operationtypes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands the sync manager this package's SyncAdapter, created once per process.
 */
public class SyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
