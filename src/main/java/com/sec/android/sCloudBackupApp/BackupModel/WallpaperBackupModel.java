/*
 * Supplies the wallpaper backup identifiers from WallpaperBackupContract to AbstractBackupModel;
 * the backup-data URI is the provider URI plus delete_all_wallpaper.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.AbstractBackupModel;

public class WallpaperBackupModel extends AbstractBackupModel {

	private static final String TAG = "WallpaperBackupModel";
	public WallpaperBackupModel(Context context) {
		super(context);
	}
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected String getAuthority() {
		return WallpaperBackupContract.AUTHORITY;
	}
	@Override
	protected Uri getContentUri() {
		return WallpaperBackupContract.CONTENT_URI;
	}
	@Override
	protected String getSourceKey() {
		return WallpaperBackupContract.SOURCE_KEY;
	}
	@Override
	protected Uri getBackupDataUri() {
		return Uri.withAppendedPath(getContentUri(), "delete_all_wallpaper");
	}
	@Override
	protected String getBindIntent() {
		return WallpaperBackupContract.BIND_INTENT;
	}
	@Override
	protected Uri getOemContentUri() {
		// WallpaperBackupContract defines no OEM URI, and this returns null in its place.
		return null;
	}
}
