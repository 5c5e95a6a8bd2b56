package com.sec.android.sCloudBackupApp.Constants;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.BackupModel.MMSBackupContract;

/**
 * Content provider contract for MMS backup, on the authority of MMSBackupContract. A message's
 * addresses, parts and pending rows sit in their own tables.
 */
public interface MmsContract extends BaseBackupContract {
	public static final String AUTHORITY = MMSBackupContract.AUTHORITY;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_BACKUP = Uri.withAppendedPath(CONTENT_URI, "backup");
	public static final Uri CONTENT_URI_BACKUP_PROG = Uri.withAppendedPath(CONTENT_URI, "backup_prog");
	public static final Uri CONTENT_URI_MMS = Uri.withAppendedPath(CONTENT_URI, "mms");
	public static final Uri CONTENT_URI_ADDR = Uri.withAppendedPath(CONTENT_URI, "addr");
	public static final Uri CONTENT_URI_PART = Uri.withAppendedPath(CONTENT_URI, "part");
	public static final Uri CONTENT_URI_PENDING = Uri.withAppendedPath(CONTENT_URI, "pending");
}
