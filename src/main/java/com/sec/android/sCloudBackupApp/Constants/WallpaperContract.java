/*
 * Names the content provider that backs wallpaper backup and builds its URIs for the backup,
 * backup progress and system wallpaper paths, each by appending one segment to the base content
 * URI.
 */
package com.sec.android.sCloudBackupApp.Constants;

import android.net.Uri;

public interface WallpaperContract extends BaseBackupContract {
	public static final String AUTHORITY = "com.sec.android.sCloudWallpaperBackupProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_BACKUP = Uri.withAppendedPath(CONTENT_URI, "backup");
	public static final Uri CONTENT_URI_BACKUP_PROG = Uri.withAppendedPath(CONTENT_URI, "backup_prog");
	public static final Uri CONTENT_URI_SYSTEM = Uri.withAppendedPath(CONTENT_URI, "wallpaper");
	
	/**
	 * Column and key names for wallpaper rows, adding to the shared source columns.
	 */
	public class Wallpaper implements BaseBackupContract.SourceColumns {
		public static final String LOCKSCREEN_WALLPAPER_SET = "lockscreen_wallpaper";
		public static final String LOCKSCREEN_WALLPAPER_RIPPLE_SET = "lockscreen_wallpaper_ripple";

        public static final String VALUE = "value";

        public static final String NAME = "name";
	}
}
