/*
 * Constants for MMS backup: the backup provider's authority and URI, the bind intent action, the
 * source key, its label resource, and the device's MMS store URI.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.net.Uri;

import com.sec.android.sCloudBackupApp.R;

public final class MMSBackupContract{
	
	public static final String AUTHORITY = "com.sec.android.sCloudMMSBackupProvider";
    public static final String BIND_INTENT = "com.sec.android.sCloudSync.MMSBackup";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String SOURCE_KEY = "MMS";
    public static final int SOURCE_RES_ID = R.string.MMS;

    /**
     * The trailing slash lets a row id be appended directly, as MMSBackupModel does.
     */
    public static final String OEM_AUTHORITY = "content://mms/";
    public static final Uri OEM_CONTENT_URI = Uri.parse(OEM_AUTHORITY);
}
