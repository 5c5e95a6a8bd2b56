/*
 * Maps SMS rows between the provider and backup records through the shared helpers of
 * AbstractBuilder. parse hands a cursor row to parseRow, and insert hands a record to insertRow;
 * both use the same column list and tag, and insert writes to SmsContract.CONTENT_URI_SMS.
 */
package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import com.sec.android.sCloudBackupApp.Constants.SmsContract;

public class SmsBuilder extends AbstractBuilder {
	private static final String TAG = "SmsBuilder";

	/**
	 * The fields carried for each message; parse and insert share this one array, so a column
	 * added here is both read and written.
	 */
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
	public String parse(Cursor cursor, long timestamp, String key) {
		return parseRow(cursor, SMS_COLUMNS, TAG);
	}

	@Override
	public boolean insert(String jsonString, String key, long timeStamp) {
		return insertRow(jsonString, key, SMS_COLUMNS, SmsContract.CONTENT_URI_SMS, TAG);
	}

	@Override
	public boolean update(String jsonString, long timeStamp, long row_Id, String key) {
		return false;
	}
}
