/*
 * Supplies the MMS backup identifiers from MMSBackupContract to AbstractBackupModel and adds
 * startOemDeleteOneByOne, which empties the device's MMS store one row at a time. It queries the
 * OEM MMS URI, builds a per-row URI from each row's first column, and deletes it through the
 * content resolver of the inherited mContext.
 */
package com.sec.android.sCloudBackupApp.BackupModel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.AbstractBackupModel;
import com.sec.android.sCloudBackupApp.Util.LOG;

public class MMSBackupModel extends AbstractBackupModel {

	private static final String TAG = "MMSBackupModel";
	public MMSBackupModel(Context context) {
		super(context);
	}
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected String getAuthority() {
		return MMSBackupContract.AUTHORITY;
	}
	@Override
	protected String getBindIntent() {
		return MMSBackupContract.BIND_INTENT;
	}
	@Override
	protected Uri getContentUri() {
		return MMSBackupContract.CONTENT_URI;
	}
	@Override
	protected String getSourceKey() {
		return MMSBackupContract.SOURCE_KEY;
	}
	@Override
	protected Uri getBackupDataUri() {
		// The backup-data URI is the provider URI with delete_all_mms appended.
		return Uri.withAppendedPath(getContentUri(), "delete_all_mms");
	}
	@Override
	protected Uri getOemContentUri() {
		return MMSBackupContract.OEM_CONTENT_URI;
	}
	private String getOemAuthority(){
		return MMSBackupContract.OEM_AUTHORITY;
	}
	
	public void startOemDeleteOneByOne(){
		int count = 0;
		Uri thread_uri = null;
		long _id = 0;
		Uri deleteUri = getOemContentUri();

		LOG.i("RestoreOEMMMS", "Delete All Data... ");
		// No projection or selection, so every row the OEM MMS provider returns is visited; a null
		// cursor means nothing is deleted.
		Cursor c = mContext.getContentResolver().query(deleteUri, null, null, null, null);
		
        if(c != null){
	        while(c.moveToNext()){
	        	try{
	        		_id = c.getLong(0);
	        		thread_uri = Uri.parse(getOemAuthority()+_id);
	        		
	        		mContext.getContentResolver().delete(thread_uri, null, null);
	        		count++;
	        		
				    // Logs progress after every 50 deletions: at 50, 100, 150 and so on.
				    if(count % 50 == 0)
				    	LOG.i("RestoreSMSModel", "Print MMS Tracking : count is ..... "+count);
	        	} catch (Exception e) {
	        		// A failure on one row skips that row and the loop goes on.
	        		continue;
	        	}
	        }
	        c.close();
        }
	}
}
