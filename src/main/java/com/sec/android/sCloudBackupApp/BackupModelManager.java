/*
 * Builds one shared manager that works out, once, which backup sources (call logs, SMS, MMS, home
 * screen) this device supports, and creates one backup model for each. Construction reads three
 * index-aligned resource arrays (labels, source-key values, package names) and filters them by
 * regional and camera-device rules and by whether each source's package is installed. It then
 * fills the source-key and string-id lists and builds the models through a key-based factory. Most
 * public methods look up the model for a source key and forward the call; a few combine results
 * across models, and a request counter tracks outstanding backup-detail requests.
 */
package com.sec.android.sCloudBackupApp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.sCloudBackupApp.BackupModel.CallLogsBackupModel;
import com.sec.android.sCloudBackupApp.BackupModel.MMSBackupModel;
import com.sec.android.sCloudBackupApp.BackupModel.SMSBackupModel;
import com.sec.android.sCloudBackupApp.BackupModel.WallpaperBackupContract;
import com.sec.android.sCloudBackupApp.BackupModel.WallpaperBackupModel;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Singleton reached only through create, since the constructor is private.
 */
public class BackupModelManager {

    static private final String TAG = "BackupModelManager";

    /**
     * The single instance, set by the first create call and never replaced afterwards.
     */
    static private BackupModelManager sBackupModelManager = null;
    /**
     * Context from the first create call; later create calls with a different context still get an
     * instance holding this one.
     */
    private Context mContext = null;

    // request count to count the request number from BackupDetails from BackupModels
    private int mRequestCount = 0;

    // hash map for BackupModels
    private HashMap<String, AbstractBackupModel> mBackModelList;
    /**
     * Maps each display label to its package name from the packages array, used to decide whether
     * the source's app is installed.
     */
    private HashMap<String, String> mEntryList;
    /**
     * Maps each display label to its source key ("LOGS", "SMS", "MMS", "HOMESCREEN"), which is
     * also the key of mBackModelList.
     */
    private HashMap<String, String> mEntryListValue;

    static private final List<Integer> mSourceResIDList = new ArrayList<Integer>();  // This resource id seems to be dynamically added
    /**
     * Source keys of the valid entries, in resource-array order; positions line up with
     * mSourceResIDList and with the index taken by setSelected(int, ...) and getSelected(int,
     * ...).
     */
    static private final List<String> mSourceList = new ArrayList<String>();
    /**
     * Labels and values of valid entries only, packed with no gaps, so their length is the number
     * of valid entries.
     */
    private CharSequence[] mEntry;
    private CharSequence[] mEntryValue;
    /**
     * One flag per position of the resource arrays; true marks an entry copied into mEntry,
     * mEntryValue and the source lists.
     */
    private boolean [] mValidEntryIndex;

    /**
     * Packages whose presence, on a default device type, removes SMS and MMS from the valid
     * entries.
     */
    private static final String KOR_MMSPROVIDER_PACKAGE = "com.sec.android.mms.kor.provider";
    private static final String DOMESTIC_MMSPROVIDER_PACKAGE = "com.sec.mms";

    /**
     * Chooses between startAutoRestore and startRestore in startRestore.
     */
    private boolean mAutoRestoreFlag;

    //
    // constructor
    //
    private BackupModelManager(Context context) {
    	// The maps must exist before configureValidEntries clears and fills them.
    	mBackModelList = new HashMap<String, AbstractBackupModel>();
    	mEntryList = new HashMap<String, String>();
        mEntryListValue = new HashMap<String, String>();
        mContext = context;

        // Order matters: configureValidEntries fills mSourceList, and generateBackupModelList
        // walks that list, so swapping the calls would build no models.
        configureValidEntries();
        this.generateBackupModelList();

        LOG.f("SecBackupApp", "SECBackupApp Version Info : 2.6.4.JBP_APP");
    }

    /**
     * Returns null for a key with no model, so every forwarding method below throws
     * NullPointerException when given such a key.
     */
    private AbstractBackupModel getBackupModel(String sourceKey) {
        return mBackModelList.get(sourceKey);
    }

    public void setAutoRestoreFlag(Boolean mAutoFlag) {
        mAutoRestoreFlag = mAutoFlag;
    }

    private boolean getAutoRestoreFlag() {
        return mAutoRestoreFlag;
    }

    /**
     * Rebuilds the model map from mSourceList; keys the factory rejects are logged and left out of
     * the map.
     */
    private void generateBackupModelList() {

        mBackModelList.clear();

        for(int i=0; i<mSourceList.size(); i++) {

            LOG.d(TAG, "[generateBackupModelList] Index[" + i +"] Source Key is " + mSourceList.get(i));
        
            // Generate back up model
            AbstractBackupModel mBackModel = createBackupModel(mSourceList.get(i));
        
            if (mBackModel != null) {
                // Each model is enabled before it becomes reachable through the map.
                mBackModel.enableBackupModel();
                mBackModelList.put(mSourceList.get(i), mBackModel);
            } else {
        	    LOG.e(TAG, "Fatal Error. Invalid SourceKey is used. Check mSourceList. ");
            }

        }
    }

    /**
     * Matches keys exactly and case-sensitively, so "sms" yields null and an error log.
     */
    private AbstractBackupModel createBackupModel(String sourceKey) { // by factory method
        AbstractBackupModel model = null;

        LOG.i(TAG, "[createBackupModel] Source Key is " + sourceKey);

        // Generate back up model
        if(sourceKey.equals("LOGS")) {
	        model = new CallLogsBackupModel(mContext);
        } else if (sourceKey.equals("SMS")) {
            model = new SMSBackupModel(mContext);
        } else if (sourceKey.equals("MMS")) {
            model = new MMSBackupModel(mContext);
        } else if (sourceKey.equals("HOMESCREEN")) {
            model = new WallpaperBackupModel(mContext);
        } else {
            LOG.e(TAG, "Invalid SourceKey");
        }
        
        
        return model;
    }

    /**
     * Synchronized so two threads making the first call still build only one instance; the context
     * argument is ignored once the instance exists.
     */
    public synchronized static BackupModelManager create(Context context) {
        if (sBackupModelManager == null) {
            sBackupModelManager = new BackupModelManager(context);
        }

        return sBackupModelManager;
    }

    /**
     * Returns the static field itself, so callers see later additions and any change they make
     * reaches the manager.
     */
    public List<Integer> getSourceResIDList() {
        return mSourceResIDList;
    }

    public List<String> getSourceList() {
        return mSourceList;
    }

    /**
     * Get all the Backup Details list for a particular deviceID
     */
    public HashMap<String, BackupDetails> getAvailableBackupsByDeviceId(String deviceId) {
    	BackupDetails backupDetail;
    	HashMap<String, BackupDetails> backupItems = new HashMap<String, BackupDetails>();
    	List<BackupDetails> backupDetailsList;
    	
    	Set<String> keySet = mBackModelList.keySet();

    	if(mBackModelList.isEmpty()) {
    		backupItems = null;
    	} else {
    		// check the backup details for all Sources
    		for(String key: keySet) {
		    	// A model may return null instead of a list; such sources add nothing.
		    	backupDetailsList = getBackupModel(key).getAvailableBackups();
		    	
		    	// In case the user had installed only message application, but uninstalled later
		    	if(backupDetailsList != null) {
			        // Check for particular device, only the Backup details for that device must be sent
	    			for(BackupDetails backupDetail_tmp: backupDetailsList) { 			
	    				backupDetail = backupDetail_tmp;
	    				// With a null deviceId no entry matches, so the result is an empty map,
	    				// not null.
	    				if(deviceId != null) { 
					        if(deviceId.equals(backupDetail.deviceID())) {
		                        LOG.i(TAG, "[getAvailableBackupsByDeviceId] " + key + " : old " +  (backupItems.containsKey(key) ? backupItems.get(key).getTimestamp() : "NULL") + " , new " + backupDetail.getTimestamp());
			    				if(backupItems.containsKey(key) == false) { // when current source key does not exist in hash map
		    						backupItems.put(key, backupDetail);
				    			// source key is already exist in hash map, so it must get bigger timestamp value,
				    			// which means that BackupDetails are added from the latest.
				    			} else { 
				    				// get the BackupDetails object from hash map, then put the bigger timestamp object into hash map
				    				if(Long.parseLong(backupItems.get(key).getTimestamp()) < Long.parseLong(backupDetail.getTimestamp())) {
				                        backupItems.put(key, backupDetail);
                                    } 
				    			} 
	                        }
	    				}
	    			}
		    	}
    		}
    	}

        return backupItems;
    }

    /**
     * Get the available BackupDetails for the particular sourceKey.
     */
    public List<BackupDetails> getAvailableBackups(String sourceKey) {

        BackupDetails backupDetail;
        HashMap<String, BackupDetails> backupDetailsMap = new HashMap<String, BackupDetails>();
        List<BackupDetails> backupDetailsList;
        List<BackupDetails> list;

        if(sourceKey == null) {
            Set<String> keySet = mBackModelList.keySet();
    	    list = new ArrayList<BackupDetails>();
    	        
    		// check the backup details for all Sources
	        for(String key: keySet) {
		    	backupDetailsList = getBackupModel(key).getAvailableBackups();
		    	
		    	// In case the user had installed only message application, but uninstalled later
		    	if(backupDetailsList != null) {
		    		for(BackupDetails backupDetail_tmp: backupDetailsList) { 			
				       backupDetail = backupDetail_tmp;

                       // Keyed by device id across all sources. Example: SMS holds device A at
                       // "100" and LOGS holds device A at "300", so the LOGS entry wins for device
                       // A.
                       if(backupDetailsMap.get(backupDetail.deviceID()) == null) {
			               backupDetailsMap.put(backupDetail.deviceID(), backupDetail);
                       } else {
                           BackupDetails temp_backupDetail = backupDetailsMap.get(backupDetail.deviceID());
                           if(Long.parseLong(temp_backupDetail.mTimestamp) < Long.parseLong(backupDetail.mTimestamp)) {
                               backupDetailsMap.put(backupDetail.deviceID(), backupDetail);
                           }
                       }
		            }
		    	}
	    	}

             for(String key_tmp: backupDetailsMap.keySet()) {
				 backupDetail = backupDetailsMap.get(key_tmp);
				 // An entry stored under a null device id (HashMap allows one) is left out of the
				 // returned list.
				 if(backupDetail.deviceID() != null) {
					 list.add(backupDetail);
				 }
             }

            // sort by timestamp, latest first
            for ( int i = 0; i < list.size() - 1; i++) {
                for ( int j = i+1; j < list.size(); j++) {
                    if(Long.parseLong(list.get(i).mTimestamp) < Long.parseLong(list.get(j).mTimestamp)) {
                        BackupDetails temp_backupDetail_i = list.get(i);
                        BackupDetails temp_backupDetail_j = list.get(j);
                        // Removing at i and reinserting at i restores every index, so position j
                        // still holds the element read as temp_backupDetail_j when it is replaced.
                        list.remove(i);
                        list.add(i, temp_backupDetail_j);
                        list.remove(j);
                        list.add(j, temp_backupDetail_i);
                    }
                 }
            }
        } else {
            // Unknown keys throw NullPointerException here, because getBackupModel returns null
            // for them.
            list = getBackupModel(sourceKey).getAvailableBackups();
        }

        return list;
    }

    //
    // get the trainsaction item id from content provider
    //
    public int getTransactionId(String sourceKey, String deviceId) {
    	return getBackupModel(sourceKey).getTransactionId(deviceId);
    }

    //
    // get the trainsaction item id from content provider 
    //
    public int  getTransactionId(String sourceKey) {
    	return getBackupModel(sourceKey).getTransactionId();
    }

    //
    // set the trainsaction item id to particular transaction item id
    //
    public void setTransactionId(String sourceKey, int id) {
    	getBackupModel(sourceKey).setTransactionId(id);
    }

    //
    // set the user selection
    //
    public void setSelected(int userSelected, boolean bSelected, boolean bBackup) {
    	// The index is a position in mSourceList, that is, in the order of the valid entries, not
    	// of the raw resource arrays.
    	final String mSourceKey = mSourceList.get(userSelected);
    	setSelected(mSourceKey, bSelected, bBackup);
    }

    public String getAuthority (String sourceKey) {
    	return getBackupModel(sourceKey).getAuthority();
    }

    public String getBindIntent (String sourceKey) {
    	return getBackupModel(sourceKey).getBindIntent();
    }

    //
    // set the user selection to all models
    //
    public void setSelectedAll(boolean bSelected, boolean bBackup) {
    	// Counts one request per model before selecting it; the counter is not reset first, so it
    	// keeps any earlier count.
    	Set<String> keySet = mBackModelList.keySet();
        for(String key: keySet) {
	        addRequest();	
	        getBackupModel(key).setSelected(bSelected, bBackup);
	    }
    }

    //
    // set the user selection to the specific model
    //
    public void setSelected(String sourceKey, boolean bSelected, boolean bBackup) {
    	getBackupModel(sourceKey).setSelected(bSelected, bBackup);
    }

    //
    // get the user selection for the source at the specified index 
    //
    public boolean getSelected(int userSelected, boolean bBackup) {
    	final String mSourceKey = mSourceList.get(userSelected);
    	return getSelected(mSourceKey, bBackup);
    }

    //
    // get the user selection for the specific model
    //
    public boolean getSelected(String sourceKey, boolean bBackup) {
    	return getBackupModel(sourceKey).getSelected(bBackup);
    }

    //
    // add the request
    //
    public int addRequest() {
        // Plain unsynchronized increment shared by all callers; the value after the change is
        // returned.
        mRequestCount++;
        return mRequestCount;
    }

    //
    // consume the request
    //
    public int consumeRequest() {
        // No lower bound, so calling this more often than addRequest makes the count negative.
        mRequestCount--;
        return mRequestCount;
    }

    /**
     * A null key resets the counter to zero and adds one request per model, so the count ends
     * equal to the number of models asked; a specific key leaves the counter unchanged.
     */
    public void sendRequestForBackupDetails(Context context, String sourceKey, int totalRequestCount){
        if(sourceKey == null) {
            mRequestCount = 0;
            // check the backup details for all Sources
    	    Set<String> keySet = mBackModelList.keySet();
            for(String key: keySet) {
                LOG.i(TAG, "SendBackupModelDetails : " + key);
	            if(getBackupModel(key) != null) {
	                addRequest();
	                getBackupModel(key).sendRequestForBackupDetails(context, totalRequestCount);
                }
	        }
        } else {
    	    getBackupModel(sourceKey).sendRequestForBackupDetails(context, totalRequestCount);
        }
    }

    public void cancelRequestForBackupDetails(String sourceKey){
        if(sourceKey == null) {
            // Same counting as sendRequestForBackupDetails: reset to zero, then one added per
            // model whose request is cancelled.
            mRequestCount = 0;
            // cancel the backup details requests for all Sources
    	    Set<String> keySet = mBackModelList.keySet();
            for(String key: keySet) {
                LOG.i(TAG, "SendBackupModelDetails : " + key);
	            if(getBackupModel(key) != null) {
	                addRequest();
	                getBackupModel(key).cancelRequestForBackupDetails();
                }
	        }
        } else {
    	    getBackupModel(sourceKey).cancelRequestForBackupDetails();
        }
    }

    //
    // start the local backup for the source
    //
    public int startBackup(String sourceKey) {
    	return getBackupModel(sourceKey).startBackup();
    }

    /**
     * Combines the first-backup flag of every source: the first loop stops at the first source
     * reporting false, so every model gets true only when all report true (or when the list is
     * empty).
     */
    public void getAndSetFirstBackup() {
        boolean isFirstBackup = true;
    	for(String key:mSourceList) {
    		isFirstBackup = getBackupModel(key).getFirstBackup();
    		if(!isFirstBackup) { break; }
    	}
    	for(String key: mSourceList) {
    		getBackupModel(key).setFirstBackup(isFirstBackup);
    	}
    }

    // start to upload with the backup item id on progress bar
    public void startUpload(Context context, String sourceKey, boolean autoBackup, int operationType, int totalRequestCount) {
    	getBackupModel(sourceKey).startUpload(context, autoBackup, operationType, totalRequestCount);
    }
    
    //
    // cancel the upload
    //
    public void cancelUpload(String sourceKey) {
        getBackupModel(sourceKey).cancelUpload();
    }

    //
    // get the local backup progress indicator
    //
    public int getLocalProgress(String sourceKey) {
    	return getBackupModel(sourceKey).getLocalProgress();
    }

    //
    // get the local backup module status
    //
    public int getLocalStatus(String sourceKey) {
    	return getBackupModel(sourceKey).getLocalStatus();
    }

    //
    // get the remote backup progress indicator
    //
    public int getRemoteProgress(String sourceKey) {
    	return getBackupModel(sourceKey).getRemoteProgress();
    }

    //
    // get the remote backup module status
    //
    public int getRemoteStatus(String sourceKey) {
    	return getBackupModel(sourceKey).getRemoteStatus();
    }

    //
    // get the uri for the specific content provider
    //
    protected Uri getBackupUri(String sourceKey) {
    	return getBackupModel(sourceKey).getBackupUri();
    }

    //
    // sync for provider service
    //
    public void startProviderService(String sourceKey, int operationType) {
    	getBackupModel(sourceKey).startProviderService(operationType);
    }

    //
    // sync for provider service
    //
    public void stopProviderService(String sourceKey, int operationType) {
    	getBackupModel(sourceKey).stopProviderService(operationType);
    }
    
    public void startDownload(Context context, String sourceKey, String targetDeviceId, int totalRequestCount) {
        getBackupModel(sourceKey).startDownload(context, targetDeviceId, totalRequestCount);
    }
    
    public void cancelDownload(String sourceKey) {
        getBackupModel(sourceKey).cancelDownload();
    }

    public void removeRestoredDataFromBackupDB(String sourceKey){
        getBackupModel(sourceKey).removeRestoredDataFromBackupDB();
    }

    public void removeRestoredSourceDataFromBackupDB(String sourceKey){
        getBackupModel(sourceKey).removeRestoredSourceDataFromBackupDB();
    }

    // get sync status
    public boolean getSyncStatus(String sourceKey) {
    	return getBackupModel(sourceKey).getSyncStatus();
    }

    public ArrayList<String> getSelectedList(boolean bBackup) {
        final ArrayList<String> sourceList = new ArrayList<String>();
        Set<String> keySet = mBackModelList.keySet();
        for(String key: keySet) {
		   if(getSelected(key, bBackup) == true) {
			   sourceList.add(key); 
		   }
		}
        return sourceList;
    }
    
    public void startRestore(String sourceKey, int restoreID) {
   	    // The flag set through setAutoRestoreFlag decides which restore path the model runs.
   	    if(getAutoRestoreFlag()) {
            getBackupModel(sourceKey).startAutoRestore(restoreID);
   	    } else {
   	        getBackupModel(sourceKey).startRestore(restoreID);
   	    }
    }
    
    public void deleteRestoredData(String sourceKey) {
    	 getBackupModel(sourceKey).startRestoreOemDelete();
    }

    /**
     * Reads the "date" column of the row in the source's backup provider whose _id equals the
     * source's current transaction id; returns 0 when the query gives no cursor or no row.
     */
    public long getLastBackupTime(String sourceKeyFailed) {
        final String QUERY =
                "_id = " + getTransactionId(sourceKeyFailed);

        final String[] BACKUP_PROJECTION = new String[] {
                "date"
        };      
        Cursor backupCursor = mContext.getContentResolver().query(
                         getBackupUri(sourceKeyFailed), BACKUP_PROJECTION, QUERY, null,
                         null);
        long lastBackupTime = 0;
         
        if (backupCursor != null) {
            if (backupCursor.moveToFirst()) {
                lastBackupTime = backupCursor.getLong(0);
            }
            // The cursor is closed on both the row and no-row paths.
            backupCursor.close();
        }
        
        return lastBackupTime;
    }

    /**
     * Takes the largest last-backup time over all valid sources. Example: LOGS 0, SMS 1500 and MMS
     * 900 give 1500.
     */
    public long getLastBackupTime() {
        long lastBackupTime = 0;
        long lastBackupTimeTemp = 0;

        for (String sourceKey : mSourceList) {
            lastBackupTimeTemp = getLastBackupTime(sourceKey);
            if (lastBackupTime < lastBackupTimeTemp) lastBackupTime = lastBackupTimeTemp;
        }
        
        // When no source has a positive time, the current clock time is returned instead of 0.
        if (lastBackupTime == 0) lastBackupTime = System.currentTimeMillis();
        
        return lastBackupTime;
    }
    
    /**
     * Decides which resource-array positions are valid, then packs them into the entry arrays and
     * source lists. The three arrays are read as parallel by index, so position i in labels,
     * values and packages describes one source.
     */
    private void configureValidEntries() {
        int count = 0;
        
        final CharSequence[] mSourceEntries = mContext.getResources().getTextArray(R.array.samsung_backup_options_labels);
        final CharSequence[] mSourceEntryValue = mContext.getResources().getTextArray(R.array.samsung_backup_options_values);
        final CharSequence[] mEntryPackageName = mContext.getResources().getTextArray(R.array.samsung_backup_options_packages);
       
        mEntryList.clear();
        mEntryListValue.clear();

        // source_entry : has all entry that supports
        for (int i=0; i < mSourceEntries.length; i++) {
            // A repeated label overwrites the earlier mapping.
            mEntryList.put(mSourceEntries[i].toString(), mEntryPackageName[i].toString());
        	mEntryListValue.put(mSourceEntries[i].toString(), mSourceEntryValue[i].toString());
        }

        // Set Valid Entry Index Table.. Complex!!
        mValidEntryIndex = new boolean[mSourceEntries.length]; // mValidEntryIndex is Disabled as default
        for (int i=0; i < mEntryList.size(); i++) {
            String sourceEntry = mEntryListValue.get(mSourceEntries[i].toString());
            
            // Check Special Condition such as like Japan Model, N991ETC (MMS X) Model...
            if(checkEntryValidation(sourceEntry)) {
                String mPackageName = mEntryList.get(mSourceEntries[i].toString()); 
        
                if (mPackageName != null) {
                    // An entry becomes valid only if its package is installed.
                    mValidEntryIndex[i] = isInstalledApplication(mPackageName);
                    
                    // Workaround for Japan device
                    if(ControlRegionalData.isJapanDevice(mContext) && ("LOGS".equals(sourceEntry) || "SMS".equals(sourceEntry))){
                        // On Japan devices, LOGS and SMS count as valid even when their package is
                        // not installed.
                        mValidEntryIndex[i] = true;
                    }
                    
                    if(mValidEntryIndex[i]) count++;
                }
            }
        }

        // The count of valid entries sizes mEntry and mEntryValue exactly.
        generateValidEntryList(count);

        LOG.i(TAG, "configureValidEntries : count" + count);
    }

    /**
     * Copies the labels and values of flagged positions into the packed arrays and appends their
     * source keys and string ids to the static lists, so all four stay index-aligned.
     */
    private void generateValidEntryList(int mValidCount) {

        // source_entry : has all entry that supports
        final CharSequence[] mSourceEntries = mContext.getResources().getTextArray(R.array.samsung_backup_options_labels);
        final CharSequence[] mSourceEntryValue = mContext.getResources().getTextArray(R.array.samsung_backup_options_values);
        final List<Integer> mSourceResID = new ArrayList<Integer>();

        // Position i of the resource arrays takes the i-th id here, so the arrays' order must
        // match LOGS, SMS, MMS, home screen.
        mSourceResID.add(R.string.LOGS);
        mSourceResID.add(R.string.SMS);
        mSourceResID.add(R.string.MMS);
        mSourceResID.add(WallpaperBackupContract.SOURCE_RES_ID);
        
        // count number just to check
        int count = 0;
        mEntry = new CharSequence[mValidCount];
        mEntryValue = new CharSequence[mValidCount];

        for (int i=0; i < mSourceEntries.length; i++) {
            if(mValidEntryIndex[i]) {
                mEntry[count] = mSourceEntries[i];
                mEntryValue[count] = mSourceEntryValue[i]; 

                // The key comes from the label-to-value map, so it is the same text as
                // mSourceEntryValue[i] unless labels repeat.
                mSourceList.add(mEntryListValue.get(mSourceEntries[i].toString()));
                mSourceResIDList.add(mSourceResID.get(i));

                LOG.i(TAG, "ENTRY : " + mEntry[count].toString() + "  ENTRY VALUE : " + mEntryValue[count].toString());

                count++;
            }
        }

        LOG.d(TAG, "Entry count(Current) : " + count);
        LOG.d(TAG, "mSourceList size is : " + mSourceList.size());
        LOG.d(TAG, "mSourceResIDList size is : " + mSourceResIDList.size());
    }

    /**
     * Rereads the labels from resources into mEntry using the existing validity flags; values,
     * source keys and models are left untouched.
     */
    public void reloadEntryLabels() {
    	final CharSequence[] mSourceEntries = mContext.getResources().getTextArray(R.array.samsung_backup_options_labels);
    	// count number just to check
        int count = 0;
	    for (int i=0; i < mSourceEntries.length; i++) {
            if(mValidEntryIndex[i]) {
                mEntry[count] = mSourceEntries[i];
                count++;
	        }
        }
    }

    /**
     * Uses the rule that getApplicationInfo throws NameNotFoundException for a package that is not
     * installed; any successful lookup counts as installed.
     */
    private boolean isInstalledApplication(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            LOG.d(TAG, "Package Name is: " + packageName + " is installed.");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.d(TAG, "Package Name is: " + packageName + " in NOT installed.");
            return false;
        }
    }
    
    /**
     * Defaults to true, so an entry is dropped only when one of the rules below matches it.
     */
    private boolean checkEntryValidation(String sourceEntry) {
        boolean ret = true;
        
        // Rules per device: Japan drops MMS. TYPE_CAMERA_ATT drops LOGS, SMS and MMS. Any other
        // positive camera type drops only LOGS. Otherwise, SMS and MMS are dropped when either
        // domestic MMS provider package is installed.
        if(ControlRegionalData.isJapanDevice(mContext)) {
            LOG.f(TAG, "This is JAPAN Device. Remove MMS Feature from MMS Model.... : " + sourceEntry);
            if(sourceEntry.equals("MMS"))
                ret = false;
        } else {
            // Check camera device type.
            int devType = ControlRegionalData.isCameraDevice();
            
            
            // Device types above TYPE_DEFAULT are treated as camera devices; the Japan check above
            // takes priority over them.
            if(devType > ControlRegionalData.TYPE_DEFAULT) {
                if(devType == ControlRegionalData.TYPE_CAMERA_ATT) {
                    if(sourceEntry.equals("LOGS") || sourceEntry.equals("SMS") || sourceEntry.equals("MMS")) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                } else {
                    if(sourceEntry.equals("LOGS")) {
                       ret = false;
                   } else {
                       ret = true;
                   }
                }
            } else {
                // Default normal Model Type... Check Device Type... 
                if(isInstalledApplication(DOMESTIC_MMSPROVIDER_PACKAGE) || isInstalledApplication(KOR_MMSPROVIDER_PACKAGE)){
                   if(sourceEntry.equals("SMS") || sourceEntry.equals("MMS")) {
                       ret = false;
                   }
               }
            }
        } 
        return ret;
    }

    /**
     * Logs each label and returns the array field itself, so changes by callers reach the manager.
     */
    public CharSequence [] getValidEntries() {
        for (int i=0; i < mEntry.length; i++) {
        	LOG.i(TAG, "Entry : " + mEntry[i].toString());
        }
        return mEntry;
    }

    public CharSequence [] getValidEntryValues() {
        // The bound is mEntry.length; mEntryValue was created with the same length, so the indices
        // stay in range.
        for (int i=0; i < mEntry.length; i++) {
        	LOG.i(TAG, "mEntryValue : " + mEntryValue[i].toString());
        }
        return mEntryValue;
    }
    
    /**
     * Returns false only when the country code is exactly "KOREA"; every other country gives true.
     */
    public boolean isWiFiOnly() {
        boolean bWifi = true;
        if (ControlRegionalData.getCountryCode(mContext).equals("KOREA")) {
            bWifi = false;
        }
        return bWifi;
    }

    /**
     * True only for the exact string "kr"; null or any other code gives false.
     */
    private boolean supportDataNetwork(String cc) {
        boolean ret = false;
        if(cc != null && cc.equals("kr")) { ret = true; }
        return ret;
    }
}
