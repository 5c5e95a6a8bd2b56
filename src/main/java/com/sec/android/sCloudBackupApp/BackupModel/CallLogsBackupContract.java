/*
 * Constants for call-log backup: the backup provider's authority and content URI, the bind intent
 * action, the source key, its label resource, and the device's own call-log history URI.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.R;

public final class CallLogsBackupContract{
	
	public static final String AUTHORITY = "com.sec.android.sCloudCallLogsBackupProvider";
    public static final String BIND_INTENT = "com.sec.android.sCloudSync.CallLogsBackup";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String SOURCE_KEY = "LOGS";
    public static final int SOURCE_RES_ID = R.string.LOGS;
    
    public static final String OEM_AUTHORITY = "content://logs/historys";
    public static final Uri OEM_CONTENT_URI = Uri.parse(OEM_AUTHORITY);
}
