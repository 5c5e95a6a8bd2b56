/*
 * Supplies the SMS backup identifiers from SMSBackupContract to AbstractBackupModel and adds
 * startOemDeleteOneByOne, which empties the device's SMS store row by row. It queries the OEM SMS
 * URI, forms a per-row URI from each row's first column and deletes it through the content
 * resolver of the inherited mContext.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.AbstractBackupModel;
import com.sec.android.sCloudBackupApp.Util.LOG;

public class SMSBackupModel extends AbstractBackupModel {

	private static final String TAG = "SMSBackupModel";
	public SMSBackupModel(Context context) {
		super(context);
	}
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected String getAuthority() {
		return SMSBackupContract.AUTHORITY;
	}
	@Override
	protected String getBindIntent() {
		return SMSBackupContract.BIND_INTENT;
	}
	@Override
	protected Uri getContentUri() {
		return SMSBackupContract.CONTENT_URI;
	}
	@Override
	protected String getSourceKey() {
		return SMSBackupContract.SOURCE_KEY;
	}
	@Override
	protected Uri getBackupDataUri() {
		// The backup-data URI is the provider URI with sms appended.
		return Uri.withAppendedPath(getContentUri(), "sms");
	}
	@Override
	protected Uri getOemContentUri() {
		return SMSBackupContract.OEM_CONTENT_URI;
	}
	private String getOemAuthority(){
		return SMSBackupContract.OEM_AUTHORITY;
	}
	public void startOemDeleteOneByOne(){
		int count = 0;
		long thread_id = 0;
		Uri thread_uri = null;
		Uri deleteUri = getOemContentUri();
		
		// All columns and no selection, so every SMS row is visited; a null cursor leaves the
		// store untouched.
		Cursor c = mContext.getContentResolver().query(deleteUri, null, null, null, null);
		
        if(c != null){
	        while(c.moveToNext()){
	        	try{
	        		thread_id = c.getLong(0);
	        		thread_uri = Uri.parse(getOemAuthority() + thread_id);

	        		mContext.getContentResolver().delete(thread_uri, null, null);
	        		count++;
	        		
				    // Progress is logged only when the count reaches a multiple of 50.
				    if(count%50 == 0)
				    	LOG.i("RestoreSMSModel", "Print SMS Tracking : count is ..... "+count);
	        	
	        	}catch(Exception e){
	        		// A failing row has its stack trace printed and the loop continues with the
	        		// next row.
	        		e.printStackTrace();
	        	}
	        }
	        c.close();
        }
	}
}
