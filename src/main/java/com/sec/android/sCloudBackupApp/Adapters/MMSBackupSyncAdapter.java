package com.sec.android.sCloudBackupApp.Adapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.Builders.AbstractBuilder;
import com.sec.android.sCloudBackupApp.Builders.MmsBuilder;
import com.sec.android.sCloudBackupApp.Constants.MmsContract;
import com.sec.android.sCloudBackupApp.ServiceManager.SCloudBackupServiceManager;

public class MMSBackupSyncAdapter extends AbstractBackupSyncAdapter {

	private static final String TAG = "MMSSyncAdapter";
 
	public MMSBackupSyncAdapter(Context context) {
		super(context);
		mServiceManager = new SCloudBackupServiceManager(context, getCid(),
				mClientDeviceId, false);
	}

	@Override
	public String getSyncAdapterName() {
		return "MMS";
	}

	@Override
	public Uri getContentUri() {
		return MmsContract.CONTENT_URI_MMS;
	}

	@Override
	protected String getAccountType() {
		// Both account type and account name come back null for this adapter.
		return null;
	}

	@Override
	public AbstractBuilder getBuilder() {
		// A new builder is made on every call.
		return new MmsBuilder(mProvider, mAccount, mContext);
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
		return "YOUR_MMS_CID";
	}

	@Override
	public Uri getBackupProgressContentUri() {
		return MmsContract.CONTENT_URI_BACKUP_PROG;
	}

	@Override
	public Uri getBackupTableContentUri() {
		return MmsContract.CONTENT_URI_BACKUP;
	}
}
