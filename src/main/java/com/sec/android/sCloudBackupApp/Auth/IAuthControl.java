/*
 * Source of credentials: getAuthInformation returns the filled shared AuthManager or throws
 * SyncException, and cancel asks a running fetch to stop.
 */
package com.sec.android.sCloudBackupApp.Auth;

import android.content.Context;

import com.sec.android.sCloudBackupApp.Util.SyncException;

public interface IAuthControl 
{
	public AuthManager getAuthInformation(Context context, String C_CTIME, boolean isNeedForceTokenRefresh) throws SyncException;
	public void cancel();
}
