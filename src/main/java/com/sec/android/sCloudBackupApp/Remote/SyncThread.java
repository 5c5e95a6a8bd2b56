/*
 * Runs one data-sync request on its own thread: callers configure it through the setters and start
 * it, and run() passes the stored account, extras, authority and request count to onPerformSync
 * along with a fresh SyncResult. onPerformSync rejects the request unless the extras are present,
 * carry a nonzero operation type and the count is nonzero. It then reports SYNC_ING to the
 * listener, hands the work to the BackupAdapterManager singleton for the stored context, and
 * reports SYNC_END. The listener gets each state as a Message whose what is the state and whose
 * obj is the authority.
 */
package com.sec.android.sCloudBackupApp.Remote;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Message;

import com.sec.android.sCloudBackupApp.Adapters.BackupAdapterManager;
import com.sec.android.sCloudBackupApp.Util.LOG;

/**
 * The fields are plain and unsynchronized, so every setter must be called before start();
 * Thread.start makes the values written before it visible to run().
 */
public class SyncThread extends Thread {

    // Request type
    public static final String BUNDLE_OPERATION_TYPE_KEY = "Operation";

    // Error Case
    public static final int NONE = 0;

    // For sync thread message execution state,
    // Synthread send message for sync execution state.
    public static final int SYNC_END = 0;
    public static final int SYNC_ING = 1;

    private String TAG = "SyncThread";
    private Context mContext = null;
    private Account mAccount = null;
    private String mAuthority = null;
    private Bundle mExtras = null;
    private int mTotalrequestCount = 0;

    private SyncThreadResponseListener mSyncThreadResponseListener = null;

    public void setAccount(Account uAccount) {
        mAccount = uAccount;
    }

    public void setAuthority(String authority) {
        mAuthority = authority;
    }

    public void setTAG(String tag) {
        // Replaces the default tag entirely: for example, setTAG("Calendar") gives
        // "Calendar_SyncThread".
        TAG = tag + "_SyncThread";
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setBundle(Bundle extras) {
        mExtras = extras;
        LOG.i(TAG, "setBundle mExtras = " + mExtras);
    }

    public void setListener(SyncThreadResponseListener listener) {
        mSyncThreadResponseListener = listener;
    }

    /**
     * A count of 0 makes onPerformSync return without syncing.
     */
    public void setRequestCount(int mRequestCount) {
        mTotalrequestCount = mRequestCount;
    }

    @Override
    public void run() {
        LOG.i(TAG, "[" + getId() + "] << START Perform Sync Thread.>>");
        // A new, empty SyncResult is made for each run; the manager returns the result whose
        // errors are checked below.
        final SyncResult syncResult = new SyncResult();
        onPerformSync(mAccount, mExtras, mAuthority, mTotalrequestCount, syncResult);
        LOG.i(TAG, "[" + getId() + "<< Finish Perform Sync Thread.>>");
    }

    public void onPerformSync(Account account, Bundle extras, String authority, int mTotalCount,
            SyncResult syncResult) {

        LOG.d(TAG, "onPerformSync account = " + account + ", syncResult" + syncResult.toString()
                + ", TotalCount" + mTotalCount);

        // All three early returns happen before the try block, so a rejected request sends neither
        // SYNC_ING nor SYNC_END to the listener.
        if (extras == null) {
            LOG.f(TAG, "This request is not allowed, extras value is null");
            return;
        }

        // Bundle.getInt returns 0 for a missing key, so an absent operation type and an explicit 0
        // are both rejected below.
        int Operation = extras.getInt(BUNDLE_OPERATION_TYPE_KEY);

        if (Operation == 0) {
            LOG.f(TAG, "This request is not allowed, OPERATION TYPE is required");
            return;
        }

        if (mTotalCount == 0) {
            LOG.f(TAG, "This request is not allowed, RequestCount is 0");
            return;
        }

        try {
            if (authority != null) {

                LOG.d(TAG, "onPerformSync authority = " + authority);

                sendMessage(authority, SYNC_ING);

                SyncResult syncResultfromDataSync = null;
                BackupAdapterManager bac = BackupAdapterManager.getInstance(mContext);
                syncResultfromDataSync = bac.performSync(account.name, extras, authority,
                        mTotalCount, syncResult);

                // Errors from the data sync are only logged; the listener still just receives
                // SYNC_END.
                if (syncResultfromDataSync.hasError()) {
                    LOG.f(TAG, "DATA SYNC service has errors."
                            + syncResultfromDataSync.toDebugString());
                }

            } else {
                LOG.f(TAG, "DATA SYNC service is not connected.");
            }

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here; any other runtime exception still
            // passes through finally, so SYNC_END is sent before it propagates.
            LOG.f(TAG, "IllegalArgument Exception has happened in the DataSync.");
        } finally {
            // Runs on every path that reached the try, including a null authority, in which case
            // the listener gets SYNC_END with a null obj; interrupt() then sets this thread
            // object's interrupt flag.
            sendMessage(authority, SYNC_END);
            interrupt();
        }
    }

    /**
     * A new Message is built for each call, and with no listener set the state is simply dropped.
     */
    private void sendMessage(String authority, int what) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = authority;

        if (mSyncThreadResponseListener != null) {
            mSyncThreadResponseListener.onResponse(msg);
        }
    }
}
