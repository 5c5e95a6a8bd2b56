/*
 * Supplies the call-log backup identifiers to AbstractBackupModel by returning constants from
 * CallLogsBackupContract.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.AbstractBackupModel;

public class CallLogsBackupModel extends AbstractBackupModel {

	private static final String TAG = "CallLogsBackupModel";
	public CallLogsBackupModel(Context context) {
		super(context);
	}
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected String getAuthority() {
		return CallLogsBackupContract.AUTHORITY;
	}
	@Override
	protected String getBindIntent() {
		return CallLogsBackupContract.BIND_INTENT;
	}
	@Override
	protected Uri getContentUri() {
		return CallLogsBackupContract.CONTENT_URI;
	}
	@Override
	protected String getSourceKey() {
		return CallLogsBackupContract.SOURCE_KEY;
	}
	@Override
	protected Uri getBackupDataUri() {
		return Uri.withAppendedPath(getContentUri(), "call_logs");
	}
	@Override
	protected Uri getOemContentUri() {
		return CallLogsBackupContract.OEM_CONTENT_URI;
	}
}
