package com.sec.android.sCloudBackupApp.Adapters;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudBackupApp.Auth.AuthControlForNewDataRelay;
import com.sec.android.sCloudBackupApp.Auth.AuthManager;
import com.sec.android.sCloudBackupApp.Auth.IAuthControl;
import com.sec.android.sCloudBackupApp.Builders.AbstractBuilder;
import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.Record.KVSItem;
import com.sec.android.sCloudBackupApp.Record.KVSResponse;
import com.sec.android.sCloudBackupApp.Record.RecordBase;
import com.sec.android.sCloudBackupApp.Record.RecordItem;
import com.sec.android.sCloudBackupApp.Record.RecordItemResponse;
import com.sec.android.sCloudBackupApp.Record.RecordKey;
import com.sec.android.sCloudBackupApp.Record.RecordSetItem;
import com.sec.android.sCloudBackupApp.Restore.RestoreService;
import com.sec.android.sCloudBackupApp.ServiceManager.BNRServiceManager;
import com.sec.android.sCloudBackupApp.ServiceManager.ICloudServiceManager;
import com.sec.android.sCloudBackupApp.ServiceManager.ServerCommonConstants;
import com.sec.android.sCloudBackupApp.ServiceManager.ORSServiceManager;
import com.sec.android.sCloudBackupApp.Util.AppTool;
import com.sec.android.sCloudBackupApp.Util.BNRBatchOperations;
import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;
import com.sec.android.sCloudBackupApp.Util.TimeManager;
import com.sec.android.sCloudBackupApp.Util.UriTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractBackupSyncAdapter{

	public void initialize(Context context){}
	protected boolean clearGarbage(){ return true; }
	protected abstract String getAccountName();
	protected abstract String getAccountType();
	protected abstract String getTag();
	protected abstract Uri getContentUri();
	protected abstract AbstractBuilder getBuilder();
	protected abstract Uri getBackupProgressContentUri();
	protected abstract Uri getBackupTableContentUri();
	/**
	 * Default of 25 records per upload or delete request. Keys are listed 250 per page.
	 */
	protected int getPostSize(){ return SIZE; }
	protected int getGetItemsSize(){ return SIZE; }
	protected int getGetKeysSize(){ return 250; }
	protected abstract String getCid();
	protected abstract String getSyncAdapterName();
	protected int getSplitServerChangeSize(){ return 100; }

	/**
	 * Sorting deleted DESC puts deleted rows first.
	 */
	protected String getLocalUpdatesSortOrder(){ return getDeletedColumnName() + " DESC"; }

	public static final int TOO_OLD_TIME_STAMP = 20002;
	public static final int TOO_YOUNG_TIME_STAMP = 29006;
	public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	protected static final String SYNC_META_DATA = "SyncMetaData";
	
	/* Number of local changes to upload and number of them already sent. */
	protected long mTotalSize;
	protected long mTotalupdated ;

	/* Server details (KEY, TIMESTAMP) */
	protected Map<String,KVSItem> mServerRecords = null;

	/* Builder class for the AbstractBackupSyncAdapter. */
	protected AbstractBuilder mBuilder = null;

	/* Context */
	protected Context mContext;

	/* Account object containing information about the cloud account in the device. */
	protected Account mAccount;

	/* Time stamp of the record currently being processed. */
	protected long mTimeStamp = 0;

	/* mClientDeviceId is used as a key to store backup data. */
	protected static String mClientDeviceId = null;

	/* Storage for Updates the need to be uploaded to Server.
	 * Key: Record Key
	 * Data: Row id in database.
	 */
	protected Map<String,Long> mLocalChangedRecords = null;

	/*
	 * Unified member variables for items where update is received from server.
     * KEY, KVSItem object
	 */
	protected Map<String,KVSItem> mServerChangedRecords = null;
	private static final int UPDATE_TO_SERVER = 0;
	private static final int DELETE_FROM_SERVER = 1;

	/* Is Sync in Cancelled State. */
	protected boolean mbSyncCanceled = false;

	/* Is User quota full. */
	protected boolean mServerFull = false;

	/* Auth control instance. */
	private IAuthControl mAuthControl = null;

	/* Content provider instance. */
	protected ContentProviderClient mProvider;

	/* Time manager instance. */
	protected TimeManager mTimeManager = null;

	/* For Cloud orchestration */
	protected ICloudServiceManager mServiceManager = null;

	/* For Meta manager */
	private MetaManager mMetaManager = null;

	/*
	 * Index values for columns against which Key, Deleted index, and the ID will be present in the cursor
	 */
	protected int mIdIndex;
	protected int mDeletedIndex;
	protected int mKeyIndex;
	protected long mRowId;
	protected String mSyncKey;
	protected int mDeleted;

	/* Cursors for timestamp column index */
	protected int mTimestampIndex;

	/* Last sync time used to request server updates. */
	protected String mLastSyncTime;

    public String getDeletedColumnName() { return "deleted"; }
    public String getKeyColumnName() { return "key"; }
    public String getIdColumnName() { return "_id"; }
	
    public String getDirtyColumnName() { return "dirty"; }

    protected Uri getLocalupdatesUri() {return getContentUri();}
	/**
	 * Rows with backuped = 2 are never picked up for upload.
	 */
	protected String getLocalUpdatesSelection(){ return getDirtyColumnName() + " = 1 AND backuped != 2"; }
	
	/* Selection query for the updated getBackedupSelection. */
	private String getBackedupSelection() { return getDirtyColumnName() + " = 0  AND backuped = 0";  }

	/* Selection query for locally deleted rows. */
	private String getDeletedSelection() { return getDirtyColumnName() + " = 1 AND deleted = 1 ";  }

	/* Query parameter name marking a call from the sync adapter. */
	public String getCallerSyncAdapter(){ return CALLER_IS_SYNCADAPTER; }

	/* File Size */
	private static final long MAX_UPLOAD = 1024 * 1024;
	private static final long MAX_DOWNLOAD = 1024 * 1024;
	private static final boolean IS_GARBAGE = true;

	/* Max number of backup items that can be uploaded to server. */
	private static final int SIZE = 25;

	private List<ContentProviderOperation> mOperations;
	private static ArrayList<Uri> commitUris = new ArrayList<Uri>();
	BNRBatchOperations mBatchOperation;

	/* Transaction id for backup or restore, depending upon mOperation. */
	private int mTransactionId;

	/* Current operation: backup or restore. */
	private int mOperation;

	private static final String BACKUP_BASE_KEY = "BACKUP";
	private static final String FIRST_BACKUP = "FirstBackup";
	private static final String DETAILS="DETAILS";

	private  boolean mIsAutoBackup;

	/* Constructor for the AbstractBackupSyncAdapter. */
	public AbstractBackupSyncAdapter(Context context){
		mContext = context;
		// The id is static and read once per process, so every adapter instance shares the first
		// value found.
		if ( mClientDeviceId == null ){
			mClientDeviceId = getClientDeviceId();
		}
		mAuthControl = new AuthControlForNewDataRelay();
		mTimeManager = TimeManager.create(mContext);
		mMetaManager = MetaManager.create(mContext);
	}

	/* Returns client deviceId.*/
	private String getClientDeviceId() {
		// Get the phonetype.
		final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyManager.getPhoneType();

		String deviceId;

		if ( phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			// Devices with a phone radio use the device id; others use the serial number.
			deviceId = telephonyManager.getDeviceId();
		}else{
			deviceId = android.os.Build.SERIAL;
		}

		// Return deviceId or null
		if (deviceId == null || deviceId.isEmpty() || deviceId.equals("0")) {
			return null;
		}
		return deviceId;

	}

	/* Updates or Deletes a row (Server <---> Local Database). */
	protected boolean doUpdateDelete(KVSItem serverItem, RecordItem item, SyncStats stats){
		boolean result = doUpdateDeleteP(serverItem, item, stats);
		double Updated = (stats.numUpdates + stats.numDeletes);
		double TotalSize =mServerChangedRecords.size();

		if (result) {
			// Progress is the share of change-set entries applied so far. For example, 3 updates
			// and deletes out of 8 entries give (3 / 8) * 100 = 37.5, cast to 37. SUCCESS is
			// written only when the ratio reaches exactly 100.
			long progress = (long) ((Updated / TotalSize) * 100);
			if (progress != 100) {
				// Restore in progress.
				updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);

			} else {
				// Restore completed.
				updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);

			}
		}

		return result;
	}

	/* Updates or Deletes a row (Server <---> Local Database). */
	private boolean doUpdateDeleteP(KVSItem serverItem, RecordItem item, SyncStats stats){
		// Get the uri for the content provider.
		Uri uri = ContentUris.withAppendedId ( getContentUri(), serverItem.getID() );
		uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
				.appendQueryParameter ( getAccountName(), mAccount.name )
				.appendQueryParameter ( getAccountType(), mAccount.type)
				.build();
		// The local row is deleted before the server value is written, so an update is a delete
		// followed by a fresh insert through the builder.
		try {

			// Delete the record (uri) in the content provider.
			mProvider.delete(uri, null, null);

		} catch (RemoteException e) {

			// Log the exception received in the delete operation as an error.
			LOG.f(getTag() ,  "COULDN'T DELETE LOCAL RECORD" );
		}

		boolean result;
		/*
		 * Update ROW.
		 */
		if( !item.isDeleted() ){

			String vcard = item.getValue();

			// An empty or missing value returns false, after the local row has already been
			// deleted.
			if ( vcard != null && !vcard.equals("") ) {
				if ( mBuilder == null ){ mBuilder = getBuilder(); }
				result = mBuilder.insert(vcard, item.getKEY(), item.getTimeStamp());
				if ( !result ){
					LOG.i( getTag() , "UpdateLocalDb: Error occured during Update (insertion)" );
				}
				else stats.numUpdates++; 
			}
			else {
				result = false;
			}
		}else{
			// A server-side deletion only needs the local delete above; it counts as a delete and
			// succeeds.
			result = true;
			/*
			 * DELETE ROW.
			 */
			stats.numDeletes++;
		}

		return result;
	}

	/* Inserts a new record. */
	protected boolean doInsert(KVSItem serverItem, RecordItem item, SyncStats stats) throws SyncException{
		boolean result = doInsertP(serverItem, item, stats);
		double Inserted = stats.numInserts ;
		double TotalSize = mServerChangedRecords.size();

		if (!result) {
			// Any failed insert becomes SyncException(2), which handleExceptionP counts as a parse
			// exception.
			throw new SyncException(2);
		}

		// For example, 12 inserts of 40 changed entries give 1200 / 40 = 30. The completed status
		// is written here when every entry has been inserted, and by handleSync once the whole
		// change set is applied.
		long progress = (long) ((100 * Inserted) / TotalSize);
		LOG.e(getTag() ,"Progress is :" +progress);
		if (progress != 100) {
			// Restore in progress.
			updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);
		} else {
			//update the BNR_SYSNC_DETAILS
			updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
			// Restore completed.
			updateProgress(progress, BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
		}
			return result;
	}

	/* Inserts a new record. */
	private boolean doInsertP(KVSItem serverItem, RecordItem item, SyncStats stats) throws SyncException{
		boolean result;
		String vcard = item.getValue();

		/*
		 * Records without data are not inserted.
		 */
		if ( vcard != null && !vcard.equals("") ) {
			if ( mBuilder == null ){ mBuilder = getBuilder(); }
			result = mBuilder.insert(vcard, item.getKEY(), item.getTimeStamp());

			if (! result) {
				LOG.i(getTag() , "Unable to insert the contact with key " );
			}
			else{
				stats.numInserts ++;
			}
		}
		else {
			result = false;
		}

		return result;
	}

	/* Batch operation for Local Table */
	private void doApplyBatch(List<ContentProviderOperation> mOperations) {

		//If the operation list is not null
		if( mOperations != null ){

			//Initializing the builder object. 
			if ( mBuilder == null ){ mBuilder = getBuilder(); }

			int total = mOperations.size();
			int batchSize = mBuilder.getBatchSize();
			int start = 0;
			int end;


			ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>( batchSize );

			//Loop for executing the Batch Operation.
			while ( total > start ) {
				// The list is applied in slices of the builder's batch size. For example, 60
				// operations with size 25 go as 0-25, 25-50 and 50-60.
				end = start + batchSize;

				if ( total < end ) end = total;

				ops.clear();
				ops.addAll(mOperations.subList(start, end));

				try {
					mProvider.applyBatch(ops);
				} catch (Exception e) {
					// A failed slice is only logged; later slices are still applied.
					LOG.e(getTag() , "doApplyBatch: Exception is" + e.getMessage() );
				}

				start = end;

			}
		}
	}

	/* Returns list of server keys. */
	protected Map<String,KVSItem> getServerUpdates() throws SyncException {

		Map<String,KVSItem> ServerChanges = new HashMap<String,KVSItem>();

		SharedPreferences sp = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);		
		mLastSyncTime = sp.getString(getSyncAdapterName(), null);
		return getServerUpdate(ServerChanges);
		
	}

	protected Map<String,KVSItem> getServerUpdate(Map<String,KVSItem> ServerChanges) throws SyncException {

		/*
		 * If last SyncTime is present, call getUpdate servier API.
		 * otherwise, call getkeys.
		 */
		if ( mLastSyncTime != null ){
			int response_code;
			String key = null;
			KVSResponse keyResponse;

			while ( true ){

				if ( mbSyncCanceled ) throw new SyncException(9);

				final ICloudServiceManager serviceManager = getCloudServiceManager();

				/* Get the responce from server. */
				keyResponse = serviceManager.getRecordServiceManager().getUpdates(mLastSyncTime,key,getGetKeysSize());
				key = keyResponse.getNextKey();

				/* Get reponse_code. */
				response_code = keyResponse.getResponseCode();

				if (response_code == 0 ){


					if (!addToDownloadKeyList(keyResponse, ServerChanges)) return null;

					/*
					 * Keep the latest timestamp from the response.
					 */

					mLastSyncTime = keyResponse.getMaxTimeStamp();

					/* If the key is null OR key has a zero length, skip the following. */
					if ( !(key == null || key.length() == 0 ) ) continue;{

						Map<String,KVSItem> partServerChanges = new HashMap<String,KVSItem>();
						Map<String,KVSItem> finalServerChanges = new HashMap<String,KVSItem>();
						int size = 0;

						// Entries go to removePreSyncedRecords in groups of
						// getSplitServerChangeSize() to keep each IN query short. With the default
						// 100, 250 entries are checked as 100, 100 and 50.
						for ( Map.Entry<String,KVSItem> entry : ServerChanges.entrySet() ){
							size++;

							partServerChanges.put (entry.getKey(),entry.getValue());

							if ( size == getSplitServerChangeSize() ){
								removePreSyncedRecords( partServerChanges );
								finalServerChanges.putAll ( partServerChanges );
								partServerChanges.clear();
								size =0;
							}
						}

						removePreSyncedRecords( partServerChanges );
						finalServerChanges.putAll ( partServerChanges );

						return finalServerChanges;
					}
				}

				LOG.i( getTag() , "getServerUpdate:GetUpdates returned" + response_code );
				return handleError(response_code,ServerChanges);

			}
		}else{
			return getAllkeys(ServerChanges);
		}
	}

	protected Map<String, KVSItem> handleError( int response_code, Map<String, KVSItem> ServerChanges) throws SyncException {

		switch(response_code){
			// A timestamp the server rejects as too old or too young falls back to a full key
			// listing. Other codes return null.
			case TOO_OLD_TIME_STAMP :
			case TOO_YOUNG_TIME_STAMP :
				return getAllkeys(ServerChanges);

			default :
				LOG.i( getTag() , "handleError:GetUpdates returned unHandled response code" + response_code );
				break;

		}
		return null;
	}

	protected Map<String, KVSItem> getAllkeys(Map<String,KVSItem> ServerChanges) throws SyncException {
		int response_code;
		String key = "";

		/*
		 * Obtain the details related to all KEYS with their Time stamp parameters. 
		 */
		KVSResponse keyResponse;
		while ( true )
		{
			if ( mbSyncCanceled ) throw new SyncException(9);
			try {

				final ICloudServiceManager serviceManager = getCloudServiceManager();

				/* Get the responce from server. */
				keyResponse = serviceManager.getRecordServiceManager().getKeys(key,getGetKeysSize());

			} catch (SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(),"getAllkeys:Sync exception recieved :- " + e.getMessage() );
				throw e;
			}

			/* Get reponse_code. */
			response_code = keyResponse.getResponseCode();

			if (response_code == 0) {

				if (!addToDownloadKeyList(keyResponse,ServerChanges)) return null;
				key = keyResponse.getNextKey();

				/*
				 * Keep the latest timestamp from the response.
				 */
				mLastSyncTime = keyResponse.getMaxTimeStamp();

			} else{
				LOG.i ( getTag() , "getAllkeys: GetKeys returned" + keyResponse.getResponseCode());
			}

			/* If the key is null OR key has a zero length, skip the following. */
			if ( !(keyResponse.getNextKey() == null || keyResponse.getNextKey().length() == 0 ) ) continue;{

				Map<String,KVSItem> partServerChanges = new HashMap<String,KVSItem>();
				Map<String,KVSItem> finalServerChanges = new HashMap<String,KVSItem>();

				int size = 0;

				for ( Map.Entry<String,KVSItem> entry : ServerChanges.entrySet() ){
					size++;

					partServerChanges.put (entry.getKey(),entry.getValue());

					if ( size == getSplitServerChangeSize() ){
						removePreSyncedRecords( partServerChanges );
						finalServerChanges.putAll ( partServerChanges );
						partServerChanges.clear();
						size =0;
					}
				}

				removePreSyncedRecords( partServerChanges );
				finalServerChanges.putAll ( partServerChanges );

				return finalServerChanges;
			}
		}
	}

	/*
	 * Retrieves the Key value from the Key Object, checks whether it consists the abstract backup sync adapter KEY name, if yes
	 * adds it to a local map, which is eventually returned to AbstractBackupSyncAdapter.
	 */
	private boolean addToDownloadKeyList(KVSResponse keyResponse, Map<String,KVSItem> ServerChanges) {

		// An empty or missing key page makes the whole lookup return null. A later page with no
		// keys discards the pages before it.
		List<RecordKey> keylist = keyResponse.getKeyDetailList();

		/* Check if keyList is not empty. */
		if ( keylist == null || keylist.isEmpty() ) return false;

		//Initializing the Object of RecordKey for individual records.
		for ( RecordKey iRecordKey : keylist ){

			// Only keys containing this adapter's name are kept. Other adapters' keys in the same
			// listing are ignored.
			if ( !iRecordKey.getKEY().contains(getSyncAdapterName()) ) continue;

			// ID -1 marks the item as having no local row, which sends it down the insert path.
			KVSItem item = new KVSItem( -1, iRecordKey.isDeleted(), iRecordKey.getTimeStamp(), null, iRecordKey.getSize() );
			ServerChanges.put(iRecordKey.getKEY(), item);
		}
		return true;
	}

   
	/**
	 * Handle the exception thrown during sync operation and mark the error code accordingly 
	 * @param syncResult
	 * @param exception
	 * @param sp
	 */
	private void handleExceptionP(SyncResult syncResult, SyncException exception, Bundle sp) {

		/*
		 * All the exception handling related steps should be done inside this function.
		 */
		int exception_code = exception.getmExceptionCode();
		LOG.f(getTag() , "Sync Exception: code =  " + exception_code );

		switch (exception_code) {

			case 2:
				syncResult.stats.numParseExceptions++;
				break;

			case 3:
				syncResult.stats.numAuthExceptions++;
				break;

			case 4:
				syncResult.stats.numAuthExceptions++;
				break;

			case 5:
				syncResult.databaseError = true;
				break;

			case 7:
				
				syncResult.stats.numAuthExceptions++;

				try {
					AuthManager authInfo = mAuthControl.getAuthInformation(mContext,mServiceManager.getCtid(),true);
					mServiceManager.setAuthManager(authInfo);
				} catch (SyncException e) {
					LOG.f(getTag() ,"KILL INFO : FAILED");
				} catch(IllegalArgumentException e){
					LOG.f(getTag() ,"KILL INFO : FAILED" + e.getMessage());
				}
				break;

			case 8:
				syncResult.stats.numParseExceptions++;
				break;

			case 9:
				/*
				 * Handle user cancelled exception here.
				 */

				LOG.e(getTag() , "Sync Cancelled Exception received");
				break;

			case 15:
				syncResult.databaseError = true;
				break;

			default:
				break;
		}

		return;
	}

	/**
	 * This function will handle the user cancelled request.
	 * In this function, there will be some checks to find out the state of the operation and cancel only if that is required.
	 */
	public void cancelSync() {

		// The flag is checked at each loop step and before each request, where it throws
		// SyncException(9).
		LOG.f(getTag(),"USER CANCELLED!!!");
		mbSyncCanceled = true;

		/* Set flag inside service manager. */
		ORSServiceManager.calcel(); 
		/* Set flag inside auth control instance. */
		mAuthControl.cancel();
		BNRServiceManager.refCountReset();
		/* Set flag inside cloud service manager. */

		final ICloudServiceManager serviceManager = getCloudServiceManager();
		serviceManager.getRecordServiceManager().close();
	}

	/**
	 * The AbstractBackupSyncAdapter's sync operation begins here.
	 */
	public SyncResult performSync(String accountName, Bundle sp, String authority, int nSource, final SyncResult syncResult ) {

		LOG.f(getTag(),"PERFORM BNR : 2.6.4.JBP_APPNO. of Sources : "+ nSource);

		String trigger = sp.getString("trigger");
		// The account type is fixed; only the name comes from the caller.
		mAccount = new Account ( accountName, BackupConstants.ACCOUNT_TYPE );
		mProvider =  mContext.getContentResolver().acquireContentProviderClient(authority);
		// Sync has not been cancelled.
		mbSyncCanceled = false;

		boolean isSuc = true;
		String result = "backup result";

		// mServiceManager must be non-null here, because this class never assigns it.
		try {
			try 
			{
				//Getting AuthInformation from DB
				mServiceManager.setCtid(AppTool.generateCTID());
				AuthManager authInfo = mAuthControl.getAuthInformation(mContext,mServiceManager.getCtid(),false);

				mServiceManager.setAuthManager(authInfo);

			}catch (IllegalArgumentException e) {
				LOG.f( getTag() , "Exception =" + e.getMessage() );
				throw new SyncException(3);
			}

			if ( mbSyncCanceled ) throw new SyncException(9);

			LOG.f( getTag() , "PERFORM BNR : START" );		

			if ( mServiceManager.getAuthManager() != null )
			{
				KVSResponse response  = null;
				
				//Handling cloud-start
				response = mServiceManager.serviceStart( trigger , nSource );
				
				/*
				 * Handle different cloud-start responces here.
				 */
				boolean bSyncStart = handleCloudStart( response );
				
				if ( bSyncStart ){
				
					/* garbage collection */
					clearGarbage();
					if ( mbSyncCanceled ) throw new SyncException(9);
					
					handleSync( syncResult , sp);
					result = "0";
				}
			} 
			else
			{
				LOG.f(getTag() , "No Auth Info.. Can not call cloud-start");
			}
		} 
		catch (SyncException e) {
			int errorCode = e.getmExceptionCode();
			isSuc = false;
			result = "" + errorCode;
			handleException( syncResult , e, sp );
		}
		catch (RemoteException e) {
			isSuc = false;
			result = e.getMessage();
			e.printStackTrace();
			// Each checked failure is turned into a SyncException code, so handleException sees
			// one path: RemoteException 16, IOException 4 and OutOfMemoryError 17.
			handleException( syncResult, new SyncException(16), sp );

		}
		catch (IOException e) {
			isSuc = false;
			result = e.getMessage();
			e.printStackTrace();
			handleException( syncResult, new SyncException(4), sp );
		}
		catch (OutOfMemoryError e) {	
			isSuc = false;
			result = e.getMessage();
			e.printStackTrace();
			handleException( syncResult, new SyncException(17), sp );
		}
		finally {
		
			// serviceEnd runs after success or failure, and the cancel and quota flags are reset
			// for the next sync.
			try {
				mServiceManager.serviceEnd(isSuc,result);
			} catch (SyncException e) {
				e.printStackTrace();
			}
			/* garbage collection */
			clearGarbage();

			if (mServerChangedRecords != null){
				mServerChangedRecords.clear();
			}
			if ( mBuilder != null )
				mBuilder = null;

			mbSyncCanceled = false;
			mServerFull = false;
			// The provider client acquired at the start is released once the sync is over.
			if (mProvider != null)
				mProvider.release();

			LOG.f(getTag(), "PERFORM BNR : ENDNO. of Sources : "+ nSource);
		}

		return syncResult;
	}
	
	/* Handling cloud-start. */
	private boolean handleCloudStart(KVSResponse response) {
		
		boolean result = false;
		
		switch ( response.getResponseCode() )
		{
			// Both -1 and 0 allow the sync to run; any other code returns false and skips it.
			case -1:
			case 0:
				result = true;
				break;

			case 5:
				String msg = response.getResultMessage();
				notifyServerMaintenance(msg);
				break;
				
			case 9:
				readyToFullSync();
				break;
				
			default:
				/* Handle in default mode*/
				break;
		}
		
		return result;
	}

	/* Check if the device is ready for full sync. */
	private void readyToFullSync() {
	}

	/* To check if server is under maintainance. */
	private void notifyServerMaintenance(String string) {
	}

	// Delete the given records from the backup remote site.
	private void deleteFromServer(List<RecordBase> mServerdeleteList, List<ContentProviderOperation> mOperations2) throws SyncException {

		//assuming server will allow to put only certain number of records per request
		//getting total number of records to be posted

		int size = getPostSize();
		int total = mServerdeleteList.size();
		int start = 0;
		int end;
		
		//sending the request in chunks
		while ( total > start ) {

			if ( mbSyncCanceled ) throw new SyncException(9);

			end = start + size;

			//if chunk end is greater than total
			if ( total < end ) end = total;

			//calling deleteItems
			final ICloudServiceManager serviceManager = getCloudServiceManager();

			KVSResponse keyResponse = serviceManager.getRecordServiceManager().deleteItems( mServerdeleteList.subList  ( start, end  ));

			handleResponse( keyResponse, mOperations2, DELETE_FROM_SERVER,end-start);
			start = end;
		}
	}

	/*! 
	 * @brief       Upload all items to server.
	 * @param[out]  listSetRecord List of records to be upladed to server.
	 */
	private void uploadToServer(List<RecordSetItem> mRecordstoSetList, List<ContentProviderOperation> mOperations2) throws SyncException {

		//assuming server will allow to put only certain number of records per request
		//getting total number of records to be posted

		int size = getPostSize();
		int total = mRecordstoSetList.size();
		int start = 0;
		int end;

		//sending the request in chunks
		while ( total > start ) {

			if ( mbSyncCanceled ){
               throw new SyncException(9);
			}

			end = start + size;

			//if chunk end is greater than total
			if ( total < end ) end = total;

			//calling setItems
			final ICloudServiceManager serviceManager = getCloudServiceManager();
			KVSResponse keyResponse = serviceManager.getRecordServiceManager().setItems( mRecordstoSetList.subList  ( start, end  ));

			handleResponse( keyResponse, mOperations2, UPDATE_TO_SERVER,end-start);
			start = end;
		}
	}

	/**
	 * Post all items to be uploaded to server and delete all items to be deleted
	 * from server first and then update record status for all items in their
	 * content provider table.
	 * Also remove all details of items from remaining lists.
	 * 
	 * @throws RemoteException 
	 * @throws SyncException 
	 */
	protected void updatetoServer(List<RecordSetItem> mRecordstoSetList , List<RecordBase> mServerdeleteList ) throws SyncException, RemoteException {
		List<ContentProviderOperation> mOperations2 = new ArrayList<ContentProviderOperation>();

		/*
		 * First, post all the items to be deleted
		 */
		deleteFromServer ( mServerdeleteList, mOperations2 );
		
		/*
		 * Second, post all the items to be uploaded to server
		 */
		uploadToServer ( mRecordstoSetList, mOperations2 );

		updateLocal ( mOperations2 );

		/* Reset local values */
		mOperations2.clear();

		return;
	}

	/*! 
	 * @brief       Get the key header for a abstract backup sync adapter.
	 * @return		key header
	 */
	protected String getSyncUnitKeyHeader(){
		return getBaseKeyHeader() + "_" + getSyncAdapterName();
	}
	/*
	 * @brief       Get the did key header for a abstract backup sync adapter.
	 * @return		device key header
	 */
	protected String getSyncUnitDeviceKeyHeader() throws SyncException{
	        
		if (mClientDeviceId == null || mClientDeviceId.isEmpty() || mClientDeviceId.equals("0")){
			throw new SyncException(10);
		}
		return getSyncUnitKeyHeader() + "_" + mClientDeviceId;
	} 

	/*! 
	 * @brief		Assign key for all abstract backup sync adapter items.
	 * 				Key will be of format: "<BaseKey>_<SyncAdapterName>_<DeviceId>_<UUID>".
	 * @param[in]	Row id of the record in the content provider table.
	 * @retun		Key
	 */
	protected String generateKey ( final Long rowid ,Cursor cursor) throws SyncException {
		String uuid = UUID.randomUUID().toString();
		// The key takes the form "<base>_<adapter>_<deviceId>_<uuid>". The row id and cursor are
		// not used here.
		return getSyncUnitDeviceKeyHeader() + "_" + uuid;
	}

	/*
	 * Fill the keys in a String builder to be used as selection argument with IN statement.
	 */
	protected void appendIds(StringBuilder builder, Set<String> ids) {
		for (String id : ids) {
			builder.append("'").append(id).append("'").append(',');
		}
		// Drops the trailing comma, e.g. {a, b} gives "'a','b'". An empty set appends nothing.
		if (ids.size() > 0) {
			builder.setLength(builder.length() - 1);
		}
	}

	/*! 
	 * @brief		Handles response from server.
	 * @param[in]	responsereceived from server.
	 * 				List of local operations to fill
	 * 				operation type (add/update or delete)
	 * 				number of records in the request
	 */
	private void handleResponseP( KVSResponse keyResponse, List<ContentProviderOperation> mOperations2, int updateoption,long totalcount) throws SyncException {
		if(keyResponse !=  null && keyResponse.getResponseCode() == 0)
		{
			List<RecordItemResponse> SetItemResultResponselist = keyResponse.getItemResponseList();

			/* Check whether the list is empty. */
			if ( SetItemResultResponselist == null || SetItemResultResponselist.isEmpty() ) return ;

			ContentValues mCvar = new ContentValues();

			/* Iterate over the result from server. */
			for ( RecordItemResponse iRecordItemResponse : SetItemResultResponselist ){

				if ( mbSyncCanceled ) throw new SyncException(9);

				if ( iRecordItemResponse.getRcode() == 0 )	{

					// Only keys gathered by getLocalUpdates map to a row. Responses for other keys
					// change nothing locally.
					Long RowId = mLocalChangedRecords.get( iRecordItemResponse.getKEY() );

					if ( RowId != null )
					{
						Uri uri = ContentUris.withAppendedId ( getContentUri(), RowId );
						uri = UriTool.addCallerIsSyncAdapterParameter(uri, getCallerSyncAdapter()).buildUpon()
								.appendQueryParameter ( getAccountName(), mAccount.name )
								.appendQueryParameter ( getAccountType(), mAccount.type)
								.build();

						// A successful upload clears the row's dirty and backuped flags. A
						// successful server delete removes the local row.
						if ( updateoption == UPDATE_TO_SERVER ){

							mCvar.clear();
							handleUpdateToServerRecord( mCvar, iRecordItemResponse );
							mOperations2.add(ContentProviderOperation.newUpdate ( uri )
									.withValues( mCvar )
									.build());
						}
						else{

							mOperations2.add(ContentProviderOperation.newDelete ( uri )
									.build());
						}
					}
				}
				else if ( (iRecordItemResponse.getRcode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL)
						|| (iRecordItemResponse.getRcode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL) ){
					// Quota codes 20003 and 20004 throw SyncException(5), at item or response
					// level. That code sets databaseError and backup status 5.
					notifyServerStoragefull();
				}
			}
		}
		else if (keyResponse != null && (keyResponse.getResponseCode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL 
				|| keyResponse.getResponseCode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL) ){
			notifyServerStoragefull();
		}

		return ;
	}

	/*! 
	 * @brief		Notification indicating that server is full.
	 */
	protected  void notifyServerStoragefull() throws SyncException {
		// Always throws, so callers stop processing at the first quota error.
		throw new SyncException( 5 );
	}

	protected void setColumnIndexes(Cursor cursor){

		mDeletedIndex = cursor.getColumnIndex ( getDeletedColumnName() );
		mKeyIndex = cursor.getColumnIndex (  getKeyColumnName() );
		mIdIndex = cursor.getColumnIndex (  getIdColumnName() );

	};

	protected KVSItem getSyncItem(){ return new KVSItem(); };

	/*! 
	 * @brief		Uploads local changes to server.
	 * @return		void
	 */
	protected void getLocalUpdates() throws RemoteException, SyncException {

		Uri uri = getLocalupdatesUri();

		long nUploadSize = 0 ;

		mTotalupdated = 0 ;
		mTotalSize = 0;

		List<RecordBase> mServerdeleteList = new ArrayList<RecordBase>();
		List<RecordSetItem> mRecordstoSetList = new ArrayList<RecordSetItem>();

		mTotalSize = 0;
		mLocalChangedRecords = new HashMap<String,Long>();

		/*! To update local first after upload */
		ArrayList<ContentProviderOperation> mOperations2 = new ArrayList<ContentProviderOperation>();
		ContentValues initialValues = new ContentValues();

		long nCursorCount = 0;

		// query all items with dirty flag set. 
		Cursor cursor = mProvider.query(uri,
				null, getLocalUpdatesSelection(), null, getLocalUpdatesSortOrder());

		if( null != cursor )
		{
			mTotalSize = cursor.getCount();

			// If nothing to sync
			if( mTotalSize < 1 ){
				cursor.close();
				return;
			}

			try{
				setColumnIndexes(cursor);
			}catch(IllegalStateException e){
				/** Handling special case where provider is not able to read database. */
				cursor.close();
				LOG.f(getTag(), "Illegal State Exception from Provider" );
				throw new SyncException( 15 );
			}

			//Sync Item for each and every cursor record.
			if ( mBuilder == null ){ mBuilder = getBuilder(); }

			/*! For all records in cursor */
			while ( cursor.moveToNext() )
			{
				try{
					setSyncItems(cursor);
				}catch(IllegalStateException e){
					/** Handling special case where provider is not able to read database. */
					cursor.close();
					LOG.f(getTag(), "Illegal State Exception from Provider" );
					throw new SyncException( 15 );
				}

				/*! If time stamp is null.
				 * Log the message; but, not possible.
				 */
				if ( 0 ==  mTimeStamp ){
					// Reached only if setSyncItems leaves the timestamp at zero. The base version
					// always sets it to the current time.
					LOG.i( getTag() , "TimeStamp is NULL....cannot be NULL" );
					mTimeStamp =  mTimeManager.getCurrentTime();
				}

				if( mDeleted == 0 )
				{
					// Keys also present in the server change set are skipped here so the server
					// version wins.
					if (( mServerChangedRecords != null ) && ( mServerChangedRecords.containsKey( mSyncKey ) ))
					{
						/* If record is listed in mServerChangedRecords, ignore it here because,
						 * those updates should be reverted with priority
						 */
					}
					else
					{
						/* Update Local Changes to Server */
						if ( mSyncKey == null || !mSyncKey.contains(getBaseKeyHeader()) ){

							//Hypothetical Scenario: Dont update mSyncKey below the following line.
							try{
								mSyncKey = generateKey( mRowId, cursor );
							} catch ( SyncException e ) {
								cursor.close();
								throw e;
							} catch ( IllegalStateException e ){
								/** Handling special case where provider is not able to read database. */
								cursor.close();
								LOG.f(getTag(), "Illegal State Exception from Provider" );
								throw new SyncException( 15 );
							}

							initialValues.clear(); 
							initialValues.put(getKeyColumnName(), mSyncKey);							
							addToOperations( mOperations2 , uri , initialValues, mRowId);
						}

						/* Parse the row for upload to server */
						String value;
						try{
							value = mBuilder.parse( cursor, mRowId, mSyncKey);
						} catch(IllegalStateException e){
							/** Handling special case where provider is not able to read database. */
							cursor.close();
							LOG.f(getTag(), "Illegal State Exception from Provider" );
							throw new SyncException( 15 );
						}

						if( value != null )
						{
							nUploadSize += value.length();
							mRecordstoSetList.add(new RecordSetItem( mSyncKey,mTimeStamp, value ) ) ; 		
							mLocalChangedRecords.put( mSyncKey, mRowId );
						}
					}
				}
				else if (( mDeleted == 1 ) && ( mSyncKey != null) && ( mSyncKey.contains(getBaseKeyHeader()) ))
				{
					if (( mServerChangedRecords != null ) && ( mServerChangedRecords.containsKey( mSyncKey ) ))
					{
						/* If record is listed in mServerChangedRecords, ignore it here because,
						 * those updates should be reverted with priority
						 */
					}
					else
					{
						/* Delete from Server */			
						mServerdeleteList.add ( new RecordBase( mSyncKey, mTimeStamp ));
						mLocalChangedRecords.put( mSyncKey, mRowId );
					}
				}
				else if( mDeleted == 1 ) /*! Delete permanently before server update */
				{	
					try{
						// A deleted row whose key lacks the base header has no server copy, so it
						// is removed locally only.
						mBuilder.delete ( uri  , mRowId ,  getIdColumnName() + " = " + mRowId , null );
					} catch ( RemoteException e )
					{
						cursor.close();
						throw e;
					}
					// Rows removed locally are taken out of the total, so upload progress counts
					// only rows that go to the server.
					mTotalSize--;
				}

				nCursorCount++;					

				// A flush happens once the text queued since the last flush goes past MAX_UPLOAD,
				// counted in chars by String.length(). Whatever is left after the loop is sent in
				// the final flush below.
				if ( checkUploadLimit(nUploadSize,mTotalSize,nCursorCount) )
				{
					//Batch Operation for local Table.
					doApplyBatch( mOperations2 );

					try {
						updatetoServer( mRecordstoSetList, mServerdeleteList );
					} catch ( RemoteException e ){
						cursor.close();
                        throw e;
                    } catch ( SyncException  e ){
						cursor.close();
                    	throw e;
                    }

					/*
					 * OR move to next set...
					 */
					mRecordstoSetList.clear();
					mServerdeleteList.clear();

					nUploadSize = 0;
					
					mOperations2.clear();
				}
			}

			cursor.close();

			//Batch Operation for local Table.
			doApplyBatch( mOperations2 );

			try
			{
				updatetoServer( mRecordstoSetList, mServerdeleteList );
			}
			catch (  RemoteException e ) 
			{
				throw e;
			} catch ( SyncException  e ) {
				throw e;
			}

			mLocalChangedRecords.clear();

			mRecordstoSetList.clear();
			mServerdeleteList.clear();
			mOperations2.clear();
		}
	}
	
	protected boolean checkUploadLimit(long nUploadSize, long mTotalSize,
			long nCursorCount) {
		return nUploadSize > MAX_UPLOAD;
	}

	protected void addToOperations( List<ContentProviderOperation> mOperations2, Uri uri, ContentValues initialValues, long RowID )
	{
		mOperations2.add(ContentProviderOperation.newUpdate ( uri )
				.withValues( initialValues )
				.withSelection( "_id =" + RowID, null)
				.build());
	}

	/* Returns details row details in  BACKUP_RECORDS table. */
	protected  String getDetailKey(){ return getSyncUnitKeyHeader() + "_" + DETAILS ; }

	/* Returns Row details in  BACKUP_RECORDS table corresponding to a unique device_ID. */
	protected String getDeviceDetailKey() throws SyncException {

		if (mClientDeviceId == null || mClientDeviceId.isEmpty() || mClientDeviceId.equals("0")){
			throw new SyncException(10);
		}

		return getDetailKey() + "_" + mClientDeviceId;
	}

	/* Transaction id of the backup or restore this adapter is running. */
	protected int getTransactionID() { return mTransactionId; }

	//Getting the cloud service manager object.
	protected ICloudServiceManager getCloudServiceManager(){ return mServiceManager; }
	private BNRServiceManager getBNRServiceManager() {
		return (BNRServiceManager) mServiceManager.getRecordServiceManager();
	}

	protected String[] getProjection() { return new String[]{ getIdColumnName(), getKeyColumnName(), getDeletedColumnName() }; }

	/** Put the app  BASE name in which the key will be stored. **/
	protected String getBaseKeyHeader() { return BACKUP_BASE_KEY; }


	protected void setSyncItems( final Cursor cursor )
	{
		// Fields are reset first, so an exception from the cursor leaves no values from the
		// previous row.
		mDeleted = -1;
		mSyncKey = null;
		mRowId = -1;

		mDeleted = cursor.getInt( mDeletedIndex );
		mSyncKey = cursor.getString( mKeyIndex );
		mRowId = cursor.getLong( mIdIndex );
		mTimeStamp =  mTimeManager.getCurrentTime();
	}
	
	/* Update BNR progress in the backup progress table. */
	private void updateProgress(long progress, int operation, int status){
		// A failure also logs the current stack trace.
		if (status == BackupConstants.STATUS.FAILED) {

			final StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : Thread.currentThread().getStackTrace()){
				sb.append(element.toString() + "\n");
			}
			LOG.i(getTag(), "updateProgress - " + status + '\n' + sb);
		} else {
			LOG.i(getTag(), "updateProgress - " + status);
		}

		ContentValues values = new ContentValues();
		values.put("operation", operation);
		values.put("remoteProgress", progress);
		values.put("remoteStatus", status);
		values.put("transaction_id", mTransactionId);

		Cursor crsr = null;
		try{
			crsr = mProvider.query(getBackupProgressContentUri(),
					new String[] { "_id" }, "transaction_id = ? " ,
					new String[] { Integer.toString(mTransactionId) }, null);

			/* First Update or Insert case */
			if (crsr == null || crsr.getCount() == 0 ) {
				// The progress row is keyed by transaction id. The first call inserts it, and
				// later calls update it.
				mProvider.insert(getBackupProgressContentUri(), values);
			}else{

				if (crsr.moveToFirst()) {
					int id = crsr.getInt(crsr.getColumnIndex("_id"));
					Uri uri = ContentUris.withAppendedId(getBackupProgressContentUri(), id);
					mProvider.update(uri, values, null, null);
				}
			}

			if ( crsr != null ) crsr.close();

		}catch(RemoteException e){
			e.printStackTrace();
			if ( crsr != null ) crsr.close();
		}
	}

	/*! 
	 * @brief    Removes the KEYS if already presnet in Local phone. Each KEY is converted into 
	 *           URI in SYNC table, with selection KEY = VALUE(KEY). 
	 * @param[in]  listupdate List, which consists of KEY objects. 
	 */
	protected  boolean removePreSyncedRecords ( Map<String,KVSItem> uServerRecords ) {
		boolean bResVal;

		if (( uServerRecords == null ) || ( uServerRecords.isEmpty() )) return false;

		Set <String> keyset = uServerRecords.keySet();
		String[] selectionArgs = keyset.toArray(new String[keyset.size()]);
		StringBuilder builder = new StringBuilder((keyset.size() + 1) * 2 + 16);
		// Builds one placeholder per key, e.g. three keys give "key IN (?,?,?) ". The key strings
		// go in selectionArgs, not into the SQL text.
		builder.append(getKeyColumnName()).append(" IN (");
		for (int i = 0; i < selectionArgs.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append('?');
		}
		builder.append(") ");

		Cursor preCursor;


		Uri uriFromSyncAdapter = UriTool.addCallerIsSyncAdapterParameter(
				 getContentUri(), getCallerSyncAdapter()).buildUpon()
				.appendQueryParameter(getAccountName(),mAccount.name)
				.appendQueryParameter(getAccountType(),mAccount.type).build();

		try {
			preCursor = mProvider.query(uriFromSyncAdapter, getProjection(), builder.toString() ,selectionArgs, null);
		} catch (RemoteException e) {
			LOG.e(getTag(), "RemovePreSyncedRecords: (Exception)Exception in calling query " + e.getMessage() );
			return false;
		}

		if ( preCursor == null ){
			LOG.i(getTag(), "RemovePreSyncedRecords: (ERROR)Cursor is null" );
			bResVal = false;
		}
		else{

			int key_index =  preCursor.getColumnIndex( getKeyColumnName() );
			String Key;

			while ( preCursor.moveToNext() )
			{
				Key = preCursor.getString(key_index);
				// A key found locally is dropped from the download set unless the server marks it
				// deleted. Only new keys and server-side deletions are left to apply.
				boolean delete = uServerRecords.get(Key).isDeleted();
				if (!delete) {
					uServerRecords.remove(Key); // Don't update it in server
				}
			}

			bResVal = true;
			preCursor.close();
		}

		return bResVal;
	}

	protected void handleUpdateToServerRecord ( ContentValues mCvar, RecordItemResponse iRecordItemResponse ){
		// Marks the uploaded row clean. Subclasses may override this to store values from the
		// response.
		mCvar.put(getDirtyColumnName(),0);
		mCvar.put("backuped",0);
	}

	public void handleResponse( KVSResponse keyResponse, List<ContentProviderOperation> Operations,
			int updateoption, long totalcount) throws SyncException {
		handleResponseP( keyResponse, Operations, updateoption ,totalcount);						
		// totalcount is the number of records in the request, counted whether or not each item
		// succeeded.
		mTotalupdated = mTotalupdated + totalcount;

		if ((mTotalSize) == 0)
			updateProgress(100, BackupConstants.Type.UPLOAD, BackupConstants.STATUS.PROGRESS);
		else {
			// For example, 50 records sent out of 200 give 25. A total of zero reports 100
			// directly, avoiding division by zero.
			long progress = (mTotalupdated * 100) / mTotalSize;
			updateProgress(progress, BackupConstants.Type.UPLOAD, BackupConstants.STATUS.PROGRESS);
		}
	}

	public void handleSync( SyncResult syncResult , Bundle sp )
			throws SyncException, RemoteException, IOException {
		mOperation = BackupConstants.Type.NONE;
		mReqdeviceId = null;
		SharedPreferences prefs = mContext.getSharedPreferences(SYNC_META_DATA, Context.MODE_PRIVATE);


		int Operation = sp.getInt("Operation",BackupConstants.Type.NONE);
		int OperationOption = sp.getInt("OperationOption",BackupConstants.Option.NONE);

		LOG.d(getTag(), "handleSync..");
		switch (Operation) {
			case BackupConstants.Type.BACKUP:
				LOG.d(getTag(), "handleSync.. - BACKUP");
				if (OperationOption == BackupConstants.Option.NONE) {
					if (mMetaManager.isFirstBackup() || prefs.getBoolean(getSyncAdapterName() + FIRST_BACKUP, false) ) {
						LOG.d(getTag(), "handleSync.. - BACKUP - NONE - FIRST_BACKUP");

						// The flag is set before backupDeleteAll and cleared after it. If the
						// delete-all throws, the flag stays true, so the next backup runs the
						// delete-all again.
						prefs.edit().putBoolean(getSyncAdapterName() + FIRST_BACKUP, true).commit();
						getBNRServiceManager().backupDeleteAll();
						prefs.edit().putBoolean(getSyncAdapterName() + FIRST_BACKUP, false).commit();
					}
					LOG.d(getTag(), "handleSync.. - BACKUP - NONE");
					getBNRServiceManager().backupReady();
					mOperation = BackupConstants.Type.UPLOAD;
					mTransactionId = sp.getInt("TransasctionID");
					mIsAutoBackup = sp.getBoolean("AutoBackup");
					// A transaction id of zero is only logged; nothing is uploaded.
					if (mTransactionId == 0) {
						LOG.e(getTag(), "Invalid restore ID");
					} else {
						updateProgress(0, mOperation, BackupConstants.STATUS.PROGRESS);
						updateBNRStatus(mOperation, BackupConstants.STATUS.PROGRESS);

						mServerChangedRecords = null;
						getLocalUpdates();
						uploadBackupDetails();
					}

				} else {
					LOG.d(getTag(), "handleSync.. - BACKUP - Else");
					if (OperationOption == BackupConstants.Option.CANCEL) {
						LOG.d(getTag(), "handleSync.. - BACKUP - Else - CANCEL");
						mTransactionId = sp.getInt("TransasctionID");
						updateBNRStatus(Operation, BackupConstants.STATUS.FAILED);
						updateProgress(0, Operation, BackupConstants.STATUS.FAILED);

						BNRServiceManager.refCountResetOnSync();
						// Cancelling removes rows marked backuped=2 for the transaction, then
						// deletes the whole backup on the server.
						mProvider.delete(ContentUris.withAppendedId(getContentUri(), mTransactionId), "backuped=2", null);

						getBNRServiceManager().backupDeleteAll();
					} else if (OperationOption == BackupConstants.Option.RETRY) {
						LOG.d(getTag(), "handleSync.. - BACKUP - Else - RETRY");

						getBNRServiceManager().backupReady();
						mOperation = BackupConstants.Type.UPLOAD;
						mTransactionId = sp.getInt("TransasctionID");
						mIsAutoBackup = sp.getBoolean("AutoBackup");
						if (mTransactionId == 0) {
							LOG.e(getTag(), "Invalid restore ID");
						} else {
							// A retry deletes this device's earlier server records before
							// uploading again.
							deleteBackupFromServer();

							updateProgress(0, mOperation, BackupConstants.STATUS.PROGRESS);
							updateBNRStatus(mOperation, BackupConstants.STATUS.PROGRESS);

							mServerChangedRecords = null;
							getLocalUpdates();
							uploadBackupDetails();
						}
					}
				}
				break;
			case BackupConstants.Type.RESTORE:
				LOG.d(getTag(), "handleSync.. - RESTORE");
				if (OperationOption == BackupConstants.Option.NONE) {
					if (sp.getBoolean("GetbackupDetails", false)) {
						LOG.d(getTag(), "handleSync.. - RESTORE - getBackupDetails");
						Intent syncStartIntent = new Intent(mContext, RestoreService.class);
						getBackupDetails();
						syncStartIntent.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.RESTORE_READY);
						syncStartIntent.putExtra("SyncState", "RestoreReady");
						mContext.startService(syncStartIntent);
					} else {
						LOG.d(getTag(), "handleSync.. - RESTORE - DOWNLOAD");

						mOperation = BackupConstants.Type.DOWNLOAD;

						mReqdeviceId = sp.getString("DeviceId");
						mTransactionId = sp.getInt("TransasctionID");

						// Restore needs both a transaction id and the source device id. Without
						// either, it is only logged.
						if ((mTransactionId == 0) || (mReqdeviceId == null || mReqdeviceId.isEmpty())) {
							LOG.e(getTag(), "Invalid restore or device ID");
						} else {
							updateProgress(0, mOperation, BackupConstants.STATUS.START);
							updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.START);
							getBNRServiceManager().setClientDid(mReqdeviceId);
							mLocalChangedRecords = null;
							mServerChangedRecords = getServerUpdates();
							// A null or empty change set counts as a finished restore with full
							// progress.
							if (mServerChangedRecords == null || mServerChangedRecords.isEmpty()) {
								updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
								updateProgress(100, mOperation, BackupConstants.STATUS.SUCCESS);

							} else {
								updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.PROGRESS);
								updateLocalDb(syncResult.stats);
								// The whole change set is applied. Server-deleted keys with no local
								// row count in no progress step, so completion is written here.
								updateBNRStatus(BackupConstants.Type.DOWNLOAD, BackupConstants.STATUS.SUCCESS);
								updateProgress(100, mOperation, BackupConstants.STATUS.SUCCESS);
							}
						}
					}
				} else if (OperationOption == BackupConstants.Option.CANCEL) {
					LOG.d(getTag(), "handleSync.. - RESTORE - CANCEL");
				} else if (OperationOption == BackupConstants.Option.RETRY) {
					LOG.d(getTag(), "handleSync.. - RESTORE - RETRY");
				}
				break;
			default:
				LOG.e(getTag(), "This request is now allowed, OPERATION TYPE is required");
				break;
		}
	}
	
	protected String mReqdeviceId ;	
	
	
	/* Deletes backup data in cloud server. */
	protected void deleteBackupFromServer() throws SyncException {

		int size;
		int total;
		int start;
		int end;

		List<RecordBase> listmKeyDeleteUploadKVSRecordItem= new ArrayList<RecordBase>();	//keys to post on cloud server

		if (mClientDeviceId == null){
			throw new SyncException(10);
		}
		// Listing the device's own records makes getServerUpdates return this device's backup
		// keys.
		mReqdeviceId = mClientDeviceId;

		mServerRecords = getServerUpdates();
		if (mServerRecords == null ) return ;

		Iterator<Entry<String, KVSItem>> itr_t = mServerRecords.entrySet().iterator();
		while(itr_t.hasNext())
		{
			Entry<String, KVSItem> pairs_t = (Entry<String, KVSItem>)itr_t.next();
			listmKeyDeleteUploadKVSRecordItem.add( new RecordBase( pairs_t.getKey(),pairs_t.getValue().getTimeStamp()));
		}

		//assuming server will allow to put only certain number of records per request

		//getting total number of records to be posted
		size = getPostSize();
		total = listmKeyDeleteUploadKVSRecordItem.size();
		start = 0;

		//sending the request in chunks
		while ( total > start ) {

			// Deletes are sent in chunks of getPostSize(); for example, 60 keys with size 25 take
			// three requests.
			end = start + size;

			//if chunk end is greater than total
			if ( total < end ) end = total;


			//calling deleteItems
			getBNRServiceManager().deleteItems( listmKeyDeleteUploadKVSRecordItem.subList  ( start, end  ));

			start = end;


		}
	}

	private void updateBNRStatus(int operation, int status) {
		ContentValues cv = new ContentValues();
		// Device model and time are written only for backup and upload.
		if (operation == BackupConstants.Type.BACKUP ||
				operation == BackupConstants.Type.UPLOAD)	{
			cv.put("name", android.os.Build.MODEL);
			cv.put("date", mTimeManager.getCurrentTime());
		}

		cv.put("operation", operation);
		cv.put("status", status);
		cv.put("key", getDetailKey());
		try {
			mProvider.update(ContentUris.withAppendedId(getBackupTableContentUri(), mTransactionId), cv, null, null);
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Upload details of backup operation to server. Following details will be uploaded to server:
	 * name - device name
	 * date - Date when backup operation is triggered.
	 * operation - type of operation performed (backup/restore).
	 * status - Backup operation status.
	 * software_version - Android release version of the device.
	 * android_version - Android SDK level of the device.
	 * did - device id of the device the backup originates from.
	 */
	protected void uploadBackupDetails() throws SyncException {

		LOG.d(getTag(), "Sync step: uploadBackupDetails ");

		if ( mbSyncCanceled ) throw new SyncException(9);

		boolean res = false;

		/* Store backup details like device model, backup operation time, device_id, backup status in json object to be uploades to server. */
		long time =  mTimeManager.getCurrentTime();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", android.os.Build.MODEL);
			jsonObject.put("date", time);
			// The uploaded detail record always reports a successful upload.
			jsonObject.put("operation", BackupConstants.Type.UPLOAD);
			jsonObject.put("status", BackupConstants.STATUS.SUCCESS);
			jsonObject.put("software_version",android.os.Build.VERSION.RELEASE);
			jsonObject.put("android_version", android.os.Build.VERSION.SDK_INT);
			jsonObject.put("did", mServiceManager.getAuthManager().getDeviceID());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		List<RecordSetItem> RecordDataList = new ArrayList<RecordSetItem>();
		RecordSetItem record = new RecordSetItem(getDeviceDetailKey(), time, jsonObject.toString());
		RecordDataList.add(record);

		KVSResponse response;
		try {
			if ( mbSyncCanceled ){
               throw new SyncException(9);
			}
			response = getBNRServiceManager().setItems(RecordDataList);

			LOG.d(getTag(), "Sync step: uploadBackupDetails - setItems " + (response == null ? response :  response.getResponseCode()));


			if (response != null && response.getResponseCode() == 0) {

				List<RecordItemResponse> responseList =  response.getItemResponseList();
				if (responseList != null) {
					for (RecordItemResponse recordResponse: responseList) {
						if ( recordResponse.getRcode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL
								|| recordResponse.getRcode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL) {
							notifyServerStoragefull();

						}

					}

					//update the local table

					mBatchOperation = BNRBatchOperations.getInstance();
					LOG.i ( getTag(), "before adding to map");
					// The local operations gathered by updateLocal are handed to the shared batch
					// object keyed by this provider, to be applied after the commit.
					mBatchOperation.mOperationMap.put( mProvider, mOperations );

					//Commiting the backup
					if ( mbSyncCanceled ){
                       throw new SyncException(9);
					}
					KVSResponse responseCommit;
					if(mMetaManager.isFirstBackup()){
						LOG.e(getTag() ,"FIRST_BACKUP backupClearCommit() called");
						responseCommit = getBNRServiceManager().backupClearCommit();
					}else{
						LOG.e(getTag() ,  " backupCommit() called");
						responseCommit = getBNRServiceManager().backupCommit();
					}
					LOG.e(getTag() ,  " responseCommit.getResponseCode() is " + responseCommit.getResponseCode() );


					// With code -1 the content URI is recorded in commitUris and the queued local
					// batch is not applied here. With code 0 the queued local operations are
					// applied and then dropped.
					if (responseCommit.getResponseCode() == -1) {
						commitUris.add(getContentUri()); 
						res = true;	

					}else if (responseCommit.getResponseCode() == 0) {
						res = true;
						mBatchOperation.applyLocalBatch();
						mBatchOperation.mOperationMap.clear();

					} else
						res = false;
				}
			}
		} catch (SyncException e) {
			e.printStackTrace();
			LOG.e(getTag(), "Sync exception recieved :- " + e.getMessage());
			throw e;
		}

		if (res) {
			updateBNRStatus(BackupConstants.Type.UPLOAD, BackupConstants.STATUS.SUCCESS);
			updateProgress(100, mOperation, BackupConstants.STATUS.SUCCESS);
		}else {
			updateBNRStatus(BackupConstants.Type.UPLOAD, BackupConstants.STATUS.FAILED);
			updateProgress(100, mOperation, BackupConstants.STATUS.FAILED);
		}
	}

	/**
	 * Updates backup details of a device in the backup table.
	 * @param item
	 */
	protected void updateDownloadDetails( RecordItem item ) throws JSONException {
		String vcard = item.getValue();
		JSONObject jsonObject = (JSONObject) new JSONTokener(vcard).nextValue();
		ContentValues cv = new ContentValues();

		cv.put("name", jsonObject.getString("name"));

		cv.put("android_version", jsonObject.getString("android_version"));
		cv.put("date", jsonObject.getString("date"));
		cv.put("operation", 2);
		cv.put("status", jsonObject.getString("status"));
		cv.put("software_version", jsonObject.getString("software_version"));

		String key = null;
		if (item.getKEY() != null) {
			// Expects a detail key of four "_" parts, base, adapter name, "DETAILS", device id.
			// For example "BACKUP_X_DETAILS_123" gives adapter "X" and device "123". Any other
			// part count leaves key null and the record is skipped.
			String[] items = item.getKEY().split("_");
			if (items.length == 4) {
				String deviceid = items[3];
				cv.put("device_id", deviceid);
				key = items[1];
			}
		}

		// Only detail records for this adapter are stored. The match is by substring, so the name
		// must appear in the second key part.
		if (key != null && key.contains(getSyncAdapterName())) {
			Cursor cr  = null;
			try{
				cr = mProvider.query(getBackupTableContentUri(),
						// Fetch all columns
						null,
						// select the row with this key
						"key" + "= ?",
						// selection args
						new String[] { item.getKEY() }, null);

				if (cr != null && cr.getCount() != 0) {

					// If rows with this key already exist, the first one is updated; otherwise a
					// new row is inserted with the key.
					cr.moveToFirst();
					int id = cr.getInt(cr.getColumnIndex("_id"));
					Uri mUri = Uri.withAppendedPath(getBackupTableContentUri(), Integer.toString(id));
					mProvider.update(mUri, cv,  null, null);
				}else {
					cv.put("key", item.getKEY());
					mProvider.insert(getBackupTableContentUri(), cv);
				}
				if ( cr != null )
					cr.close();
			} catch (RemoteException e) {
				e.printStackTrace();
				if ( cr != null )
					cr.close();
			}
		}

	}

	/**
	 * Get device details for restore to display list of backed up android devices in UI.
	 * @throws SyncException
	 */
	protected void getBackupDetails() throws SyncException {
		mReqdeviceId = null;
		if ( mbSyncCanceled ) throw new SyncException(9);

		KVSResponse itemResponse ;

		try {
			itemResponse = getBNRServiceManager().getDetails();
		} catch (SyncException e) {
			e.printStackTrace();
			LOG.e(getTag(), "getBackupDetails: Sync exception recieved :- " + e.getMessage() );
			throw e;
		}

		int ret_code = itemResponse.getResponseCode();

		if ( mbSyncCanceled ) throw new SyncException(9);

		if( ret_code == 0 )		{
			List<RecordItem> dataRecords = itemResponse.getItemDetailsList();
			if ( dataRecords == null || dataRecords.isEmpty() ) {
				LOG.i( getTag(), "getBackupDetails: No records for KEY List " );
				return;
			}

			for ( RecordItem itr : dataRecords ) {
				// A record that fails to parse is skipped, so the other device details are still
				// stored.
				try {
					updateDownloadDetails( itr );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			dataRecords.clear();
		}
	}

	/**
	 * Performed post operation tasks based on error state. 
	 */
	public void handleException( SyncResult syncResult, SyncException exception, Bundle extras ) {
		
		handleExceptionP( syncResult, exception, extras );
		
		boolean getbackupdetails = extras.getBoolean("GetbackupDetails" , false);
		if (getbackupdetails) {
			LOG.d(getTag(), "handleSync.. - RESTORE - getBackupDetails");
			Intent syncStartIntent = new Intent(mContext, RestoreService.class);
			syncStartIntent.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.RESTORE_READY);
			syncStartIntent.putExtra("SyncState", "SyncFailed");
			mContext.startService(syncStartIntent);
		}

		/* handle for cleared */
		if ( extras != null && extras.getInt("Operation") != BackupConstants.Type.NONE ){

			int Operation = extras.getInt("Operation");
			mTransactionId = extras.getInt("TransasctionID");

			// The failure broadcast is sent only for backups not started automatically. The flag
			// is set by handleSync.
			if (!mIsAutoBackup) {
				Intent syncStartIntent = new Intent(BackupConstants.INTENT.SYNC_BACKUP);
				syncStartIntent.putExtra("SyncState", "SyncFailed");
				mContext.sendBroadcast(syncStartIntent);
			}

			// For backup and restore, exception code 12 is reported with status 6.
			if ( ( Operation == BackupConstants.Type.BACKUP || Operation == BackupConstants.Type.RESTORE )
					&& exception.getmExceptionCode()  ==  12){
				updateBNRStatus(Operation, 6);
				updateProgress(0, Operation, 6);
			}

			/* 
			 * Backup specific exception codes.
			 */
			if ( Operation == BackupConstants.Type.BACKUP ){

				/* Handling Backup cleared state */
				if ( exception.getmExceptionCode() == 13 ){
					// Code 13 is handled by backupCleared, which retries the backup, so the status
					// updates below are skipped.
					backupCleared( syncResult, extras );
					return;
				}
				else if (exception.getmExceptionCode() == 14){
					updateBNRStatus(Operation, 7);
					updateProgress(0, Operation, 7);
				}
			}
			
			/* 
			 * Updating the local BNR Status.
			 */
			if ( Operation != BackupConstants.Type.NONE ){
				
				// Code 5 (storage full) is recorded as QUOTA_FAILED; every other code is recorded as
				// FAILED.
				if ( exception.getmExceptionCode() == 5 ){
					updateBNRStatus(Operation, BackupConstants.STATUS.QUOTA_FAILED);
					updateProgress(0, Operation, BackupConstants.STATUS.QUOTA_FAILED);
				}
				else{
					updateBNRStatus(Operation, BackupConstants.STATUS.FAILED);
					updateProgress(0, Operation, BackupConstants.STATUS.FAILED);
				}
				 
			}
		}
		else {
			LOG.e(getTag(), "This request is now allowed, OPERATION TYPE is required");
		}
		return;
	}

	/* Handling backup cleared. */
	private void backupCleared( SyncResult syncResult, Bundle extras ) {
		try{

			KVSResponse mResponse = getBNRServiceManager().releaseCleared();
			LOG.i(getTag(), "backupCleared after1");
			// Response codes 0 and 20010 both count as released.
			if ((mResponse.getResponseCode() == 0) || (mResponse.getResponseCode() == 20010)) {

				// Rows already backed up (dirty 0, backuped 0) are set to dirty 1 and backuped 1.
				// The local-updates selection then picks them up again. Locally deleted rows are
				// removed before the retry.
				ContentValues cv = new ContentValues();
				cv.put("dirty", "1");
				cv.put("backuped", 1);
				
				/* 
				 * Marking rows with dirty ='0' and backuped ='0' as dirty again
				 */
				mProvider.update(getContentUri(), cv, getBackedupSelection(),null);
				
				/* 
				 * Deleting entries which has dirty ='1' and deleted ='1'
				 */
				mProvider.delete(getContentUri(), getDeletedSelection(),null);

				LOG.i(getTag(), "backupCleared after2");

				BNRServiceManager.refCountResetOnSync();
				
				LOG.i(getTag(), "backupCleared after3");
				
				// Retry backup operation.
				 handleSync( syncResult, extras );
			}
		} catch (SyncException e) {
			// A failure during the retry goes back through handleException. Another code 13 would
			// start a further release and retry.
			handleException(syncResult, e, extras);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/* Queues local database operations to apply after the backup is committed. */
	protected void updateLocal(List<ContentProviderOperation> operations)  throws SyncException {

		// Operations build up across every updatetoServer call until the commit in
		// uploadBackupDetails applies them.
		if ( mOperations == null ){
			mOperations = new ArrayList<ContentProviderOperation>();
		}

		this.mOperations.addAll(operations);
		LOG.i(getTag(),"updateLocal");

	}

	protected void updateLocalDb( final SyncStats stats ) throws SyncException {

		//Intitalinzing the builder if it is NULL
		if ( mBuilder == null ){ mBuilder = getBuilder(); }

		//Calculate the number of download items.
		long totalSize = 0;
		List<String> keys = new ArrayList<String>();

		// Keys are grouped by their reported sizes. getItemsFromKeys then splits each group again
		// into requests of getGetItemsSize() keys.
		for ( Entry<String, KVSItem> keyItem : mServerChangedRecords.entrySet() ){
			keys.add ( keyItem.getKey() );
			totalSize += keyItem.getValue().getSize();

			/* If the download limit for a single fetch is allowed, download */
			if ( totalSize > MAX_DOWNLOAD ){
				getItemsFromKeys ( keys, stats );
				keys.clear();
				totalSize = 0;
			}
		}

		if (keys.size() > 0)
			getItemsFromKeys ( keys, stats );
		return ;
	}

	/**
	 * Get all items from a key list. 
	 * @param keys
	 * @param stats 
	 */
	private void getItemsFromKeys(List<String> keys, SyncStats stats) throws SyncException {

		int total = keys.size();
		// For example, 60 keys with the default size 25 are fetched as 25, 25 and 10.
		int size = getGetItemsSize();
		int start = 0;
		int end;

		KVSResponse kvsresponse;

		while ( total > start ) {
			end = start + size;

			if ( mbSyncCanceled ){
                 throw new SyncException(9);
			}

			if ( total < end ) end = total;

			try {

				final ICloudServiceManager mServiceManager = getCloudServiceManager();
				kvsresponse = mServiceManager.getRecordServiceManager().getItems( keys.subList  ( start, end  ));

			} catch (SyncException e) {
				e.printStackTrace();
				LOG.e(getTag(),"UpdateLocalDb: Sync exception recieved :- " + e.getMessage() );
				throw e;
			}

			start = end;

			int ret_code = kvsresponse.getResponseCode();

			// A chunk with a non-zero response code is skipped; start has already moved on, so the
			// next chunk is still fetched.
			if( ret_code != 0 ) continue;

			List<RecordItem> dataRecords = kvsresponse.getItemDetailsList();
			if ( dataRecords == null || dataRecords.isEmpty() ) 
			{
				LOG.i(getTag(),"UpdateLocalDb: No records for KEY List ");
				// An empty item list ends the whole loop, so later key chunks are not requested.
				break;
			}

			for ( RecordItem iRecordItem : dataRecords )
			{
				KVSItem kvsValue = mServerChangedRecords.get (iRecordItem.getKEY());

				// Returned keys absent from the change set are logged and ignored.
				if (kvsValue == null ){
					LOG.e(getTag(),"GetItems retured a key which is not found in list of serverkeys. Key = "+iRecordItem.getKEY());
					continue;
				}
				
				if ( mbSyncCanceled ){
					throw new SyncException(9);
				}
				
				/* If ServerRecord contains a ROW_ID, then its an update. */
				if ( kvsValue.getID() > 0 ){
					if ( !doUpdateDelete(kvsValue,iRecordItem, stats) )
						continue ;
				}else {
					// A server-deleted item with no local row is skipped without any call. A
					// failed insert throws from doInsert and stops the restore.
					if (!((iRecordItem.isDeleted()) || (doInsert(kvsValue, iRecordItem, stats))))
						continue;
				}
				if ( mbSyncCanceled ){
                   throw new SyncException(9);
				}	
			}

			dataRecords.clear();
		}			
	}
}
