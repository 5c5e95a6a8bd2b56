/*
 * Turns content-change notifications from per-source backup URIs into overall progress for the one
 * StatusListener set on a process-wide singleton. The constructor makes one observer per source
 * key. registerContentObserver arms a source's observer on its backup URI plus transaction ID, and
 * resets the request count and the completion flags from the selected list. On each change the
 * observer reads that source's progress and status from BackupModelManager, stores it in the
 * shared mProgress map, and averages the map over the request count to choose an update,
 * completion or failure callback.
 */
package com.sec.android.sCloudBackupApp;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProgressManager {
    private static final String TAG = "ProgressManager";

    private static ProgressManager sProgressManager = null;
    private BackupModelManager mBackupModelManager = null;
    private Context mContext = null;
    private HashMap <String, CloudContentObserver> mObserverMap = new HashMap <String, CloudContentObserver>();

    /**
     * Static, so the remote throttle state outlives close() and a new instance. mLastProgress is
     * reset on remote completion or failure, but mLastUIUpdateTime never is.
     */
    private static long mLastUIUpdateTime = 0;
    private static int mLastProgress = 0;

    /**
     * The operation type set at registration decides whether a change goes to the local or the
     * remote handler.
     */
    private class CloudContentObserver extends ContentObserver {

        private int mOperationType = BackupConstants.Type.NONE;
        private String mSourceKey = null;
        /**
         * Tracks whether this observer is registered with the ContentResolver. onChange drops
         * notifications while it is false, including ones already queued on the Handler before
         * unregistration.
         */
        private boolean bRegistered = false;

        public CloudContentObserver(Handler handler, String key){
            super(handler);
            mSourceKey = key;
            bRegistered = false;
        }

        void setOperationType(int type) {
            mOperationType = type;
        }

        void setRegister(boolean b) {
            bRegistered = b;
        }

        boolean getRegister() {
            return bRegistered;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * The listener gets the raw sum of stored percentages, not the average. With three
         * selected sources at 100, 100 and 40, the total is 240 and 240/3 = 80, so
         * onLocalUpdated(240) is called. An average of 100 or more without COMPLETED status
         * matches no branch and reports nothing.
         */
        private void onChangeLocal() {
            // check subProgress & subStatus
            int total = 0;

            if(!mLocalCompleted){

                // Zero requests would make the divisions below throw ArithmeticException, so the
                // case is reported as a failure instead.
                if(mTotalRequestCount==0){
                    // backup or restore error
                    unregisterContentObservers();
                    mProgress.clear();
                    mStatusListener.onLocalFailed();
                    return;
                }

                int progress = mBackupModelManager.getLocalProgress(mSourceKey);
                int status = mBackupModelManager.getLocalStatus(mSourceKey);
                mProgress.put(mSourceKey, progress);

                Set<Map.Entry<String, Integer>> progressSet = mProgress.entrySet();

                for (Map.Entry<String, Integer> objs: progressSet){
                    total += objs.getValue();
                }

                LOG.i(TAG, "Progress: " + total/mTotalRequestCount);

                // Completion needs this source COMPLETED and an integer average of exactly 100, so
                // every selected source must have stored 100. Only this source's observer is
                // unregistered here. Other sources unregister themselves in the branch below once
                // they report 100.
                if(status==STATUS.COMPLETED && total/mTotalRequestCount==100){
                    // Local completed
                    mLocalCompleted = true;
                    // back to idle
                    mOperationType = BackupConstants.Type.NONE;
                    unregisterContentObserver(mSourceKey);
                    mProgress.clear();

                    mStatusListener.onLocalCompleted();
                }else if(total/mTotalRequestCount<100&&status!=STATUS.FAILED){

                    // A source that reached 100 stops observing, so its later notifications are
                    // ignored while the other sources keep counting.
                    if(progress==100){
                        unregisterContentObserver(mSourceKey);
                    }

                    // This is written after total was summed, so a completed source that reported
                    // under 100 counts as 100 only from the next notification on.
                    if (status==STATUS.COMPLETED){
                        mProgress.put(mSourceKey, 100);
                    }

                    mStatusListener.onLocalUpdated(total);
                }else if(status==STATUS.FAILED){
                    LOG.f(TAG, "[ProgressManager] Local Operation Failed. ");
                    // backup or restore error
                    unregisterContentObservers();
                    mProgress.clear();
                    mStatusListener.onLocalFailed();
                }
            }

        }

        /**
         * Unlike the local path, COMPLETED is forced to 100 before summing, so it counts in this
         * same notification, and listener updates are throttled.
         */
        private void onChangeRemote() {
            // check subProgress & subStatus

            if(!mRemoteCompleted){

                // Same zero-divisor guard as the local side, with both failure flags false.
                if(mTotalRequestCount==0){
                    // backup or restore error
                    unregisterContentObservers();
                    mProgress.clear();
                    mStatusListener.onRemoteFailed(false, false);
                    return;
                }

                int progress = mBackupModelManager.getRemoteProgress(mSourceKey);
                int status = mBackupModelManager.getRemoteStatus(mSourceKey);
                // As on the local side, a COMPLETED source counts as 100 whatever it reported.
                if (status == STATUS.COMPLETED)
                    progress = 100;
                mProgress.put(mSourceKey, progress);
                int total = 0;
                Set<Map.Entry<String, Integer>> progressSet = mProgress.entrySet();

                for (Map.Entry<String, Integer> objs: progressSet){
                    total += objs.getValue();
                }

                LOG.i(TAG, "TotalProgress: " + total + "mTotalRequestCount : " + mTotalRequestCount);

                // Two selected sources both stored at 100 give 200/2 = 100, which ends the remote
                // operation.
                if(status==STATUS.COMPLETED && total/mTotalRequestCount==100){
                    // Remote completed
                    mRemoteCompleted = true;
                    unregisterContentObserver(mSourceKey);

                    LOG.i(TAG, "Observer onChange: REMOTE SUCCESS");
                    mProgress.clear();
                    mLastProgress = 0;
                    mStatusListener.onRemoteCompleted();
                }else if (status==STATUS.FAILED || status==STATUS.QUOTA_FAILED || status==STATUS.MD5_FAILED ){

                    LOG.f(TAG, "Sync Failed. : (STATUS.FAILED:1 , QUOTA_FAILED:5 )" + status);

                    // backup or restore error
                    unregisterContentObservers();
                    mProgress.clear();
                    LOG.f(TAG, "#### onRemoteFailed. The reasone Code is "+ status);
                    mLastProgress = 0;
                    // The second flag is true only for MD5_FAILED, although the listener names it
                    // other_failed.
                    mStatusListener.onRemoteFailed(status==STATUS.QUOTA_FAILED, status==STATUS.MD5_FAILED);
                }else if(total/mTotalRequestCount<100&&status!=STATUS.FAILED){

                    if(progress==100){
                        unregisterContentObserver(mSourceKey);
                    }

                    // throttle UI updates: at least 1% change or more than 10 seconds since the last one
                    long tempTime = System.currentTimeMillis();
                    long elapsedTime = tempTime - mLastUIUpdateTime;

                    // Sends an update when the average rose by at least one point or more than 10
                    // s have passed. With three sources and mLastProgress at 150, a total of 152
                    // gives 2/3 = 0 and is held back, while 153 gives 1 and is sent. The first
                    // update always passes, because mLastUIUpdateTime starts at 0.
                    if (((total - mLastProgress)/mTotalRequestCount) >= 1 || elapsedTime > 10000) {
                        mStatusListener.onRemoteUpdated(total);
                        mLastUIUpdateTime = tempTime;
                        mLastProgress = total;
                    }
                }
            }
        }

        @Override
        public void onChange(boolean selfChange){
            super.onChange(selfChange);

            if(!bRegistered)return;

            // backup, restore and auto backup are local; upload and download are remote
            if(mOperationType==BackupConstants.Type.BACKUP||mOperationType==BackupConstants.Type.RESTORE||mOperationType==BackupConstants.Type.AUTO_BACKUP){
                onChangeLocal();
            }else if(mOperationType==BackupConstants.Type.UPLOAD||mOperationType==BackupConstants.Type.DOWNLOAD){
                onChangeRemote();
            }
        }
    }

    private interface STATUS{
        int FAILED = 1;
        int COMPLETED = 2;
        int QUOTA_FAILED = 5;
        int MD5_FAILED = 7;
    }

    private boolean mRemoteCompleted = false;
    private boolean mLocalCompleted = false;

    /**
     * Holds the latest percentage per source key for the running operation. Sources that have not
     * reported yet are absent, so they count as 0 in the average.
     */
    private HashMap <String, Integer> mProgress = new HashMap <String, Integer>();
    private StatusListener mStatusListener = null;
    private ArrayList<String> mSourceList = null;
    /**
     * Divisor for the average, set from the selected list on each registration or by
     * setTotalRequestCount.
     */
    private int mTotalRequestCount = 0;

    /**
     * Observers exist only for keys that are in the source list at construction. new Handler()
     * binds them to the looper of the thread that first calls create, and that thread must have a
     * looper.
     */
    private ProgressManager(Context context) {
        mContext = context;
        mBackupModelManager = BackupModelManager.create(mContext);
        List <String> sourceList = mBackupModelManager.getSourceList();

        for(String obj: sourceList) {
            CloudContentObserver observer = new CloudContentObserver(new Handler(), obj);
            mObserverMap.put(obj, observer);
        }
    }

    public void setStatusListener(StatusListener stausListener) {
        this.mStatusListener = stausListener;
    }

    /**
     * Synchronized lazy singleton. The context passed on the first call is kept until close()
     * drops the instance.
     */
    public static synchronized ProgressManager create(Context context) {
        if (sProgressManager == null) {
            sProgressManager = new ProgressManager(context);
        }

        return sProgressManager;
    }

    public synchronized void close() {
        unregisterContentObservers();
        sProgressManager = null;
    }

    /**
     * A later registerContentObserver overwrites this value with the selected list size, so it
     * takes effect only when called after registering.
     */
    public void setTotalRequestCount(int count) {
        mTotalRequestCount = count;
        LOG.i(TAG, "TotalRequestCount is " + mTotalRequestCount);
    }

    /**
     * Returns false only when the key has no observer. Each call restarts counting: the request
     * count and both completion flags are reset, but mProgress is not cleared.
     */
    public boolean registerContentObserver(String key, int type, boolean bBackup){

        boolean bReturn = true;

        mSourceList = mBackupModelManager.getSelectedList(bBackup);
        mTotalRequestCount = mSourceList.size();
        mRemoteCompleted = false;
        mLocalCompleted = false;

        Uri uri = mBackupModelManager.getBackupUri(key);

        int transactionId = mBackupModelManager.getTransactionId(key);

        // The transaction ID is appended to the source's backup URI as a path segment, and
        // descendants of that URI are not observed.
        uri = Uri.withAppendedPath(uri, Integer.toString(transactionId));

        LOG.i(TAG, "Registering on change observer on " + uri);

        // if cloud content observer is already registered, need unregister it first

        CloudContentObserver observer = mObserverMap.get(key);

        if (observer != null){
            observer.setOperationType(type);

            // A re-registered observer is unregistered first, so it is never registered twice.
            if (observer.getRegister()) {
                unregisterContentObserver(key);
            }

            observer.setRegister(true);
            mContext.getContentResolver().registerContentObserver(uri, false, observer);

        } else {
            LOG.v(TAG, "===Cloud content observer null====");
            bReturn = false;
        }

        return bReturn;
    }

    public void unregisterContentObserver(String key){
        LOG.f(TAG, "unregisterContentObserver");

        CloudContentObserver observer = mObserverMap.get(key);

        if (observer != null) {
            mContext.getContentResolver().unregisterContentObserver(observer);
            observer.setRegister(false);
        }
    }

    public void unregisterContentObservers() {
        LOG.f(TAG, "unregisterContentObservers");

        Set <String> keySet = mObserverMap.keySet();

        // unregisterContentObserver only reads the map, so calling it while looping over the key
        // set does not change the set.
        for(String key: keySet) {
            CloudContentObserver observer = mObserverMap.get(key);

            if (observer != null && observer.getRegister()) {
                unregisterContentObserver(key);
            }
        }
    }
}
