package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Constants.SmsContract;
import com.sec.android.sCloudBackupApp.Util.LOG;

import org.json.JSONException;

public class SmsBuilder extends AbstractBuilder {
	private static final String TAG = "SmsBuilder";

	private static final String[] SMS_COLUMNS = { "address", "date", "date_sent", "read", "status", "type",
			"subject", "body", "service_center", "locked", "seen" };

	public SmsBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
	}

	/**
	 * Always returns false; messages are written one at a time through insert.
	 */
	@Override
	public boolean doApplyBatch() {
		return false;
	}

	@Override
	public String parse(Cursor smsCursor, long timestamp, String key) {
		mJsonParser.setColumsList(SMS_COLUMNS);
		try {
			return mJsonParser.toJSON(smsCursor).toString();
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
			return null;
		} finally {
			mJsonParser.setColumsList(null);
		}
	}

	@Override
	public boolean insert(String jsonString, String key, long timeStamp) {
		mJsonParser.setColumsList(SMS_COLUMNS);
		try {
			ContentValues smsValue = mJsonParser.fromJSONString(jsonString);
			smsValue.put("key", key);
			smsValue.put("backuped", 0);
			mProvider.insert(SmsContract.CONTENT_URI_SMS, smsValue);
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} finally {
			mJsonParser.setColumsList(null);
		}
		return true;
	}

	@Override
	public boolean update(String jsonString, long timeStamp, long row_Id, String key) {
		return false;
	}
}
