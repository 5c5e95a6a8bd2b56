/*
 * Routes backup sync and cancel requests, by content provider authority, to one of four adapters
 * held by a single process-wide instance. The first getInstance call builds the adapters with its
 * Context, and performSync and cancelSync then delegate to the adapter found in the map.
 */
package com.sec.android.sCloudBackupApp.Adapters;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BackupAdapterManager {

	private static Object lock = new Object();
	/**
	 * Volatile so that the unlocked null check sees a fully built instance, map included.
	 */
	private static volatile BackupAdapterManager INSTANCE = null;
	private Map<String, AbstractBackupSyncAdapter> mBackupAdapterMap = null;

	private BackupAdapterManager(Context context) {
		initBackupAdapters(context);
	}

	/**
	 * Only the first call's Context is used; later calls ignore their Context argument once the
	 * instance exists.
	 */
	public static BackupAdapterManager getInstance(Context context) {

		if (INSTANCE == null) {
			synchronized (lock) {
				if (INSTANCE == null)
					INSTANCE = new BackupAdapterManager(context);
			}
		}
		return INSTANCE;
	}

	public SyncResult performSync(String account, Bundle extras,
			String authority, int mRequestCount, SyncResult syncResult) {
		// An authority not registered in initBackupAdapters, or null, makes get return null, so
		// this line throws NullPointerException; cancelSync behaves the same way.
		return mBackupAdapterMap.get(authority).performSync(account, extras,
				authority, mRequestCount, syncResult);
	}

	public void cancelSync(String authority) {
		mBackupAdapterMap.get(authority).cancelSync();
	}

	// Sync adapters keyed by content provider authority
	private void initBackupAdapters(Context context) {

		mBackupAdapterMap = new HashMap<String, AbstractBackupSyncAdapter>();
		mBackupAdapterMap.put("com.sec.android.sCloudCallLogsBackupProvider", new CallLogsBackupSyncAdapter(context));
		mBackupAdapterMap.put("com.sec.android.sCloudMMSBackupProvider", new MMSBackupSyncAdapter(context));
		mBackupAdapterMap.put("com.sec.android.sCloudSMSBackupProvider", new SMSBackupSyncAdapter(context));
		mBackupAdapterMap.put("com.sec.android.sCloudWallpaperBackupProvider", new WallpaperBackupSyncAdapter(context));
	}
}
