/*
 * Runs a two-phase backup in which a local backup of each selected source is followed
 * automatically by an upload, and handles stop, pause, account removal and server-busy commands
 * that arrive as start intents. Progress comes back through the StatusListener callbacks
 * registered on the ProgressManager. Each callback updates one shared Notification, whose content
 * view is swapped between a progress and an error RemoteViews, records progress and activity state
 * in MetaManager, and forwards a result code to the caller's ResultReceiver. MetaManager's
 * activity status (backup, upload, cancel request, cancelling, none) decides how later callbacks
 * are treated. A Handler created in onCreate chains the upload after the local phase and polls
 * every ten seconds for a stalled upload.
 */
package com.sec.android.sCloudBackupApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.Util.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs local backups and remote uploads and reports their progress through a
 * notification and the caller's ResultReceiver.
 */
public class BackupService extends Service implements StatusListener {
	private final String TAG = "BackupService";
	
	private Context mContext = null;
	private BackupModelManager mBackupModelManager = null;
	/**
	 * Keys of the selected sources. startLocal and startRemote reload it, and it is the divisor
	 * that turns summed progress into a percentage.
	 */
	ArrayList<String> mSourceList = null;
	private ProgressManager mProgressManager = null;
	/**
	 * Taken from the latest start command's "receiver" extra; while it is null, status changes are
	 * not reported.
	 */
	private ResultReceiver mResultReceiver = null;

	// Progress notification
	private Notification mNotification = null;
	/**
	 * Flags of the freshly built notification. Each showNotification case ORs onto this base, so
	 * ongoing or auto-cancel flags from an earlier state do not carry over.
	 */
	private int mNotificationFlags = 0;
	/**
	 * Progress and error layouts are built once in onCreate. showNotification installs one of them
	 * as the content view, and the callbacks write into whichever one is installed.
	 */
	private RemoteViews mRemoteViewsProgress = null;
	private RemoteViews mRemoteViewsError = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent mPendingIntent = null;
	/**
	 * Reused for every pending intent; only its "status" extra changes, telling the opened
	 * activity which dialog to show.
	 */
	private Intent mNotificationIntent = null;
	
	private MetaManager mMetaManager = null;
	
	// Remote timeout
	private final int REMOTE_STATUS_TIMEOUT =0;
	/**
	 * Handler message codes. The stall check uses REMOTE_STATUS_TIMEOUT, and this code starts the
	 * upload phase after the local phase.
	 */
	private final int START_REMOTE_OPERATION =1;
	/**
	 * Stall limit of 240000 ms, four minutes without a remote progress update.
	 */
	private final int REMOTE_PROGRESS_TIMEOUT_VALUE =1000*240;
	/**
	 * Interval of 10000 ms between stall checks. With a last update at time 0, the 240 s check
	 * finds a difference of 240000, which is not greater than the limit, so the failure comes at
	 * the 250 s check.
	 */
	private final long MESSAGE_DELAYED_TIME =1000*10;
	private Handler mHandler;				//[Remote Operation]
	/**
	 * Local wall-clock time of the last remote progress update or upload start, compared against
	 * the stall limit.
	 */
	private long mLastProgressUpdateTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent is ignored, and START_NOT_STICKY keeps the system from recreating the
		// service with one after it is killed.
		if(intent !=null){
            if (BackupConstants.INTENT.ACTION_SERVER_BUSY_FINISHED.equals(intent.getAction())) 
            {
	        	LOG.f(TAG, "[OnStartCommand] Action : "+ intent.getAction());
	        	onServerBusyFinished();
        	}else{
				// ServiceType selects the command. A missing extra falls to NONE, which matches no
				// branch and only replaces the result receiver.
				int serviceType = intent.getIntExtra("ServiceType", BackupConstants.SERVICE.ServiceType.NONE);
	
				LOG.f(TAG, "[OnStartCommand] ServiceType : "+ serviceType);
				// Every command except the server-busy action replaces the receiver, so a command
				// without this extra stops further reports.
				mResultReceiver = intent.getParcelableExtra("receiver");
				
				if(serviceType == BackupConstants.SERVICE.ServiceType.LOCAL) {
					startLocal();
				}else if(serviceType == BackupConstants.SERVICE.ServiceType.REMOTE) {
					LOG.f(TAG, "[OnStartCommand] Remote Service Start Request. ");
					// The option is passed to every startUpload call. CANCEL skips the
					// activity-state, notification and stall-check setup in startRemote.
					int operationType = intent.getIntExtra("RemoteServiceType", BackupConstants.Option.NONE);
					startRemote(operationType);
				} else if(serviceType == BackupConstants.SERVICE.ServiceType.BACKUP_STOP) {
					// Stop a running local backup or pause a running upload.
					int activityStatus= mMetaManager.getActivityStatus();
					// stopLocal only marks the backup as cancelling, and the backup's next
					// completion or failure callback then finishes through onCancelCompleated.
					// pauseRemote instead cancels each upload itself.
					if(mMetaManager.isActivityBackup()){
						stopLocal();
					} else if (mMetaManager.isActivityUpload()){
						pauseRemote();
					} else{
						LOG.f(TAG, "activityStatus is not in the progress of Backup(none of Upload and LocalBackup) : "+ activityStatus);
					} 
				} 				
				else if (serviceType == BackupConstants.SERVICE.ServiceType.REMOVE_ACCOUNT)
				{
					// Uses the source list from onCreate or the latest start, not a fresh query.
					mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
					for( String sourceKey : mSourceList)
					{
						// Clear the restored data left in the backup DB by a cancelled restore.
						mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
						mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
					}
					// Account removal is the only command that stops the service itself.
					stopSelf();
				}
        	}
		}
				
		return START_NOT_STICKY; 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The rebuilt notification keeps the current content view, flags and intent, so update and
		// completion callbacks go on with a running backup or upload.
		String text = mContext.getResources().getString(R.string.notification_ticker_text);
		Notification current = mNotification;
		mNotification = new Notification.Builder(mContext)
		.setSmallIcon(R.drawable.stat_notify_cloud)
		.setTicker(text).build();				
		mNotification.contentView = current.contentView;
		mNotification.flags = current.flags;
		mNotification.contentIntent = current.contentIntent;
	}

	public void onCreate() {
		super.onCreate();
		LOG.f(TAG, "[onCreate] ");

		// The handler is created first, without a Looper argument, so its messages are handled on
		// the thread running onCreate.
		initHandler();

		mContext = getApplicationContext();
		mBackupModelManager = BackupModelManager.create(mContext);
		// Initial source list, used by the callbacks and by account removal until a start reloads
		// it.
		mSourceList = mBackupModelManager.getSelectedList(true);
		mProgressManager = ProgressManager.create(mContext);
		
		LOG.i(TAG, "[DEBUG] Set ProgressReceiver!! : " + this.getClass().getName());
		// Registers this service for the ProgressManager callbacks; each start method registers it
		// again before its phase.
		mProgressManager.setStatusListener(this);
		
		mMetaManager = MetaManager.create(mContext);

		// Progress notification
		String text = mContext.getResources().getString(R.string.notification_ticker_text);
		mNotification = new Notification.Builder(mContext)
		.setSmallIcon(R.drawable.stat_notify_cloud)
		.setTicker(text).build();

        // flags
        mNotificationFlags = mNotification.flags;
        mRemoteViewsProgress = new RemoteViews(getPackageName(), R.layout.notification_progress);
        mRemoteViewsProgress.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);
        // The bar starts at 0 of MAX_PROGRESS, and the callbacks write percentages into it.
        mRemoteViewsProgress.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 0, false);
        mRemoteViewsProgress.setTextViewText(R.id.percentage_progress, String.valueOf(0) + "%");
        mRemoteViewsError = new RemoteViews(getPackageName(), R.layout.notification_error);
        mRemoteViewsError.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);

        // intent
        mNotificationIntent = new Intent(this, SamsungBackup.class);
        mNotificationIntent.setAction(Intent.ACTION_VIEW);
        mNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every notification tap opens this activity. CLEAR_TOP with SINGLE_TOP reuses an instance
        // already at the top instead of stacking a new one.
        mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Single exit for status reports. Nothing is sent when the last command carried no receiver or
	 * after onDestroy cleared it.
	 */
	private void backupStatusChangedAction(int statusCode, Bundle bundle) {
		if (mResultReceiver != null){
			mResultReceiver.send(statusCode, bundle);
		}
	}

	/**
	 * A stop request turns the end of the local phase into cancel completion, so the upload never
	 * starts.
	 */
	public void onLocalCompleted() {
		if(mMetaManager.isActivityCancelling()) {
			onCancelCompleated();
		} else {
			// Only showNotification sets the content view, so a completion before any notification
			// was shown just logs.
			if(mNotification != null && mNotification.contentView != null) {
				mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.backup_success));
				mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 100, false);
				mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(100) + "%");
				mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
				mMetaManager.setLocalProgress(100);
				// Upload becomes the activity state before the upload starts, so a stop request
				// from here on is routed to pauseRemote.
				mMetaManager.setActivityUpload();
				backupStatusChangedAction(BackupConstants.RESULT.LOCAL_COMPLETED, Bundle.EMPTY);
				// The upload follows the local backup through the handler. START_REMOTE_OPERATION
				// reports REMOTE_START and then calls startRemote(Option.NONE).
				mHandler.sendMessageDelayed(mHandler.obtainMessage(START_REMOTE_OPERATION), 100);
			} else {
				LOG.f(TAG, "onLocalCompleted : null pointer");
			}
		}
	}

	/**
	 * Receives progress summed over all sources. The notification and MetaManager get the sum
	 * divided by the source count, while the receiver gets the raw sum. With 3 sources and a sum
	 * of 200, the bar and text show 66 (integer division) and the bundle carries 200.
	 */
	public void onLocalUpdated(int totalProgress) {
		if(mMetaManager.isActivityCancelling()) {
			// During a stop the view is left unchanged, because the cancel path removes the
			// notification.
			LOG.i(TAG,"onLocalUpdated - Cancelling now!! " + totalProgress);
		} else {
			if(mSourceList != null && mNotification != null && mNotification.contentView != null) {
				mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS,
						totalProgress/mSourceList.size(), false);
				mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(totalProgress/mSourceList.size()) + "%");
				mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
				mMetaManager.setLocalProgress(totalProgress/mSourceList.size());
				Bundle bundle = new Bundle();
				bundle.putInt("progress", totalProgress);
				backupStatusChangedAction(BackupConstants.RESULT.LOCAL_UPDATED, bundle);
			} else {
				LOG.f(TAG, "onLocalUpdated : null pointer");
			}
		}
	}

	public void onLocalFailed() {
		// Leaves foreground state and removes its notification before either outcome.
		stopForeground(true);
		if(mMetaManager.isActivityCancelling()) {
			onCancelCompleated();
		} else {
			if(mNotification != null && mNotification.contentView != null) {
				mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.backup_failed));
	
				// The failure text is posted and cancelled at once. The visible result is the
				// error notification that showNotification then posts under the same ID.
				mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
				mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
				mMetaManager.setLocalProgress(0);
				showNotification(BackupConstants.NOTIFICATION.BACKUP_FAILED);
				backupStatusChangedAction(BackupConstants.RESULT.LOCAL_FAILED, Bundle.EMPTY);
				// Activity state is cleared last, after the receiver has been told.
				mMetaManager.setActivityNone();
			} else {
				LOG.f(TAG, "onLocalFailed : null pointer");
			}
		}
	}

	/**
	 * Busy-waits on the calling thread until Seconds*1000 ms of wall time have passed, so Delay(1)
	 * spins for one second.
	 */
	void Delay (int Seconds ) {

	    long Time = System.currentTimeMillis();

	    while (System.currentTimeMillis() < Seconds*1000 + Time) {
	        //do nothing
	    }

	}

	/**
	 * Ends the upload phase: shows 100% for about one second, then removes the notification and
	 * records times and state.
	 */
	public void onRemoteCompleted() {
		if(mNotification != null && mNotification.contentView != null) {
			stopForeground(true);
			mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.upload_success));
			mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 100, false);
			mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(100) + "%");
			mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
			Delay(1);
            mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
			
			// The overall last backup time is copied from BackupModelManager before the per-source
			// times are set.
			mMetaManager.setLastBackupTime(mBackupModelManager.getLastBackupTime());
			
			mMetaManager.setRemoteProgress(100);
			
			LOG.e(TAG,"onRemoteCompleted, FIRST_BACKUP is set to false");

			// Stops the stall check so it cannot fail an upload that has already completed.
			removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
			backupStatusChangedAction(BackupConstants.RESULT.REMOTE_COMPLETED, Bundle.EMPTY);
			// Must run before setFirstBackup(false), because it reads the first-backup flag to
			// decide whether to reset all four source times.
			setLastBackupTimeSources();
			mMetaManager.setFirstBackup(false);
			mMetaManager.setActivityNone();
		} else {
			LOG.f(TAG, "onRemoteCompleted : null pointer");
		}
	}

	/**
	 * Uses the same division as onLocalUpdated. Each update also restarts the stall clock that the
	 * handler compares against REMOTE_PROGRESS_TIMEOUT_VALUE.
	 */
	public void onRemoteUpdated(int totalProgress) {
		if(mSourceList != null && mNotification != null && mNotification.contentView != null) {
			mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS,
					totalProgress/mSourceList.size(), false);
			mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(totalProgress/mSourceList.size()) + "%");
			mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
			mMetaManager.setRemoteProgress(totalProgress/mSourceList.size());
			mLastProgressUpdateTime = System.currentTimeMillis();

			Bundle bundle = new Bundle();
			bundle.putInt("progress", totalProgress);
			backupStatusChangedAction(BackupConstants.RESULT.REMOTE_UPDATED, bundle);
		} else {
			LOG.f(TAG, "onRemoteUpdated : null pointer");
		}
	}

	/**
	 * eQuotaFail marks a storage-quota failure and is reported in the "quota" extra; sClear
	 * replaces every failure notification with a server-busy toast.
	 */
	public void onRemoteFailed(boolean eQuotaFail, boolean sClear) {	
		
		// A failure is dropped when no activity is running, and also while a pause is requested,
		// since pauseRemote has already cancelled the uploads.
		if(this.mMetaManager.isActivityNone()) {
			LOG.f(TAG, "Remote operation Fail is arrived. But current status is activity-none. Discard This event.");
		} else if(this.mMetaManager.isActivityCancelRequest()) {
			LOG.f(TAG, "Remote operation is paused. Discard RemotefailCallback.");
		} else if(mNotification != null && mNotification.contentView != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("quota", eQuotaFail);
			stopForeground(true);
			
			mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.upload_failed));
			
			mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
			mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
			mMetaManager.setRemoteProgress(0);
			
			removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);

			// Each selected upload is cancelled, so sources that are still running stop too.
			for( String sourceKey : mSourceList)
				mBackupModelManager.cancelUpload(sourceKey);
			
			if(sClear) {
				String message = this.getString(R.string.server_busy_message);
				Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			} else {
				// On quota failure hand over to the quota app if it is installed,
				// otherwise show the quota notification.
				if (eQuotaFail)
				{
					// If the quota package is installed, getPackageInfo returns and the QUOTA_FULL
					// broadcast is sent. If it is not, NameNotFoundException leaves the flag true
					// and the quota notification is shown instead.
					PackageManager pm = mContext.getPackageManager();
					boolean mQuotaBackupFlag = true;
					try{
						pm.getPackageInfo("com.sec.android.scloud.quota", PackageManager.GET_META_DATA);
						Intent intent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_FULL");
						mContext.sendBroadcast(intent);			
						mQuotaBackupFlag = false;
					}catch(PackageManager.NameNotFoundException e){
						
					}
					if(mQuotaBackupFlag)
					{
						showNotification(BackupConstants.NOTIFICATION.QUOTA_FAILED);
					}
				}
				// Static flags of the activity class. When both are set, the failure notification
				// is cancelled, including a quota notification just posted; otherwise a non-quota
				// failure shows the upload-failed notification.
				if(SamsungBackup.cancelstatus && SamsungBackup.first)
				{
					mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
				}
				else if(!eQuotaFail)
					showNotification(BackupConstants.NOTIFICATION.UPLOAD_FAILED);
			}
			
			// The receiver is told before the state is cleared, and the quota extra is set on
			// every path.
			backupStatusChangedAction(BackupConstants.RESULT.REMOTE_FAILED, bundle);
			mMetaManager.setActivityNone();
		} else {
			LOG.f(TAG, "onRemoteFailed : null pointer");
		}
	}

	/**
	 * Finishes either kind of stop: a local backup marked cancelling by stopLocal, or a remote
	 * cancel run started from onServerBusyFinished.
	 */
	public void onCancelCompleated() {
		// Like the other callbacks, the notification is updated only once showNotification has
		// given it a content view; the cancel completes either way.
		if(mNotification != null && mNotification.contentView != null) {
			mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.upload_success));
			mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 100, false);
			mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(100) + "%");
			mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
		}
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
		
		// No stall check may fire after the cancel has finished.
		removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		backupStatusChangedAction(BackupConstants.RESULT.BACKUP_CANCEL_COMPLETE, Bundle.EMPTY);
		mMetaManager.setActivityNone();
	}

	/**
	 * Local Start
	 */
	private void startLocal() {
		// The activity becomes backup before any source starts, so callbacks and stop requests see
		// the right state.
		mMetaManager.setActivityBackup();
		LOG.i(TAG,"[DEBUG] Set ProgressReceiver!! : " + this.getClass().getName());
		mProgressManager.setStatusListener(this);

		// The selected items may have changed, so the source list is reloaded.
		mSourceList = mBackupModelManager.getSelectedList(true);
		mBackupModelManager.getAndSetFirstBackup();		
		for( String sourceKey : mSourceList){
			Log.e(TAG, "local sourceKey = "+sourceKey);
			mBackupModelManager.startBackup(sourceKey);
			// Each source gets a backup progress observer as its backup starts, before any
			// provider service runs.
			mProgressManager.registerContentObserver(sourceKey, BackupConstants.Type.BACKUP, true);
		}
		
		// Provider services are started only after every source is registered.
		for( String sourceKey : mSourceList){
			mBackupModelManager.startProviderService(sourceKey, BackupConstants.Type.BACKUP);
		}
		
		// The progress notification must be set up before startForeground, which is given the same
		// Notification object and ID.
		showNotification(BackupConstants.NOTIFICATION.BACKUP_PROGRESS);
		startForeground(BackupConstants.NOTIFICATION_ID, mNotification);
	}

	/**
	 * Starts the remote operation for all selected sources.
	 */
	private void startRemote(int operationType) {
		LOG.f(TAG, "<BackupService> Start Remote Operation. operationType? : " + operationType);
		LOG.i(TAG,"[DEBUG] Set ProgressReceiver!! : " + this.getClass().getName());
		mProgressManager.setStatusListener(this);

		// The selected items may have changed, so the source list is reloaded.
		mSourceList = mBackupModelManager.getSelectedList(true);
		for( String sourceKey : mSourceList){
			Log.e(TAG, "remote sourceKey = "+sourceKey);
			mProgressManager.registerContentObserver(sourceKey, BackupConstants.Type.UPLOAD, true);
			// Each upload gets the total source count. The source's progress observer is
			// registered just before its upload starts.
			mBackupModelManager.startUpload(this, sourceKey, false, operationType, mSourceList.size());
		}

		//[Remote Operation] Note local time rather than the time of the server.
		mLastProgressUpdateTime = System.currentTimeMillis();
		
		// A CANCEL run only reissues the uploads with the cancel option. The state stays
		// cancelling, and it posts no notification, takes no foreground state and starts no stall
		// check.
		if(operationType == BackupConstants.Option.CANCEL){			
			LOG.i(TAG,"[BACKUP][startRemote] Start Remote!! ");
		}else{				
			mMetaManager.setActivityUpload();
			showNotification(BackupConstants.NOTIFICATION.UPLOAD_PROGRESS);
			startForeground(BackupConstants.NOTIFICATION_ID, mNotification);
			
			//[Remote Operation] Follow the timeout mechanism "mHandle" to stop or finish the remote operation.
			sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
		}
	}
	
	/**
	 * Sets no activity, unregisters each source's observer and reissues its upload with the given
	 * option, then starts the stall check.
	 */
	private void stoptRemote(int operationType) {
		LOG.f(TAG, "<BackupService> Start Remote Operation. operationType? : " + operationType);
		mMetaManager.setActivityNone();
		
		// The selected items may have changed, so the source list is reloaded.
		mSourceList = mBackupModelManager.getSelectedList(true);
		for( String sourceKey : mSourceList){
			mProgressManager.unregisterContentObserver(sourceKey);
			mBackupModelManager.startUpload(this, sourceKey, false, operationType, mSourceList.size());
		}

		//[Remote Operation] Note local time rather than the time of the server.
		mLastProgressUpdateTime = System.currentTimeMillis();
		
		
		LOG.i(TAG,"[BACKUP][startRemote] Start Remote!! ");
			
		//[Remote Operation] Follow the timeout mechanism "mHandle" to stop or finish the remote operation.
		sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
	}

	/**
	 * Shows the notification of the given type using the RemoteViews
	 * created in onCreate.
	 * 
	 * @param id
	 */
	protected void showNotification(int id) {
		// Each case installs a content view, sets the base flags plus ongoing or auto-cancel, and
		// builds a fresh pending intent. The notification is posted under the one ID whatever the
		// case, so every state replaces the previous one.
		switch (id) {

		case BackupConstants.NOTIFICATION.BACKUP_PROGRESS:
			mNotification.flags = mNotificationFlags |   Notification.FLAG_ONGOING_EVENT;
			mNotification.contentView = mRemoteViewsProgress;
			mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.backing_up_text));

			mNotificationIntent.putExtra("status", BackupConstants.DIALOG.NONE);
			// The current time cast to int serves as the request code, and FLAG_CANCEL_CURRENT
			// cancels a matching earlier one, so a tap delivers the status extra set here.
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;

		case BackupConstants.NOTIFICATION.UPLOAD_PROGRESS:
			mNotification.flags = mNotificationFlags | Notification.FLAG_ONGOING_EVENT;
			mNotification.contentView = mRemoteViewsProgress;
			mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.upload_in_progress));
			// The upload reuses the progress view that the local phase left at 100%, so the bar
			// and text are reset to zero.
			mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 0, false);
			mNotification.contentView.setTextViewText(R.id.percentage_progress, "0%");

			mNotificationIntent.putExtra("status", BackupConstants.DIALOG.NONE);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;

		case BackupConstants.NOTIFICATION.BACKUP_FAILED:
			mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
			mNotification.contentView = mRemoteViewsError;
			mNotification.contentView.setTextViewText(R.id.title, getString(R.string.notification_backup_failed_title));
			mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.unknown_error));
			long lastBackupTime_pr = mBackupModelManager.getLastBackupTime();
			// The time field shows the last backup time as hours and minutes in the default time
			// zone, for example 14:05.
			mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime_pr)));

			// Local backup failure
			mNotificationIntent.putExtra("status", BackupConstants.DIALOG.BACKUP_FAILED);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;
			
		case BackupConstants.NOTIFICATION.UPLOAD_FAILED:
			mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
			mNotification.contentView = mRemoteViewsError;
			
			mNotification.contentView.setTextViewText(R.id.title, getString(R.string.notification_upload_failed_title));
			
			mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.notification_upload_failed_desc));
			long lastBackupTime_pr2 = mBackupModelManager.getLastBackupTime();
			mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime_pr2)));

			// Remote backup failure
			mNotificationIntent.putExtra("status", BackupConstants.DIALOG.RETRY_UPLOAD);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;
			
		case BackupConstants.NOTIFICATION.QUOTA_FAILED:
			mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
			mNotification.contentView = mRemoteViewsError;
			mNotification.contentView.setTextViewText(R.id.title, getString(R.string.quota_failed_notification_title));
			mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.quota_failed_notification_message));
			long lastBackupTime_pr3 = mBackupModelManager.getLastBackupTime();
			mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime_pr3)));

			// Quota full
			mNotificationIntent.putExtra("status", BackupConstants.DIALOG.QUOTA_FAILED);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;
			
		// Literal id for the server-busy view; its status extra is also a literal rather than a
		// DIALOG constant.
		case 10:
			mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
			mNotification.contentView = mRemoteViewsError;
			mNotification.contentView.setTextViewText(R.id.title, getString(R.string.server_busy_message));
			mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.server_notification_desc));
			long lastBackupTime_p_ServerBusy = mBackupModelManager.getLastBackupTime();
			mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime_p_ServerBusy)));

			// Server busy
			mNotificationIntent.putExtra("status", 14);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			break;
			
		// An unknown id changes nothing but still reposts the current notification.
		default:
			break;
		}
		mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
	}

	public void onDestroy() {
		super.onDestroy();		
		// With the receiver cleared, any callback that arrives later reports nothing.
		mResultReceiver = null;
		mProgressManager.close();
		
		// A pending start of the remote phase and the timeout check are dropped so they cannot run
		// after destruction.
		mHandler.removeMessages(START_REMOTE_OPERATION);
		mHandler.removeMessages(REMOTE_STATUS_TIMEOUT);
	}
	
	/**
	 * Resolves the remote state once the server is no longer busy. A pending pause turns into a
	 * cancel run, a cancel already running completes, and a running upload is failed; any other
	 * state is ignored.
	 */
	private void onServerBusyFinished() {
		LOG.i(TAG,"[BACKUP] END_SERVER_BUSY : " + mMetaManager.getActivityStatus() + " mResultReceiver " + mResultReceiver);
		if(mMetaManager.isActivityCancelRequest()) {
			mMetaManager.setActivityCancelling();
			startRemote(BackupConstants.Option.CANCEL);
		} else if(mMetaManager.isActivityCancelling()) {
			onCancelCompleated();
		} else if(mMetaManager.isActivityUpload()) {
			LOG.i(TAG,"[BACKUP] END_SERVER_BUSY : onRemoteFailed ");
			onRemoteFailed(false, false);
		}
	}
	
    private void initHandler() {
    	mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case REMOTE_STATUS_TIMEOUT:
					LOG.i(TAG, "[BACKUP] REMOTE_STATUS_TIMEOUT");
					
					long mCurrentTime=System.currentTimeMillis();
					// Fails the upload once more than REMOTE_PROGRESS_TIMEOUT_VALUE ms have passed
					// since the last progress. Otherwise the check reschedules itself, so it
					// repeats every ten seconds until removed.
					if( (mCurrentTime - mLastProgressUpdateTime) > REMOTE_PROGRESS_TIMEOUT_VALUE){
						LOG.f(TAG, "[BACKUP][It is time to Cancel Upload. Network-operation is not normal.]" );
						onRemoteFailed(false, false);
					}else{
						LOG.d(TAG, "[BACKUP][handleMessage] Send Remote Message ");
						sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
					}
					
					break;
				case START_REMOTE_OPERATION:
					// REMOTE_START is sent before startRemote runs.
					backupStatusChangedAction(BackupConstants.RESULT.REMOTE_START, Bundle.EMPTY);
					startRemote(BackupConstants.Option.NONE);
					break;
				}
			}
		};
    }
    
    
	/**
	 * Queues one delayed check. Completion, failure, pause and cancel each remove the pending
	 * check.
	 */
	private void sendRemoteTimeoutMessage(int messageType){
		LOG.d(TAG, "[BACKUP][1. sendRemoteTimeoutMessage] : " + messageType );
		mHandler.sendMessageDelayed(mHandler.obtainMessage(messageType), MESSAGE_DELAYED_TIME);		
	}
	
	private void removeRemoteTimeoutMessage(int messageType){
		LOG.d(TAG, "[BACKUP][2. removeRemoteTimeoutMessage]"+messageType);
		mHandler.removeMessages(messageType);
	}
	
	/**
	 * Only marks cancelling and drops the notification. The backup keeps running until its
	 * completion or failure callback sees the state and calls onCancelCompleated.
	 */
	private void stopLocal() {
		mMetaManager.setActivityCancelling();
		stopForeground(true);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
	}
	
	/**
	 * Unlike stopLocal, this cancels every upload at once and stops the stall check. While the
	 * cancel-request state holds, onRemoteFailed discards failures, and onServerBusyFinished later
	 * turns the state into a cancel run.
	 */
	private void pauseRemote() {
		LOG.i(TAG, "Pause Remote Operation. setActivityCancelling. ");
		mMetaManager.setActivityCancelRequest();
		stopForeground(true);
		mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);
		for( String sourceKey : mSourceList)
			mBackupModelManager.cancelUpload(sourceKey);
		removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
	}
	
	/**
	 * On a first backup the four per-source times are first reset to 0, so sources not in this run
	 * do not keep older values.
	 */
	private void setLastBackupTimeSources() {
		if(mMetaManager.isFirstBackup()) {
			mMetaManager.setLastBackupTimeLogs(0);
			mMetaManager.setLastBackupTimeMMS(0);
			mMetaManager.setLastBackupTimeSMS(0);
			mMetaManager.setLastBackupTimeWallpaper(0);
		}
		
		for( String sourceKey : mSourceList) {
			long sourceTime = mBackupModelManager.getLastBackupTime(sourceKey);
			// A source with no recorded time gets the current time.
			if(sourceTime == 0)
				sourceTime = System.currentTimeMillis();
			// Only these four keys are stored; any other source key is skipped.
			if(sourceKey.equals("LOGS")) {
				mMetaManager.setLastBackupTimeLogs(sourceTime);
			} else if(sourceKey.equals("SMS")) {
				mMetaManager.setLastBackupTimeSMS(sourceTime);
			} else if(sourceKey.equals("MMS")) {
				mMetaManager.setLastBackupTimeMMS(sourceTime);
			} else if(sourceKey.equals("HOMESCREEN")) {
				mMetaManager.setLastBackupTimeWallpaper(sourceTime);
			}
		}
	}
}
