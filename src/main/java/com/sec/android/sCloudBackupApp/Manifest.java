/*
 * Declares the permission name string as a constant for code to reference.
 */
package com.sec.android.sCloudBackupApp;

public final class Manifest {
	
	public static final class permission {
		public static final String permission="com.sec.sCloudBackupApp.permission";
	}

}
