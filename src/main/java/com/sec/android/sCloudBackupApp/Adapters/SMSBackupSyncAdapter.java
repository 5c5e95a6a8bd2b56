package com.sec.android.sCloudBackupApp.Adapters;

import android.content.Context;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.Builders.AbstractBuilder;
import com.sec.android.sCloudBackupApp.Builders.SmsBuilder;
import com.sec.android.sCloudBackupApp.Constants.SmsContract;
import com.sec.android.sCloudBackupApp.ServiceManager.SCloudBackupServiceManager;

public class SMSBackupSyncAdapter extends AbstractBackupSyncAdapter {

	private static final String TAG = "SMSSyncAdapter";

	public SMSBackupSyncAdapter(Context context) {
		super(context);
		mServiceManager = new SCloudBackupServiceManager(context, getCid(),
				mClientDeviceId, false);
	}

	@Override
	public String getSyncAdapterName() {
		return "SMS";
	}

	@Override
	public Uri getContentUri() {
		return SmsContract.CONTENT_URI_SMS;
	}

	@Override
	protected String getAccountType() {
		// This adapter supplies neither an account type nor an account name; both return null.
		return null;
	}

	@Override
	public Uri getBackupTableContentUri() {
		return SmsContract.CONTENT_URI_BACKUP;
	}

	@Override
	public AbstractBuilder getBuilder() {
		// A fresh builder is returned on every call.
		return new SmsBuilder(mProvider, mAccount, mContext);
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
		return "YOUR_SMS_CID";
	}

	@Override
	public Uri getBackupProgressContentUri() {
		return SmsContract.CONTENT_URI_BACKUP_PROG;
	}

}
