package com.sec.android.sCloudBackupApp.Adapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.Builders.AbstractBuilder;
import com.sec.android.sCloudBackupApp.Builders.CalllogBuilder;
import com.sec.android.sCloudBackupApp.Constants.CalllogContract;
import com.sec.android.sCloudBackupApp.ServiceManager.SCloudBackupServiceManager;

public class CallLogsBackupSyncAdapter extends AbstractBackupSyncAdapter {

	private static final String TAG = "CallLogsSyncAdapter";

	public CallLogsBackupSyncAdapter(Context context) {
		super(context);
		mServiceManager = new SCloudBackupServiceManager(context, getCid(),
				mClientDeviceId, false);
	}

	@Override
	public String getSyncAdapterName() {
		return "CALLLOGS";
	}

	@Override
	public Uri getContentUri() {
		return CalllogContract.CONTENT_URI_CALL_LOG;
	}

	@Override
	protected String getAccountType() {
		// This adapter gives no account type or name; both getters return null.
		return null;
	}

	@Override
	public AbstractBuilder getBuilder() {
		// Each call creates a new builder.
		return new CalllogBuilder(mProvider, mAccount, mContext);
	}

	@Override
	protected String getAccountName() {
		return null;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public String getCid() {
		return "YOUR_CALLLOGS_CID";
	}

	@Override
	public Uri getBackupProgressContentUri() {
		return CalllogContract.CONTENT_URI_BACKUP_PROG;
	}

	@Override
	public Uri getBackupTableContentUri() {
		return CalllogContract.CONTENT_URI_BACKUP;
	}
}
