/*
 * Runs one automatic backup pass over the selected sources: a start command with the auto-backup
 * action runs a local backup for each source, and ProgressManager then reports back through the
 * StatusListener callbacks. A local success starts the uploads and a Handler watchdog. A local
 * failure, an upload result or a watchdog cancel records state in MetaManager, schedules the next
 * alarm through AutoBackupUtil and stops the service. mSourceList, mUploadStarted and
 * mLastProgressUpdateTime are shared between these stages, and onDestroy uses mUploadStarted to
 * decide whether uploads still need cancelling.
 */
package com.sec.android.sCloudBackupApp.AutoBackup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.BackupModelManager;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.ProgressManager;
import com.sec.android.sCloudBackupApp.StatusListener;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.Iterator;

public class AutoBackupService extends Service implements StatusListener{

	private final String TAG = "AutoBackupService";
	private Context mContext= null;
	private boolean mUploadStarted;
	private BackupModelManager mBackupModelManager = null;
	ArrayList<String> mSourceList = null;
	private ProgressManager mProgressManager = null;

	private MetaManager mMetaManager = null;
	private final int REMOTE_STATUS_TIMEOUT = 0;		// Messgae types
	/**
	 * Longest allowed gap between upload progress reports: 1000*60*5 = 300000 ms (five minutes).
	 */
	private final int REMOTE_PROGRESS_TIMEOUT_VALUE = 1000*60*5;

	// Message is sent if there is no operation for 30 sec.
	private final long MESSAGE_DELAYED_TIME = 30000L;
	/**
	 * Set when uploads start and on each remote progress report; the watchdog compares the current
	 * time against it.
	 */
	private long mLastProgressUpdateTime = 0;

	/**
	 * Upload watchdog: each REMOTE_STATUS_TIMEOUT message checks for a stall and, if there is
	 * none, posts the next check 30 s later, so checks repeat until a cancel or onDestroy removes
	 * them.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case REMOTE_STATUS_TIMEOUT:
				LOG.i(TAG, "[BACKUP] REMOTE_STATUS_TIMEOUT");
	            long mCurrentTime = System.currentTimeMillis();
	            // For example, with the last progress at t=0 and a check at t=330000, 330000 >
	            // 300000 cancels the uploads; a check at exactly 300000 re-arms instead, because
	            // the test is strict.
	            if(mCurrentTime - mLastProgressUpdateTime > REMOTE_PROGRESS_TIMEOUT_VALUE){
	                LOG.f(TAG, "[AUTOBACKUP][It is time to Cancel Upload. Network-operation is not normal.]");
	                cancelRemote();
	            }else{
	                LOG.d(TAG, "[AUTOBACKUP][handleMessage] Send Remote Message ");
	                sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
	            }
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if(intent!=null){
			String action = intent.getAction();

			LOG.d(TAG, "Auto-Backup service started. And its intent Action is "+intent.getAction());
			// The selection is read again on every start, so each run uses the current selection
			// rather than the list read in onCreate.
			mSourceList = mBackupModelManager.getSelectedList(true);
			if(action.equals(BackupConstants.INTENT.AUTO_BACKUP_START)){
				if (mSourceList ==null || mSourceList.isEmpty()) {
					LOG.i(TAG, "SourceList is empty!!!");
				}
				else{
					// Operation type AUTO_BACKUP is passed on to each source's content observer in
					// startLocal.
					startLocal(BackupConstants.Type.AUTO_BACKUP);
				}			
			}
		}		
		// The system will not recreate the service after killing it; the next run comes only from
		// a new start command.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		mBackupModelManager = BackupModelManager.create(mContext);
		mSourceList = mBackupModelManager.getSelectedList(true);

		mProgressManager = ProgressManager.create(mContext);

		LOG.i("AutoBackupService", "[DEBUG] Set ProgressReceiver!! : " + this.getClass().getName());
		// A service does not have an Activity.
		mProgressManager.setStatusListener(AutoBackupService.this);

		mMetaManager = MetaManager.create(mContext);
	}

	// Local data backup successfully completed. Let's start Upload.
	public void onLocalCompleted(){
		LOG.f(TAG, "autoBackup service - Local-Completed...  startRemote() ");
		startRemote();
	}


	public void onLocalUpdated(int totalProgress) {

	}

	// Local data backup failed. 
	public void onLocalFailed(){
		mMetaManager.setActivityNone();
		LOG.f(TAG, "autoBackup service - local data backup failed. ");
		finishAutoBackup(false);
	}

	// Data backup successfully completed.
	public void onRemoteCompleted() {
		mMetaManager.setActivityNone();
		// On the first backup, the per-source times are zeroed first, so sources not in
		// mSourceList are left at 0 rather than an older value.
		if(mMetaManager.isFirstBackup()) {
			mMetaManager.setLastBackupTimeLogs(0);
			mMetaManager.setLastBackupTimeMMS(0);
			mMetaManager.setLastBackupTimeSMS(0);
			mMetaManager.setLastBackupTimeWallpaper(0);
		}

		mMetaManager.setLastBackupTime(mBackupModelManager.getLastBackupTime());
		//for triggering alarm timer.
		mMetaManager.setLastAutoBackupTime(mBackupModelManager.getLastBackupTime());

		// Each selected source gets the clock time at its own iteration; keys other than LOGS,
		// SMS, MMS and HOMESCREEN get no per-source time.
		Iterator<String> it = mSourceList.iterator();
		while(it.hasNext()) {
			long backupTime  = System.currentTimeMillis();
			String sourceKey = it.next();
			if(sourceKey.equals("LOGS")){
				mMetaManager.setLastBackupTimeLogs(backupTime );
			}else if (sourceKey.equals("SMS")) {
				mMetaManager.setLastBackupTimeSMS(backupTime );
			}else if (sourceKey.equals("MMS")) {
				mMetaManager.setLastBackupTimeMMS(backupTime );
			}else if (sourceKey.equals("HOMESCREEN")) {
				mMetaManager.setLastBackupTimeWallpaper(backupTime);
			}
		}

		mMetaManager.setFirstBackup(false);
		LOG.f(TAG, "autoBackupp service - SUCCESS");
		finishAutoBackup(true);
	}

	public void onRemoteUpdated(int totalProgress) {
        mLastProgressUpdateTime = System.currentTimeMillis();
		LOG.i("AutoBackupService", "[AUTO Remote Progress] : " + totalProgress);
	}

	public void onRemoteFailed(boolean bQuota, boolean sClear) {
		mMetaManager.setActivityNone();
		LOG.f(TAG, "autoBackup service - Upload failed. ");
		finishAutoBackup(false);
	}

	/**
	 * Success schedules the next run one interval later (24 h); failure schedules a retry one hour
	 * later (see getAutoBackupRetryTime).
	 */
	private void finishAutoBackup(boolean bSuccess){
		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		autoBackupUtil.resetAutoBackupAlarm(mContext, bSuccess);
		// Cleared before stopSelf so that onDestroy does not cancel uploads that have already
		// finished or failed.
		mUploadStarted = false;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		LOG.i(TAG, "############ [1] Auto-Backup service stopped. ############## ");
		// Drops any pending watchdog check so it cannot fire and cancel uploads after the service
		// is gone.
		removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		// True only when uploads began and no result arrived, for example when
		// stopAutoBackupService stops the service mid-upload; every source's upload is cancelled
		// then.
		if(mUploadStarted){
			Iterator<String> it = mSourceList.iterator();
			while (it.hasNext()) {
				String sourceKey = it.next();
				mBackupModelManager.cancelUpload(sourceKey);
			}
		}
		mProgressManager.close();
		LOG.i("AutoBackupService", "[DEBUG] Set ProgressReceiver!! : Set NULL" + this.getClass().getName());
		LOG.i("AutoBackupService", "[DEBUG] Set ProgressReceiver!! : Set NULL " + this.getClass().getName());
		mProgressManager.setStatusListener(null);
		mMetaManager.setActivityNone();
		LOG.i(TAG, "############ [2] Auto-Backup service stopped. ############## ");
		super.onDestroy();
	}

	/**
	 * Marks auto-backup as the current activity, then for each source starts the backup, registers
	 * an observer with the given operation type and starts the provider service with the plain
	 * BACKUP type.
	 */
	private boolean startLocal(int operationType){
		mMetaManager.setActivityAutoBackup();
		mProgressManager.setStatusListener(AutoBackupService.this);

		// Called before any source starts, so isFirstBackup reflects this run when
		// onRemoteCompleted reads it.
		mBackupModelManager.getAndSetFirstBackup();

		Iterator<String> it = mSourceList.iterator();
		while (it.hasNext()) {
			String sourceKey = it.next();
			mBackupModelManager.startBackup(sourceKey);

			// Start content-observer.
            mProgressManager.registerContentObserver(sourceKey, operationType, true);	// register : start content-observer.
			mBackupModelManager.startProviderService(sourceKey, BackupConstants.Type.BACKUP);
		}

		LOG.f(TAG, "autoBackup service - start local operation.");
		return true;
	}

	private void startRemote(){
		// Set before the uploads start so that a stop during the loop still cancels them in
		// onDestroy.
		mUploadStarted = true;
		LOG.f(TAG, "autoBackup service - start remote operation.");
		Iterator<String> it = mSourceList.iterator();
		while (it.hasNext()) {
			String sourceKey = it.next();
            mProgressManager.registerContentObserver(sourceKey, BackupConstants.Type.UPLOAD, true);
            // Every upload receives the total source count, mSourceList.size().
            mBackupModelManager.startUpload(this, sourceKey, true, BackupConstants.Option.NONE, mSourceList.size());
		}

        // Start timer.
        mLastProgressUpdateTime = System.currentTimeMillis();
        // The timestamp set just above matters: left at 0 or a stale value, the first check 30 s
        // later would already exceed five minutes and cancel the uploads.
        sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
	}

	private void sendRemoteTimeoutMessage(int messageType){
		LOG.d(TAG, "[BACKUP][1. sendRemoteTimeoutMessage] : " + messageType);
		// Each message is obtained fresh and delivered 30000 ms later on the handler's thread.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(messageType), MESSAGE_DELAYED_TIME);
	}

	private void removeRemoteTimeoutMessage(int messageType){
		LOG.d(TAG, "[BACKUP][2. removeRemoteTimeoutMessage]" + messageType);

		mHandler.removeMessages(messageType);
	}

	/**
	 * A stall is handled as an ordinary upload failure: the stalled uploads are cancelled, the
	 * retry is scheduled and the service stops.
	 */
	private void cancelRemote(){
		for (String sourceKey : mSourceList)
			mBackupModelManager.cancelUpload(sourceKey);
        // Reuses the failure path, which clears the activity, schedules the one-hour retry and
        // stops the service.
        onRemoteFailed(false, false);
	}
}
