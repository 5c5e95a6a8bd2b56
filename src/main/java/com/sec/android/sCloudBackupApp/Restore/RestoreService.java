/*
 * Runs a cloud restore as a started Android service: it fetches backup details, downloads the
 * selected sources for a target device, and then restores them locally. onStartCommand dispatches
 * on the "ServiceType" extra and checks the activity state kept in MetaManager (download, local,
 * paused local, backup detail or none), which each step sets as it runs. ProgressManager reports
 * progress back through the StatusListener callbacks. A finished download posts
 * START_LOCAL_OPERATION, and that message runs the RestoreProcess task. A single reused
 * Notification shows progress and failures, and result codes go to the ResultReceiver passed in by
 * the caller. Handler messages act as a 10 s download watchdog and a 3 minute backup-detail
 * timeout.
 */
package com.sec.android.sCloudBackupApp.Restore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.BackupModelManager;
import com.sec.android.sCloudBackupApp.ManualRestoreActivity;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.ProgressManager;
import com.sec.android.sCloudBackupApp.R;
import com.sec.android.sCloudBackupApp.StatusListener;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Commands arrive only through startService intents, since onBind gives no binder. The fields
 * below are shared by the main-thread callbacks and the RestoreProcess background step, which
 * writes mTotalRequestCount.
 */
public class RestoreService extends Service implements StatusListener {
    private final String TAG = "RestoreService";

    /**
     * Application context, set once in onCreate and used to create the three managers.
     */
    private Context mContext = null;

    private BackupModelManager mBackupModelManager = null;
    private ProgressManager mProgressManager = null;
    private MetaManager mMetaManager = null;
    /**
     * One Notification object is reused for every state; showNotification swaps its content view,
     * flags and content intent in place.
     */
    private Notification mNotification = null;
    /**
     * Base flags saved at creation, so each state ORs its own flag onto these and ONGOING and
     * AUTO_CANCEL never build up across states.
     */
    private int mNotificationFlags = 0;
    /**
     * Progress layout shared by the download and restore phases; its bar and percentage are
     * rewritten on every update.
     */
    private RemoteViews mRemoteViewsProgress = null;
    /**
     * Error layout used by all three failure notifications.
     */
    private RemoteViews mRemoteViewsError = null;
    private NotificationManager mNotificationManager = null;
    private PendingIntent mPendingIntent = null;
    /**
     * Opens ManualRestoreActivity when the notification is tapped; its "status" extra is
     * overwritten by each showNotification case before the PendingIntent is built.
     */
    private Intent mNotificationIntent = null;

    /**
     * Number of selected sources that got a positive transaction id and a registered content
     * observer, recomputed at the start of each download and each local restore.
     */
    private int mTotalRequestCount = 0;
    /**
     * Time of the last notify let through by sendNotification; it starts at 0, so the first
     * progress update is always posted.
     */
    long notiTime = 0;
    /**
     * Receiver from the latest intent that carried a "receiver" extra. Intents without that extra
     * keep the previous one, and onDestroy clears it.
     */
    private ResultReceiver mResultReceiver = null;

    /**
     * The three message codes are 0, 1 and 2, all below MESSAGE_TYPE_MAX, so
     * removeRegisteredMessages can clear them with one loop over 0..MAX-1.
     */
    private final int REMOTE_STATUS_TIMEOUT = 0;
    private final int START_LOCAL_OPERATION = 1;
    private final int REMOTE_BACKUP_DETAIL_TIMEOUT = 2;
    private final int MESSAGE_TYPE_MAX = 3;

    /**
     * 180000 ms is 3 minutes to wait for every backup-detail response before the request is
     * treated as failed.
     */
    private final long BACKUP_DETAIL_DELAYED_TIME = 180000L;

    /**
     * 60 * 1000 * 4 = 240000 ms without a download progress callback before the watchdog fails the
     * download.
     */
    private final int REMOTE_PROGRESS_TIMEOUT_VALUE = 60 * 1000 * 4;   // 4min
    /**
     * Watchdog poll interval of 10 s, so a stall is acted on at most about 10 s after the 4 minute
     * limit passes.
     */
    private final long MESSAGE_DELAYED_TIME = 10000L;

    /**
     * Time of the last download progress callback, or of the download start; the
     * REMOTE_STATUS_TIMEOUT check measures from here.
     */
    private long mLastProgressUpdateTime = 0;

    /**
     * Device whose backup is restored; RestoreProcess reads it to look up transaction ids.
     */
    private String mTargetDevice = null;

    /**
     * Binding is not supported; all control goes through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Each service type is tested with its own if rather than else-if, and each branch acts on the
     * current MetaManager state. START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LOG.i(TAG, "[onStartCommand] " + (intent != null ? (intent.getAction() + "," + intent.getIntExtra(
                "ServiceType", 0)) : "null"));
        // Cleared on every command, including one with a null intent, before any branch runs.
        mBackupModelManager.setAutoRestoreFlag(false);
        if (intent != null) {
            int serviceType = intent.getIntExtra("ServiceType", BackupConstants.SERVICE.ServiceType.NONE);
            LOG.i(TAG, "[onStartCommand] serviceType : " + serviceType);

            // The stored receiver is replaced only when this extra is present, so later commands
            // without it keep reporting to the earlier receiver.
            if (intent.hasExtra("receiver")) {
                mResultReceiver = intent.getParcelableExtra("receiver");
                if (mResultReceiver != null)
                    LOG.i(TAG, "mResultReceier is set by intent [" + intent.getAction() + "] + mResultReceiver : " + mResultReceiver);
            }

            // Backup detail request
            if (serviceType == BackupConstants.SERVICE.ServiceType.BACKUP_DETAIL) {
                // A true "operationType" cancels the pending detail request and reports
                // BACKUP_DETAIL_FAILED instead of sending a new request.
                boolean bCancel = intent.getBooleanExtra("operationType", false);
                if (bCancel) {
                    processBackupDetailRequestFail();
                } else {
                    LOG.f(TAG, "[OnStartCommand] Backup Detail Request. ");
                    requestBackupDetails();
                }
            }

            // Remote (download)
            if (serviceType == BackupConstants.SERVICE.ServiceType.REMOTE) {
                LOG.f(TAG, "[OnStartCommand] Request Remote Service Starting. ");
                // Without "targetDevice" the download is not started and nothing is reported to
                // the receiver.
                String targetDeviceID = intent.getStringExtra("targetDevice");
                if (targetDeviceID != null) {
                    mTargetDevice = targetDeviceID;
                    startRemote(targetDeviceID);
                } else {
                    LOG.f(TAG, "Cannot Start RestoreService." +
                            "startRemote as targetDeviceID is null.");
                }
            }

            // Stop
            if (serviceType == BackupConstants.SERVICE.ServiceType.RESTORE_STOP) {
                // What stop does depends on the state: a download is cancelled, a running local
                // restore is only paused, and an already paused restore is stopped and its data
                // deleted. So during a local restore, the first stop pauses and a second stop
                // discards.
                int activityStatus = mMetaManager.getActivityStatus();
                if (mMetaManager.isActivityRestoreDownload(activityStatus)) {
                    stopRemoteProgress();    // stop Download.
                } else if (mMetaManager.isActivityRestoreLocal(activityStatus)) {
                    LOG.f(TAG, "Pause   Restore > Local.");
                    pauseLocalProgress();
                } else if (mMetaManager.isActivityPauseLocal()) {
                    LOG.f(TAG, "Stop   Restore. Delete Oem DB and Backup DB.");
                    stopLocalProgress();
                } else { // NONE.
                    LOG.f(TAG, "activityStatus is not in the progress of Restore(none of Download and LocalRestor) : " + activityStatus);
                }
            }

            // Local (resume paused restore)
            if (serviceType == BackupConstants.SERVICE.ServiceType.LOCAL) {
                // A resume is accepted from the paused-local state, and, for the device it names,
                // from a local restore that a reboot cut off. Any other state just logs.
                String targetDeviceID = intent.getStringExtra("targetDevice");
                if (targetDeviceID != null)
                    mTargetDevice = targetDeviceID;
                if(mMetaManager.isActivityPauseLocal() || (targetDeviceID != null && mMetaManager.isActivityRestoreLocal())) {
                    LOG.f(TAG, "Resume Paused Operation. ");
                    startLocal();
                }
                else {
                    LOG.f(TAG,
                        "Intent is not proper. ServiceType.LOCAL can be called when RestoreService in the status of LOCAL_PAUSE.");
                }
            }

            // Account removed
            if (serviceType == BackupConstants.SERVICE.ServiceType.REMOVE_ACCOUNT) {
                // Removing the account clears both the restored data and the source data of every
                // selected source, then ends the service along with its notification.
                ArrayList<String> mSourceList = getRestoreSourceList();
                for (String sourceKey : mSourceList) {
                    mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
                    mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
                }
                stopForeground(true);
                stopSelf();
            }

            // Restore status
            if (serviceType == BackupConstants.SERVICE.ServiceType.RESTORE_READY) {
                LOG.f(TAG, "RESTORE_READY. ");
                // The sync state string picks the path. "RestoreReady" counts one detail response
                // as answered, and "SyncFailed" ends the whole request.
                String sStatus = intent.getStringExtra("SyncState");
                LOG.d(TAG, "Sync Status is : " + sStatus);
                if (sStatus.equals("RestoreReady")) {
                    // consumeRequest returns the number of detail responses still outstanding.
                    // With 3 sources requested, successive responses give 2, 1 and 0, and only the
                    // 0 cancels the timeout and reports completion.
                    int requestCount = mBackupModelManager.consumeRequest();
                    if (mHandler.hasMessages(REMOTE_BACKUP_DETAIL_TIMEOUT)
                            && requestCount == 0) {
                        mHandler.removeMessages(REMOTE_BACKUP_DETAIL_TIMEOUT);
                        LOG.f(TAG, "setSyncStatusReceiver: Removing REMOTE_BACKUP_DETAIL_TIMEOUT message as requestCount is 0");
                    }
                    processRestoreReady(requestCount);
                } else if (sStatus.equals("SyncFailed")) {
                    // The timeout is cancelled first, so the failure is reported once, here,
                    // rather than again when the 3 minutes run out.
                    if (mHandler.hasMessages(REMOTE_BACKUP_DETAIL_TIMEOUT)) {
                        mHandler.removeMessages(REMOTE_BACKUP_DETAIL_TIMEOUT);
                        LOG.f(TAG, "setSyncStatusReceiver: Removing REMOTE_BACKUP_DETAIL_TIMEOUT message");
                    }
                    // A failure that arrives after the timeout or a cancel has already reset the
                    // state is ignored.
                    if (mMetaManager.isActivityBackupDetail()) {
                        processBackupDetailRequestFail();
                    } else {
                        LOG.f(TAG, "Sync Fail is arrived. But BackupDetail Activity is not active. Discard this event.");
                    }
                } else {
                    LOG.w(TAG, "Undefined Sync Status is arrived. Skip this action.");
                }
            }
        }
        // Not restarted after the process is killed; the caller must send the command again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Builds the managers and both notification layouts once; every onStartCommand branch depends
     * on these fields being set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LOG.f(TAG, "[onCreate] ");
        mContext = getApplicationContext();
        mBackupModelManager = BackupModelManager.create(mContext);
        mProgressManager = ProgressManager.create(mContext);
        LOG.i(TAG, "[DEBUG] Set ProgressReceiver!! : " + getClass().getName());
        // Registers this service so ProgressManager's progress and completion events reach the
        // onRemote and onLocal callbacks below.
        mProgressManager.setStatusListener(this);
        mMetaManager = MetaManager.create(mContext);

        mNotification = new Notification(R.drawable.stat_notify_cloud,
                getString(R.string.restore),
                System.currentTimeMillis());
        // Snapshot of the freshly built flags, used as the base that showNotification ORs onto.
        mNotificationFlags = mNotification.flags;

        mRemoteViewsProgress = new RemoteViews(getPackageName(), R.layout.notification_progress);
        mRemoteViewsProgress.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);
        // The bar starts at 0 of BackupConstants.MAX_PROGRESS, and the percentage text matches.
        mRemoteViewsProgress.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 0, false);
        mRemoteViewsProgress.setTextViewText(R.id.percentage_progress, String.valueOf(0) + "%");

        mRemoteViewsError = new RemoteViews(getPackageName(), R.layout.notification_error);
        mRemoteViewsError.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_cloud);
        mNotificationIntent = new Intent(RestoreService.this, ManualRestoreActivity.class);
        mNotificationIntent.setAction(Intent.ACTION_VIEW);
        mNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // SINGLE_TOP with CLEAR_TOP reuses an existing ManualRestoreActivity at the top of its
        // task instead of stacking a new copy on each tap.
        mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels any backup-detail request still marked active and closes ProgressManager. It also
     * removes every pending handler message, so no timeout or local start runs after the service
     * is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.f(TAG, "[OnDestroy] -- RestoreService");
        cancelBackupDetailRequest();
        mResultReceiver = null;
        mProgressManager.close();
        removeRegisteredMessages();
    }

    public void setTotalRequestCount(int mTotalCount) {
        mTotalRequestCount = mTotalCount;
    }

    /**
     * Progress states set FLAG_ONGOING_EVENT, so the user cannot swipe them away; failure states
     * set FLAG_AUTO_CANCEL, so a tap dismisses them. Each case builds a new PendingIntent so the
     * tapped activity gets this state's "status" extra. An id matching no case reposts the
     * notification unchanged.
     */
    protected void showNotification(int id) {
        long lastBackupTime = 0L;
        switch (id) {
            case BackupConstants.NOTIFICATION.RESTORE_PROGRESS:
                mNotification.flags = mNotificationFlags | Notification.FLAG_ONGOING_EVENT;
                mNotification.contentView = mRemoteViewsProgress;
                mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.com_pop_restoring));
                mNotificationIntent.putExtra("status", BackupConstants.DIALOG.NONE);
                // The request code is the current time cut to an int, so each PendingIntent is
                // distinct. FLAG_CANCEL_CURRENT drops any older one, so stale extras are never
                // delivered.
                mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = mPendingIntent;
                break;
            case BackupConstants.NOTIFICATION.DOWNLOAD_PROGRESS:
                mNotification.flags = mNotificationFlags | Notification.FLAG_ONGOING_EVENT;
                mNotification.contentView = mRemoteViewsProgress;
                mNotification.contentView.setTextViewText(R.id.status_text, getString(R.string.restore_download_notification));
                // The bar is reset to 0 because the shared progress view may still show the end of
                // an earlier run.
                mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 0, false);
                mNotification.contentView.setTextViewText(R.id.percentage_progress, "0" + "%");
                mNotificationIntent.putExtra("status", BackupConstants.DIALOG.NONE);
                mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = mPendingIntent;
                break;
            case BackupConstants.NOTIFICATION.RESTORE_FAILED:
                mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
                mNotification.contentView = mRemoteViewsError;
                mNotification.contentView.setTextViewText(R.id.title, getString(R.string.restore_restorefailed_title));
                mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.unknown_error));
                lastBackupTime = mBackupModelManager.getLastBackupTime();
                // The time shown is the last backup time, formatted as HH:mm in the default time
                // zone, not the time of the failure.
                mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime)));
                mNotificationIntent.putExtra("status", BackupConstants.DIALOG.RESTORE_FAILED_DIALOG);
                mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = mPendingIntent;
                break;
            case BackupConstants.NOTIFICATION.DOWNLOAD_FAILED:
                mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
                mNotification.contentView = mRemoteViewsError;
                mNotification.contentView.setTextViewText(R.id.title, getString(R.string.com_pop_downloadfail));
                mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.notification_upload_failed_desc));
                lastBackupTime = mBackupModelManager.getLastBackupTime();
                mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime)));
                mNotificationIntent.putExtra("status", BackupConstants.DIALOG.RETRY_DOWNLOAD);
                mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = mPendingIntent;
                break;
            // The quota case uses the same title and text as the download failure; only the status
            // extra passed to the activity differs.
            case BackupConstants.NOTIFICATION.QUOTA_FAILED:
                mNotification.flags = mNotificationFlags | Notification.FLAG_AUTO_CANCEL;
                mNotification.contentView = mRemoteViewsError;
                mNotification.contentView.setTextViewText(R.id.title, getString(R.string.com_pop_downloadfail));
                mNotification.contentView.setTextViewText(R.id.desc, getString(R.string.notification_upload_failed_desc));
                lastBackupTime = mBackupModelManager.getLastBackupTime();
                mNotification.contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date(lastBackupTime)));
                mNotificationIntent.putExtra("status", BackupConstants.DIALOG.QUOTA_FAILED);
                mPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = mPendingIntent;
                break;
        }
        // A state change is posted at once, not through the 200 ms throttle of the progress
        // updates, so a failure right after a progress update is still shown.
        mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
    }

    /**
     * Sends a BackupConstants.RESULT code to the current receiver, if there is one.
     */
    private void restoreStatusChangedAction(int newStatus, Bundle b) {
        if (mResultReceiver != null) {
            mResultReceiver.send(newStatus, b);
        }
    }

    /**
     * Marks the state as local restore before the task runs, so a RESTORE_STOP arriving meanwhile
     * takes the pause branch. The listener is set again before RestoreProcess does its work on a
     * background thread.
     */
    private void startLocal() {
        mMetaManager.setActivityRestoreLocal();

        LOG.d(TAG, "[RestoreService] Start Local Operation. (Restore)");

        LOG.i(TAG, "[DEBUG][startRemote] Set ProgressReceiver!! : " + getClass().getName());
        mProgressManager.setStatusListener(this);

        new RestoreProcess().execute();
    }

    /**
     * Downloads every selected source that has a positive transaction id for the device. For
     * example, with sources A, B, C and D, where B has id 0 and C's observer fails to register,
     * the total is 4 - 1 - 1 = 2. Yet A, C and D all start downloading, and each is passed that
     * total of 2.
     */
    private void startRemote(String targetDeviceId) {

        LOG.i(TAG, "[startRemote] targetDeviceId : " + targetDeviceId);
        mMetaManager.setActivityRestoreDownload();

        LOG.i(TAG, "[DEBUG][startRemote] Set ProgressReceiver!! : " + getClass().getName());
        mProgressManager.setStatusListener(this);

        ArrayList<String> requestList = new ArrayList<String>();

        ArrayList<String> mSourceList = getRestoreSourceList();
        mTotalRequestCount = mSourceList.size();
        for (String sourceKey : mSourceList) {
            int transactionId = mBackupModelManager.getTransactionId(sourceKey, targetDeviceId);
            if (transactionId > 0) {
                requestList.add(sourceKey);
                // The transaction id found for this device is stored back for the source.
                mBackupModelManager.setTransactionId(sourceKey, transactionId);
                if (!mProgressManager.registerContentObserver(sourceKey, BackupConstants.Type.DOWNLOAD, false)) {
                    mTotalRequestCount--;
                }
            } else {
                mTotalRequestCount--;
            }
        }

        // ProgressManager gets the final total before any download is started.
        mProgressManager.setTotalRequestCount(mTotalRequestCount);
        if (mTotalRequestCount > 0) {
            for (String sourceKey : requestList) {
                mBackupModelManager.startDownload(this, sourceKey, targetDeviceId,
                        mTotalRequestCount);
            }
            // The 4 minute stall window counts from the start of the download, until the first
            // progress callback moves it.
            mLastProgressUpdateTime = System.currentTimeMillis();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(REMOTE_STATUS_TIMEOUT), MESSAGE_DELAYED_TIME);
        } else {
            // When no source can be downloaded, it goes down the normal failure path (failure
            // notification and REMOTE_FAILED) and then shows a toast.
            onRemoteFailed(false, false);
            Toast.makeText(getApplicationContext(), getString(R.string.no_restore_devices),
                    Toast.LENGTH_SHORT).show();
            // Nothing downloads, so no progress notification is shown.
            return;
        }
        // The download notification is posted and then made the foreground notification under the
        // same id, which keeps the service in the foreground while downloads run.
        showNotification(BackupConstants.NOTIFICATION.DOWNLOAD_PROGRESS);
        startForeground(BackupConstants.NOTIFICATION_ID, mNotification);
    }

    /**
     * Cancels a running download at the user's request: it stops the watchdog, and for each source
     * it unregisters the observer, cancels the transfer and removes the source data. The receiver
     * then gets REMOTE_CANCELED with "quota" false.
     */
    private void stopRemoteProgress() {
        final Bundle b = new Bundle();
        b.putBoolean("quota", false);

        LOG.d(TAG, "Stop Restore Download... cancel download and remove local DB. ");
        mMetaManager.setRemoteProgress(0);
        stopForeground(true);

        if (mHandler.hasMessages(REMOTE_STATUS_TIMEOUT)) {
            mHandler.removeMessages(REMOTE_STATUS_TIMEOUT);
        }

        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            mProgressManager.unregisterContentObserver(sourceKey);
            mBackupModelManager.cancelDownload(sourceKey);
            mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
        }
        restoreStatusChangedAction(BackupConstants.RESULT.REMOTE_CANCELED, b);
        mMetaManager.setActivityNone();
    }

    /**
     * A full stop, reached only from the paused state. Besides stopping each provider and
     * unregistering its observer, it deletes both the backup DB entries and the restored data, so
     * a later LOCAL command has nothing to resume.
     */
    private void stopLocalProgress() {
        mMetaManager.setLocalProgress(0);
        stopForeground(true);

        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            mProgressManager.unregisterContentObserver(sourceKey);
            mBackupModelManager.stopProviderService(sourceKey, BackupConstants.Type.RESTORE);
            mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
            mBackupModelManager.deleteRestoredData(sourceKey);
        }
        restoreStatusChangedAction(BackupConstants.RESULT.LOCAL_CANCELED, Bundle.EMPTY);
        mMetaManager.setActivityNone();
    }

    /**
     * Unlike stop, pause leaves content observers and restored data in place. A later LOCAL start
     * runs RestoreProcess again.
     */
    private void pauseLocalProgress() {
        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            mBackupModelManager.stopProviderService(sourceKey, BackupConstants.Type.RESTORE);
        }
        restoreStatusChangedAction(BackupConstants.RESULT.LOCAL_CANCELED, Bundle.EMPTY);
        // With this state, the next RESTORE_STOP takes the full-stop branch, and a LOCAL command
        // is accepted as a resume.
        mMetaManager.setActivityPauseLocal();
    }

    /**
     * Spins the calling thread at full CPU for the given number of seconds. Seconds * 1000 is
     * computed in int, so the argument must stay below about 2,147,483.
     */
    void Delay(int Seconds) {
        // current time in ms
        long Time = System.currentTimeMillis();

        // busy-wait until the given number of seconds has passed
        while (System.currentTimeMillis() < (Seconds * 1000) + Time);
    }

    /**
     * Shows 100%, then drops foreground status and reposts the notification as an ordinary one.
     * The notification stays visible for the 1 s busy wait and is then cancelled. After that, the
     * method records completion in MetaManager, clears the restored-data entries, notifies the
     * receiver and a toast, and resets the activity and auto-restore state.
     */
    @Override
    public void onLocalCompleted() {
        ArrayList<String> mSourceList = getRestoreSourceList();
        if (mSourceList == null || mNotification == null || mNotification.contentView == null) {
            LOG.f(TAG, "onLocalCompleted : null pointer");
            return;
        }

        mNotification.contentView.setTextViewText(R.id.status_text,
                getString(R.string.restore_complete));
        mNotification.contentView.setProgressBar(R.id.status_progress,
                BackupConstants.MAX_PROGRESS, 100, false);
        mNotification.contentView.setTextViewText(R.id.percentage_progress,
                String.valueOf(100) + "%");
        // stopForeground(true) takes the notification away with the foreground status, so the
        // notify that follows puts it back for the final second.
        stopForeground(true);
        mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);

        Delay(1);
        mNotificationManager.cancel(BackupConstants.NOTIFICATION_ID);

        mMetaManager.setLocalProgress(100);
        // The first-backup flag is set to true after a successful restore.
        mMetaManager.setFirstBackup(true);
        LOG.e(TAG, "onLocalCompleted, FIRST_BACKUP is set to true");

        for (String sourceKey : mSourceList) {
            mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
        }
        mMetaManager.setLastRestoreTime(System.currentTimeMillis());
        mMetaManager.setRestoreCompleted(true);
        restoreStatusChangedAction(BackupConstants.RESULT.LOCAL_COMPLETED, Bundle.EMPTY);
        Toast.makeText(getApplicationContext(), getString(R.string.com_pop_restored),
                Toast.LENGTH_SHORT).show();
        mMetaManager.setActivityNone();
        mMetaManager.setAutoRestoreStatus(false);
    }

    /**
     * The percentage is totalProgress divided by the number of selected sources, using integer
     * division. For example, 3 sources with totalProgress 250 show 83%. The receiver gets the raw
     * totalProgress, not the percentage.
     */
    @Override
    public void onLocalUpdated(int totalProgress) {
        LOG.d(TAG, "#onLocalUpdated. totalProgress : " + totalProgress
                + ", Receiver : " + mResultReceiver);
        ArrayList<String> mSourceList = getRestoreSourceList();
        if (mSourceList == null || mNotification == null || mNotification.contentView == null) {
            LOG.f(TAG, "onLocalUpdated : null pointer");
            return;
        }
        mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS,
                totalProgress / mSourceList.size(), false);
        mNotification.contentView.setTextViewText(R.id.percentage_progress,
                String.valueOf(totalProgress / mSourceList.size()) + "%");
        // Only the notification is throttled; MetaManager and the receiver see every update.
        sendNotification(BackupConstants.NOTIFICATION_ID, mNotification);
        mMetaManager.setLocalProgress(totalProgress / mSourceList.size());
        Bundle b = new Bundle();
        b.putInt("progress", totalProgress);
        restoreStatusChangedAction(BackupConstants.RESULT.LOCAL_UPDATED, b);
    }

    /**
     * On failure the restore is still marked completed, and the progress is reset. Both backup DB
     * tables are cleared for every selected source, so a failed local restore cannot be resumed.
     */
    @Override
    public void onLocalFailed() {
        mMetaManager.setLocalProgress(0);
        mMetaManager.setRestoreCompleted(true);

        mMetaManager.setLocalProgress(0);
        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
            mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
        }
        restoreStatusChangedAction(BackupConstants.RESULT.LOCAL_FAILED, Bundle.EMPTY);
        stopForeground(true);
        // Foreground is dropped first, so the failure notification is ordinary and can be
        // dismissed by a tap.
        showNotification(BackupConstants.NOTIFICATION.RESTORE_FAILED);
        mMetaManager.setActivityNone();
        mMetaManager.setAutoRestoreStatus(false);
    }

    /**
     * Notifies directly rather than through the 200 ms throttle, so the 100% state is always
     * posted. The service stays in the foreground here, and the same notification carries on into
     * the local phase. The activity state is none until startLocal sets it to local.
     */
    @Override
    public void onRemoteCompleted() {
        if (mNotification == null || mNotification.contentView == null) {
            LOG.f(TAG, "onRemoteCompleted : null pointer");
            return;
        }

        mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS, 100, false);
        mNotification.contentView.setTextViewText(R.id.percentage_progress, String.valueOf(100) + "%");
        mNotificationManager.notify(BackupConstants.NOTIFICATION_ID, mNotification);
        mMetaManager.setRemoteProgress(100);
        if (mHandler.hasMessages(REMOTE_STATUS_TIMEOUT)) {
            mHandler.removeMessages(REMOTE_STATUS_TIMEOUT);
        }
        restoreStatusChangedAction(BackupConstants.RESULT.REMOTE_COMPLETED, Bundle.EMPTY);
        mMetaManager.setActivityNone();

        // The local restore starts from the handler 50 ms later, after this callback has returned,
        // and not from inside it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(START_LOCAL_OPERATION), 50);
    }

    /**
     * Uses the same per-source division as onLocalUpdated. Updating mLastProgressUpdateTime here
     * is what keeps the watchdog from failing a download that is still moving.
     */
    @Override
    public void onRemoteUpdated(int totalProgress) {
        LOG.d(TAG, "#onRemoteUpdated. totalProgress : " + totalProgress
                + ", Receiver : " + mResultReceiver);
        ArrayList<String> mSourceList = getRestoreSourceList();
        if (mSourceList == null || mNotification == null || mNotification.contentView == null) {
            LOG.f(TAG, "onRemoteUpdated : null pointer");
            return;
        }
        mNotification.contentView.setProgressBar(R.id.status_progress, BackupConstants.MAX_PROGRESS,
                totalProgress / mSourceList.size(), false);
        mNotification.contentView.setTextViewText(R.id.percentage_progress,
                String.valueOf(totalProgress / mSourceList.size()) + "%");

        sendNotification(BackupConstants.NOTIFICATION_ID, mNotification);
        mMetaManager.setRemoteProgress(totalProgress / mSourceList.size());
        // Every progress callback resets the stall window to a fresh 4 minutes.
        mLastProgressUpdateTime = System.currentTimeMillis();
        Bundle b = new Bundle();
        b.putInt("progress", totalProgress);
        restoreStatusChangedAction(BackupConstants.RESULT.REMOTE_UPDATED, b);
    }

    /**
     * bQuota only sets the "quota" entry sent to the receiver; the notification is always
     * DOWNLOAD_FAILED. sClear adds a server-busy toast. The watchdog and the no-download case both
     * pass false for both.
     */
    @Override
    public void onRemoteFailed(final boolean bQuota, final boolean sClear) {
        mMetaManager.setRemoteProgress(0);
        if (mHandler.hasMessages(REMOTE_STATUS_TIMEOUT)) {
            mHandler.removeMessages(REMOTE_STATUS_TIMEOUT);
        }
        stopForeground(true);
        showNotification(BackupConstants.NOTIFICATION.DOWNLOAD_FAILED);
        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            // Every selected source is cancelled, including ones that never started downloading.
            mBackupModelManager.cancelDownload(sourceKey);
        }

        if (sClear) {
            String serverBusyMessage = getString(R.string.server_busy_message);
            Toast.makeText(getApplicationContext(), serverBusyMessage, Toast.LENGTH_SHORT).show();
        }

        final Bundle b = new Bundle();
        b.putBoolean("quota", bQuota);
        restoreStatusChangedAction(BackupConstants.RESULT.REMOTE_FAILED, b);

        mMetaManager.setActivityNone();
        mMetaManager.setAutoRestoreStatus(false);
    }

    /**
     * Updates that come within 200 ms of the last one posted are dropped, not delayed. With posts
     * at 0, 150 and 250 ms, the one at 150 is lost. The completion callbacks bypass this throttle.
     */
    private void sendNotification(int notificationID, Notification mNoti) {
        long currenTime = System.currentTimeMillis();
        // throttle notification updates to at most one per 200 ms
        if (currenTime - notiTime > 200) {
            mNotificationManager.notify(notificationID, mNoti);
            notiTime = currenTime;
        }
    }

    /**
     * Created when the service is constructed, so its messages run on the main thread, along with
     * onStartCommand and the callbacks that post to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long mCurrentTime;
            switch (msg.what) {
                case REMOTE_STATUS_TIMEOUT:
                    LOG.i(TAG, "[BACKUP] REMOTE_STATUS_TIMEOUT");
                    mCurrentTime = System.currentTimeMillis();
                    // The check uses a strict greater-than. With the last update at 0 and checks
                    // every 10 s, the check at 240 s passes (240000 is not > 240000), and the one
                    // at 250 s cancels.
                    if (mCurrentTime - mLastProgressUpdateTime > REMOTE_PROGRESS_TIMEOUT_VALUE) {
                        LOG.f(TAG, "[BACKUP][It is time to Cancel Upload. Network-operation is not normal.]");
                        cancelRemote();
                    } else {
                        LOG.d(TAG, "[BACKUP][handleMessage] Send Remote Message ");
                        // The check reposts itself, and the chain stops only when a completion,
                        // failure, stop or onDestroy removes the message.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(REMOTE_STATUS_TIMEOUT), MESSAGE_DELAYED_TIME);
                    }
                    break;
                case REMOTE_BACKUP_DETAIL_TIMEOUT:
                    LOG.i(TAG, "REMOTE_BACKUP_DETAIL_TIMEOUT");
                    // A timeout takes the same path as an explicit cancel: the request is
                    // cancelled and BACKUP_DETAIL_FAILED is reported.
                    processBackupDetailRequestFail();
                    break;
                case START_LOCAL_OPERATION:
                    // The receiver hears LOCAL_START before the local restore begins.
                    if (mResultReceiver != null) {
                        mResultReceiver.send(BackupConstants.RESULT.LOCAL_START, Bundle.EMPTY);
                    }
                    startLocal();
                    break;
            }
        }
    };

    /**
     * Each step reads the selected list again, so a change in selection between steps changes
     * which sources that step touches.
     */
    private ArrayList<String> getRestoreSourceList() {
        return mBackupModelManager.getSelectedList(false);
    }

    /**
     * Clears earlier restored data for each selected source and arms the 3 minute timeout. It then
     * asks for details with the source count as the number of expected responses, which the
     * RESTORE_READY branch consumes one at a time.
     */
    private void requestBackupDetails() {
        mMetaManager.setActivityBackupDetail();
        ArrayList<String> mSourceList = getRestoreSourceList();
        for (String sourceKey : mSourceList) {
            mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
            mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
        }
        mMetaManager.setFirstBackup(true);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(REMOTE_BACKUP_DETAIL_TIMEOUT),
                BACKUP_DETAIL_DELAYED_TIME);
        mBackupModelManager.sendRequestForBackupDetails(this, null, mSourceList.size());
        mLastProgressUpdateTime = System.currentTimeMillis();
        Bundle b = new Bundle();
        restoreStatusChangedAction(BackupConstants.RESULT.BACKUP_DETAIL_START, b);
    }

    /**
     * Only the last outstanding detail response, with the count at 0, reports BACKUP_DETAIL_COMPLETED and clears
     * the activity. Earlier responses only log.
     */
    private void processRestoreReady(int requestCount) {
        LOG.f(TAG, "[processRestoreReady] " +
                "BackupDeatail is downloaded successfully. : requestCount : " + requestCount);
        if (requestCount == 0) {
            LOG.f(TAG, "Send BACKUP_DETAIL_COMPLETE Event. ");
            if (mResultReceiver != null) {
                mResultReceiver.send(BackupConstants.RESULT.BACKUP_DETAIL_COMPLETED,
                        Bundle.EMPTY);
            }
            mMetaManager.setActivityNone();
        }
    }

    /**
     * Reached from an explicit cancel, a sync failure and the timeout. It always reports
     * BACKUP_DETAIL_FAILED, even when the request was no longer active.
     */
    private void processBackupDetailRequestFail() {
        LOG.d(TAG, "[processBackupDetailRequestFail]");
        cancelBackupDetailRequest();
        restoreStatusChangedAction(BackupConstants.RESULT.BACKUP_DETAIL_FAILED, Bundle.EMPTY);
        mMetaManager.setActivityNone();
    }

    /**
     * Acts only in the backup-detail state, so calling it from onDestroy during a download or
     * restore does nothing.
     */
    private void cancelBackupDetailRequest() {
        if (mMetaManager.isActivityBackupDetail()) {
            mBackupModelManager.cancelRequestForBackupDetails(null);
            mMetaManager.setActivityNone();
        }
    }

    /**
     * Removes whichever of the three message types are pending.
     */
    private void removeRegisteredMessages() {
        for (int i = 0; i < MESSAGE_TYPE_MAX; i++) {
            if (mHandler.hasMessages(i)) {
                LOG.d(TAG, "[RESTORE][removeRegisteredMessages]" + i);
                mHandler.removeMessages(i);
            }
        }
    }

    /**
     * A stalled download fails the same way as a reported failure, with no quota flag and no
     * server-busy toast.
     */
    private void cancelRemote() {
        onRemoteFailed(false, false);
    }

    /**
     * Looks up transaction ids, registers observers and calls startRestore for each source on a
     * background thread. onPostExecute then starts the provider services on the main thread. A
     * source whose observer fails to register is still started; it is only left out of the count.
     */
    private class RestoreProcess extends AsyncTask<Void, Void, Boolean> {
        ArrayList<String> requestList = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(Void... params) {
            ArrayList<String> mSourceList = getRestoreSourceList();
            // mTargetDevice is only set by a REMOTE start or a LOCAL resume that names the
            // device, so in a service instance that received neither it is null here.
            String targetDeviceId = mTargetDevice;
            // Counting works as in startRemote: sources with id 0 or a failed registration are
            // subtracted from the selected count.
            mTotalRequestCount = mSourceList.size();
            for (String sourceKey : mSourceList) {
                int transactionId = mBackupModelManager.getTransactionId(sourceKey, targetDeviceId);
                if (transactionId > 0) {
                    if (!mProgressManager.registerContentObserver(sourceKey, BackupConstants.Type.RESTORE, false)) {
                        mTotalRequestCount--;
                    }
                    mBackupModelManager.startRestore(sourceKey, transactionId);
                    requestList.add(sourceKey);
                } else {
                    mTotalRequestCount--;
                }
            }
            mProgressManager.setTotalRequestCount(mTotalRequestCount);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When nothing can be restored, a toast is shown, but the restoring notification below
            // is still posted.
            if (mTotalRequestCount > 0) {
                for (String sourceKey : requestList) {
                    mBackupModelManager.startProviderService(sourceKey, BackupConstants.Type.RESTORE);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_restore_devices), Toast.LENGTH_SHORT).show();
            }
            // Posted with notify only; the local phase never calls startForeground itself.
            showNotification(BackupConstants.NOTIFICATION.RESTORE_PROGRESS);
        }
    }

}
