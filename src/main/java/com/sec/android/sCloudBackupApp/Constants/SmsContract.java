package com.sec.android.sCloudBackupApp.Constants;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.BackupModel.SMSBackupContract;

/**
 * Content provider contract for SMS backup, on the authority of SMSBackupContract.
 */
public interface SmsContract extends BaseBackupContract {
	public static final String AUTHORITY = SMSBackupContract.AUTHORITY;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_BACKUP = Uri.withAppendedPath(CONTENT_URI, "backup");
	public static final Uri CONTENT_URI_BACKUP_PROG = Uri.withAppendedPath(CONTENT_URI, "backup_prog");
	public static final Uri CONTENT_URI_SMS = Uri.withAppendedPath(CONTENT_URI, "sms");
}
