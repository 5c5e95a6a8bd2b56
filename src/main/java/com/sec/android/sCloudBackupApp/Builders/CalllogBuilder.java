/*
 * Turns call-log rows into JSON strings and back into rows of the call-log backup table, with the
 * inherited JSONParser limited to LOGS_COLUMNS. parse converts the cursor's current row; insert
 * fills ContentValues from the JSON, tags them with the key and backuped = 0, and writes them
 * through mProvider. doApplyBatch and update return false without touching the provider.
 */
package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Constants.CalllogContract;
import com.sec.android.sCloudBackupApp.Util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBuilder extends AbstractBuilder{
	private static final String TAG = "CalllogBuilder";
	/**
	 * Only these columns are read from a cursor or a JSON string; the parser's column list is set
	 * to them before each conversion.
	 */
	private static final String[] LOGS_COLUMNS = { 
        "number", 
        "name",
        "date", 
        "type", 
        "duration",
        "source_id",
        "logtype",
        "m_subject",
        "m_content",
        "is_read",
        "new"
    	};

	public CalllogBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
	}

	@Override
	public boolean doApplyBatch() {
		return false;
	}

	@Override
	public String parse(Cursor logsCursor, long timestamp, String key) {
		String json = null;
		JSONObject logsJson = null;
		mJsonParser.setColumnsList(LOGS_COLUMNS);
		
		try{
			// Reads the row the cursor is positioned on; the caller must move the cursor first.
			logsJson = mJsonParser.toJSON(logsCursor);
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
			// A parse error is logged and yields null instead of a string.
			return null;
		}

		mJsonParser.setColumnsList(null);
		json = logsJson.toString();
		return json;
	}

	@Override
	/**
	 * Inserts Calllogs backup content to the provider	
	 */
	public boolean insert(String jsonString, String key, long timeStamp) {

		ContentValues logsValue = new ContentValues();
		mJsonParser.setColumnsList(LOGS_COLUMNS);
		
		try {
			logsValue = mJsonParser.fromJSONString(jsonString);
			logsValue.put("key",key);
			logsValue.put("backuped",0);
			
			// JSON without is_read or new gets is_read = 1 and new = 0, so such a restored entry
			// counts as read and not new.
			if(!logsValue.containsKey("is_read") ){
				logsValue.put("is_read",1);
			}
			
			if(!logsValue.containsKey("new") ){
				logsValue.put("new",0);
			}
			
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse:" + e.getMessage());
			return false;
		}
		
		try {
			// A RemoteException from the provider makes the method return false.
			mProvider.insert(CalllogContract.CONTENT_URI_CALL_LOG, logsValue);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean update(String jsonString, long timeStamp, long row_Id, String key) {
		return false;
	}
}
