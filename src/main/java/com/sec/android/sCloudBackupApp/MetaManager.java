/*
 * Keeps the backup app's persistent state in one private SharedPreferences file. That state covers
 * the current activity state as a single integer, per-source selection flags and transaction IDs,
 * feature switches, timestamps and progress values. Callers get the one shared instance through
 * create(). Each setter then writes one key and commits it at once, and each getter reads the key
 * back with a fixed default when it was never written. Per-source values are stored under the
 * source key followed by a fixed suffix, so one file holds entries for every source, while the
 * charger flag lives only in memory.
 */
package com.sec.android.sCloudBackupApp;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.Date;

public class MetaManager {
    private static final String TAG = "MetaManager";
    
    /**
     * The single shared instance, built lazily by create() and never replaced once set.
     */
    private static MetaManager sMetaManager = null;
    
    /**
     * Opened once in the constructor; every persisted getter and setter in this class reads or
     * writes through this store.
     */
    private SharedPreferences mBackupMeta = null;    
    private Context mContext = null;
    
    /**
     * Kept only in this object and not in the preference file, so it starts false in each new
     * process and clear() does not reset it.
     */
    private boolean bChargerConnection = false;
    
    private MetaManager(Context context) {
        
        mContext = context;
        // MODE_PRIVATE limits the file to this app. The fixed file name means every read and write
        // here lands in the same store.
        mBackupMeta = mContext.getSharedPreferences(META.NAME, Context.MODE_PRIVATE);        
    }
    
    /**
     * Synchronized so that two threads calling at the same moment cannot each build an instance.
     * Only the context from the first call is stored; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized MetaManager create(Context context) {
        
        if (sMetaManager == null)
        {
            sMetaManager = new MetaManager(context);
        }
        
        return sMetaManager;
        
    }
    //Transaction ID.
    public int getTransactionID(String sourceKey) {
        // The key is the source key followed by the suffix: source key "CONTACTS" reads
        // "CONTACTSID". Returns -1 when no ID was ever stored for that source.
        return mBackupMeta.getInt(sourceKey + META.KEY.TRANSACTION_ID, -1);
    }
    
    public void setTransactionID(String sourceKey, int id) {
        // commit() writes to storage synchronously, as every setter here does, so each call blocks
        // until the write has finished.
        mBackupMeta.edit().putInt(sourceKey + META.KEY.TRANSACTION_ID, id).commit();
    }
    
    public void setSelectedDeviceId(String selectedDeviceId) {
        mBackupMeta.edit().putString(META.KEY.SELECTED_DEVICE, selectedDeviceId).commit();
    }

    public String getSelectedDeviceId() {
        // An empty string means no device has been chosen yet.
        return mBackupMeta.getString(META.KEY.SELECTED_DEVICE, "");
    }
    
    //Previous selected category status.
    public void setSelected(String sourceKey, boolean bSelected, boolean bBackup) {
        // Backup and restore selections use different suffixes, so a source can be selected for
        // one mode and not the other.
        if (bBackup) {
            mBackupMeta.edit().putBoolean(sourceKey + META.KEY.SELECTED_BACKUP, bSelected).commit();
        } else {
            mBackupMeta.edit().putBoolean(sourceKey + META.KEY.SELECTED_RESTORE, bSelected).commit();
        }
    }
    public boolean getSelected(String sourceKey, boolean bBackup) {
        boolean bSelected;
        if (bBackup) {
            // Defaults to true in both modes, so a source whose flag was never written counts as
            // selected.
            bSelected = mBackupMeta.getBoolean(sourceKey + META.KEY.SELECTED_BACKUP, true);
        } else {
            bSelected = mBackupMeta.getBoolean(sourceKey + META.KEY.SELECTED_RESTORE, true);
        }
        
        return bSelected;
    }
    
    //Activity.
    public void setActivityNone() {
        // Logs the state name with the stack frame at index 3 of the current thread's trace. It
        // then overwrites the single activity key, so each of these setters replaces whatever
        // state was stored before.
        LOG.i(TAG, "MetaManager - setActivityNone\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE).commit();
    }
    
    public void setActivityBackup() {
        LOG.i(TAG, "MetaManager - setActivityBackup\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.BACKUP).commit();
    }
    
    public void setActivityRestoreDownload() {
        LOG.i(TAG, "MetaManager - setActivityRestoreDownload\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.RESTORE_DOWNLOAD).commit();
    }
    
    public void setActivityRestoreLocal() {
        LOG.i(TAG, "MetaManager - setActivityRestoreLocal\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.RESTORE_LOCAL_UPDATE).commit();
    }
    
    public void setActivityAutoBackup() {
        LOG.i(TAG, "MetaManager - setActivityAutoBackup\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.AUTOBACKUP).commit();
    }
    
    public void setActivityDownload() {
        LOG.i(TAG, "MetaManager - setActivityDownload\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.DOWNLOAD).commit();
    }
    
    public void setActivityUpload() {
        LOG.i(TAG, "MetaManager - setActivityUpload\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.UPLOAD).commit();
    }
    
    public void setActivityBackupDetail() {
        LOG.i(TAG, "MetaManager - setActivityBackupDetail\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.BACKUP_DETAIL).commit();
    }
    
    public void setActivityPauseRemote() {
        LOG.i(TAG, "MetaManager - setActivityPauseRemote\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.PAUSE_REMOTE).commit();
    }
    
    public void setActivityPauseLocal() {
        LOG.i(TAG, "MetaManager - setActivityPauseLocal\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.PAUSE_LOCAL).commit();
    }
    
    public void setActivityCancelRequest() {
        LOG.i(TAG, "MetaManager - setActivityCancelRequest\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.CANCEL_REQUEST).commit();
    }
    
    public void setActivityCancelling() {
        LOG.i(TAG, "MetaManager - setActivityCancelling\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.CANCELLING).commit();
    }
    
    public void setActivityInSetupWizard() {
        LOG.i(TAG, "MetaManager - setActivityInSetupWizard\n" +Thread.currentThread().getStackTrace()[3].toString());
        mBackupMeta.edit().putInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.IN_SETUP_WIZARD).commit();
    } 
    
    //Status.
    public int getActivityStatus() {
        // Returns NONE (-1) when no state was ever written or after clear(). A caller can read
        // once here and test the value with the int overloads below, instead of triggering one
        // read per predicate.
        return mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityNone() {
        // Each no-argument predicate reads the key again and compares it with one activity code.
        return META.VALUE.ACTIVITY.NONE == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityBackup() {
        return mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE) == META.VALUE.ACTIVITY.BACKUP;
    }

    public boolean isActivityAutoBackup() {
        return META.VALUE.ACTIVITY.AUTOBACKUP == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityRestore() {
        // True for either restore state. The two checks read the key separately, so a state
        // written between them can change the result.
        return isActivityRestoreDownload() || isActivityRestoreLocal();
    }
    
    public boolean isActivityCancelling() {
        return META.VALUE.ACTIVITY.CANCELLING == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityCancelRequest() {
        return META.VALUE.ACTIVITY.CANCEL_REQUEST == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityDownload() {
        return META.VALUE.ACTIVITY.DOWNLOAD == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityUpload() {
        return META.VALUE.ACTIVITY.UPLOAD == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityBackupDetail() {        
        return META.VALUE.ACTIVITY.BACKUP_DETAIL == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityRestoreDownload() {
        return META.VALUE.ACTIVITY.RESTORE_DOWNLOAD == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }

    public boolean isActivityRestoreLocal() {
        return META.VALUE.ACTIVITY.RESTORE_LOCAL_UPDATE == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityPauseLocal() {
        return META.VALUE.ACTIVITY.PAUSE_LOCAL == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    public boolean isActivityInSetupWizard() {
        return META.VALUE.ACTIVITY.IN_SETUP_WIZARD == mBackupMeta.getInt(META.KEY.ACTIVITY, META.VALUE.ACTIVITY.NONE);
    }
    
    /**
     * These overloads only compare a value already read, for example from getActivityStatus(), and
     * never touch the store. isActivityRemotePause exists only in this form.
     */
    public boolean isActivityNone(int activityStatus) {
        return META.VALUE.ACTIVITY.NONE == activityStatus;
    }
    
    public boolean isActivityBackup(int activityStatus) {
        return activityStatus == META.VALUE.ACTIVITY.BACKUP;
    }
    public boolean isActivityRestoreDownload(int activityStatus) {
        return META.VALUE.ACTIVITY.RESTORE_DOWNLOAD == activityStatus;
    }
    
    public boolean isActivityRestoreLocal(int activityStatus) {
        return META.VALUE.ACTIVITY.RESTORE_LOCAL_UPDATE == activityStatus;
    }
    
    public boolean isActivityDownload(int activityStatus) {
        return META.VALUE.ACTIVITY.DOWNLOAD == activityStatus;
    }
    
    public boolean isActivityUpload(int activityStatus) {
        return META.VALUE.ACTIVITY.UPLOAD == activityStatus;
    }
    
    public boolean isActivityBackupDetail(int activityStatus) {
        return META.VALUE.ACTIVITY.BACKUP_DETAIL == activityStatus;
    }
    
    public boolean isActivityRemotePause(int activityStatus) {
        return META.VALUE.ACTIVITY.PAUSE_REMOTE == activityStatus;
    }
    
    //Battery status..
    public boolean isBatteryOk() {
        // A missing key counts as battery OK.
        return mBackupMeta.getBoolean(META.KEY.BATTERY_STATUS, true);
    }
    
    public void setBatteryOk(boolean isBatteryOk) {
        mBackupMeta.edit().putBoolean(META.KEY.BATTERY_STATUS, isBatteryOk).commit();
    }
    
    //3g data.
    public void setData3gAskStatus(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.DATA_3G_ASK, bStatus).commit();
    }
    
    public boolean getData3gAskStatus() {
        // A missing key counts as false.
        return mBackupMeta.getBoolean(META.KEY.DATA_3G_ASK, false);
    }
        
    public void setAutoBackupStatus(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.AUTO_BACKUP, bStatus).commit();
    }
    //restore ///////////////////////////////////
    public void setAutoRestoreStatus(boolean status) {
      mBackupMeta.edit().putBoolean(META.KEY.AUTO_RESTORE, status).commit();
    }    
    
    public boolean getAutoBackupStatus() {
        // Auto backup counts as on until it is explicitly set false, while auto restore below
        // defaults to off.
        return mBackupMeta.getBoolean(META.KEY.AUTO_BACKUP, true);
    }
    
    public boolean getAutoBackupCheckBoxStatus() {
        return mBackupMeta.getBoolean(META.KEY.AUTO_BACKUP_CHECKBOX, false);
    }
    
    public void setAutoBackupCheckBoxStatus(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.AUTO_BACKUP_CHECKBOX, bStatus).commit();
    }
    
    public boolean getAutoBackupOnFromSetupWizard() {
        // Defaults to true when never written.
        return mBackupMeta.getBoolean(META.KEY.AutoBackupOnFromSetupWizard, true);
    }
    
    public void setAutoBackupOnFromSetupWizard(boolean bStatus) {
        mBackupMeta.edit().putBoolean(META.KEY.AutoBackupOnFromSetupWizard, bStatus).commit();
    }
    public boolean getAutoRestoreStatus() {
       return mBackupMeta.getBoolean(META.KEY.AUTO_RESTORE, false);
    }
    
    //LastBackupTime
    public void setLastBackupTime(long backTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME, backTime).commit();
    }
    
    public long getLastBackupTime() {
        // 0 means no time was recorded. Passed to getDateStringFromTimeSpan, it would format as
        // the start of the epoch rather than as a blank.
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME, 0);
    }
    
  //LastAutoBackupTime
    public void setLastAutoBackupTime(long autoBackupTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_AUTOBACKUP_TIME, autoBackupTime).commit();
    }
    
    public long getLastAutoBackupTime() {
        return mBackupMeta.getLong(META.KEY.LAST_AUTOBACKUP_TIME, 0);
    }
    
    //LastRestoreTime
    public void setLastRestoreTime(long restoreTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_RESTORE_TIME, restoreTime).commit();
    }
    
    public long getLastRestoreTime() {
        // 0 means no restore time was recorded.
        return mBackupMeta.getLong(META.KEY.LAST_RESTORE_TIME, 0);
    }
        
    
    public void setLocalProgress(int mProgress) {
        // The int is widened and stored as a long, so it must be read back as a long, as
        // getLocalProgress() does. Reading this key with getInt would throw ClassCastException.
        mBackupMeta.edit().putLong(META.KEY.LOCALPROGRESS, mProgress).commit();        
    }
    
    public long getLocalProgress() {
        return  mBackupMeta.getLong(META.KEY.LOCALPROGRESS, 0);        
    }
    
    public void setRemoteProgress(int mProgress) {
        // Stored as a long in the same way as local progress.
        mBackupMeta.edit().putLong(META.KEY.REMOTEPROGRESS, mProgress).commit();        
    }
    
    public long getRemoteProgress() {
        return  mBackupMeta.getLong(META.KEY.REMOTEPROGRESS, 0);
    }
    
    public void setRestoreCompleted(boolean isCompleted) {
        mBackupMeta.edit().putBoolean(META.KEY.RESTORED, isCompleted).commit();        
    }
    
    public boolean isRestoredAlready() {
        // Defaults to false until setRestoreCompleted(true) runs.
        return mBackupMeta.getBoolean(META.KEY.RESTORED, false);
    }

    public long getRestoreTimeLabel() {
        return mBackupMeta.getLong(META.KEY.RESTORETIMELABEL, 0);
    }

    public void setRestoreTimeLabel(long mTime) {
        mBackupMeta.edit().putLong(META.KEY.RESTORETIMELABEL, mTime).commit();
    }
    
    public boolean isChargerConnected() {
        // Reports only the last value passed to setChargerStatus in this process.
        return bChargerConnection;
    }
    
    public void setChargerStatus(boolean bSet) {
        bChargerConnection = bSet;
    }
    
    public void clear() {
        // Removes every key in the file, so afterwards all getters return their defaults: activity
        // NONE, selections true, times and progress 0, first backup true. The in-memory charger
        // flag is left as it was.
        mBackupMeta.edit().clear().commit();
    }

    public boolean contains(String mSourceKey) {
        // Checks only the backup-selection key. It becomes true once setSelected(key, ..., true)
        // has run for that source, even if the stored value is false. It stays false when only a
        // restore selection was saved.
        String mKey = mSourceKey + META.KEY.SELECTED_BACKUP;
        return mBackupMeta.contains(mKey);
    }
    
    public String getDateStringFromTimeSpan(long time)
    {
        // Both formats follow the device locale and the user's 12/24-hour setting, read through
        // the stored context.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        
        // time is milliseconds since the epoch; the result is the formatted date, one space, then
        // the formatted time, both in the device's local time zone.
        String timeStr = dateFormat.format(new Date(time)) + " " +
                         timeFormat.format(new Date(time));
        
        return timeStr;
    }

    public long getLastBackupTimeLogs() {
        // Each per-category backup time defaults to 0 when never recorded.
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME_LOG, 0);
        
    }
    
    public long getLastBackupTimeSMS() {
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME_SMS, 0);
        
    }
    
    public long getLastBackupTimeMMS() {
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME_MMS, 0);
    }
    
    public long getLastBackupTimeWallpaper() {
        return mBackupMeta.getLong(META.KEY.LAST_BACKUP_TIME_WALLPAPER, 0);        
    }

    public void setLastBackupTimeLogs(long backTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME_LOG, backTime).commit();
    }
    
    public void setLastBackupTimeSMS(long backTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME_SMS, backTime).commit();
    }
    
    public void setLastBackupTimeMMS(long backTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME_MMS, backTime).commit();
        
    }
    
    public void setLastBackupTimeWallpaper(long backTime) {
        mBackupMeta.edit().putLong(META.KEY.LAST_BACKUP_TIME_WALLPAPER, backTime).commit();
    }
    
    public void setVerificationStatus(int status){
    	 mBackupMeta.edit().putInt(META.KEY.VERIFICATION_OK, status).commit();
    }
    
    public int getVerificationStatus(){
    	// -1 means no verification status has been stored.
    	return mBackupMeta.getInt(META.KEY.VERIFICATION_OK,-1);
    }
    
    public void setWallpaperFirstDefaultCheck(boolean status) {
    	 mBackupMeta.edit().putBoolean(META.KEY.WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK, status).commit();
    }
    
    public boolean getWallpaperFirstDefaultCheck() {
    	// Defaults to false when never written.
    	return mBackupMeta.getBoolean(META.KEY.WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK,false);
    }
    
    
    public void setAutoBackupSwitchControl(boolean status) {
    	 mBackupMeta.edit().putBoolean(META.KEY.AUTO_BACKUP_SWITCH_CONTROL, status).commit();
    }
    
    public boolean getAutoBackupSwitchControl() {
    	// Defaults to true when never written.
    	return mBackupMeta.getBoolean(META.KEY.AUTO_BACKUP_SWITCH_CONTROL,true);
    }
    
    public void setFirstBackup(boolean status) {
    	mBackupMeta.edit().putBoolean(META.KEY.FIRST_BACKUP, status).commit();
    }
    
    public boolean isFirstBackup() {
    	// Defaults to true, so a new install or a cleared file reports that the next backup is the
    	// first.
    	return mBackupMeta.getBoolean(META.KEY.FIRST_BACKUP, true);
    }
    
    public boolean getSwitchState() {
    	return mBackupMeta.getBoolean(META.KEY.SWITCH_STATE, true);
    }
    
    public void setSwitchState(boolean status) {
    	mBackupMeta.edit().putBoolean(META.KEY.SWITCH_STATE, status).commit();
    }
    
    public boolean getComingFromSetupWizard(){    	
    	// Defaults to true when never written.
    	return mBackupMeta.getBoolean(META.KEY.COMING_FROM_SETUPWIZARD,true);
    }
    
    /**
     * Takes a boxed Boolean that is unboxed for putBoolean, so a null argument throws
     * NullPointerException. setShowUrgent below behaves the same way.
     */
    public void setComingFromSetupWizard( Boolean status){
    	 mBackupMeta.edit().putBoolean(META.KEY.COMING_FROM_SETUPWIZARD, status).commit();
    }
    
    public boolean getShowUrgent(){    	
    	return mBackupMeta.getBoolean(META.KEY.Show_Urgent,true);
    }
    
    public void setShowUrgent( Boolean status){
    	 mBackupMeta.edit().putBoolean(META.KEY.Show_Urgent, status).commit();
    }

    /**
     * Holds the file name, key strings and activity codes. Being private and nested, these
     * constants are reachable only from this class.
     */
    private static final class META {
       
        private static final class VALUE {
            private static final class ACTIVITY {
                /**
                 * Codes stored under the ACTIVITY key. NONE is also the default on read, so a
                 * missing key and an explicitly stored NONE cannot be told apart.
                 */
                private static final int NONE = -1;
                private static final int BACKUP = 0;
                private static final int RESTORE_DOWNLOAD = 2;
                private static final int RESTORE_LOCAL_UPDATE = 3;
                private static final int AUTOBACKUP = 4;
                
                private static final int DOWNLOAD = 5;
                private static final int UPLOAD   = 6;
                private static final int BACKUP_DETAIL = 7;
                private static final int PAUSE_REMOTE = 8;
                private static final int PAUSE_LOCAL = 9;     
                private static final int CANCELLING = 10;
                private static final int CANCEL_REQUEST = 11;
                private static final int IN_SETUP_WIZARD = 12;      
                
            }
        }
        private static final class KEY {
            /**
             * A suffix appended to a source key rather than a key of its own, like the two
             * SELECTED_ keys that follow.
             */
            private static final String TRANSACTION_ID   = "ID";
            private static final String SELECTED_BACKUP  = "SELECTED_BACKUP";
            private static final String SELECTED_RESTORE = "SELECTED_RESTORE";
            private static final String SELECTED_DEVICE = "SELECTED_DEVICE"; 
            /**
             * The single key that holds the current activity code; every setActivity method
             * overwrites it.
             */
            private static final String ACTIVITY = "Activity";
            private static final String COMING_FROM_SETUPWIZARD = "COMING_FROM_SETUPWIZARD";
            private static final String BATTERY_STATUS = "BatteryStatus";
            private static final String DATA_3G_ASK = "data3gAsk";
            private static final String AUTO_BACKUP = "AutoBackup";
            private static final String AUTO_RESTORE = "AUTO_RESTORE";
            private static final String AUTO_BACKUP_CHECKBOX = "AutoBackupCheckBox";            
            private static final String AutoBackupOnFromSetupWizard = "AutoBackupOnFromSetupWizard";
            private static final String LAST_BACKUP_TIME = "LastBackupTime";
            private static final String LAST_BACKUP_TIME_LOG = "LastBackupTimeLog";
            private static final String LAST_BACKUP_TIME_SMS = "LastBackupTimeSMS";
            private static final String LAST_BACKUP_TIME_MMS = "LastBackupTimeMMS";
            private static final String LAST_BACKUP_TIME_WALLPAPER = "LastBackupTimeWallpaper";
            private static final String LAST_AUTOBACKUP_TIME = "LastAutoBackupTime";
            private static final String LAST_RESTORE_TIME ="LastRestoreTime";
            private static final String LOCALPROGRESS = "LocalProgress";
            private static final String REMOTEPROGRESS = "RemoteProgress";
            private static final String RESTORED = "RestoredAlready";
            private static final String RESTORE_PROGRESS= "RestoreProgress";
            private static final String AUTO_BACKUP_SWITCH_CONTROL = "AutoBackupSwitchControl";
            private static final String VERIFICATION_OK ="verificationOk";
            private static final String RESTORETIMELABEL = "RestoreTimeLabel";
            private static final String WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK= "WALLPAPER_FIRST_DEFAULT_CHANGE_CHECK";
            private static final String FIRST_BACKUP = "FirstBackup";
            private static final String SWITCH_STATE = "SWITCH_STATE";
            private static final String Show_Urgent = "Show_Urgent";
            
        }
        
        /**
         * Name of the preference file opened in the constructor.
         */
        private static final String NAME = "BackupMeta";
        
    }
}
