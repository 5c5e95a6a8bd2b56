package com.sec.android.sCloudBackupApp.Constants;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.BackupModel.CallLogsBackupContract;

/**
 * Content provider contract for call log backup, on the authority of CallLogsBackupContract.
 */
public interface CalllogContract extends BaseBackupContract {
	public static final String AUTHORITY = CallLogsBackupContract.AUTHORITY;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * backup and backup_prog sit beside call_logs under the same root.
	 */
	public static final Uri CONTENT_URI_BACKUP = Uri.withAppendedPath(CONTENT_URI, "backup");
	public static final Uri CONTENT_URI_BACKUP_PROG = Uri.withAppendedPath(CONTENT_URI, "backup_prog");
	public static final Uri CONTENT_URI_CALL_LOG = Uri.withAppendedPath(CONTENT_URI, "call_logs");
}
