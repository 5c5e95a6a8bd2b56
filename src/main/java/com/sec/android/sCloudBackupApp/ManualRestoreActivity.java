/*
 * Runs a screen that restores cloud backups: it asks RestoreService for the backup list, lets the
 * user pick a source device and data sources, then starts a download followed by a local restore
 * and shows its progress. Requests are intents to RestoreService that carry a StatusReceiver, and
 * results return through onReceiveResult(int, Bundle), which hands each code to a process method.
 * The activity status kept in MetaManager decides what onCreate and onResume do, so a restore that
 * is already running is picked up again when the screen returns. A handler cancels the download
 * when progress stops arriving.
 */
package com.sec.android.sCloudBackupApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.Restore.RestoreService;
import com.sec.android.sCloudBackupApp.Util.BackupAppUtil;
import com.sec.android.sCloudBackupApp.Util.CheckSamsungAccountValidationTask;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Has two callbacks of the same name: onReceiveResult(int, Bundle) takes result codes from
 * RestoreService through the status receiver, and onReceiveResult(Boolean) takes the outcome of
 * the account validation task started in onResume.
 */
public class ManualRestoreActivity extends Activity implements StatusReceiver.Receiver,
        CheckSamsungAccountValidationTask.AccountVerificationHandler {
    private static final String TAG = "ManualRestoreActivity";

    private Context mContext = null;
    private MetaManager mMetaManager = null;
    private BackupModelManager mBackupModelManager = null;
    private StatusReceiver mStatusReceiver = null;

    /**
     * Index into mBackupDetailsList of the device whose backups are listed. It is -1 until
     * onResume finds the saved device id, processRestoreReady sets it to 0, or the device picker
     * changes it. initView reads it to fill the header, so it must be a valid index before
     * initView builds the list.
     */
    private int mSelectedDeviceIndex = -1;
    /**
     * Holds the last device picker or RETRY_BACKUPDETAIL alert. onResume and
     * showSelectDeviceDialog check whether it is showing, so they do not start a second request or
     * open a second picker over it.
     */
    private AlertDialog mAd = null;
    private List<BackupDetails> mBackupDetailsList;
    private BackupDetailListAdapter mAdapter;
    /**
     * Backups of the target device keyed by source key, as returned by
     * getAvailableBackupsByDeviceId. It stays null until loaded. onResume uses null to decide
     * whether to fetch details, and initView builds nothing while it is null or empty.
     */
    private HashMap<String, BackupDetails> mBackupDetailsMap = null;
    private static final int MENU_RESTORE_ID = 2;
    public MenuItem buttonrestore;

    public ProgressDialog mBackupDetailProgressDialog;
    public ProgressDialog mDownloadRestoreProgressDialog;
    /**
     * One entry per key of getSourceList, rebuilt by each initView; checkRestoreNowButton scans it
     * to decide whether the restore button is enabled.
     */
    private RestoreItem[] mRestoreItemList = null;
    private String mTargetDeviceId = null;
    /**
     * What codes of messages posted to mRemoteTimeoutHandler; they are compared in its
     * handleMessage and removed by removeRemoteTimeoutMessage.
     */
    private final int REMOTE_STATUS_TIMEOUT = 0;
    private final int REMOTE_BACKUP_DETAIL_TIMEOUT = 1;
    private final int REMOTE_BACKUP_DETAIL_NODEVICE = 2;
    /**
     * Milliseconds without a REMOTE_UPDATED result after which the watchdog cancels the download.
     */
    private final int REMOTE_PROGRESS_TIMEOUT_VALUE = 60000; 
    /**
     * Delay between two watchdog checks, 10 000 ms.
     */
    private final long MESSAGE_DELAYED_TIME = (10 * 1000);
    /**
     * Time of the last download progress report, or of the download start; the watchdog compares
     * the current time against it.
     */
    private long mLastProgressUpdateTime = 0;
    /**
     * Count of selected sources that have a positive transaction id for the target device, as set
     * by getRestoreItemCount. Progress values are divided by it, and every division first checks
     * that it is above zero.
     */
    private int mTotalRequestCount = 0;
    /**
     * Set when the user picks Later on the download-retry dialog and cleared on Retry; an OK on
     * the lose-backup-data warning then removes restored data before closing.
     */
    private boolean bRestoreFailed = false;
    /**
     * False between onPause and onResume, so checkProgerssDialogAndShow does not build a progress
     * dialog while the screen is in the background.
     */
    private boolean isActivityOn = true;
    /**
     * Read from the intent extra; when Stop is chosen in the stop-restore dialog it decides
     * whether the screen closes or the item list is rebuilt.
     */
    private boolean isActivityNewTask = false;
    /**
     * Enabled state of the restore menu item; checkRestoreNowButton sets it and
     * onCreateOptionsMenu applies it.
     */
    boolean bSelected=false;
    /**
     * True from onCreate until onStop, so onResume fetches backup details only on the first resume
     * after creation and not when the screen returns from the background.
     */
    boolean newActivity = false;

    /**
     * setActivityTheme runs before super.onCreate and setContentView, so the tablet theme is in
     * place when the layout is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        newActivity =  true;
        setActivityTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_restore_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = getApplicationContext();
        mMetaManager = MetaManager.create(mContext);
        isActivityNewTask = getIntent().getBooleanExtra("FLAG_ACTIVITY_NEW_TASK", false);
        LOG.f(TAG, "[onCreate] Acti:" + mMetaManager.getActivityStatus());

        mBackupModelManager = BackupModelManager.create(mContext);

        // networkisAvailable(true) has already shown the toast when there is no connection.
        // finish() does not leave this method, so the dialog and receiver below are still set up.
        if(!networkisAvailable(true)) {
            finish();
        }

        mBackupDetailProgressDialog = new ProgressDialog(this);
        // Each dismiss of the backup-list dialog clears any pending detail timeout and calls
        // initView. After processRestoreReady this builds the list; after Cancel, initView finds
        // no map and does nothing before the screen finishes.
        mBackupDetailProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
            @Override
			public void onDismiss(DialogInterface dialog) {
                removeRemoteTimeoutMessage(REMOTE_BACKUP_DETAIL_TIMEOUT);
                if (dialog.equals(mBackupDetailProgressDialog)) {
                    initView();
                }
			}
        });

        // The Handler is bound to the thread that runs onCreate, which is the main thread.
        if(mStatusReceiver ==null){
            mStatusReceiver = new StatusReceiver(new Handler());
        }

        // A backup or upload in progress blocks restoring: a busy toast is shown and the screen
        // closes.
        if(mMetaManager.isActivityBackup() || mMetaManager.isActivityUpload())
        {
            LOG.f(TAG, "mMetaManager.isActivityBackup(): " + mMetaManager.isActivityBackup() + "mMetaManager.isActivityBackup() :" + mMetaManager.isActivityUpload());
            String serverBusyMessage = getString(R.string.server_busy_message);
            Toast.makeText(getApplicationContext(), serverBusyMessage, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Until the verification status is VALIDATION_OK, onResume only starts the validation task.
     * Its result comes back through onReceiveResult(Boolean), which calls onResume again on
     * success, so the rest of this method runs only for a verified account.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check validation of account
        if (mMetaManager.getVerificationStatus() != BackupConstants.EmailVerification.VALIDATION_OK) {
            CheckSamsungAccountValidationTask mValidationTask = new CheckSamsungAccountValidationTask(this, mMetaManager);
            mValidationTask.setResultHandler(this);
            mValidationTask.execute();
        } else {
            LOG.d(TAG, "[onResume] Acti:" + mMetaManager.getActivityStatus()
                + ", mDownloadRestoreProgressDialog : " + (mDownloadRestoreProgressDialog != null ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));
            isActivityOn = true;

            if (mStatusReceiver == null) {
                mStatusReceiver = new StatusReceiver(new Handler());
            }
            // Registered again on each resume so results reach this instance; onDestroy clears it.
            mStatusReceiver.setReceiver(this);

            // A restore that is already running is picked up again: the progress dialog is
            // rebuilt, the saved device id is looked up in the backup list, the map and item count
            // are reloaded, and the type -1 request hands the receiver to RestoreService.
            if (mMetaManager.isActivityRestore()) {
                checkProgerssDialogAndShow();

                mTargetDeviceId = mMetaManager.getSelectedDeviceId();
                mBackupDetailsList = mBackupModelManager.getAvailableBackups(null);

                // Leaves mSelectedDeviceIndex at the position of the last entry whose deviceID
                // matches the saved id; when none match, the index keeps its previous value.
                int devicePos = 0;
                for (BackupDetails bd : mBackupDetailsList) {
                    if (mTargetDeviceId != null && mTargetDeviceId.equals(bd.deviceID())) {
                        mSelectedDeviceIndex = devicePos;
                    }
                    devicePos++;
                }

                mBackupDetailsMap = mBackupModelManager.getAvailableBackupsByDeviceId(mTargetDeviceId);
                mTotalRequestCount = getRestoreItemCount();
                startRestoreService(-1, mStatusReceiver, null, false);

                if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {
                    initView();
                }
            } else if (mBackupDetailsMap == null && (mAd == null || !mAd.isShowing()) && newActivity) {
                requestBackupDetails();
            }

            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    // An ACTION_VIEW intent may name a dialog id in "status"; DIALOG.NONE means no
                    // dialog is shown.
                    int dialog = getIntent().getIntExtra("status", BackupConstants.DIALOG.NONE);
                    if (dialog != BackupConstants.DIALOG.NONE) {
                        showDialogOnActivity(createAlertDialog(dialog));
                    }
                }
            }
        }
    }    

    /**
     * Called again after each invalidateOptionsMenu, so the restore item's enabled state follows
     * bSelected as set by checkRestoreNowButton.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        buttonrestore = menu.findItem(MENU_RESTORE_ID);
        buttonrestore = menu.add(Menu.NONE, MENU_RESTORE_ID, Menu.NONE,
                 getString(R.string.samsung_manualrestore_restorenow));
        buttonrestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        buttonrestore.setEnabled(bSelected);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen; the restore item goes through onRestoreClicked, which checks for
     * syncing sources and the network first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result  = true;
            break;

        case MENU_RESTORE_ID:
            onRestoreClicked();
            result  = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    /**
     * Builds the download/restore progress dialog only when a restore is running, none exists and
     * the screen is in the foreground. The local phase shows local progress with the restoring
     * title, the download phase shows remote progress. Progress handlers call it first, so a
     * dialog dropped in onPause comes back on the next update.
     */
    private void checkProgerssDialogAndShow() {
        if (mMetaManager.isActivityRestore() && mDownloadRestoreProgressDialog == null && isActivityOn) {
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS));
            if (mMetaManager.isActivityRestoreLocal()) {
                mDownloadRestoreProgressDialog.setProgress((int) (mMetaManager.getLocalProgress()));
                mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
                mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_restoring));
            } else if (mMetaManager.isActivityRestoreDownload()) {
                mDownloadRestoreProgressDialog.setProgress((int) (mMetaManager.getRemoteProgress()));
            }
        }
    }

    /**
     * createAlertDialog returns null for types it does not handle; those are only logged here.
     */
    private void showDialogOnActivity(Dialog dialog) {
        if (dialog != null) {
            LOG.d(TAG, "[showDialogOnActivity] Acti:" + mMetaManager.getActivityStatus()
                + ", dialog : " + dialog.toString());
            dialog.show();
        } else {
            LOG.d(TAG, "[showDialogOnActivity] Dialog is null");
        }
    }

    /**
     * The progress dialog is dismissed and dropped here; checkProgerssDialogAndShow recreates it
     * from MetaManager progress on the next resume or progress result.
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.d(TAG, "[onPause] "+" Acti:" + mMetaManager.getActivityStatus()
            + ", mDownloadRestoreProgressDialog : " + (mDownloadRestoreProgressDialog != null ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));
        isActivityOn = false;
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.dismiss();
            mDownloadRestoreProgressDialog = null;
        }
    }
    
    /**
     * Clearing newActivity keeps later onResume calls from fetching backup details again.
     */
    @Override
    protected void onStop() {
    	newActivity =  false;
    	super.onStop();
    }

    /**
     * Detaches the receiver before sending the type -1 request with it, and removes a pending
     * stall check so the watchdog cannot cancel a download after the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mStatusReceiver != null) {
            mStatusReceiver.setReceiver(null);
        }

        if (mBackupDetailProgressDialog != null) {
            mBackupDetailProgressDialog.dismiss();
            mBackupDetailProgressDialog = null;
        }

        startRestoreService(-1, mStatusReceiver, null, false);

        removeTimeoutMessages();
    }

    private void finishThisActivity(int endStatus) {
        finish();
    }

    /**
     * On phones only the new orientation is logged; nothing in the layout is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (!BackupAppUtil.getIsTablet(getResources().getConfiguration())) {
            switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                LOG.d(TAG, "onConfigurationChanged : ORIENTATION_LANDSCAPE");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                LOG.d(TAG, "onConfigurationChanged : ORIENTATION_PORTRAIT");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds the list of restorable sources for the target device from mBackupDetailsMap. Each
     * source gets a RestoreItem with a display name, its last backup text and a checked flag, and
     * the header shows the selected device and its backup time.
     */
    private void initView() {
        LOG.i(TAG, "[initView] : " + mBackupDetailsMap  + " Count : "
                            + (mBackupDetailsMap != null ? mBackupDetailsMap.size() : ""));
        if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {
            // The layout is set again so each call starts from fresh views, as when the device
            // picker switches to another device.
            setContentView(R.layout.manual_restore_activity);
            CharSequence[] mSourceEntries = mBackupModelManager.getValidEntries();
            List<String> sourceList = mBackupModelManager.getSourceList();

            // Entry i of getValidEntries is taken as the display text for key i of getSourceList,
            // so the two must have the same order, and getValidEntries must not be longer than the
            // source list.
            mRestoreItemList = new RestoreItem[sourceList.size()];
            ArrayList<RestoreItem> adapterList = new ArrayList<RestoreItem>();

            for (int i = 0; i < mSourceEntries.length; i++) {
                String itemString = mSourceEntries[i].toString();
                String keyString = (String) sourceList.toArray()[i];
                // SMS and MMS are shown as the messages label with the type in brackets, for
                // example "Messages (SMS)"; LOGS and HOMESCREEN get their own labels.
                if (keyString.equals("SMS")) {
                    itemString = mContext.getResources().getString(R.string.messages)
                            + " (" + mContext.getResources().getString(R.string.SMS) + ")";
                }
                if (keyString.equals("MMS")) {
                    itemString = mContext.getResources().getString(R.string.messages)
                            + " (" + mContext.getResources().getString(R.string.MMS) + ")";
                }
                if (keyString.equals("LOGS")) {
                    itemString = mContext.getResources().getString(R.string.LOGS);
                } else if (keyString.equals("HOMESCREEN")) {
                    itemString = mContext.getResources().getString(R.string.WALLPAPER);
                }
                String sourceKey = sourceList.get(i);
                BackupDetails bd = mBackupDetailsMap.get(sourceKey);
                // Sources with no backup for this device keep this exact "last backup never" text.
                // The row click listener compares against it, and the adapter looks for the never
                // part, to keep such rows disabled.
                String lastTime = getString(R.string.last_backup) + " " +getString(R.string.never);
				boolean isChecked = false;
                // The timestamp string is parsed as a long before formatting, so a non-numeric
                // value throws NumberFormatException.
                if (bd != null) {
                    lastTime = mContext.getString(R.string.last_backup)
                            +" "+mMetaManager.getDateStringFromTimeSpan(Long.parseLong(bd.getTimestamp()));
					isChecked = true;
                }
                // isChecked starts true for every backed-up source, but RestoreItemAdapter sets
                // the checkbox from MetaManager's selection and writes that back into the item.
                mRestoreItemList[i] = new RestoreItem(sourceKey, itemString, lastTime, isChecked);
                adapterList.add(mRestoreItemList[i]);
            }

    
            RestoreItemAdapter adapter = new RestoreItemAdapter(mContext, R.layout.restore_item, adapterList);

            ListView list = (ListView) findViewById(R.id.restore_item_list);
            list.setAdapter(adapter);
            // Several sources can be chosen at once; the checkboxes, not the ListView's choice
            // state, carry the selection.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // RestoreItemAdapter tags the row layout with its checkbox and the checkbox
                    // with its RestoreItem, which is what the two getTag calls read.
                    CheckBox chk = (CheckBox) view.getTag();
                    if (chk != null) {
                        RestoreItem item  = (RestoreItem) chk.getTag();
                        // items that were never backed up cannot be toggled
                        if (!item.lastRestoreDate.equals(getString(R.string.last_backup)+" "
                                    + getString(R.string.never))) {
                            // Toggling fires the checkbox listener set in the adapter, which
                            // updates the item, the stored selection and the restore button.
                            chk.setChecked(!chk.isChecked());
                        }
                    }
                }
            });

            TextView tvDeviceNm = (TextView) findViewById(R.id.selected_device_name);
            // mSelectedDeviceIndex must point into mBackupDetailsList here; a -1 throws
            // IndexOutOfBoundsException.
            tvDeviceNm.setText(mBackupDetailsList.get(mSelectedDeviceIndex).deviceName());
            TextView tvBackupTime = (TextView) findViewById(R.id.selected_device_backup_date);
            tvBackupTime.setText(mMetaManager.getDateStringFromTimeSpan(Long.parseLong(mBackupDetailsList.get(mSelectedDeviceIndex).getTimestamp())));

            checkRestoreNowButton();
        }
    }

    /**
     * If any selected source is syncing, the screen closes. Otherwise every source is preselected,
     * the activity is marked as downloading, and a BACKUP_DETAIL request fetches the backup list.
     * The result arrives as BACKUP_DETAIL_COMPLETED or BACKUP_DETAIL_FAILED.
     */
    private void requestBackupDetails() {
        if (syncIsInProgress()) {
            finish();
        } else {

            List<String> mList = mBackupModelManager.getSourceList();
            for(String sourceKey : mList){
                // Every source starts selected before the list is fetched; rows without a backup
                // are deselected again when the adapter binds them.
                mMetaManager.setSelected(sourceKey, true, false);
             }
            
            mMetaManager.setActivityDownload();
            mMetaManager.setRestoreCompleted(false);
            // The visible spinner is the flag that processRestoreReady and processSyncFailed
            // check, so a result that arrives after the user cancels is ignored.
            showBackupDetailProgressDialog();

            if (mStatusReceiver != null) {
                mStatusReceiver.setReceiver(this);
            }

            startRestoreService(BackupConstants.SERVICE.ServiceType.BACKUP_DETAIL, mStatusReceiver, null, false);
        }
    }

    /**
     * Sends one request to RestoreService with four extras: the receiver for results, the
     * ServiceType, the target device id and the cancel flag in operationType. onResume and
     * onDestroy send type -1 with no target.
     */
    private void startRestoreService(int serviceType, StatusReceiver mStReceiver, String mTarget, boolean bCancel) {
        Intent uIntentService = new Intent();
        LOG.d(TAG, "[REQUEST] Start Restore Service : Type is " + serviceType + " , Receiver : " + this);
        uIntentService.putExtra("receiver", mStReceiver);
        uIntentService.putExtra("ServiceType", serviceType);
        uIntentService.putExtra("targetDevice", mTarget);
        uIntentService.putExtra("operationType", bCancel);
        uIntentService.setClass(mContext, RestoreService.class);
        mContext.startService(uIntentService);
    }

    /**
     * The stop request, with the cancel flag set, carries no receiver and no target device.
     */
    private void stopRestoreService() {
        Intent uIntentService = new Intent();
        uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.RESTORE_STOP);
        uIntentService.putExtra("operationType", true); 
        uIntentService.setClass(mContext, RestoreService.class);
        mContext.startService(uIntentService);
    }

    /**
     * Spinner dialog shown while the backup list is fetched. It is cancelable, but the key
     * listener consumes Back and Home, so the Cancel button is the way out.
     */
    private void showBackupDetailProgressDialog() {
        mBackupDetailProgressDialog.setTitle(getString(R.string.downloading_text));
        mBackupDetailProgressDialog.setMessage(getString(R.string.getting_restore_list_text));
        mBackupDetailProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mBackupDetailProgressDialog.setCancelable(true);
        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.i(TAG, "Cancel Checkpoint [1]");
                // The fetch is cancelled through a BACKUP_DETAIL request with the cancel flag, then the
                // screen closes.
                startRestoreService(BackupConstants.SERVICE.ServiceType.BACKUP_DETAIL, mStatusReceiver, null, true);
                LOG.i(TAG, "Cancel Checkpoint [2]");
                // Dismissing runs the dismiss listener set in onCreate; initView does nothing
                // while no map is loaded, and the screen then finishes.
                mBackupDetailProgressDialog.dismiss();
                LOG.i(TAG, "Cancel Checkpoint [3]");
                finishThisActivity(0);
                LOG.i(TAG, "Cancel Checkpoint [4]");
            }
        };
        mBackupDetailProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                             mContext.getText(android.R.string.cancel),
                             mCancelListener);        

        mBackupDetailProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        showDialogOnActivity(mBackupDetailProgressDialog);
    }

    /**
     * Dispatches service results by code. Only REMOTE_UPDATED and LOCAL_UPDATED read the int
     * "progress" from resultData, which Bundle.getInt gives as 0 when the key is missing;
     * BACKUP_DETAIL_START and unknown codes are only logged or ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        LOG.d(TAG, "[onReceiveResult] Acti:" + mMetaManager.getActivityStatus() 
            + ", resultCode : " + resultCode);
        LOG.d(TAG, "[onReceiveResult] mDownloadRestoreProgressDialog : " + (mDownloadRestoreProgressDialog != null ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));

        switch (resultCode) {
        case BackupConstants.RESULT.LOCAL_START:
            LOG.i(TAG, "onLocalStart : ");
            updateRestoreLocalProgress();
            break;
            
        case BackupConstants.RESULT.REMOTE_FAILED:
            LOG.i(TAG, "onRemoteFailed : ");
            processRemoteFailed(false);
            break;

        case BackupConstants.RESULT.REMOTE_UPDATED:
            int progress = resultData.getInt("progress");
            LOG.i(TAG, "onRemoteUpdated : " + progress);
            processRemoteUpdated(progress);
            break;

        case BackupConstants.RESULT.REMOTE_COMPLETED:
            processRemoteCompleted();
            break;

        case BackupConstants.RESULT.LOCAL_UPDATED:
            int totalProgress = resultData.getInt("progress");
            LOG.i(TAG, "onLocalUpdated : totalProgress : " + totalProgress);
            processLocalUpdated(totalProgress);
            
            break;

        case BackupConstants.RESULT.LOCAL_COMPLETED:
            processLocalCompleted();
            break;

        case BackupConstants.RESULT.LOCAL_FAILED:
            processLocalFailed();
            break;

        case BackupConstants.RESULT.BACKUP_DETAIL_START:
            LOG.i(TAG, "onBackupDetailStart : ");
            break;

        case BackupConstants.RESULT.BACKUP_DETAIL_COMPLETED:
            LOG.i(TAG, "onBackupDetailCompleted : ");
            processRestoreReady();
            break;

        case BackupConstants.RESULT.BACKUP_DETAIL_FAILED:
            LOG.i(TAG, "onBackupDetailFailed. : ");
            processSyncFailed();
            break;

        default:
            break;
        }
    }

    /**
     * The bar is set to 100 before the dialog closes, and the screen finishes once the local
     * restore is done.
     */
    public void processLocalCompleted() {
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.setProgress(100);
            mDownloadRestoreProgressDialog.dismiss();
        }
        finishThisActivity(-1); 
    }
    
    /**
     * Divides the reported total by the item count; with 250 and 3 items the bar shows 83, since
     * integer division drops the remainder.
     */
    public void processLocalUpdated(int totalProgress) {
        checkProgerssDialogAndShow();
        if (mDownloadRestoreProgressDialog != null && mTotalRequestCount > 0) {
            mDownloadRestoreProgressDialog.setProgress(totalProgress/mTotalRequestCount);
        }
    }
    
    /**
     * Resetting the status to none keeps a later onResume from taking the running-restore branch
     * for a restore that already failed.
     */
    public void processLocalFailed() {
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.dismiss();
        }
        Toast.makeText(getApplicationContext(),
                getString(R.string.restore_failed),
                Toast.LENGTH_SHORT).show();
        mMetaManager.setActivityNone();
        finishThisActivity(-1);
    }

    /**
     * The dialog stays open at 100; the local phase reports next with LOCAL_START.
     */
    public void processRemoteCompleted() {
        // The download is done, so the stall watchdog is stopped; otherwise it could cancel a
        // finished download after 60 s without updates.
        removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.setProgress(100);
        }
        Toast.makeText(getApplicationContext(), getString(R.string.download_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * On LOCAL_START with at least one restorable item the progress dialog restarts at 0 under the
     * restoring title; with zero items only a toast appears and the dialog is left as it is.
     */
    private void updateRestoreLocalProgress() {
        ArrayList<String> requestList = new ArrayList<String>();
        if (mTotalRequestCount > 0) {
            for (String sourceKey : requestList) {
                mBackupModelManager.startProviderService(sourceKey, BackupConstants.Type.RESTORE);
            }
            if (mDownloadRestoreProgressDialog != null) {
                mDownloadRestoreProgressDialog.setProgress(0);
                mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
                mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_restoring));
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_restore_devices), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each update stamps mLastProgressUpdateTime, which keeps the watchdog from cancelling. With a
     * total of 120 and 2 items the bar shows 60.
     */
    public void processRemoteUpdated(int totalProgress) {
        LOG.d(TAG,"------------- processRemoteUpdated, Progress  : " + totalProgress);
        mLastProgressUpdateTime = System.currentTimeMillis();
        checkProgerssDialogAndShow();

        if (mDownloadRestoreProgressDialog != null && mTotalRequestCount > 0) {
            mDownloadRestoreProgressDialog.setProgress(totalProgress/mTotalRequestCount);
         }
    }

    /**
     * Stops the watchdog, closes the progress dialog, resets the status, cancels the download of
     * each selected source and offers the retry dialog.
     */
    public void processRemoteFailed(boolean bQuota) {
        removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.dismiss();
        }
        mMetaManager.setActivityNone();
        
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        for (String sourceKey : mSourceList) {
             mBackupModelManager.cancelDownload(sourceKey);
        }
        showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.RETRY_DOWNLOAD));
        
    }

    /**
     * Runs only while the list spinner is visible. The list is read on a new thread, and the first
     * device in it becomes the target. Dismissing the spinner runs initView through the dismiss
     * listener. When there is no list, or no backups for that device, the NODEVICE message closes
     * the screen with a toast.
     */
    private void processRestoreReady() {
        LOG.d(TAG, "[processRestoreReady]");
        if (mBackupDetailProgressDialog.isShowing()) {
            mMetaManager.setActivityNone();     
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBackupDetailsList = mBackupModelManager.getAvailableBackups(null);
                    if (mBackupDetailsList != null && !mBackupDetailsList.isEmpty()) {
                        mTargetDeviceId = getClientDeviceId();
                        mSelectedDeviceIndex = 0;
                        mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                        LOG.d(TAG, "[processRestoreReady] mTargetDeviceId : "+ mTargetDeviceId);
                        mBackupDetailsMap = mBackupModelManager.getAvailableBackupsByDeviceId(mTargetDeviceId);
                        LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : "+ (mBackupDetailsMap == null ? 0 : mBackupDetailsMap.size()));
                        mBackupDetailProgressDialog.dismiss();

                        if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                            mRemoteTimeoutHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                        }
                    }  else {
                           LOG.d(TAG, "onCreate: No Restore List Found in the DB");
                           mRemoteTimeoutHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
                    }
                }
            }).start();
        }
    }
    
    /**
     * Only while the spinner shows: it is closed and RETRY_BACKUPDETAIL offers Retry, which
     * fetches again, or Later, which closes the screen.
     */
    private void processSyncFailed() {
        LOG.d(TAG, "[processSyncFailed]");
        if (mBackupDetailProgressDialog.isShowing()) {
            mBackupDetailProgressDialog.dismiss();
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.RETRY_BACKUPDETAIL));            
        }
    }

    /**
     * The Cancel button always stops the service with RESTORE_STOP. During download it only shows a
     * toast; during the local restore it asks through dialog 17 whether to stop or resume.
     */
    private  void readyProgressDialog() {
       // A new dialog replaces the field on each call; createAlertDialog then sets its title,
       // style and range.
       mDownloadRestoreProgressDialog = new ProgressDialog(this);
       mDownloadRestoreProgressDialog.setCancelable(true);
        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
                stopRestoreService();
                
                if (mMetaManager.isActivityRestoreDownload()) {
                    mMetaManager.setAutoRestoreStatus(false);
                    
                    Toast.makeText(getApplicationContext(), 
                                    getString(R.string.restore_cancel_toast),
                                    Toast.LENGTH_SHORT).show();
                }
                else if(mMetaManager.isActivityRestoreLocal())
                {
                    showDialogOnActivity(ManualRestoreActivity.this
                    .createAlertDialog(BackupConstants.DIALOG.STOP_RESTORE));
                }
           }
       };
       mDownloadRestoreProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(
                android.R.string.cancel), mCancelListener);
   }

   /**
    * Other types give null, which showDialogOnActivity only logs.
    */
   public Dialog createAlertDialog(int dialogType) {
        Dialog dialog = null;
        AlertDialog alertDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The OK handler is empty, so this dialog only informs.
        if (dialogType == BackupConstants.DIALOG.QUOTA_FAILED) {
            alertDialog = builder.setTitle(getString(R.string.com_pop_downloadfail))
                    .setMessage(getString(R.string.com_pop_downloadfail_space))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
        } else if (dialogType == BackupConstants.DIALOG.RETRY_DOWNLOAD) {
            alertDialog = builder.setTitle(getString(R.string.com_pop_downloadfail))
                    .setMessage(getString(R.string.restore_downloadfailed_description))
                    .setPositiveButton(getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                             doPositiveClick(getApplicationContext(), dialogType);
                         }
                     }).setNegativeButton(getString(R.string.later_text), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doNegativeClick(dialogType);
                        }
                     }).create();
        } else if (dialogType == BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED) {
            final String mEntireString = getResources().getString(R.string.lose_backup_data_description_restore_not_selected);
            alertDialog = builder.setTitle(getString(R.string.warning))
                    .setMessage(mEntireString)
                    .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                                  doPositiveClick(getApplicationContext(), dialogType);
                                 }
                    }).setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              doNegativeClick(dialogType);
                          }
                    }).create();
        } else if (dialogType == BackupConstants.DIALOG.RESTORE_FAILED_DIALOG) {
            alertDialog = builder.setTitle(getString(R.string.restore_restorefailed_title))
                    .setMessage(getString(R.string.restore_restorefailed_description))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(getApplicationContext(), dialogType);
                        }
                    }).create();
        } else if (dialogType == BackupConstants.DIALOG.DOWNLOAD_DATA_3G) {
            alertDialog = builder.setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.download_data_3g))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                doPositiveClick(getApplicationContext(), dialogType);
                        }
                    }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doNegativeClick(dialogType);                            
                         }
                    }).create();
            // returned without the key listener
            return alertDialog;
        } else if (dialogType == BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS) {
            readyProgressDialog();
            mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
            mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_downloading));
            mDownloadRestoreProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadRestoreProgressDialog.setMax(100);
            mDownloadRestoreProgressDialog.setProgress(0);
	     mDownloadRestoreProgressDialog.setProgressNumberFormat(null);

            dialog = mDownloadRestoreProgressDialog;
        } else if (dialogType == BackupConstants.DIALOG.STOP_RESTORE) {
            dialog = new AlertDialog.Builder(ManualRestoreActivity.this)
                       .setTitle(getString(R.string.stop_restoring))
                       .setMessage(getString(R.string.stop_restoring_desc))
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.samsung_stop), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)  {        
                                stopRestoreService();
                                mMetaManager.setAutoRestoreStatus(false);
                                LOG.d(TAG, "[mDownloadRestoreProgressDialog-onClick] - isActivityNewTask :" + isActivityNewTask);
                                if (mMetaManager.getAutoBackupStatus()) {
                                    mMetaManager.setAutoBackupStatus(false);
									Toast.makeText(getApplicationContext(),
											getString(R.string.autobackup_turnoff_toast),
											Toast.LENGTH_SHORT).show();
                                }
                                
                                if (isActivityNewTask) {
                                    finishThisActivity(0);     
                                } else {
                                    initView();
                                }
                            }
                        }).setNegativeButton(getString(R.string.samsung_resume), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel dismissed the progress dialog, so the resumed restore builds and shows a new one.
                                mDownloadRestoreProgressDialog = null;
                                startRestoreService(BackupConstants.SERVICE.ServiceType.LOCAL, mStatusReceiver, mTargetDeviceId, false);
                            }
                        }).create();
            // returned without the key listener
            return dialog;
        } else if(dialogType == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
            alertDialog = builder.setTitle(getString(R.string.restore_failed_title))
                    .setMessage(getString(R.string.retry_restore))
                    .setPositiveButton(getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              doPositiveClick(getApplicationContext(), dialogType);
                              
                           }
                    })
                    .setNegativeButton(getString(R.string.later_text), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               doNegativeClick(dialogType);
                           }
                    }).create();
            // Kept in mAd so that onResume does not start another fetch while this alert is
            // showing.
            mAd = alertDialog;
        }
        
        if (alertDialog != null) {
            dialog = alertDialog;
        }

        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( (keyCode == KeyEvent.KEYCODE_BACK && dialogType != BackupConstants.DIALOG.STOP_RESTORE)
                            || keyCode == KeyEvent.KEYCODE_HOME) {
                        return true;
                    }
                    return false;
                }
            });
        }

        return dialog;
    }

    /**
     * Acts on the positive button of a dialog type; types without a branch do nothing.
     */
    public void doPositiveClick(Context context, int type) {
        if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
            requestBackupDetails();
        } else if (type == BackupConstants.DIALOG.RETRY_DOWNLOAD) {
            bRestoreFailed = false;
            // Retrying the download is skipped when any selected source is syncing;
            // syncIsInProgress shows the busy toast in that case.
            if (!syncIsInProgress()) {
                startRemote();
            }
        } else if (type == BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED) { 
            // If the user earlier chose Later on the download retry, the restored data of each
            // selected source is removed before the screen closes.
            if (bRestoreFailed) {
                ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
                for (String sourceKey : mSourceList) {
                    mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
                }
                bRestoreFailed = false;                    
            }
            finishThisActivity(-1);
        } else if (type == BackupConstants.DIALOG.RESTORE_FAILED_DIALOG) {
            if (mMetaManager.getAutoBackupStatus()) {
                mMetaManager.setAutoBackupStatus(false);
				Toast.makeText(getApplicationContext(),
						getString(R.string.autobackup_turnoff_toast),
						Toast.LENGTH_SHORT).show();
            }
        } else if (type == BackupConstants.DIALOG.DOWNLOAD_DATA_3G) {
            startRemoteProgress();
        }
    }

    // Do stuff after cancel click
    public void doNegativeClick(int type) {
        // Later on the download retry records the choice and removes restored source data for
        // every selected source.
        if (type == BackupConstants.DIALOG.RETRY_DOWNLOAD) {
            bRestoreFailed = true;
            ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
            for (String sourceKey : mSourceList) {
                mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
            }
        } else if (type == BackupConstants.DIALOG.DOWNLOAD_DATA_3G) {
            mMetaManager.setActivityNone();
        } else if (type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL) {
            finishThisActivity(0);            
        }
    }

    /**
     * Picks the download path from the current connection: Wi-Fi starts at once, mobile data first
     * asks through the DOWNLOAD_DATA_3G dialog, and with neither a toast explains why and the
     * status is reset to none.
     */
    public void startRemote() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mWifi != null && mWifi.isConnected()) {
            startRemoteProgress();
        } else if (mMobile != null && mMobile.isConnected()) {
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_DATA_3G));
        } else {
         // The toast text depends on the Wi-Fi-only setting, with a region-specific string chosen
         // by ControlRegionalData.
         if (mBackupModelManager.isWiFiOnly()) {
          Toast.makeText(getApplicationContext(),
          getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)),
          Toast.LENGTH_SHORT).show();
         } else {
          Toast.makeText(getApplicationContext(),
          getString(R.string.toast_text_data_connectivity_unavaliable),
          Toast.LENGTH_SHORT).show();
         }
            mMetaManager.setActivityNone();
        }
    }
    
    /**
     * With nothing restorable the call does nothing. Otherwise the order is: request the REMOTE
     * download, save the target device id so a later onResume can find it, show the progress
     * dialog, then start the watchdog.
     */
    private void startRemoteProgress() {
        int totalCount = getRestoreItemCount();
        LOG.i(TAG, "[startRemoteProgress] totalCount : "+totalCount + ", mStatusReceiver : " + mStatusReceiver);
        if (totalCount > 0) {
            startRestoreService(BackupConstants.SERVICE.ServiceType.REMOTE, mStatusReceiver, mTargetDeviceId, false);
            mMetaManager.setSelectedDeviceId(mTargetDeviceId);
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS));
            // The stall watchdog starts with the download.
            mLastProgressUpdateTime = System.currentTimeMillis();
            sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        }
    }
    
    /**
     * Counts selected sources that have a positive transaction id for the target device and stores
     * the count in mTotalRequestCount. With 4 selected sources of which one has id 0, the result
     * is 3; an empty selection gives 0.
     */
    private int getRestoreItemCount() {
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        mTotalRequestCount = mSourceList.size();
        LOG.i(TAG, "[getRestoreItemCount] mTotalRequestCount : "+mTotalRequestCount);
        for (String sourceKey : mSourceList) {
            int transactionId = mBackupModelManager.getTransactionId(sourceKey, mTargetDeviceId);
            if (transactionId <= 0) {
                mTotalRequestCount--;
            } 
        }
        return mTotalRequestCount;
    }
    
    /**
     * Runs on the main thread. A status check that finds more than 60 000 ms since the last update
     * cancels the download, otherwise it schedules the next check. With no update after the start,
     * checks come about every 10 s and the one near 70 s cancels at the latest.
     */
    private final Handler mRemoteTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REMOTE_STATUS_TIMEOUT:
                LOG.i(TAG, "REMOTE_STATUS_TIMEOUT");
                long mCurrentTime = System.currentTimeMillis();
                if ( (mCurrentTime - mLastProgressUpdateTime) > REMOTE_PROGRESS_TIMEOUT_VALUE) {
                    LOG.d(TAG, "[It is time to Cancel Download. Network Operation is not normal.]");
                    cancelRemoteProgress();
                } else {
                    sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
                }
                break;
            // A device with no backups gets a toast and the screen closes.
            case REMOTE_BACKUP_DETAIL_NODEVICE:
                    Toast.makeText(getApplicationContext(),getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
                    finishThisActivity(0);
            default:
                break;
            }
        }
    };

    /**
     * Posts the check 10 s ahead; each handled check posts the next one, so only one is pending at
     * a time.
     */
    private void sendRemoteTimeoutMessage(int messageType) {
        LOG.d(TAG, "[1. sendRemoteTimeoutMessage] : " + messageType);
        mRemoteTimeoutHandler.sendMessageDelayed(mRemoteTimeoutHandler.obtainMessage(messageType), MESSAGE_DELAYED_TIME);
    }

    private void removeRemoteTimeoutMessage(int messageType) {
        LOG.d(TAG, "[removeRemoteTimeoutMessage]"+ messageType);
        mRemoteTimeoutHandler.removeMessages(messageType);
    }

    private void cancelRemoteProgress() {
        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.dismiss();
        }
        mMetaManager.setActivityNone();
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        for (String sourceKey : mSourceList) {
            mBackupModelManager.cancelDownload(sourceKey);
        }
        
        showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.RETRY_DOWNLOAD));
    }
    
    /**
     * Reports whether any selected source is syncing, stopping at the first one and showing the
     * busy toast. An empty selection gives false.
     */
    private boolean syncIsInProgress() {
        boolean bSyncInProgress = false;
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        for (String sourceKey : mSourceList) {
            bSyncInProgress = mBackupModelManager.getSyncStatus(sourceKey);
            if (bSyncInProgress) {
                LOG.f(TAG, "Previous Operation is in progress. return this operation. ");
                String serverBusyMessage = getString(R.string.server_busy_message);
                Toast.makeText(getApplicationContext(), serverBusyMessage, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return bSyncInProgress;
    }
    
    private void removeTimeoutMessages(){
        if (mRemoteTimeoutHandler.hasMessages(REMOTE_STATUS_TIMEOUT)) {
            removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        }
    }
    
    /**
     * Devices with no phone radio use Build.SERIAL; others use TelephonyManager.getDeviceId.
     */
    protected String getClientDeviceId(){
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        String clientDeviceId = null;
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            String serialNo = Build.SERIAL;
            clientDeviceId = serialNo;
        } else {
            clientDeviceId = tm.getDeviceId();
        }
        return clientDeviceId;
    }

    /**
     * Shows a single-choice list of devices with backups. The adapter is created once and reused;
     * when it has no focus yet, the current device is marked. OK switches devices only when the
     * focus moved, then reloads the map, selects all sources and rebuilds the list; Cancel and
     * Back put the marks back on the current device.
     */
    public synchronized void showSelectDeviceDialog(View v)  {
        if (mAd == null || !mAd.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.samsung_manualrestore_selectdevice);
            alert.setInverseBackgroundForced(true);

            if (mBackupDetailsList != null && !mBackupDetailsList.isEmpty()) {
                if (mAdapter == null) {
                    mAdapter = new BackupDetailListAdapter(mBackupDetailsList, ManualRestoreActivity.this);
                }
					
                if(mAdapter.getCurPosition() ==-1)
                {
                    mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                    mAdapter.setFocusPosition(mSelectedDeviceIndex);
                }

                alert.setAdapter(mAdapter, null);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         // Choosing the same device again keeps the current list and selections.
                         if (mSelectedDeviceIndex != mAdapter.getCurPosition()) {
                            mSelectedDeviceIndex = mAdapter.getCurPosition();
                         	mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();
                            mBackupDetailsMap = mBackupModelManager.getAvailableBackupsByDeviceId(mTargetDeviceId);
                            LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : " + mBackupDetailsMap.size());

                            List<String> mList = mBackupModelManager.getSourceList();
                            for(String sourceKey : mList){
                                //default set to true, since we need select all items
                                mMetaManager.setSelected(sourceKey, true,false);   
                             }
                            initView();
                         }
                    }});
                    
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
						mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
						mAdapter.setFocusPosition(mSelectedDeviceIndex);
						dialog.cancel();
					}
				});
                
                mAd = alert.create();

                // A row click moves the radio mark: the previously focused device is unchecked,
                // the tapped one checked, and the adapter redraws.
                mAd.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        RadioButton rdbtn = (RadioButton) view.getTag();
                        BackupDetails  device = (BackupDetails ) rdbtn.getTag();

                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        device.setItemChecked(true);

                        rdbtn.setChecked(true);
                        mAdapter.setFocusPosition(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                mAd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                        mAdapter.setFocusPosition(mSelectedDeviceIndex);
                        dialog.cancel();
                    }
                });
                showDialogOnActivity(mAd);
            } else {
                // Without any backup list the picker is not shown.
                Toast.makeText(getApplicationContext(),getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggles the checkbox stored as the clicked view's tag; its listener then updates the
     * selection.
     */
    public synchronized void onRestoreItemClicked(View v) {
        LOG.d(TAG,"onViewClicked : "+v);
        CheckBox chk = (CheckBox) v.getTag();

        if (chk != null) {
            chk.setChecked(!chk.isChecked());
        }
    }

    /**
     * Starts the restore only when no selected source is syncing and the network check passes;
     * startRemote then picks Wi-Fi or mobile data.
     */
    public synchronized void onRestoreClicked() {
        if (!syncIsInProgress()) {
            if (networkisAvailable(true)) {
                startRemote();
            } else {
             if (mBackupModelManager.isWiFiOnly()) {
              Toast.makeText(getApplicationContext(),
              getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)),
              Toast.LENGTH_SHORT).show();
             } else {
              Toast.makeText(getApplicationContext(),
              getString(R.string.toast_text_data_connectivity_unavaliable),
              Toast.LENGTH_SHORT).show();
             }
            }

        }
    }

    // Enables the restore button when any item is checked
    private synchronized void checkRestoreNowButton() {
    	bSelected = false;
        for (int i = 0; i < mRestoreItemList.length; i++) {
            RestoreItem item = (RestoreItem) mRestoreItemList[i];
            if (item.isChecked) { 
                bSelected = true;    
            }
        }
       	// Makes onCreateOptionsMenu run again so the restore item picks up the new bSelected.
       	invalidateOptionsMenu();
    }

    /**
     * Under the Wi-Fi-only setting only a connected Wi-Fi network counts; otherwise any connected
     * active network does. With bToast true a toast explains a missing connection.
     */
    private boolean networkisAvailable(boolean bToast) {
        boolean wifiOnly = mBackupModelManager.isWiFiOnly();
        boolean bNetConn = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(wifiOnly){
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast)
                    // show network error
                    Toast.makeText(getApplicationContext(),getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                    bNetConn = true;
            } else {
                if (bToast)
                  // show network error
                  Toast.makeText(getApplicationContext(), getString(R.string.toast_text_data_connectivity_unavaliable), Toast.LENGTH_SHORT).show();
            }
        }

        return bNetConn;
    }

    /**
     * Row state for one source: its key, display name, the last backup text and whether it is
     * checked.
     */
    static class RestoreItem {
        String sourceKey;
        String itemName;
        String lastRestoreDate;
        boolean isChecked;
        
        RestoreItem(String sourceKey, String itemName, String lastRestoreDate, boolean isChecked) {
            this.sourceKey = sourceKey;
            this.itemName = itemName;
            this.lastRestoreDate = lastRestoreDate;
            this.isChecked = isChecked;
        }
    }

    /**
     * Binds RestoreItem rows. Rows whose backup text contains never are greyed out, disabled and
     * deselected; the others follow the selection stored in MetaManager.
     */
    private class RestoreItemAdapter extends ArrayAdapter<RestoreItem> {

        private ArrayList<RestoreItem> items;

        public RestoreItemAdapter(Context context, int textViewResourceId, ArrayList<RestoreItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused; only a missing one is inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.restore_item, null);
            }
            RestoreItem item = items.get(position);
            if (item != null) {
                TextView tt = (TextView) v.findViewById(R.id.source_name);
                TextView bt = (TextView) v.findViewById(R.id.last_date);
                CheckBox chk = (CheckBox) v.findViewById(R.id.item_chkbox);
                RelativeLayout itemLayout = (RelativeLayout) v.findViewById(R.id.restore_item_layout);

                if (tt != null) {
                    tt.setText(item.itemName);
                }
                if (bt != null) {
                    bt.setText(item.lastRestoreDate);
                }
                // The checkbox ignores direct taps and is toggled by the row click handlers; the
                // tags let them find it and its item.
                chk.setClickable(false);
                chk.setTag(item);
                itemLayout.setTag(chk);
                // The listener is set before the setChecked calls below, so binding a row whose
                // check state changes also writes that state to the model and refreshes the
                // restore button.
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        RestoreItem item = (RestoreItem) buttonView.getTag();
                        item.isChecked = isChecked;
                        mBackupModelManager.setSelected(item.sourceKey, item.isChecked, false);                       
                        checkRestoreNowButton();
                    }
                });

                if(item.lastRestoreDate.contains(getString(R.string.never))){   
                    //change disable item's text color into light gray
                    chk.setChecked(false);         
                    chk.setEnabled(false);
                    v.setEnabled(false);
                    v.setClickable(false);

                    if (BackupAppUtil.getIsTablet(mContext.getResources().getConfiguration())){
                        tt.setTextColor(getResources().getColor(R.color.text_box_summary_tab));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary_tab));
                    }else {
                        tt.setTextColor(getResources().getColor(R.color.gray));
                        bt.setTextColor(getResources().getColor(R.color.gray));
                    }
                    // A source without a backup is deselected in the model even if it was selected
                    // before.
                    mBackupModelManager.setSelected(item.sourceKey, false, false);
                }
                else{                    
                    // The checkbox follows the selection stored in MetaManager rather than the
                    // item's own flag.
                    chk.setChecked(mBackupModelManager.getSelected(item.sourceKey, false));
                    chk.setEnabled(true);
                    v.setEnabled(true);
                    v.setClickable(true);

                    if (BackupAppUtil.getIsTablet(mContext.getResources().getConfiguration())){
                        tt.setTextColor(getResources().getColor(R.color.black));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary_light_theme));
                    }else {
                        tt.setTextColor(getResources().getColor(R.color.white));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary));
                    }
                }
            }
            return v;
        }

    }  

    /**
     * Tablets get the light DeviceDefault theme; other devices keep their default theme.
     */
    private void setActivityTheme() {
        if (BackupAppUtil.getIsTablet(getResources().getConfiguration())) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
    }

    /**
     * Result of the account validation started in onResume. A valid account runs onResume again,
     * now past the check if the status is VALIDATION_OK; an invalid one closes the screen.
     */
    @Override
    public void onReceiveResult(Boolean mValid) {
        
        if (mValid == true) {
            onResume();
        }
        else {
            finish();
        }
    }


}
