/*
 * Constant client name and version string for other code to read.
 */
package com.sec.android.sCloudBackupApp.Util;

public class BackupAppVersion {

    public static final String CLIENT_NAME = "DataBackup";

    public static final String CURRENT_VERSION = "2.6.4.JBP_APP";

}
