/*
 * Runs the setup-wizard screen where the user picks a device that has cloud backups and chooses
 * which data sources to restore from it. The backup list arrives in the launching intent; the
 * first device's backups, keyed by source, become one checkable row per source, and each toggle is
 * written into BackupModelManager and decides whether Next is enabled. Next does not restore
 * anything itself: it stores the target device and an auto-restore flag in MetaManager and
 * finishes. When MetaManager reports a restore already running, the activity reattaches to
 * RestoreService through a StatusReceiver, shows one progress dialog for the download and
 * local-restore phases, and reacts to failures with retry or stop dialogs. A handler cancels the
 * download when progress stalls.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.Restore.RestoreService;
import com.sec.android.sCloudBackupApp.Util.BackupAppUtil;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements StatusReceiver.Receiver so RestoreService results reach onReceiveResult; the receiver
 * is pointed at this activity in onResume and detached in onDestroy.
 */
public class SetupWizardRestoreActivity extends Activity implements StatusReceiver.Receiver {

    private static final String TAG = "SetupWizardRestoreActivity";

    /**
     * Each product flag is computed once at class load from Build.PRODUCT by prefix or substring
     * match. Together they choose the layout in initView, the theme and transparency in
     * setActivityTheme, and the Next-arrow drawables in checkRestoreNowButton. If more than one
     * flag is true, the first matching branch of each if-else chain wins.
     */
    private static final boolean IS_DEVICE_H = (Build.PRODUCT.startsWith("hlte")
            || Build.PRODUCT.startsWith("ha3g") || Build.PRODUCT.startsWith("h3g") || Build.PRODUCT
                .contains("flteskt"));
    private static final boolean IS_DEVICE_LT03 = (Build.PRODUCT.startsWith("lt03"));
    private static final boolean IS_DEVICE_VIENNA = (Build.PRODUCT.contains("vienna"));
    private static final boolean IS_DEVICE_CANE = (Build.PRODUCT.contains("cane"));

    private static final boolean IS_DEVICE_MS01 = (Build.PRODUCT.contains("ms01"));

    /**
     * System UI visibility bits OR-ed together in setIndicatorTransparency; they are declared here
     * by value rather than referenced from View.
     */
    private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;
    private static final int SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND = 4096;

    /* Item shown in the restore list */
    static class RestoreItem {
        /**
         * initView creates one RestoreItem per source key. It holds the key, the display label,
         * the "last backup" caption and the checked state. isChecked mirrors the row's CheckBox
         * and is what checkRestoreNowButton scans.
         */
        String sourceKey;
        String itemName;
        String lastRestoreDate;
        boolean isChecked;

        RestoreItem(String sourceKey, String itemName, String lastRestoreDate,
                boolean isChecked) {
            this.sourceKey = sourceKey;
            this.itemName = itemName;
            this.lastRestoreDate = lastRestoreDate;
            this.isChecked = isChecked;
        }
    }

    /**
     * Application context. It is used for resources, system services and starting RestoreService,
     * so those calls do not depend on this activity instance.
     */
    private Context mContext = null;
    private MetaManager mMetaManager = null;
    private BackupModelManager mBackupModelManager = null;
    private StatusReceiver mStatusReceiver = null;
    private BackupDetailListAdapter mAdapter;
    /**
     * Index into mBackupDetailsList of the device being restored from. It is -1 until onCreate
     * sets it to 0, and is later changed by the device picker and by onResume.
     */
    private int mSelectedDeviceIndex = -1;
    /**
     * One progress dialog serves both the download phase and the local-restore phase.
     * createAlertDialog assigns it. onPause and the stop prompt's resume button set it to null, so
     * checkProgerssDialogAndShow builds a new one.
     */
    public ProgressDialog mDownloadRestoreProgressDialog;

    /**
     * The device-picker dialog, kept so showSelectDeviceDialog does not open a second one while it
     * is showing.
     */
    private AlertDialog mAd = null;
    /**
     * Backups of the target device keyed by source key, as returned by
     * getAvailableBackupsByDeviceId. A missing key means that source has no backup, and its row is
     * shown as never backed up.
     */
    private HashMap<String, BackupDetails> mBackupDetailsMap = null;
    private List<BackupDetails> mBackupDetailsList;
    /**
     * Parallel to the source list used in initView: entry i is the row for sourceList.get(i).
     * checkRestoreNowButton scans it, so it must be built before any checkbox change reaches that
     * method.
     */
    private RestoreItem[] mRestoreItemList = null;

    /**
     * Device ID whose backups are listed and downloaded. It is sent to RestoreService and stored
     * in MetaManager when a download starts or the restore is handed off.
     */
    private String mTargetDeviceId = null;

    private TextView mWarningTextView;

    /**
     * Set when the user declines a download retry. The LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED
     * positive action reads it, removes restored data for the selected sources, then clears it.
     */
    private boolean bRestoreFailed = false;
    /**
     * True between onResume and onPause; showDialogOnActivity and checkProgerssDialogAndShow show
     * nothing while it is false.
     */
    private boolean isActivityOn = true;
    private boolean isActivityNewTask = false;
    /**
     * Result of the last scan in checkRestoreNowButton: true when at least one row is checked.
     */
    boolean bSelected = false;

    /**
     * Binds RestoreItem rows and links each row's views through tags: restore_item_layout carries
     * its CheckBox, and the CheckBox carries its RestoreItem. Click handlers can therefore reach
     * the item from the clicked view alone.
     */
    private class RestoreItemAdapter extends ArrayAdapter<RestoreItem> {

        private ArrayList<RestoreItem> items;

        public RestoreItemAdapter(Context context, int textViewResourceId, ArrayList<RestoreItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given. Otherwise it inflates restore_item with no parent, so
            // the root's XML layout params are not applied.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.restore_item, null);
            }
            RestoreItem item = items.get(position);
            if (item != null) {
                TextView tt = (TextView) v.findViewById(R.id.source_name);
                TextView bt = (TextView) v.findViewById(R.id.last_date);
                final CheckBox chk = (CheckBox) v.findViewById(R.id.item_chkbox);
                RelativeLayout itemLayout = (RelativeLayout) v.findViewById(R.id.restore_item_layout);

                if (tt != null) {
                    tt.setText(item.itemName);
                }
                if (bt != null) {
                    bt.setText(item.lastRestoreDate);
                }
                // The checkbox ignores direct taps; row clicks in onItemClick or
                // onRestoreItemClicked toggle it in code.
                chk.setClickable(false);
                // Tags are reset on every bind because a recycled view may still carry the tags of
                // another item.
                chk.setTag(item);
                itemLayout.setTag(chk);
                // The listener is attached before setChecked below. When a recycled checkbox's
                // state differs from this item's, the listener fires for this item, writes the
                // same value back to the model, and refreshes the Next button.
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        RestoreItem item = (RestoreItem) buttonView.getTag();

                        // Each toggle goes to the RestoreItem and to BackupModelManager's
                        // selection; then checkRestoreNowButton re-evaluates whether Next can be
                        // enabled.
                        item.isChecked = isChecked;
                        mBackupModelManager.setSelected(item.sourceKey, item.isChecked, false);
                        checkRestoreNowButton();
                    }
                });

                // The caption text doubles as the no-backup marker: initView assigns exactly this
                // string when the target device has no BackupDetails for the source. Such rows are
                // forced unselected in the model and disabled, so they cannot be chosen.
                if (item.lastRestoreDate.equals(getString(R.string.last_backup) + " "
                        + getString(R.string.never))) {
                    mBackupModelManager.setSelected(item.sourceKey, false, false);
                    chk.setChecked(false);
                    chk.setEnabled(false);
                    v.setEnabled(false);
                    v.setClickable(false);
                    // Disabled rows use a gray tone, with a separate color on tablets, which run
                    // the light theme set in setActivityTheme.
                    if (BackupAppUtil.getIsTablet(mContext.getResources().getConfiguration())) {
                        tt.setTextColor(getResources().getColor(R.color.text_box_summary_tab));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary_tab));
                    } else {
                        tt.setTextColor(getResources().getColor(R.color.gray));
                        bt.setTextColor(getResources().getColor(R.color.gray));
                    }
                } else {
                    // Enabled rows show the stored checked state. Label colors differ between the
                    // light tablet theme and the phone theme.
                    chk.setChecked(item.isChecked);
                    chk.setEnabled(true);
                    v.setEnabled(true);
                    v.setClickable(true);
                    if (BackupAppUtil.getIsTablet(mContext.getResources().getConfiguration())) {
                        tt.setTextColor(getResources().getColor(R.color.black));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary_light_theme));
                    } else {
                        tt.setTextColor(getResources().getColor(R.color.white));
                        bt.setTextColor(getResources().getColor(R.color.text_box_summary));
                    }
                }
            }
            return v;
        }
    }

    /**
     * Message codes for mRemoteTimeoutHandler: REMOTE_STATUS_TIMEOUT drives the download stall
     * check, and REMOTE_BACKUP_DETAIL_NODEVICE shows a no-backup toast.
     */
    private static final int REMOTE_STATUS_TIMEOUT = 0;
    private static final int REMOTE_BACKUP_DETAIL_TIMEOUT = 1;
    private static final int REMOTE_BACKUP_DETAIL_NODEVICE = 2;

    /**
     * Stall limit of 60,000 ms without a progress update. The check runs every
     * MESSAGE_DELAYED_TIME, which is 10,000 ms.
     */
    private static final int REMOTE_PROGRESS_TIMEOUT_VALUE = 1 * 60 * 1000;
    private final long MESSAGE_DELAYED_TIME = 10 * 1000; // 10 sec

    /**
     * Time of the latest remote progress update. It is reset when the download starts and on every
     * REMOTE_UPDATED result.
     */
    private long mLastProgressUpdateTime = 0;
    /**
     * Number of selected sources with a valid transaction ID for the target device; it is the
     * divisor for progress percentages.
     */
    private int mTotalRequestCount = 0;

    /**
     * Created on the main thread, so its messages run on the UI thread and may touch dialogs and
     * toasts.
     */
    private final Handler mRemoteTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOTE_STATUS_TIMEOUT:
                    LOG.i(TAG, "REMOTE_STATUS_TIMEOUT");
                    long mCurrentTime = System.currentTimeMillis();
                    // Worked case: if the last update and the first post both happen at time T,
                    // checks run at T+10 s, T+20 s and so on. At T+60 s the gap is exactly 60,000
                    // ms, which is not greater than the limit, so cancellation first happens at
                    // T+70 s. Any progress update in between moves T forward.
                    if ((mCurrentTime - mLastProgressUpdateTime) > REMOTE_PROGRESS_TIMEOUT_VALUE) {
                        LOG.d(TAG, "[It is time to Cancel Download. Network Operation is not normal.]");
                        cancelRemoteProgress();
                    } else {
                        // Re-posts itself. The chain ends only when it cancels here, when
                        // processRemoteCompleted or processRemoteFailed removes the message, or
                        // when onDestroy clears it.
                        sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
                    }
                    break;
                // Posted from onCreate with sendEmptyMessage, so the toast appears after onCreate
                // returns.
                case REMOTE_BACKUP_DETAIL_NODEVICE:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The window feature and theme are set before super.onCreate and before any content view.
        // Requesting a feature after setContentView makes the platform throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setActivityTheme();

        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        mMetaManager = MetaManager.create(mContext);
        // The device list comes from the intent as a parcelable array list under
        // "backupDetailList". If it is missing or empty, the activity finishes with
        // RESULT_CANCELED.
        mBackupDetailsList = getIntent().getParcelableArrayListExtra("backupDetailList");

        LOG.d(TAG, "[onCreate] Acti:" + mMetaManager.getActivityStatus());

        mBackupModelManager = BackupModelManager.create(mContext);

        if (mBackupDetailsList == null || mBackupDetailsList.isEmpty()) {
            LOG.d(TAG, "onCreate: No Restore List Found in the DB");
            Toast.makeText(getApplicationContext(),
                    getString(R.string.setup_wizard_no_restore_item), Toast.LENGTH_SHORT).show();
            // finish does not leave onCreate; control still reaches the receiver creation below.
            finishThisActivity(RESULT_CANCELED);

        } else {
            // Default Device Index selected by DB
            mTargetDeviceId = getClientDeviceId();
            // The first device in the intent list is the default target, and its device ID
            // replaces the client ID computed just above.
            mSelectedDeviceIndex = 0;
            mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex).deviceID();

            LOG.d(TAG, "[processRestoreReady] mTargetDeviceId : " + mTargetDeviceId);

            mBackupDetailsMap = mBackupModelManager.getAvailableBackupsByDeviceId(mTargetDeviceId);

            // A null or empty map means the device has no backups. initView then builds no rows,
            // and only a toast is posted.
            if (mBackupDetailsMap == null || mBackupDetailsMap.size() == 0) {
                mRemoteTimeoutHandler.sendEmptyMessage(REMOTE_BACKUP_DETAIL_NODEVICE);
            }

            LOG.d(TAG, "[processRestoreReady] mBackupDetailsMap : "
                    + ((mBackupDetailsMap != null) ? mBackupDetailsMap.size() : 0));

            // For the flagged products initView sets a per-product layout itself. All other
            // products get the default setup-wizard layout here.
            if(IS_DEVICE_H || IS_DEVICE_LT03 || IS_DEVICE_VIENNA || IS_DEVICE_CANE|| IS_DEVICE_MS01){
            }else {
                setContentView(R.layout.setup_wizard_activity);
            }
            initView();
        }
        // The receiver is created once, bound to a main-thread Handler, and handed to
        // RestoreService in each service intent.
        if (mStatusReceiver == null) {
            mStatusReceiver = new StatusReceiver(new Handler());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LOG.d(TAG, "[onResume] Acti:" + mMetaManager.getActivityStatus() + ", mDownloadRestoreProgressDialog : " + ((mDownloadRestoreProgressDialog != null) ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));

        // Marked visible before any dialog is shown below, because showDialogOnActivity checks
        // this flag.
        isActivityOn = true;

        if (mStatusReceiver == null) {
            mStatusReceiver = new StatusReceiver(new Handler());
        }

        // Points the receiver at this activity so RestoreService results reach onReceiveResult.
        mStatusReceiver.setReceiver(this);

        // While MetaManager records a restore in progress, state is rebuilt from stored values
        // instead of the intent: the progress dialog, the target device from MetaManager, the full
        // backup list, and the request count.
        if (mMetaManager.isActivityRestore()) {

            checkProgerssDialogAndShow();

            mTargetDeviceId = mMetaManager.getSelectedDeviceId();
            mBackupDetailsList = mBackupModelManager.getAvailableBackups(null);

            int devicePos = 0;
            // Finds the stored device ID in the refreshed list. If it appears more than once the
            // last match wins; if it is null or absent, the previous index is kept.
            for (BackupDetails bd : mBackupDetailsList) {
                if (mTargetDeviceId != null) {
                    if (mTargetDeviceId.equals(bd.deviceID())) {
                        mSelectedDeviceIndex = devicePos;
                    }
                }
                devicePos++;
            }

            mBackupDetailsMap = mBackupModelManager.getAvailableBackupsByDeviceId(mTargetDeviceId);
            mTotalRequestCount = getRestoreItemCount();

            // Sends RestoreService an intent with service type -1, the current receiver, and no
            // target device.
            startRestoreService(-1, mStatusReceiver, null, false);
        }

        // An ACTION_VIEW launch may carry a dialog type in the "status" extra. Any value other
        // than DIALOG.NONE is built by createAlertDialog and shown.
        if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            int dialog = getIntent().getIntExtra("status", BackupConstants.DIALOG.NONE);

            if(dialog != BackupConstants.DIALOG.NONE){
                showDialogOnActivity(createAlertDialog(dialog));
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item finishes without setting a result; other items fall through to the
        // platform default.
        boolean z = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                z = super.onOptionsItemSelected(item);
                break;
        }
        return z;
    }

    /***
     * Operation Controller / UI Updater
     ***/
    private void checkProgerssDialogAndShow() {
        // Builds a dialog only when a restore is recorded as running, none exists yet, and the
        // activity is visible, so repeated progress updates do not stack dialogs.
        if (mMetaManager.isActivityRestore()
                && mDownloadRestoreProgressDialog == null
                && isActivityOn) {
            // DOWNLOAD_RESTORE_PROGRESS builds a new dialog into mDownloadRestoreProgressDialog, so the field is
            // non-null on the lines below. The null check above means a dialog that is already
            // showing is reused and not stacked.
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS));
            // The new dialog starts in the downloading state. For a local restore it is switched
            // to the restore title and message and seeded with the stored local progress; for a
            // download it gets the stored remote progress. Both values are cast to int.
            if (mMetaManager.isActivityRestoreLocal()) {
                mDownloadRestoreProgressDialog.setProgress((int) mMetaManager
                        .getLocalProgress());
                mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
                mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_restoring));
            } else if (mMetaManager.isActivityRestoreDownload()) {
                mDownloadRestoreProgressDialog.setProgress((int) mMetaManager.getRemoteProgress());
            }
        }
    }

    private void showDialogOnActivity(Dialog dialog) {
        // Null is accepted so callers can pass createAlertDialog's result directly, including the
        // null it returns for unknown types.
        if (dialog != null && isActivityOn) {
            LOG.d(TAG, "[showDialogOnActivity] Acti:" + mMetaManager.getActivityStatus() + ", dialog : " + dialog.toString());
            dialog.show();
        } else {
            LOG.d(TAG, "[showDialogOnActivity] : dialog is null or activity is off");
        }
    }


    @Override
    public void onPause() {

        super.onPause();

        LOG.d(TAG, "[onPause]  Acti:" + mMetaManager.getActivityStatus() + ", mDownloadRestoreProgressDialog : " + ((mDownloadRestoreProgressDialog != null) ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));

        // Cleared first so nothing is shown while paused. The dialog reference is then dropped, so
        // the next onResume or progress update builds a new one.
        isActivityOn = false;

        if (mDownloadRestoreProgressDialog != null) {
            mDownloadRestoreProgressDialog.dismiss();
            mDownloadRestoreProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Detaches this activity from the receiver so later results are not delivered here. Then
        // it sends RestoreService a type -1 intent carrying the detached receiver.
        if (mStatusReceiver != null) {
            mStatusReceiver.setReceiver(null);
        }

        startRestoreService(-1, mStatusReceiver, null, false);

        // Stops the stall-check chain so its handler does not run against a destroyed activity.
        removeTimeoutMessages();
    }

    private void finishThisActivity(int endStatus) {
        // The result code is set before finish so the calling activity receives it.
        setResult(endStatus);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the rows and header for the new configuration; for flagged products initView
        // also reloads their layout. Checked states are reread from BackupModelManager, so
        // selections survive the rebuild.
        initView();
    }

    /**
     * Rebuilds the screen from mBackupDetailsMap. It sets the per-product layout, creates one
     * RestoreItem per source key, binds the list, fills in the device name and backup date, and
     * refreshes Next. When the map is null or empty, only the layout step happens.
     */
    private void initView() {
        if (IS_DEVICE_H) {
            setContentView(R.layout.setup_wizard_activity_h);
        } else if (IS_DEVICE_LT03 || IS_DEVICE_VIENNA) {
            setContentView(R.layout.setup_wizard_activity_n1);
        } else if (IS_DEVICE_MS01) {
            setContentView(R.layout.setup_wizard_activity_ms01);
        } else if (IS_DEVICE_CANE) {
            setContentView(R.layout.setup_wizard_activity_cane);
        }

        LOG.i(TAG, "[initView] : " + mBackupDetailsMap + " Count : " + ((mBackupDetailsMap != null) ? mBackupDetailsMap.size() : ""));

        if (mBackupDetailsMap != null && mBackupDetailsMap.size() > 0) {

            mWarningTextView = (TextView) findViewById(R.id.backup_restore_warning_message1);
            mWarningTextView.setVisibility(View.GONE);

            // Labels and keys are read as parallel lists: entry i of getValidEntries labels
            // sourceList.get(i), so the entries array must be at least as long as the source list.
            CharSequence[] mSourceEntries = mBackupModelManager.getValidEntries();
            List<String> sourceList = mBackupModelManager.getSourceList();
            mRestoreItemList = new RestoreItem[sourceList.size()];

            ArrayList<RestoreItem> adapterList = new ArrayList<RestoreItem>();
            String itemString;
            String keyString;

            for (int i = 0; i < sourceList.size(); i++) {
                itemString = mSourceEntries[i].toString();
                // Same key as sourceList.get(i) below; toArray builds a new array on every pass.
                keyString = (String) sourceList.toArray()[i];

                // SMS and MMS get a combined label, the messages string followed by the type in
                // parentheses. LOGS and HOMESCREEN use their own string resources instead of the
                // entry label.
                if (keyString.equals("SMS")) {
                    itemString = mContext.getResources().getString(R.string.messages) +
                            " (" + mContext.getResources().getString(R.string.SMS) + ")";
                }
                if (keyString.equals("MMS")) {
                    itemString = mContext.getResources().getString(R.string.messages) +
                            " (" + mContext.getResources().getString(R.string.MMS) + ")";
                }

                if (keyString.equals("LOGS")) {
                    itemString = mContext.getResources().getString(R.string.LOGS);
                } else if (keyString.equals("HOMESCREEN")) {
                    itemString = mContext.getResources().getString(R.string.WALLPAPER);
                }

                String sourceKey = sourceList.get(i);
                BackupDetails bd = mBackupDetailsMap.get(sourceKey);

                // Default caption and state for a source with no backup on the target device; the
                // adapter recognizes exactly this caption and disables the row.
                String lastTime = getString(R.string.last_backup) + " " + getString(R.string.never);
                boolean isChecked = false;

                // With a backup, the caption shows the backup timestamp, parsed as a long and
                // formatted by MetaManager, and the checked state comes from the stored selection.
                // A non-numeric timestamp makes parseLong throw NumberFormatException.
                if (bd != null) {
                    lastTime = mContext.getString(R.string.last_backup)
                            + " "
                            + mMetaManager.getDateStringFromTimeSpan(Long.parseLong(bd
                                    .getTimestamp()));

                    isChecked = mBackupModelManager.getSelected(sourceKey, false);
                }

                mRestoreItemList[i] = new RestoreItem(sourceKey,
                        itemString,
                        lastTime,
                        isChecked);

                adapterList.add(mRestoreItemList[i]);
            }

            // adapterList holds the same objects as mRestoreItemList, so toggles made through the
            // list are seen by checkRestoreNowButton.
            RestoreItemAdapter adapter = new RestoreItemAdapter(mContext, R.layout.restore_item,
                    adapterList);

            ListView list = (ListView) findViewById(R.id.restore_item_list);
            list.setAdapter(adapter);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // A row tap takes the CheckBox from the row's tag and toggles it, unless the row is a
            // never-backed-up source. The checkbox listener then updates the model.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final CheckBox chk = (CheckBox) view.getTag();

                    if (chk != null) {
                        RestoreItem item = (RestoreItem) chk.getTag();

                        if (!item.lastRestoreDate.equals(getString(R.string.last_backup) + " "
                                + getString(R.string.never))) {
                            chk.setChecked(!chk.isChecked());
                        }
                    }

                }
            });

            TextView tvDeviceNm = (TextView) findViewById(R.id.selected_device_name);
            // The header shows the selected device's name and backup timestamp, parsed as a long
            // as for the rows.
            tvDeviceNm.setText(mBackupDetailsList.get(mSelectedDeviceIndex).deviceName());

            TextView tvBackupTime = (TextView) findViewById(R.id.selected_device_backup_date);
            tvBackupTime.setText(mMetaManager.getDateStringFromTimeSpan(Long
                    .parseLong(mBackupDetailsList.get(mSelectedDeviceIndex)
                            .getTimestamp())));

            // Sets the Next button's starting look from the newly built rows.
            checkRestoreNowButton();
        }
    }

    /***
     * Core function : To control Restore/Manual Restore Service
     */
    private void startRestoreService(int serviceType, StatusReceiver mStReceiver, String mTarget,
            boolean bCancel) {
        // Each request is an explicit intent to RestoreService with four extras: the result
        // receiver, the service type, the target device ID, and the cancel flag under
        // "operationType". It is started through the application context.
        Intent uIntentService = new Intent();
        LOG.d(TAG, "[REQUEST] Start Restore Service : Type is " + serviceType + " , Receiver : " + this);

        uIntentService.putExtra("receiver", mStReceiver);
        uIntentService.putExtra("ServiceType", serviceType);
        uIntentService.putExtra("targetDevice", mTarget);
        uIntentService.putExtra("operationType", bCancel);
        uIntentService.setClass(mContext, RestoreService.class);
        mContext.startService(uIntentService);
    }

    private void stopRestoreService() {
        // Sends only the RESTORE_STOP type and a true cancel flag, with no receiver and no target.
        Intent uIntentService = new Intent();

        // RESTORE_STOP: cancel restore
        uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.RESTORE_STOP);
        uIntentService.putExtra("operationType", true);

        uIntentService.setClass(mContext, RestoreService.class);
        mContext.startService(uIntentService);

    }

    /**
     * Operation Handlers
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        LOG.d(TAG, "[onReceiveResult] Acti:" + mMetaManager.getActivityStatus() + ", resultCode : " + resultCode);
        LOG.d(TAG, "[onReceiveResult] mDownloadRestoreProgressDialog : " + ((mDownloadRestoreProgressDialog != null) ? mDownloadRestoreProgressDialog.isShowing() : "NULL"));

        int totalProgress;
        // Dispatches service results to handlers for failure, progress and completion, separately
        // for the remote download phase and the local restore phase. Only the progress codes read
        // the "progress" int from resultData; unknown codes are ignored.
        switch (resultCode) {
            case BackupConstants.RESULT.REMOTE_FAILED:
                LOG.i(TAG, "onRemoteFailed : ");
                processRemoteFailed(false);
                break;
            case BackupConstants.RESULT.REMOTE_UPDATED:
                totalProgress = resultData.getInt("progress");
                LOG.i(TAG, "onRemoteUpdated : " + totalProgress);
                processRemoteUpdated(totalProgress);
                break;
            case BackupConstants.RESULT.REMOTE_COMPLETED:
                processRemoteCompleted();
                break;
            case BackupConstants.RESULT.LOCAL_FAILED:
                processLocalFailed();
                break;
            case BackupConstants.RESULT.LOCAL_UPDATED:
                totalProgress = resultData.getInt("progress");
                LOG.i(TAG, "onLocalUpdated : totalProgress : " + totalProgress);
                processLocalUpdated(totalProgress);
                break;
            case BackupConstants.RESULT.LOCAL_COMPLETED:
                processLocalCompleted();
                break;

        }
    }

    public void processLocalCompleted() {
        // Fills the bar before dismissing it, then ends the screen with RESULT_OK.
        if (null != mDownloadRestoreProgressDialog) {
            mDownloadRestoreProgressDialog.setProgress(100);
            mDownloadRestoreProgressDialog.dismiss();
        }

        finishThisActivity(RESULT_OK);
    }

    public void processLocalUpdated(int totalProgress) {
        // Creates the progress dialog if needed, for example after onPause dropped it.
        checkProgerssDialogAndShow();

        if (null != mDownloadRestoreProgressDialog && (mTotalRequestCount > 0)) {
            // Shown progress is the reported value divided by the request count using integer
            // division: 250 with 3 requests shows 83. The count check prevents division by zero
            // when nothing is requested.
            mDownloadRestoreProgressDialog.setProgress((int) (totalProgress / mTotalRequestCount));
        }
    }

    public void processLocalFailed() {
        if (null != mDownloadRestoreProgressDialog) {
            mDownloadRestoreProgressDialog.dismiss();
        }

        Toast.makeText(getApplicationContext(), getString(R.string.restore_failed),
                Toast.LENGTH_SHORT).show();
        // MetaManager is reset before finishing, so later launches do not treat a restore as still
        // running.
        mMetaManager.setActivityNone();

        finishThisActivity(RESULT_CANCELED);
    }

    public void processRemoteCompleted() {
        // The download has finished, so the stall check is stopped first.
        removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);

        if (null != mDownloadRestoreProgressDialog) {
            mDownloadRestoreProgressDialog.setProgress(100);
        }

        Toast.makeText(getApplicationContext(), getString(R.string.download_success),
                Toast.LENGTH_SHORT).show();
        // Moves the same dialog on to the local restore phase.
        updateRestoreLocalProgress();

    }

    private void updateRestoreLocalProgress() {
        ArrayList<String> requestList = new ArrayList<String>();

        // When requests are pending, the dialog is reset to 0 and retitled for the restore phase.
        // When there are none, only a toast is shown and the dialog is left as it is.
        if (mTotalRequestCount > 0) {
            for (String sourceKey : requestList) {
                mBackupModelManager.startProviderService(sourceKey, BackupConstants.Type.RESTORE);
            }

            if (null != mDownloadRestoreProgressDialog) {
                mDownloadRestoreProgressDialog.setProgress(0);
                mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
                mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_restoring));
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_restore_devices),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void processRemoteUpdated(int totalProgress) {
        LOG.d(TAG, "------------- processRemoteUpdated, Progress  : " + totalProgress);
        // Each update pushes the stall deadline back, because the check measures time since this
        // stamp.
        mLastProgressUpdateTime = System.currentTimeMillis();

        checkProgerssDialogAndShow();

        if (null != mDownloadRestoreProgressDialog && (mTotalRequestCount > 0)) {
            // Same integer division as in processLocalUpdated: 150 from 2 requests shows 75.
            mDownloadRestoreProgressDialog.setProgress((int) (totalProgress / mTotalRequestCount));
        }
    }

    public void processRemoteFailed(boolean bQuota) {
        // Stops the stall check, dismisses the progress dialog, clears the running state in
        // MetaManager, and cancels the download of every selected source, then offers a retry.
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

    private void readyProgressDialog() {
        // A new dialog is built each time; createAlertDialog sets its title, style and range.
        mDownloadRestoreProgressDialog = new ProgressDialog(this);
        // Although the dialog is cancelable, the key listener added in createAlertDialog consumes
        // Back, so the Cancel button is the way to end it.
        mDownloadRestoreProgressDialog.setCancelable(true);
        // Cancel stops the service first. While still downloading it ends the screen at once;
        // during the local phase it asks for confirmation through STOP_RESTORE.
        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                stopRestoreService();
                if (mMetaManager.isActivityRestoreDownload()) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.restore_cancel_toast), Toast.LENGTH_SHORT).show();
                    finishThisActivity(RESULT_CANCELED);
                } else {
                    showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.STOP_RESTORE));
                }
            }
        };

        mDownloadRestoreProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                mContext.getText(android.R.string.cancel), mCancelListener);

    }

    /*** Alerts ***/
    public Dialog createAlertDialog(int type) {

        // Builds a dialog for the given type; any type without a case returns null.
        Dialog dialog = null;
        switch (type) {
            case BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS:
                // readyProgressDialog replaces mDownloadRestoreProgressDialog, so the field and
                // the returned dialog are the same object. Horizontal style, max 100, and a null
                // number format hide the current/max count text.
                readyProgressDialog();
                mDownloadRestoreProgressDialog.setTitle(getString(R.string.restore));
                mDownloadRestoreProgressDialog.setMessage(getString(R.string.com_pop_downloading));
                mDownloadRestoreProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadRestoreProgressDialog.setMax(100);
                mDownloadRestoreProgressDialog.setProgress(0);
                mDownloadRestoreProgressDialog.setProgressNumberFormat(null);

                dialog = mDownloadRestoreProgressDialog;
                break;
            case BackupConstants.DIALOG.RETRY_DOWNLOAD:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.com_pop_downloadfail))
                        .setMessage(getString(R.string.restore_downloadfailed_description))
                        .setPositiveButton(getString(R.string.retry_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The literal code is passed to doPositiveClick, which
                                        // acts only if it equals one of that method's case
                                        // constants.
                                        doPositiveClick(getApplicationContext(), 5);
                                    }
                                })
                        .setNegativeButton(getString(R.string.later_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declining the retry marks the restore as failed, removes
                                        // restored source data, and ends the screen.
                                        doNegativeClick(BackupConstants.DIALOG.RETRY_DOWNLOAD);
                                    }
                                })
                        .create();

                break;
            case BackupConstants.DIALOG.QUOTA_FAILED:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.com_pop_downloadfail))
                        .setMessage(getString(R.string.com_pop_downloadfail_space))
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    // OK only closes the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                break;
            case BackupConstants.DIALOG.RESTORE_FAILED_DIALOG:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.restore_restorefailed_title))
                        .setMessage(getString(R.string.restore_restorefailed_description))
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Passes a literal code to doPositiveClick, matched there
                                        // against its case constants.
                                        doPositiveClick(getApplicationContext(), 9);
                                    }
                                })
                        .create();
                break;

            case BackupConstants.DIALOG.DOWNLOAD_DATA_3G:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.download_data_3g))
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Same literal-code dispatch through doPositiveClick as
                                        // the other positive buttons.
                                        doPositiveClick(getApplicationContext(), 10);

                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declining mobile data clears the running state in
                                        // MetaManager; the screen stays open.
                                        doNegativeClick(BackupConstants.DIALOG.DOWNLOAD_DATA_3G);
                                    }
                                })
                        .create();
                // hard keys stay enabled for this dialog
                return dialog;

            case BackupConstants.DIALOG.STOP_RESTORE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.stop_restoring))
                        .setMessage(getString(R.string.stop_restoring_desc))
                        .setPositiveButton(getString(R.string.samsung_stop),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Confirming the stop cancels the service, shows a toast,
                                        // and ends the screen with RESULT_CANCELED.
                                        stopRestoreService();

                                        LOG.d(TAG,
                                                "[mDownloadRestoreProgressDialog-onClick] - isActivityNewTask :"
                                                        + isActivityNewTask);

                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.restore_cancel_toast),
                                                Toast.LENGTH_SHORT).show();

                                        finishThisActivity(RESULT_CANCELED);
                                    }
                                })
                        .setNegativeButton(getString(R.string.samsung_resume),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel dismissed the progress dialog, so the resumed
                                        // restore builds and shows a new one.
                                        mDownloadRestoreProgressDialog = null;
                                        // Resume restarts a LOCAL restore for the same target with
                                        // the current receiver.
                                        startRestoreService(BackupConstants.SERVICE.ServiceType.LOCAL,
                                                mStatusReceiver,
                                                mTargetDeviceId,
                                                false);
                                    }
                                })
                        .create();
                // hard keys stay enabled for this dialog
                return dialog;

            default:
                break;
        }
        // Each dialog that reaches here consumes Back and Home key events by returning true, so it
        // can be closed only through its buttons; DOWNLOAD_DATA_3G and STOP_RESTORE return before
        // this point.
        if (dialog != null) {
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // disable hard keys
                    if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
                        return true;
                    }
                    return false;
                }
            });
        }

        return dialog;
    }

    /**
     * Positive-button actions by dialog type; codes without a case do nothing.
     */
    public void doPositiveClick(Context context, int type) {
        switch (type) {
            case BackupConstants.DIALOG.RETRY_DOWNLOAD:
                // Retry clears the failure flag and runs the network check again through
                // startRemote.
                bRestoreFailed = false;
                startRemote();
                break;
            case BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED:
                // Restored entries for the selected sources are removed only after a declined
                // retry. In every case the screen then ends with RESULT_OK.
                if (bRestoreFailed) {
                    ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);

                    for (String sourceKey : mSourceList) {
                        mBackupModelManager.removeRestoredDataFromBackupDB(sourceKey);
                    }

                    bRestoreFailed = false;
                }
                finishThisActivity(RESULT_OK);
                break;
            case BackupConstants.DIALOG.RESTORE_FAILED_DIALOG:
                // Turns off auto backup if it was on and shows a toast; the screen stays open.
                if (mMetaManager.getAutoBackupStatus()) {
                    mMetaManager.setAutoBackupStatus(false);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.autobackup_turnoff_toast), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case BackupConstants.DIALOG.DOWNLOAD_DATA_3G:
                // The user accepted mobile data, so the download starts without another network
                // check.
                startRemoteProgress();
                break;
        }
    }

    /**
     * Negative-button actions by dialog type; other types do nothing.
     */
    public void doNegativeClick(int type) {
        switch (type) {
            case BackupConstants.DIALOG.RETRY_DOWNLOAD:
                bRestoreFailed = true;
                ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
                for (String sourceKey : mSourceList) {
                    mBackupModelManager.removeRestoredSourceDataFromBackupDB(sourceKey);
                }
                finishThisActivity(RESULT_CANCELED);
                break;
            case BackupConstants.DIALOG.DOWNLOAD_DATA_3G:
                mMetaManager.setActivityNone();
                break;
            case BackupConstants.DIALOG.RETRY_BACKUPDETAIL:
                finishThisActivity(RESULT_CANCELED);
                break;
        }
    }
    /*** /Alerts ***/

    /*** UI Updater ***/
    public void startRemote() {
        // Wi-Fi is preferred and starts the download directly. A mobile-only connection first asks
        // for confirmation through DOWNLOAD_DATA_3G. With neither, a toast is shown and the
        // running state is cleared.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnected()) {
            startRemoteProgress();
        } else if (mMobile != null && mMobile.isConnected()) {
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_DATA_3G));
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_text_data_connectivity_unavaliable),
                    Toast.LENGTH_SHORT).show();
            mMetaManager.setActivityNone();
        }

    }

    private void startRemoteProgress() {
        // Recounts the requests, which also refreshes mTotalRequestCount for the progress
        // division. Nothing starts when no selected source has a transaction ID.
        int totalCount = getRestoreItemCount();

        LOG.i(TAG, "[startRemoteProgress] totalCount : " + totalCount + ", mStatusReceiver : " + mStatusReceiver);

        if (totalCount > 0) {
            startRestoreService(BackupConstants.SERVICE.ServiceType.REMOTE,
                    mStatusReceiver,
                    mTargetDeviceId,
                    false);
            // Stores the target device so onResume can find it again if the activity is recreated
            // during the download.
            mMetaManager.setSelectedDeviceId(mTargetDeviceId);
            // Order: service request, then progress dialog, then the stall clock, with the first
            // check posted 10 s later.
            showDialogOnActivity(createAlertDialog(BackupConstants.DIALOG.DOWNLOAD_RESTORE_PROGRESS));
            // The stall watchdog starts with the download.
            mLastProgressUpdateTime = System.currentTimeMillis();
            sendRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        }
    }

    /**
     * Counts selected sources with a positive transaction ID for the target device and stores the
     * count in mTotalRequestCount as a side effect. Example: four selected sources, one of which
     * returns 0, gives 3.
     */
    private int getRestoreItemCount() {
        int transactionId;
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);

        mTotalRequestCount = mSourceList.size();
        LOG.i(TAG, "[getRestoreItemCount] mTotalRequestCount : " + mTotalRequestCount);

        for (String sourceKey : mSourceList) {
            transactionId = mBackupModelManager.getTransactionId(
                    sourceKey, mTargetDeviceId);

            // Starts from the number selected and subtracts one for each source whose ID is zero
            // or negative.
            if (transactionId <= 0) {
                mTotalRequestCount--;
            }
        }

        return mTotalRequestCount;
    } /*** /UI Updater ***/

    /**
     * UI Messages Handler for Timeout
     */
    private void sendRemoteTimeoutMessage(int messageType) {

        LOG.d(TAG, "[1. sendRemoteTimeoutMessage] : " + messageType);
        // Posts one message of the given type to run MESSAGE_DELAYED_TIME, 10 s, later on the main
        // thread.
        mRemoteTimeoutHandler.sendMessageDelayed(
                mRemoteTimeoutHandler.obtainMessage(messageType),
                MESSAGE_DELAYED_TIME);
    }

    private void removeRemoteTimeoutMessage(int messageType) {
        LOG.d(TAG, "[removeRemoteTimeoutMessage]" + messageType);
        // Removes every pending message of that type from the handler's queue.
        mRemoteTimeoutHandler.removeMessages(messageType);
    }

    private void cancelRemoteProgress() {
        // Called from the stall check itself, whose branch does not re-post, so the timeout chain
        // ends here. Otherwise it follows the same steps as processRemoteFailed: dismiss, clear
        // state, cancel each selected download, offer a retry.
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

    private boolean syncIsInProgress() {
        // Returns true as soon as any selected source reports a running sync, showing one
        // server-busy toast. With no selected sources it returns false.
        boolean syncStatus = false;

        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        for (String sourceKey : mSourceList) {

            syncStatus = mBackupModelManager.getSyncStatus(sourceKey);

            if (syncStatus) {
                LOG.e(TAG, "Previous Operation is in progress. return this operation. ");
                String serverBusyMessage = getString(R.string.server_busy_message);
                Toast.makeText(getApplicationContext(), serverBusyMessage, Toast.LENGTH_SHORT)
                        .show();
                break;
            }
        }

        return syncStatus;
    }

    private void removeTimeoutMessages() {
        // Removes the stall-check message only if one is queued.
        if (mRemoteTimeoutHandler.hasMessages(REMOTE_STATUS_TIMEOUT)) {
            removeRemoteTimeoutMessage(REMOTE_STATUS_TIMEOUT);
        }
    }

    protected String getClientDeviceId() {
        String clientDeviceId;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE use the build serial; all others use the telephony
        // device ID.
        int phoneType = tm.getPhoneType();

        // A device without a phone radio uses the build serial instead.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            clientDeviceId = android.os.Build.SERIAL;
        } else {
            clientDeviceId = tm.getDeviceId();
        }

        return clientDeviceId;
    }

    public synchronized void showSelectDeviceDialog(View v) {

        // Builds the picker only when none is showing, so repeated taps do not stack dialogs. The
        // adapter is created once and kept, so the radio selection persists between openings.
        if (mAd == null || !mAd.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.samsung_manualrestore_selectdevice);
            alert.setInverseBackgroundForced(true);
            if (mBackupDetailsList == null || mBackupDetailsList.isEmpty()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.backup_not_found_before), Toast.LENGTH_SHORT).show();
            } else {
                if (mAdapter == null) {
                    mAdapter = new BackupDetailListAdapter(mBackupDetailsList, this);
                }
                // On first use the adapter has no position, shown as -1; the current device is
                // marked checked and focused.
                if (mAdapter.getCurPosition() == -1) {
                    mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                    mAdapter.setFocusPosition(mSelectedDeviceIndex);
                }
                alert.setAdapter(mAdapter, null);
                alert.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // OK applies the picked device only when it differs from the
                                // current one. The index, device ID and backup map are updated,
                                // every source is marked selected in MetaManager, and the screen
                                // is rebuilt.
                                if (mSelectedDeviceIndex != mAdapter.getCurPosition()) {

                                    mSelectedDeviceIndex = mAdapter.getCurPosition();
                                    mTargetDeviceId = mBackupDetailsList.get(mSelectedDeviceIndex)
                                            .deviceID();
                                    mBackupDetailsMap = mBackupModelManager
                                            .getAvailableBackupsByDeviceId(mTargetDeviceId);

                                    LOG.d(TAG,
                                            "[processRestoreReady] mBackupDetailsMap : "
                                                    + ((mBackupDetailsMap != null) ? mBackupDetailsMap.size() : 0));

                                    for (String sourceKey : mBackupModelManager.getSourceList()) {
                                        mMetaManager.setSelected(sourceKey, true, false);
                                    }

                                    initView();
                                }
                            }
                        }
                );
                alert.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel moves the check mark back from the picked row to the
                                // current device, so the next opening shows the real selection.
                                mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(
                                        false);
                                mBackupDetailsList.get(mSelectedDeviceIndex).setItemChecked(true);
                                mAdapter.setFocusPosition(mSelectedDeviceIndex);
                                dialog.cancel();
                            }
                        }
                );
                mAd = alert.create();
                // Replaces the item listener on the created dialog's list. It reads the
                // RadioButton from the row tag and the BackupDetails from the radio's tag, moves
                // the check from the old position to the tapped device, and refreshes the list.
                mAd.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RadioButton rdbtn = (RadioButton) view.getTag();
                        BackupDetails device = (BackupDetails) rdbtn.getTag();
                        mBackupDetailsList.get(mAdapter.getCurPosition()).setItemChecked(false);
                        device.setItemChecked(true);
                        rdbtn.setChecked(true);
                        mAdapter.setFocusPosition(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // Cancelling with Back or an outside tap restores the selection the same way the
                // Cancel button does.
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
            }
        }
    }

    /**
     * Core function for UI
     */
    public synchronized void onRestoreItemClicked(View v) {
        LOG.d(TAG, "onViewClicked : " + v);

        // Called from the layout with a row view whose tag holds the CheckBox. Toggling it fires
        // the checkbox listener, which updates the model and the Next button.
        final CheckBox chk = (CheckBox) v.getTag();

        if (chk != null) {
            chk.setChecked(!chk.isChecked());
        }
    }

    /* Next button: hands the restore over to run in the background */
    public synchronized void onSetupWizardRestoreClicked(View v) {

        if (mBackupDetailsList == null || mBackupDetailsList.isEmpty()) {
            Toast.makeText(getApplicationContext(), "No Restore Item", Toast.LENGTH_SHORT).show();
            finishThisActivity(RESULT_OK);
        }

        // Refuses while any selected source is syncing, then checks the network with the
        // Wi-Fi-only rule in networkisAvailable, which shows its own toast on failure.
        if (!syncIsInProgress()) {

            boolean bNetConn = networkisAvailable(true);
            if (bNetConn) {
                LOG.f(TAG, "Restore to be haapened in background");
                // The restore is not started here: the target device and an auto-restore flag are
                // stored in MetaManager, and the screen ends with RESULT_OK.
                mMetaManager.setSelectedDeviceId(mTargetDeviceId);
                mMetaManager.setAutoRestoreStatus(true);
                finishThisActivity(RESULT_OK);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_text_data_connectivity_unavaliable),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private synchronized void checkRestoreNowButton() {
        // Next is enabled when any row is checked, which requires mRestoreItemList to have been
        // built by initView. The disabled look is text at 0.4 alpha with a dim arrow chosen per
        // product family; the enabled look is full alpha with the normal arrow.
        bSelected = false;
        for (int i = 0; i < mRestoreItemList.length; i++) {
            final RestoreItem item = mRestoreItemList[i];

            if (item.isChecked) {
                bSelected = true;
            }
        }

        if (bSelected == false) {

            LinearLayout layout = (LinearLayout) findViewById(R.id.next_btn_area);
            layout.setEnabled(bSelected);

            TextView nextBtnText = (TextView) findViewById(R.id.next_btn_text);
            nextBtnText.setAlpha((float) 0.4);
            if (IS_DEVICE_H || IS_DEVICE_CANE || IS_DEVICE_MS01) {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_dim_h);
            } else if (IS_DEVICE_LT03 || IS_DEVICE_VIENNA) {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_dim_n1);
            } else {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_dim);
            }
        } else {

            LinearLayout layout = (LinearLayout) findViewById(R.id.next_btn_area);
            layout.setEnabled(bSelected);

            TextView nextBtnText = (TextView) findViewById(R.id.next_btn_text);
            nextBtnText.setAlpha((float) 1);
            if (IS_DEVICE_H || IS_DEVICE_CANE || IS_DEVICE_MS01) {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_arrow_h);
            } else if (IS_DEVICE_LT03 || IS_DEVICE_VIENNA) {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_arrow);
            } else {
                ImageView nextBtnArrow = (ImageView) findViewById(R.id.next_btn_arrow);
                nextBtnArrow.setImageResource(R.drawable.setupwizard_next_arrow);
            }
        }

        // Asks the framework to rebuild the options menu after the selection changes.
        invalidateOptionsMenu();
    }

    private boolean networkisAvailable(boolean bToast) {

        boolean bNetConn = false;

        // Under the Wi-Fi-only setting only a connected Wi-Fi network counts; otherwise any
        // connected active network does. bToast decides whether a failure toast is shown, and
        // ControlRegionalData picks the Wi-Fi message resource by region.
        boolean wifiOnly = mBackupModelManager.isWiFiOnly();

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (wifiOnly) {
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast) {
                    Toast.makeText(getApplicationContext(),
                            getString(ControlRegionalData.getStringIdByRegion(mContext,
                                    R.string.samsung_backup_require_wificonnection)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                bNetConn = true;
            } else {
                if (bToast) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_text_data_connectivity_unavaliable),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        return bNetConn;

    }

    private void setActivityTheme() {
        // Called before super.onCreate so the theme applies to the window. Tablets get the light
        // DeviceDefault theme and apply transparency only for LT03 products; phones apply it for
        // H, MS01 and CANE products.
        if (BackupAppUtil.getIsTablet(getResources().getConfiguration())) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);
            if (IS_DEVICE_LT03) {
                setIndicatorTransparency();
            }
        } else {
            if (IS_DEVICE_H || IS_DEVICE_MS01 || IS_DEVICE_CANE) {
                setIndicatorTransparency();
            }
        }
    }

    public synchronized void onBackClicked(View v) {
        // Finishes without setResult, so the caller receives the default RESULT_CANCELED. Skip
        // instead returns RESULT_OK without restoring anything.
        finish();
    }

    public synchronized void onSkipClicked(View v) {
        finishThisActivity(Activity.RESULT_OK);
    }

    private void setIndicatorTransparency() {
        // Sets the two declared UI flags on the decor view, then ORs FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN into the window's attribute object.
        final int visibility = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND;
        getWindow().getDecorView().setSystemUiVisibility(visibility);

        WindowManager.LayoutParams wmLp = getWindow().getAttributes();
        wmLp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    }
}
