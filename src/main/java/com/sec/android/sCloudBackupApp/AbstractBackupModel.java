/*
 * Tracks backup and restore for one data source. It reads and writes rows in a backup table and a
 * backup-progress table under the subclass's content URI, and keeps the source's selection and
 * transaction id in MetaManager. Upload, backup-details and download requests each build a Bundle
 * of extras. requestSync stages that Bundle, then performSyncthread cancels any running sync for
 * the authority and starts a fresh SyncThread. The thread reports back through onResponse, which
 * updates a static map of sync flags keyed by authority and shared by every instance. When no flag
 * is 1 during upload or cancel activity, it starts BackupService.
 */
package com.sec.android.sCloudBackupApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.sec.android.sCloudBackupApp.Adapters.BackupAdapterManager;
import com.sec.android.sCloudBackupApp.Remote.SyncThread;
import com.sec.android.sCloudBackupApp.Remote.SyncThreadResponseListener;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractBackupModel implements SyncThreadResponseListener {

    /**
     * Returned by getTransactionId(String) when the device id is null, the cursor is null or no
     * row matches.
     */
    private static final int NO_TRANSACTION_ID = -1;
    private static final String URI_PATH_BACKUP = "backup";
    private static final String URI_PATH_BACKUP_PROG = "backup_prog";
    /**
     * Selects one backup row by _id. That _id is the transaction id that startBackup returns and
     * progress rows refer to through transaction_id.
     */
    private static final String WHERE_BACKUP_ID = "_id = ? ";
    // where clause for matching device id
    private static final String WHERE_DEVICE_ID = "device_id= ?";
    // where clause for matching backups by operation type
    private static final String WHERE_OPERATION = "operation IN (1,3,6)";
    /**
     * Single-column projection, so its only column is read at _ID_INDEX, which is 0.
     */
    private static final String[] _ID_PROJECTION = {
        "_id"
    };

    private static final int _ID_INDEX = 0;
    protected Context mContext = null;

    private static final String TAG = "AbstractBackupModel";
    /**
     * Progress rows point at a backup row by storing the backup row's _id in transaction_id.
     */
    private static final String WHERE_TRANSACTION_ID = "transaction_id = ? ";
    private MetaManager mMetaManager = null;
    private ContentResolver mContentResolver = null;
    /**
     * Set only through setFirstBackup and sent as the FirstBackup extra by startUpload;
     * getFirstBackup does not update it.
     */
    private boolean bFirstBackup = false;
    /**
     * mExtras, mListener and mTotalRequestCount are staged by requestSync and read by
     * performSyncthread when it builds the next SyncThread; each request overwrites them.
     */
    private Bundle mExtras = null;
    private SyncThreadResponseListener mListener = null;
    /**
     * At most one thread is referenced per instance; each performSyncthread call replaces it.
     */
    private SyncThread mSyncThread = null;
    private int mTotalRequestCount;
    /**
     * Starts false and only enableBackupModel sets it; it gates getSelected for backup only.
     */
    private boolean bEnabledModel = false;
    // sync state per authority: 1 while syncing, 0 otherwise
    private static HashMap<String, Integer> hSyncFlag = new HashMap<String, Integer>();

    /**
     * mContentResolver and mMetaManager must be assigned before initPreferenceVariables, which
     * uses MetaManager and calls getSourceKey and getAuthority. Those abstract methods run during
     * this superclass constructor, before subclass fields are initialised, so overrides must not
     * rely on subclass instance fields.
     */
    public AbstractBackupModel(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mMetaManager = MetaManager.create(context);
        initPreferenceVariables();
    }

    /**
     * Only if this function is called, Backup Model can be enabled from
     * getSelected().
     */
    public void enableBackupModel() {
        bEnabledModel = true;
    }

    /**
     * This function retrieves the transaction id of the first backup with the
     * corresponding device id, or -1 if there is none.
     */
    public int getTransactionId(String deviceID) {
        // A null id returns early without a query.
        if (deviceID == null) {
            return NO_TRANSACTION_ID;
        }
        int transactionId = NO_TRANSACTION_ID;
        // Filters on device_id but projects only _id, since a backup row's _id is its transaction
        // id.
        Cursor cr = mContentResolver
                .query(getBackupUri(), _ID_PROJECTION, WHERE_DEVICE_ID, new String[] {
                    deviceID
                }, null);

        if (cr != null) {
            // With several matching rows only the first row the provider returns is used; rows
            // with _id 4 and 7, returned in that order, give 4.
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                transactionId = cr.getInt(_ID_INDEX);
            }
            cr.close();
        }

        return transactionId;
    }

    /**
     * This function returns the transaction ID for the application
     */
    public int getTransactionId() {
        // Read from MetaManager under this source's key, unlike the overload above, which queries
        // the provider.
        return mMetaManager.getTransactionID(getSourceKey());
    }

    public void setTransactionId(int id) {
        mMetaManager.setTransactionID(getSourceKey(), id);
    }

    /**
     * This function stores user selection for backup or restore
     */
    public void setSelected(boolean bSelected, boolean bBackup) {
        mMetaManager.setSelected(getSourceKey(), bSelected, bBackup);
    }

    /**
     * A disabled model returns false for backup without reading MetaManager. For restore (backup
     * false) the stored value is returned even while disabled.
     */
    public boolean getSelected(boolean backup) {

        if (!bEnabledModel) {
            // a disabled model is never selected for backup
            if (backup == true) {
                LOG.w(TAG, "getSelected() but This Backup model is disabled. return False. : "
                        + getSourceKey());
                // bEnabledModel is false on this path, so this always returns false.
                return bEnabledModel;
            }
        }
        boolean bReturn = false;
        bReturn = mMetaManager.getSelected(getSourceKey(), backup);
        return bReturn;
    }

    /**
     * Appends the segment "backup" to the subclass content URI, so <content uri> becomes <content
     * uri>/backup; getBackupProgressUri appends "backup_prog" the same way.
     */
    protected Uri getBackupUri() {
        return Uri.withAppendedPath(getContentUri(), URI_PATH_BACKUP);
    }

    protected Uri getBackupProgressUri() {
        return Uri.withAppendedPath(getContentUri(), URI_PATH_BACKUP_PROG);
    }

    /**
     * This function returns whether a backup has been taken or not.
     */
    public boolean getFirstBackup() {
        // Counts backup rows whose operation is in WHERE_OPERATION and returns true only when the
        // count is 0. A null cursor leaves count at 0 and so also returns true.
        int count = 0;
        boolean retValue = false;
        Cursor cursor = mContentResolver
                .query(getBackupUri(), _ID_PROJECTION, WHERE_OPERATION, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        if (count == 0) {
            retValue = true;
        }

        return retValue;
    }

    /**
     * Sets the first backup flag that is passed along with upload requests.
     */
    public void setFirstBackup(boolean flag) {
        bFirstBackup = flag;
    }

    /**
     * Reuses an existing matching backup row or inserts a new one, then stamps operation and date
     * on it. Returns the row's _id, or 0 when the insert yields no URI or the final update changes
     * no row.
     */
    public int startBackup() {
        int transactionID = 0, count = 0;
        ContentValues values = new ContentValues();
        Cursor cursor = mContentResolver
                .query(getBackupUri(), _ID_PROJECTION, WHERE_OPERATION, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            if (count > 0) {
                // With several matching rows the last one in cursor order is reused; rows 2 and 5,
                // returned in that order, give 5.
                cursor.moveToLast();
                transactionID = cursor.getInt(_ID_INDEX);
            }
            cursor.close();
        }

        if (count == 0) { // No matching backups found, create a new backup
            LOG.i(getTag(), "No Backups Found !!! Treating it as first one or new one...");
            // A new row records the SDK level and release string of the running platform.
            values.put("android_version", Build.VERSION.SDK_INT);
            values.put("software_version", Build.VERSION.RELEASE);
            Uri bkpUri = mContentResolver.insert(getBackupUri(), values);
            if (bkpUri == null) {
                return 0;
            }
            // The insert returns the new row's URI, and its last segment is the id, so
            // ".../backup/12" gives 12. A non-numeric segment would throw NumberFormatException.
            transactionID = Integer.parseInt(bkpUri.getLastPathSegment());
            // Cleared so the version columns are not written again by the update below. The name
            // is set only for new rows, as model plus "_" plus id, so id 12 gives "<model>_12".
            values.clear();
            values.put("name", Build.MODEL + "_" + transactionID);
        } else {
            // valid previous backup -- Reset previous progress and status
            resetLocalAndRemoteProgress(transactionID, true);
        }
        // Stored before the update, so MetaManager keeps this id even when the update fails and 0
        // is returned.
        setTransactionId(transactionID);
        values.put("operation", BackupConstants.Type.BACKUP);
        // The date is stored as the decimal text of the current epoch milliseconds.
        values.put("date", Long.valueOf(System.currentTimeMillis()).toString());

        // For a new row the same values also carry the name set above, so name, operation and date
        // land in one update.
        int cnt = mContentResolver.update(getBackupUri(), values, WHERE_BACKUP_ID, new String[] {
            Long.toString(transactionID)
        });

        // Zero updated rows turns the result into 0, the same value returned when the insert
        // fails.
        if (cnt == 0) {
            LOG.e(getTag(), "startBackup: Update is not successfull");
            transactionID = 0;
        }

        return transactionID;
    }

    /**
     * The parameter shadows the field, hence the this-qualified copy. Setting the listener to this
     * routes the thread's messages to onResponse. All three fields must be set before
     * performSyncthread reads them.
     */
    private void requestSync(Context context, Bundle extras, int mTotalRequestCount) {

        LOG.i(TAG, "requestSync start!");

        this.mTotalRequestCount = mTotalRequestCount;
        mExtras = extras;
        mListener = this;

        performSyncthread(context);
    }

    /**
     * Cancels by authority through BackupAdapterManager, and a null authority does nothing.
     * NullPointerException and IllegalArgumentException are logged and swallowed, so callers carry
     * on.
     */
    private void cancelSync(final Account uAccount, final String authority) {
        LOG.d(TAG, "cancelSync start! authority = " + authority);
        if (null != authority) {
            try {
                BackupAdapterManager.getInstance(mContext).cancelSync(authority);
            } catch (NullPointerException e) {
                LOG.f(TAG, "cancelSync Error. NullPointerException has happened. ");
            } catch (IllegalArgumentException e) {
                LOG.f(TAG, "cancelSync Error. IllegalArgumentException has happened. ");
            }
        }
    }

    /**
     * True only while the shared map holds 1 for this authority. It reads under the map's lock
     * because onResponse writes the map from the sync thread's callbacks.
     */
    public boolean getSyncStatus() {

        boolean result = false;
        String authority = getAuthority();
        synchronized (hSyncFlag) {

            if (hSyncFlag.get(authority) == 1) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * The account comes from mContext, while the thread gets the passed context. The steps run in
     * this order: cancel a sync flagged as running, interrupt any old thread, then build and start
     * a new thread from the staged fields.
     */
    public void performSyncthread(Context context) {

        Account uAccount = getAccount(mContext);
        String authority = getAuthority();
        synchronized (hSyncFlag) {
            // The flag check and the cancel share one lock, so onResponse cannot change the flag
            // in between.
            if (hSyncFlag.get(authority) == 1) {
                LOG.f(getTag(), "[Caution!!] Cancel Previous Sync-Operation. ");
                cancelSync(uAccount, authority);
            }
        }

        // interrupt only signals the old thread and does not wait for it; the reference is dropped
        // either way.
        if (mSyncThread != null) {
            if (mSyncThread.isAlive()) {
                mSyncThread.interrupt();
            }
            mSyncThread = null;
        }

        // The new thread takes whatever requestSync last staged. Calling this public method
        // directly reuses the previous extras, listener and count.
        mSyncThread = new SyncThread();
        mSyncThread.setContext(context);
        mSyncThread.setAccount(uAccount);
        mSyncThread.setAuthority(authority);
        mSyncThread.setBundle(mExtras);
        mSyncThread.setListener(mListener);
        mSyncThread.setRequestCount(mTotalRequestCount);

        // This second check only logs; the new thread starts whatever the flag says.
        synchronized (hSyncFlag) {
            if (hSyncFlag.get(getAuthority()) == 1) {
                LOG.e(TAG, "[Caution] Previous Thread is currently running. This causes an bind-error!");
                LOG.e(TAG, "[Caution] Start New Thread. ");
            }
        }
        // A Thread can be started only once, which is why a new SyncThread is built for every
        // request.
        mSyncThread.start();
    }

    // call by SyncThreadResponseListener implementation
    @Override
    public void onResponse(Message msg) {

        // msg.what SYNC_ING means a sync started and SYNC_END that it ended. In both cases msg.obj's text is
        // the authority whose flag is updated.
        if (msg.what == SyncThread.SYNC_ING) {
            // Messages whose what is neither SYNC_ING nor SYNC_END are ignored.
            LOG.d(TAG, "onResponse : SYNC_ING - " + msg.obj.toString());

            String authority = msg.obj.toString();
            synchronized (hSyncFlag) {
                // Leaves the flag for this authority at 1; removing first has the same result as a
                // plain put on a HashMap.
                hSyncFlag.remove(authority);
                hSyncFlag.put(authority, 1);
            }
            LOG.i(getTag(), "syncStart: " + authority);
        } else if (msg.what == SyncThread.SYNC_END) {
            LOG.d(TAG, "onResponse : SYNC_END - " + msg.obj.toString());

            String authority = msg.obj.toString();
            synchronized (hSyncFlag) {
                hSyncFlag.remove(authority);
                hSyncFlag.put(authority, 0);

                // The service is started only when MetaManager reports upload, cancel-request or
                // cancelling activity.
                if (mMetaManager.isActivityUpload() || mMetaManager.isActivityCancelRequest()
                        || mMetaManager.isActivityCancelling()) {

                    // Scans every authority's flag across all instances because the map is static.
                    // Flags {A:0, B:1} keep waiting; {A:0, B:0} start the service.
                    boolean isSyncEnd = true;
                    for (int val : hSyncFlag.values()) {
                        if (val == 1) {
                            isSyncEnd = false;
                            break;
                        }
                    }

                    if (isSyncEnd) {
                        LOG.d(TAG, "onResponse : ALL SYNC_END - ");

                        // The intent is explicit, aimed at BackupService with the
                        // server-busy-finished action.
                        Intent intent = new Intent(BackupConstants.INTENT.ACTION_SERVER_BUSY_FINISHED);
                        intent.setClass(mContext, BackupService.class);
                        mContext.startService(intent);
                    }
                }
            }
            LOG.i(getTag(), "syncEnd: " + authority);
        }
    }

    // Requests an upload sync for this model
    public void startUpload(Context c, boolean bAuto, int mOperation, int mTotalRequestCount) {

        LOG.i(getTag(), "startUpload: Queued for UpSync");
        // This local Bundle shadows the mExtras field; requestSync copies it into the field.
        Bundle mExtras = new Bundle();
        mExtras.putInt("Operation", BackupConstants.Type.BACKUP);
        // The id is read from MetaManager, which startBackup fills through setTransactionId. The
        // key string TransasctionID is the same one startDownload uses.
        mExtras.putInt("TransasctionID", getTransactionId());
        mExtras.putBoolean("AutoBackup", bAuto);
        mExtras.putBoolean("FirstBackup", bFirstBackup);
        // Operation is always BACKUP here; the caller's mOperation travels separately as
        // OperationOption.
        mExtras.putInt("OperationOption", mOperation);

        // The trigger string tells the sync whether the backup is automatic or manual.
        if (bAuto) {
            mExtras.putString("trigger", "backup_auto");
        } else {
            mExtras.putString("trigger", "backup_manual");
        }

        requestSync(c, mExtras, mTotalRequestCount);
    }

    // Cancels a running upload sync for this model
    public void cancelUpload() {

        // Cancels only when this authority's flag is 1; otherwise it just logs and returns.
        Account uAccount = getAccount(mContext);
        String authority = getAuthority();
        LOG.i(getTag(), "cancelUpload: Queued for CancelSync");
        synchronized (hSyncFlag) {
            if (hSyncFlag.get(authority) == 1) {
                LOG.i(getTag(), "cancelUpload: Queued for CancelSync : " + authority);
                cancelSync(uAccount, authority);
            }
        }
    }

    // Requests a sync that fetches the backup details
    public void sendRequestForBackupDetails(Context context, int totalModelSize) {
        // A RESTORE request with GetbackupDetails true and no transaction or device id;
        // totalModelSize becomes the thread's request count.
        Bundle extras = new Bundle();
        extras.putInt("Operation", BackupConstants.Type.RESTORE);
        extras.putBoolean("GetbackupDetails", true);
        extras.putString("trigger", "restore");

        requestSync(context, extras, totalModelSize);
    }

    // Cancels a running backup details request
    public void cancelRequestForBackupDetails() {

        Account uAccount = getAccount(mContext);
        String authority = getAuthority();
        synchronized (hSyncFlag) {
            if (hSyncFlag.get(authority) == 1) {
                LOG.i(getTag(), "cancelBackupDetails: Queued for CancelSync : "
                        + authority);
                cancelSync(uAccount, authority);
            }
        }
    }

    // Resets progress and requests a download sync for the given device
    public void startDownload(final Context c, final String deviceID, int totalModelSize) {

        // Uses the stored transaction id. Passing false resets both progress sets and the backup
        // row's status but keeps its date.
        final int transactionID = getTransactionId();

        resetLocalAndRemoteProgress(transactionID, false);

        LOG.i(TAG, "startDownload :" + getSourceKey() + " transactionID:" + transactionID
                + " deviceID:" + deviceID);

        Bundle mExtras = new Bundle();
        mExtras.putInt("Operation", BackupConstants.Type.RESTORE);
        mExtras.putBoolean("GetbackupDetails", false);
        mExtras.putInt("TransasctionID", transactionID);
        // deviceID is passed through unchecked and may be null.
        mExtras.putString("DeviceId", deviceID);
        mExtras.putString("trigger", "restore");

        requestSync(c, mExtras, totalModelSize);
    }

    // Cancels a running download sync for this model
    public void cancelDownload() {

        Account uAccount = getAccount(mContext);
        String authority = getAuthority();
        LOG.i(getTag(), "cancelDownload: Queued for UpSync");
        // Cancels only when this authority's flag is 1, logging the map otherwise.
        if (null != hSyncFlag) {
            synchronized (hSyncFlag) {
                if (hSyncFlag.get(authority) == 1) {
                    cancelSync(uAccount, authority);
                } else {
                    LOG.f(TAG, "Warn. calcenDownload is called but hSyncFlag returns error. hSyncFlas is  "
                            + hSyncFlag);
                }
            }
        } else {
            LOG.f(TAG, "hSyncFlag is null");
        }
    }

    public void removeRestoredDataFromBackupDB() {
        // A null selection deletes every row in both the backup and the progress tables of this
        // source.
        mContentResolver.delete(getBackupUri(), null, null);
        mContentResolver.delete(getBackupProgressUri(), null, null);
    }

    public void removeRestoredSourceDataFromBackupDB() {
        // Deletes every row at the subclass's backup data URI.
        mContentResolver.delete(getBackupDataUri(), null, null);
    }

    /**
     * Deletes the OEM data, then marks the backup as being restored.
     */
    public void startRestore(int restoreId) {

        // OEM content is deleted before the backup row is marked; startAutoRestore does the
        // marking without the delete.
        LOG.d("RestoreModel", "------- Start of OEM DELETE  .......... : " + getTag());
        startRestoreOemDelete();
        startRestoreUpdate(restoreId);
        LOG.d("RestoreModel", "------- End of Restore Complete .......... : " + getTag());
    }

    /**
     * Same as startRestore but leaves existing OEM content in place.
     */
    public void startAutoRestore(int restoreId) {

        LOG.d("RestoreModel", "------- Start of Restore .......... : " + getTag());
        startRestoreUpdate(restoreId);
        LOG.d("RestoreModel", "------- End of Restore Complete .......... : " + getTag());
    }

    // Deletes all OEM content if there is any
    public void startRestoreOemDelete() {

        LOG.d(TAG, "[AbstractBackupModel] startRestoreOemDelete() ");
        // A null URI means the subclass has no OEM content to delete.
        Uri deleteUri = getOemContentUri();
        if (deleteUri != null) {
            Cursor c = mContext.getContentResolver().query(deleteUri,
                    null, null, null, null);
            // The delete runs when the cursor has at least one row, and also when the query
            // returns null. An empty cursor only logs and closes.
            if (c == null || c.moveToFirst()) {
                Uri thread_uri = getOemContentUri();
                mContext.getContentResolver().delete(thread_uri, null, null);
                if (c != null) {
                    c.close();
                }
            } else {
                LOG.f(TAG, "Error, On Items to delete in the DB : " + getOemContentUri().getAuthority());
                c.close();
            }
        }
    }

    /**
     * The local progress reset comes first, then status START, date 0 and operation RESTORE are written to
     * the backup row for restoreId.
     */
    public void startRestoreUpdate(int restoreId) {
        // Reset local progress, then mark the backup row as a download in progress
        ContentValues values = new ContentValues();

        // Only the local progress columns are reset here; remote progress and status stay as they
        // were.
        resetRestoreProgress(restoreId);

        values.put("status", BackupConstants.STATUS.START);
        // Zero is written as a number, while startBackup writes the date as text of epoch
        // milliseconds.
        values.put("date", 0);
        values.put("operation", BackupConstants.Type.RESTORE);
        // The updated-row count is not checked, so a missing restoreId row passes silently.
        mContentResolver.update(getBackupUri(), values, WHERE_BACKUP_ID, new String[] {
            Integer.toString(restoreId)
        });
    }

    /**
     * This function returns the first Samsung account on the device, or null
     */
    private static Account getAccount(Context context) {
        // Returns the first account of BackupConstants.ACCOUNT_TYPE, or null when there is none or
        // no AccountManager. A null result is passed on to SyncThread and cancelSync as is.
        AccountManager am = AccountManager.get(context);
        Account account = null;
        if (am != null) {
            Account[] accounts = am.getAccountsByType(BackupConstants.ACCOUNT_TYPE);
            // getAccountsByType returns an empty array, not null, when no account of the type
            // exists.
            if (accounts.length != 0) {
                account = accounts[0];
            } else {
                LOG.e(TAG, "Not signed in to Samsung Account");
            }
        }
        return account;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows, so callers must
     * check for null.
     */
    public List<BackupDetails> getAvailableBackups() {
        List<BackupDetails> uBackupDetails = new ArrayList<BackupDetails>();

        BackupDetails bd = null;

        Cursor cr = mContentResolver
                .query(getBackupUri(), new String[] {
                        "name", "operation", "device_id", "date"
                }, null, null, null);

        if (cr == null) {
            return null;
        } else if (cr.getCount() == 0) {
            cr.close();
            return null;
        }

        // getColumnIndex returns -1 for a column the provider did not return.
        int nameColumnIndex = cr.getColumnIndex("name");
        int operationColumnIndex = cr.getColumnIndex("operation");
        int deviceIdIndex = cr.getColumnIndex("device_id");
        int timeindex = cr.getColumnIndex("date");

        cr.moveToFirst();

        // A do-while is sound here because the count was checked above and moveToFirst has
        // positioned the cursor on the first row.
        do {
            bd = new BackupDetails(cr.getString(nameColumnIndex), cr.getInt(operationColumnIndex),
                    cr.getString(deviceIdIndex));
            // The date is read as a string, whether it was stored as milliseconds text or as 0.
            bd.setTimestamp(cr.getString(timeindex));
            uBackupDetails.add(bd);

        } while (cr.moveToNext());

        cr.close();

        return uBackupDetails;
    }

    // broadcast a START request to the source provider
    public void startProviderService(int operation) {

        Intent intent = new Intent();
        // The action is the authority plus ".START", so authority "a.b" gives "a.b.START". Only
        // START carries the transaction id.
        intent.setAction(getAuthority() + ".START");
        intent.putExtra("transaction_id", getTransactionId());
        intent.putExtra("operation", operation);
        mContext.sendBroadcast(intent);
    }

    // broadcast a STOP request to the source provider
    public void stopProviderService(int operation) {

        Intent intent = new Intent();
        // Mirrors startProviderService with ".STOP" and sends only the operation.
        intent.setAction(getAuthority() + ".STOP");
        intent.putExtra("operation", operation);
        mContext.sendBroadcast(intent);
    }

    /**
     * Reads localProgress from the first progress row for the stored transaction id. It gives 0
     * when the cursor is null or has no row, and getColumnIndexOrThrow throws
     * IllegalArgumentException if the column is absent.
     */
    public int getLocalProgress() {
        int progress = 0;
        int BackupID = getTransactionId();

        Cursor c = mContentResolver.query(getBackupProgressUri(), null,
                WHERE_TRANSACTION_ID, new String[] {
                    Integer.toString(BackupID)
                },
                null);

        if (c == null) {
            LOG.e(getTag(), "getLocalProgress: IMPROPER URI");
            return progress;
        } else {
            if (c.moveToFirst()) {
                // Adding to 0 just yields the first row's value; any further rows are not counted.
                progress += c.getInt(c.getColumnIndexOrThrow("localProgress"));
            }

            c.close();
            LOG.d(getTag(), "getLocalProgress: Progress :- " + progress);
        }

        return progress;
    }

    /**
     * Same as getLocalProgress, but reads the remoteProgress column.
     */
    public int getRemoteProgress() {
        int progress = 0;
        int BackupID = getTransactionId();

        Cursor c = mContentResolver.query(getBackupProgressUri(), null,
                WHERE_TRANSACTION_ID, new String[] {
                    Integer.toString(BackupID)
                },
                null);

        if (c == null) {
            LOG.e(getTag(), "getRemoteProgress: IMPROPER URI");
            return progress;
        } else {
            if (c.moveToFirst()) {
                progress += c.getInt(c.getColumnIndexOrThrow("remoteProgress"));
            }

            c.close();
            LOG.d(getTag(), "getRemoteProgress: Progress :- " + progress);
        }

        return progress;
    }

    /**
     * Returns 1 when the cursor is null and 2 when no row matches; otherwise it returns the first
     * row's localStatus.
     */
    public int getLocalStatus() {
        int progress = 2;
        int BackupID = getTransactionId();

        Cursor c = mContentResolver.query(getBackupProgressUri(), null,
                WHERE_TRANSACTION_ID, new String[] {
                    Integer.toString(BackupID)
                },
                null);

        if (c == null) {
            LOG.e(getTag(), "getLocalStatus: IMPROPER URI");
            return 1;
        } else {
            if (c.moveToFirst()) {
                progress = c.getInt(c.getColumnIndex("localStatus"));
                // The early return for 1 gives the same value as the path below; it only closes
                // the cursor sooner.
                if (progress == 1) {
                    c.close();
                    return 1;
                }
            }

            c.close();
        }

        return progress;
    }

    /**
     * Same defaults as getLocalStatus: 1 for a null cursor, 2 for no row. Otherwise the first
     * row's remoteStatus.
     */
    public int getRemoteStatus() {
        int progress = 2;
        int BackupID = getTransactionId();

        Cursor c = mContentResolver.query(getBackupProgressUri(), null,
                WHERE_TRANSACTION_ID, new String[] {
                    Integer.toString(BackupID)
                },
                null);

        if (c == null) {
            LOG.e(getTag(), "getRemoteStatus: IMPROPER URI");
            return 1;
        } else {
            if (c.moveToFirst()) {
                progress = c.getInt(c.getColumnIndexOrThrow("remoteStatus"));
            }

            c.close();
            LOG.d(getTag(), "getRemoteStatus: " + progress);
        }

        return progress;
    }

    /**
     * Returns true when no progress row exists, as there is nothing to reset. Otherwise it zeroes
     * both progress values and sets both statuses to START.
     */
    public boolean resetLocalAndRemoteProgress(int BackupId, boolean uploadOnlyCase) {
        int count, progCount = 0;
        Cursor cr = mContentResolver.query(getBackupProgressUri(), null, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                }, null);
        if (cr != null) {
            progCount = cr.getCount();
            cr.close();
        }
        if (progCount == 0) {
            LOG.i(getTag(), "resetLocalAndRemoteProgress: No Restore rows to update");
            return true;
        }
        ContentValues CV = new ContentValues();
        CV.put("remoteProgress", 0);
        CV.put("remoteStatus", BackupConstants.STATUS.START);
        CV.put("localProgress", 0);
        CV.put("localStatus", BackupConstants.STATUS.START);
        count = mContentResolver.update(getBackupProgressUri(), CV, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                });
        boolean ret = false;
        // The backup row's status is set only when exactly one progress row was updated. If two
        // rows update, it returns false and leaves the backup row untouched.
        if (count == 1) {
            ContentValues values = new ContentValues();
            values.put("status", BackupConstants.STATUS.START);
            // Only the upload path (true) also clears the backup row's date to 0.
            if (uploadOnlyCase) {
                values.put("date", 0);
            }
            count = mContentResolver.update(getBackupUri(), values, WHERE_BACKUP_ID, new String[] {
                Integer.toString(BackupId)
            });
            if (count == 0) {
                LOG.e(getTag(), "resetLocalAndRemoteProgress: Status Updation Failed !!!");
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Resets only localProgress and localStatus. It returns true when no rows exist or at least
     * one row updated, and false when rows existed but none updated.
     */
    public boolean resetRestoreProgress(int BackupId) {
        int count, progCount = 0;
        Cursor cr = mContentResolver.query(getBackupProgressUri(), null, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                }, null);
        if (cr != null) {
            progCount = cr.getCount();
            cr.close();
        }
        if (progCount == 0) {
            LOG.i(getTag(), "resetLocalAndRemoteProgress: No Restore rows to update");
            return true;
        }
        ContentValues CV = new ContentValues();

        CV.put("localProgress", 0);
        CV.put("localStatus", BackupConstants.STATUS.START);
        count = mContentResolver.update(getBackupProgressUri(), CV, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                });
        if (count == 0) {
            LOG.e(getTag(), "resetRestoreProgress: Status Updation in backup progress table Failed !!!");
        } else {
            return true;
        }
        return false;
    }

    /**
     * The remote counterpart of resetRestoreProgress: resets only remoteProgress and remoteStatus,
     * with the same return rules.
     */
    public boolean resetUploadProgress(int BackupId) {
        int count, progCount = 0;
        Cursor cr = mContentResolver.query(getBackupProgressUri(), null, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                }, null);
        if (cr != null) {
            progCount = cr.getCount();
            cr.close();
        }
        if (progCount == 0) {
            LOG.i(getTag(), "resetLocalAndRemoteProgress: No Restore rows to update");
            return true;
        }
        ContentValues CV = new ContentValues();
        CV.put("remoteProgress", 0);
        CV.put("remoteStatus", BackupConstants.STATUS.START);
        count = mContentResolver.update(getBackupProgressUri(), CV, WHERE_TRANSACTION_ID,
                new String[] {
                    Integer.toString(BackupId)
                });
        if (count == 0) {
            LOG.e(getTag(), "resetUploadProgress: Status Updation in backup progress table Failed !!!");
        } else {
            return true;
        }
        return false;
    }

    private void initPreferenceVariables() {
        LOG.w(TAG, "initPreferenceVariables() is called. ");

        // The first time a source key is seen, it is stored as selected for backup.
        if (!mMetaManager.contains(getSourceKey())) {
            LOG.w(TAG, "initPreferenceVariables() : " + getSourceKey());
            mMetaManager.setSelected(getSourceKey(), true, true);
        } else {
            LOG.i(TAG, "initPreferenceVariables() :Preference already exists. "
                    + getSourceKey());
        }

        // Puts 0 for this authority, so later get(authority) calls find a value. Each new instance
        // does this, even if a sync on that authority is still flagged.
        String authority = getAuthority();
        synchronized (hSyncFlag) {
            hSyncFlag.remove(authority);
            hSyncFlag.put(authority, 0);
        }
    }

    /**
     * Used as the log tag by most of this class's messages.
     */
    protected abstract String getTag();

    /**
     * May return null, which makes startRestoreOemDelete do nothing.
     */
    protected abstract Uri getOemContentUri();

    /**
     * Base URI that the backup and backup_prog paths are appended to.
     */
    protected abstract Uri getContentUri();

    protected abstract Uri getBackupDataUri();

    /**
     * Keys the shared sync-flag map, is handed to SyncThread and cancelSync, and prefixes the
     * START and STOP broadcast actions.
     */
    protected abstract String getAuthority();

    protected abstract String getBindIntent();

    /**
     * Keys selection and transaction id in MetaManager; initPreferenceVariables reads it during
     * construction.
     */
    protected abstract String getSourceKey();

}
