/*
 * Moves wallpaper settings rows, each a name and value pair, between the provider and backup
 * records by passing WALLPAPER_COLUMNS to AbstractBuilder's parseRow and insertRow, with inserts
 * going to WallpaperContract.CONTENT_URI_SYSTEM. It also exposes the fixed list of wallpaper files
 * that travel to the file server apart from these rows.
 */
package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import com.sec.android.sCloudBackupApp.Constants.WallpaperContract;

import java.util.Arrays;
import java.util.List;

public class WallpaperBuilder extends AbstractBuilder {
	private static final String TAG = "WallpaperBuilder";

	private static final String[] WALLPAPER_COLUMNS = { WallpaperContract.Wallpaper.NAME,
			WallpaperContract.Wallpaper.VALUE };

	/**
	 * The wallpaper files kept on the file server: index 0 is the lock screen's, index 1 the home
	 * screen's.
	 */
	private static final List<String> FILE_UPLOAD_LIST = Arrays.asList(
			WallpaperContract.Wallpaper.LOCKSCREEN_WALLPAPER_SET, "wallpaper");

	public WallpaperBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
	}

	/**
	 * Returns the same fixed-size list on every call; since Arrays.asList backs it, add or remove
	 * on it throws UnsupportedOperationException.
	 */
	public List<String> getFileUploadList() {
		return FILE_UPLOAD_LIST;
	}

	/**
	 * Always returns false; settings rows are written one at a time through insert.
	 */
	@Override
	public boolean doApplyBatch() {
		return false;
	}

	@Override
	public String parse(Cursor cursor, long timestamp, String key) {
		return parseRow(cursor, WALLPAPER_COLUMNS, TAG);
	}

	@Override
	public boolean insert(String jsonString, String key, long timeStamp) {
		return insertRow(jsonString, key, WALLPAPER_COLUMNS, WallpaperContract.CONTENT_URI_SYSTEM, TAG);
	}

	@Override
	public boolean update(String jsonString, long timeStamp, long row_Id, String key) {
		return false;
	}
}
