/*
 * Constants for home-screen wallpaper backup: provider authority and URI, bind intent action,
 * source key and label resource; unlike the message contracts it defines no OEM store URI.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.R;

public final class WallpaperBackupContract{
	
	public static final String AUTHORITY = "com.sec.android.sCloudWallpaperBackupProvider";
    public static final String BIND_INTENT = "com.sec.android.sCloudSync.WallpaperBackup";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String SOURCE_KEY = "HOMESCREEN";
    public static int SOURCE_RES_ID = R.string.WALLPAPER;
}
