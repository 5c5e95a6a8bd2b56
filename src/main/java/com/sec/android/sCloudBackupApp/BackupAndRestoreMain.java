/*
 * Runs a setup-wizard step where the user chooses whether to restore data from a cloud backup and
 * whether to keep automatic backup on. onCreate picks a layout by device, turns auto backup on and
 * selects every source. The two checkboxes and the source dialog then update MetaManager flags and
 * BackupModelManager selections. When Next is pressed with restore checked and a usable network,
 * it asks RestoreService for backup details through the shared StatusReceiver and shows a spinner.
 * onReceiveResult then either loads the backup list and opens SetupWizardRestoreActivity, or
 * offers a retry, and the restore screen's result finishes this activity or unchecks restore.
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.Restore.RestoreService;
import com.sec.android.sCloudBackupApp.Util.BackupAppUtil;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupAndRestoreMain extends Activity implements StatusReceiver.Receiver
{
    private static final String TAG = "RestoreBackup";
    /**
     * Computed once when the class loads from the build product name: true when it starts with any
     * of three prefixes or contains a fourth string. These device flags pick the layout and the
     * window styling.
     */
    private static final boolean IS_DEVICE_H =  Build.PRODUCT.startsWith("hlte")
            || Build.PRODUCT.startsWith("ha3g") || Build.PRODUCT.startsWith("h3g")
            || Build.PRODUCT.contains("flteskt");
    private static final boolean IS_DEVICE_LT03 = Build.PRODUCT.startsWith("lt03");
    private static final boolean IS_DEVICE_VIENNA = Build.PRODUCT.contains("vienna");
    private static final boolean IS_DEVICE_CANE = Build.PRODUCT.contains("cane");
    private static final boolean IS_DEVICE_MS01 = Build.PRODUCT.contains("ms01");
    /**
     * Application context set in onCreate and used for system services and for starting the
     * restore service, so neither may run before onCreate.
     */
    private Context mContext = null;
    CheckBox mRestoreCheckBox = null;
    CheckBox mAutoBackupCheckBox = null;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int WIFI_SETUP_ACTIVITY = 1004;
    private static final int RESULT_SETUP_WIZARD_RESTORE = 1005;
    /**
     * Created once in onCreate and reused for every backup-detail request. Its title, buttons and
     * key listener are reset on each show, and processRestoreReady replaces its dismiss listener
     * each time.
     */
    public ProgressDialog mBackupDetailProgressDialog;
    private static final int SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND = 0x1000;

    private List<BackupDetails> mBackupDetailsList = null;
    private BackupModelManager mBackupModelManager = null;
    ArrayList<String> mDeviceList = null;
    /**
     * One entry per source, in the order of getSourceResIDList. It is rebuilt each time the source
     * dialog opens, and index i is written back with setSelected(i, ...).
     */
    private boolean[] mSelectedSources = null;
    private MetaManager mMetaManager = null;
    /**
     * Passed as the third argument of setSelected when the dialog's OK is pressed. The shown code
     * only sets it to true, in onBackupClicked, so after that the dialog's OK and Cancel always
     * take their backup branches.
     */
    private boolean bBackup = false;
    /**
     * After the dialog's OK, true when at least one source was left checked.
     */
    boolean bSelected = false;
    /**
     * Created lazily in onResume and kept across resumes. It is sent to RestoreService as the
     * "receiver" extra, and requestBackupDetails attaches this activity to it so that results
     * reach onReceiveResult.
     */
    private StatusReceiver mStatusReceiver = null;
    private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 0x00000400;

    /**
     * Cleared at the start of each detail request and set by the spinner's Cancel button. The
     * dismiss listener reads it to decide whether the restore screen opens.
     */
    private boolean mBackupDetailProgressDialogCancelled = false;

    /**
     * Kept in a field so that onConfigurationChanged can attach the same listener to the checkbox
     * it re-inflates.
     */
    private CompoundButton.OnCheckedChangeListener mAutoBackupCheckedListener = null;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The action is only logged; the intent is not otherwise used.
        String action = intent.getAction();
        LOG.i(TAG, "[BackupAndRestoreMain] onNewIntent is arrived. : "+action);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Both states are read before setContentView, because re-inflating creates new checkbox
        // views that start in the layout's default state.
        boolean isRestoreChk = mRestoreCheckBox.isChecked();
        boolean isAutobackupChk = mAutoBackupCheckBox.isChecked();
         // The layout is chosen by the same device flags as in onCreate.
         if (IS_DEVICE_H) {
             setContentView(R.layout.backup_and_restore_main_h);
         } else if (IS_DEVICE_LT03 || IS_DEVICE_VIENNA) {
             setContentView(R.layout.backup_and_restore_main_n1);
         } else if (IS_DEVICE_MS01){
             setContentView(R.layout.backup_and_restore_main_ms01);
         } else if (IS_DEVICE_CANE){
             setContentView(R.layout.backup_and_restore_main_cane);
         }
        // Rebinds both checkbox fields to the new views and rebuilds the description text.
        initViews();
        // The states are restored before the listener is reattached, so these calls fire no
        // listener; the setup-wizard flag is therefore written directly on the next lines.
        mRestoreCheckBox.setChecked(isRestoreChk);
        mAutoBackupCheckBox.setChecked(isAutobackupChk);
        // The re-inflated checkbox gets the same listener, so later changes still reach the flags.
        mAutoBackupCheckBox.setOnCheckedChangeListener(mAutoBackupCheckedListener);
        mMetaManager.setAutoBackupOnFromSetupWizard(isAutobackupChk);
    }


    /**
     * The Home item is consumed and returns true with no action; every other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bItem = true;

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
            bItem = super.onOptionsItemSelected(item);
        }

        return bItem;
    }

    /* Function to show Source List */
    private void alertDialogSourceList()
    {
        // Builds a multi-choice dialog of the model's sources with every item checked at first. OK
        // writes each index back with setSelected(i, checked, bBackup). If nothing was chosen, it
        // unchecks the checkbox that opened the dialog. Cancel can turn auto backup off.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String title = getString(R.string.backup_Menu);
        alert.setTitle(title);
        List<Integer> sourceResIDList = mBackupModelManager.getSourceResIDList();
        mSelectedSources = new boolean[sourceResIDList.size()];
        CharSequence[] cs = new CharSequence [sourceResIDList.size()];
        boolean[] checkedItems = new boolean[cs.length];
        for(int i=0; i<sourceResIDList.size(); i++)
        {
            int resId = sourceResIDList.get(i);
            String itemString = getString(resId);
            // SMS and MMS labels are shown as the messages string followed by the source's own
            // label in parentheses.
            if(resId == R.string.SMS || resId == R.string.MMS)
            {
                itemString = getString(R.string.messages) + " (" + itemString + ")"  ;
            }
            cs[i] = itemString;
            // Both arrays start all true, so pressing OK without touching anything selects every
            // source.
            checkedItems[i] = true;
            mSelectedSources[i] = true;
        }
        alert.setMultiChoiceItems(cs, checkedItems, new DialogInterface.OnMultiChoiceClickListener(){
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index in cs, which has the same order as the source list and the
        // setSelected index.
        mSelectedSources[which] = isChecked;
        }
        });

        alert.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                // Reset on every OK so that an earlier dialog's result does not carry over.
                bSelected = false;
                for(int i = 0; i < mSelectedSources.length ; i++)
                {
                    if(mSelectedSources[i])
                    {
                        mBackupModelManager.setSelected(i,true,bBackup);
                        bSelected = true;
                    }
                    else
                    {
                        mBackupModelManager.setSelected(i,false,bBackup);
                    }
                }


                // From the backup path, auto backup is switched on first. If no source was chosen,
                // the block below then unchecks the box.
                if(bBackup)
                {
                    mMetaManager.setAutoBackupStatus(true); //set auto backup status true
                    mMetaManager.setAutoBackupOnFromSetupWizard(true);

                }

                if(!bSelected)
                {
                    if(bBackup)
                    {
                        // The box was checked in onBackupClicked before the dialog opened, so this
                        // change fires mAutoBackupCheckedListener, which sets both auto backup
                        // flags to false.
                        mAutoBackupCheckBox.setChecked(false);
                        mMetaManager.setAutoBackupOnFromSetupWizard(false);
                    }
                    else
                    {
                        mRestoreCheckBox.setChecked(false);
                    }
                }
            }
        });

        alert.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();

                // With bBackup true this branch always runs. Unchecking the box also fires the
                // listener, which writes the same two flags.
                if(!mRestoreCheckBox.isChecked() || bBackup)
                {
                    mAutoBackupCheckBox.setChecked(false);
                    mMetaManager.setAutoBackupStatus(false); //set auto backup status false
                    mMetaManager.setAutoBackupOnFromSetupWizard(false);
                }
            }
        });

        AlertDialog ad = alert.create();
        ad.show();
    }

    /**
     * Combines the two system UI flag constants defined above and ORs FLAG_FULLSCREEN and
     * FLAG_FORCE_NOT_FULLSCREEN into the window's attribute flags. It is reached from
     * setActivityTheme before super.onCreate.
     */
    private void setIndicatorTransparency() {
            int visibility = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND;

            getWindow().getDecorView().setSystemUiVisibility(visibility);
            WindowManager.LayoutParams wmLp = getWindow().getAttributes();
            wmLp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, and the theme is applied
        // before super.onCreate so that it takes effect on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setActivityTheme();
        super.onCreate(savedInstanceState);
        LOG.d(TAG, "[BackupAndRestoreMain][onCreate]");

        mContext = getApplicationContext();

        // Both managers must exist before initViews, which reads the valid entry values from
        // BackupModelManager.
        mMetaManager = MetaManager.create(mContext);
        mBackupModelManager = BackupModelManager.create(mContext);

        // Records this activity's state in MetaManager. processRestoreReady later sets it to none,
        // which is the state killProcess checks.
        mMetaManager.setActivityInSetupWizard();
         if(IS_DEVICE_H){
             setContentView(R.layout.backup_and_restore_main_h);
         } else if (IS_DEVICE_LT03 || IS_DEVICE_VIENNA) {
             setContentView(R.layout.backup_and_restore_main_n1);
         } else if (IS_DEVICE_MS01){
             setContentView(R.layout.backup_and_restore_main_ms01);
         } else if (IS_DEVICE_CANE){
             setContentView(R.layout.backup_and_restore_main_cane);
         } else {
             setContentView(R.layout.backup_and_restore_main);
         }
        initViews();

        // This runs before the listener is attached, so the default on-state fires nothing, and
        // the two MetaManager flags are set by hand here.
        mAutoBackupCheckBox.setChecked(true); //first time auto backup will be set true by default
        mMetaManager.setAutoBackupStatus(true);
        mMetaManager.setAutoBackupOnFromSetupWizard(true);


        // Every source starts selected for backup (third argument true), addressed by its index in
        // the source list.
        List<String> sourceList = mBackupModelManager.getSourceList();
        for(int i = 0; i < sourceList.size() ; i++) 
        {
            mBackupModelManager.setSelected(i,true,true);
        }

        // The assignment inside the argument stores the listener for onConfigurationChanged. The
        // listener mirrors the checkbox into both the auto backup status and the setup-wizard
        // flag.
        mAutoBackupCheckBox.setOnCheckedChangeListener(mAutoBackupCheckedListener = new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // set autobackup status in autobackup preference
                        mMetaManager.setAutoBackupStatus(true); // set auto backup status true
                        mMetaManager.setAutoBackupOnFromSetupWizard(true);
                    } else {
                        // set autobackup status in autobackup preference
                        mMetaManager.setAutoBackupStatus(false); // set auto backup status false
                        mMetaManager.setAutoBackupOnFromSetupWizard(false);
                    }
                }
        });

        // Built with the activity context; showBackupDetailProgressDialog configures it before
        // each use.
        mBackupDetailProgressDialog = new ProgressDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver survives pause and resume, so the same instance stays attached to any
        // running request.
        if (mStatusReceiver == null)
        {
            mStatusReceiver = new StatusReceiver(new Handler());
        }

        // Each resume sends the restore service a request with type -1, a null target and cancel
        // false, passing the shared receiver.
        startRestoreService(-1, mStatusReceiver,null,false);

        updateScreen();
    }

    private void updateScreen() {
    }

    @Override
    public void onPause() {
        LOG.i(TAG, "onPause...");
        super.onPause();
    }

    @Override
    public void onStop() {
        LOG.i(TAG, "onStop...");
        super.onStop();
    }

    /**
     * Ends this app's own process, but only when MetaManager reports that no activity state is
     * set.
     */
    private void killProcess() {
        if (mMetaManager.isActivityNone()) {
            LOG.i(TAG, "KILL THIS PROCESS !!!!");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Callers pass RESULT_OK, 0, or the code returned by the restore screen.
     */
    private void finishBackupAndRestore(int endStatus){
        setResult(endStatus);
        finish();
    }

    /**
     * Tablets get the light device-default theme, and only LT03 tablets also get transparent
     * system bars. On other devices only the H, MS01 and CANE flags get the transparent bars, and
     * their theme is left unchanged.
     */
    private void setActivityTheme() {
        if (BackupAppUtil.getIsTablet(getResources().getConfiguration())) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);
            if (IS_DEVICE_LT03) {
                setIndicatorTransparency();
            }
        } else if (IS_DEVICE_H || IS_DEVICE_MS01 || IS_DEVICE_CANE) {
            setIndicatorTransparency();
        }
    }

    /**
     * A device whose phone type is none reports Build.SERIAL. Any other device reports
     * TelephonyManager.getDeviceId.
     */
    protected String getClientDeviceId() {

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        String clientDeviceId;
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            clientDeviceId = Build.SERIAL;
        } else {
            clientDeviceId = tm.getDeviceId();
        }
        return clientDeviceId;
    }

    private void initViews(){

        // Called from both onCreate and onConfigurationChanged, so these fields always point at
        // the views of the current layout.
        mRestoreCheckBox = (CheckBox) findViewById(R.id.restore_check_box);
        mAutoBackupCheckBox = (CheckBox) findViewById(R.id.backup_check_box);
        TextView contentView = (TextView) findViewById(R.id.initial_description_textview);
        String items = "";
        String resId= "";

        // Each check below replaces the whole description string rather than removing one item, so
        // the last matching check decides. For example, if both LOGS and MMS are missing, the
        // branch for both wins.
        CharSequence[] entries = mBackupModelManager.getValidEntryValues();
        List<CharSequence> itemArr = Arrays.asList(entries);

        // Default case: all four items are listed when the model offers both LOGS and MMS.
        items = getString(R.string.logs_new) + ", " + getString(R.string.SMS) + ", " + getString(R.string.MMS) + ", " + getString(R.string.current_wallpaper);

        if(!itemArr.contains("MMS")){
            items = getString(R.string.logs_new) + ", " + getString(R.string.SMS) + ", "  + getString(R.string.current_wallpaper);
        }

        if(!itemArr.contains("LOGS")){
            items = getString(R.string.SMS) + ", " + getString(R.string.MMS) + ", "  + getString(R.string.current_wallpaper);
        }

        if(!itemArr.contains("LOGS") && !itemArr.contains("MMS")){
            items = getString(R.string.SMS) + ", "  + getString(R.string.current_wallpaper);
        }
        // A model offering only HOMESCREEN overrides the branch above. For example, entries
        // [HOMESCREEN] lack both LOGS and MMS, which would give SMS plus wallpaper, but this check
        // leaves only the wallpaper label.
        if (itemArr.size() == 1 && itemArr.get(0).equals("HOMESCREEN")) {
            items = getString(R.string.current_wallpaper);
        }
        // The chosen item list is substituted into the description's format string.
        resId = getString(R.string.samsung_backup_restore_initial_description_all_new,items);
            contentView.setText(resId);
    }

    /**
     * Only flips the checkbox. The restore choice is read later when Next is pressed.
     */
    public synchronized void onRestoreClicked(View v) {
        if (mRestoreCheckBox.isChecked()) {
             mRestoreCheckBox.setChecked(false);
        }else {
            mRestoreCheckBox.setChecked(true);
        }
    }

    private void requestBackupDetails()
    {
        // Does nothing but show a toast when any selected source is still syncing. Otherwise it
        // marks the download state, clears the cancel flag, shows the spinner and starts a
        // BACKUP_DETAIL request.
        if(syncIsInProgress(true) != true){// getting backup list
            mMetaManager.setActivityDownload();
            mBackupDetailProgressDialogCancelled = false;
            showBackupDetailProgressDialog();

            // The activity is attached before the service starts, so the start, completed and
            // failed results reach onReceiveResult.
            if(mStatusReceiver != null)
                mStatusReceiver.setReceiver(this);

            startRestoreService(BackupConstants.SERVICE.ServiceType.BACKUP_DETAIL, mStatusReceiver, null, false);
        }
    }

    private boolean syncIsInProgress(boolean bToast){
        // Checks the list returned by getSelectedList(false) and stops at the first source whose
        // sync status is true. An empty list gives false.
        ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
        boolean syncStatus = false;

        for(String sourceKey : mSourceList){
            syncStatus = mBackupModelManager.getSyncStatus(sourceKey);
            if(syncStatus){
                break;
            }
        }

        if(syncStatus){
            LOG.f(TAG, "Previous Operation is in progress. Skip this operation. ");
            LOG.e(TAG,"Previous Operation is in progress. return this operation. ");

            String serverBusyMessage = "";
            serverBusyMessage = getString(R.string.server_busy_message);

            // The toast appears only when asked for; the log lines are written either way.
            if(bToast){
                Toast.makeText(getApplicationContext(), serverBusyMessage, Toast.LENGTH_SHORT).show();
            }
        }

        return syncStatus;
    }
    /**
     * Packs the receiver, the service type, the target device and the cancel flag into extras
     * under fixed keys, then starts RestoreService from the application context.
     */
    private void startRestoreService(int serviceType, StatusReceiver mStReceiver, String mTarget, boolean bCancel)
    {
        Intent uIntentService = new Intent();
        LOG.f(TAG,"[REQUEST] Start Restore Service : Type is "+ serviceType);
        uIntentService.putExtra("receiver", mStReceiver);
        uIntentService.putExtra("ServiceType", serviceType);
        uIntentService.putExtra("targetDevice", mTarget);
        uIntentService.putExtra("operationType", bCancel);

        uIntentService.setClass(mContext, RestoreService.class);
        mContext.startService(uIntentService);
    }

    private void showBackupDetailProgressDialog()
    {

        // The dialog is reused, so title, message, style, Cancel button and key listener are set
        // again on each call.
        mBackupDetailProgressDialog.setTitle(getString(R.string.downloading_text));
        mBackupDetailProgressDialog.setMessage(getString(R.string.getting_restore_list_text));
        mBackupDetailProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which){
            // Cancel unchecks restore, asks the service to cancel BACKUP_DETAIL, and sets the flag that
            // stops the dismiss listener in processRestoreReady from opening the restore screen.
            mRestoreCheckBox.setChecked(false);
            startRestoreService(BackupConstants.SERVICE.ServiceType.BACKUP_DETAIL, mStatusReceiver,null,true);
            mBackupDetailProgressDialogCancelled = true;
             }


         };
        // setButton replaces whatever negative-button listener an earlier call installed.
        mBackupDetailProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
               mContext.getText(android.R.string.cancel), mCancelListener);

        mBackupDetailProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // HOME is consumed while the spinner shows; every other key returns false and gets
                // the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_HOME)
                {
                    return true;
                }
                return false;
            }
        });

        mBackupDetailProgressDialog.show();
    }

    /**
     * Only LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED (continue without restoring) and RETRY_BACKUPDETAIL
     * (restore failed, retry) are built. Any other type returns null, so callers must pass one of
     * these two.
     */
    public Dialog createAlertDialog(int dialogType){
        AlertDialog alertDialog = null;
        switch(dialogType){
           case BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED:
            alertDialog = new AlertDialog.Builder(this)
                             .setTitle(getString(R.string.back_up_without_restoring))
                             .setMessage(getString(R.string.restore_before_backup))
                             .setPositiveButton(getString(R.string.continue_setup),new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                       doPositiveClick(getApplicationContext(), 7);
                                 }
                             })
                             .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                       // doNegativeClick has no branch for this type, so Cancel
                                       // here only closes the dialog.
                                       doNegativeClick(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED);
                                 }
                             })
                             .create();
            break;
           case BackupConstants.DIALOG.RETRY_BACKUPDETAIL:
            alertDialog =  new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.restore_failed_title))
                                .setMessage(getString(R.string.retry_restore))
                                .setPositiveButton(getString(R.string.retry_text),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                          doPositiveClick(getApplicationContext(), 15);
                                    }
                                })
                                .setNegativeButton(getString(R.string.later_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                          doNegativeClick(BackupConstants.DIALOG.RETRY_BACKUPDETAIL);
                                    }
                                })
                                .create();
            break;
        default:
            break;
        }
        return alertDialog;
    }

    /**
     * RETRY_BACKUPDETAIL starts a fresh detail request, and LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED
     * finishes with RESULT_OK. Any other type does nothing.
     */
    public void doPositiveClick(Context context, int type){
        if(type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL){
            requestBackupDetails();
        }else if(type == BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED){
            finishBackupAndRestore(RESULT_OK);
    }

    }
    /**
     * Only RETRY_BACKUPDETAIL unchecks restore; every other type leaves the screen as it is.
     */
    public void doNegativeClick(int type){
        if(type == BackupConstants.DIALOG.RETRY_BACKUPDETAIL){
            mRestoreCheckBox.setChecked(false);
        }
    }


    /**
     * Toggles auto backup. Turning it off fires the listener, which clears both flags, and then
     * marks each of LOGS, SMS, MMS and HOMESCREEN the model offers as selected for backup. Turning
     * it on fires the listener, which sets both flags, then sets bBackup and opens the source
     * dialog.
     */
    public synchronized void onBackupClicked(View v) {

        CharSequence[] entries = mBackupModelManager.getValidEntryValues();
        List<CharSequence> itemArr = Arrays.asList(entries);

        if(mAutoBackupCheckBox.isChecked()){
            mAutoBackupCheckBox.setChecked(false);
            mMetaManager.setAutoBackupOnFromSetupWizard(false);
            if(itemArr.contains("LOGS")){
                mBackupModelManager.setSelected("LOGS",true,true);
             }
            if(itemArr.contains("SMS")){
                mBackupModelManager.setSelected("SMS",true,true);
            }
            if(itemArr.contains("MMS")){
                mBackupModelManager.setSelected("MMS",true,true);
            }
            if(itemArr.contains("HOMESCREEN")){
                mBackupModelManager.setSelected("HOMESCREEN",true,true);
            }
         } else {
            mAutoBackupCheckBox.setChecked(true);
            mMetaManager.setAutoBackupOnFromSetupWizard(true);
            bBackup = true;
            alertDialogSourceList();
        }
    }
    public void onNextClicked(View v){
            // With auto backup on, the home screen is deselected for backup before leaving this
            // step.
            if(mAutoBackupCheckBox.isChecked()){
            CharSequence[] entries = mBackupModelManager.getValidEntryValues();
            if (Arrays.asList(entries).contains("HOMESCREEN")) {
               mBackupModelManager.setSelected("HOMESCREEN",false,true);
        }
            }
        if (mRestoreCheckBox.isChecked()) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A request goes out when Wi-Fi is connected, or when mobile data is connected and the
            // model is not Wi-Fi-only. For example, mobile connected with isWiFiOnly true falls
            // through to the Wi-Fi picker.
            if( (uWifi != null && uWifi.isConnected()) ||
                (  uMobile != null && uMobile.isConnected() && !mBackupModelManager.isWiFiOnly()) )
            {
                requestBackupDetails();
            }
            else {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                // Turns Wi-Fi on, shows a toast that depends on the Wi-Fi-only setting, and opens
                // the system Wi-Fi picker. Its result is handled under WIFI_SETUP_ACTIVITY in
                // onActivityResult.
                wifiManager.setWifiEnabled(true);
                if (mBackupModelManager.isWiFiOnly())
                {
                    Toast.makeText(getApplicationContext(),
                        getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_text_data_connectivity_unavaliable),
                        Toast.LENGTH_SHORT)
                        .show();
                }
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_back_text", "");
                intent.putExtra("extra_prefs_show_skip", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                intent.putExtra("show_dialog_once", true);

                startActivityForResult(intent, WIFI_SETUP_ACTIVITY);

            }
        }
        else if(mAutoBackupCheckBox.isChecked()){
            createAlertDialog(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED).show();
        }
        else {
            LOG.d(TAG,
                    "[onNextClicked] RESULT_OK... -1 returned. ");
            // Neither option is chosen: both auto backup flags are cleared before finishing with
            // RESULT_OK.
            mMetaManager.setAutoBackupStatus(false);
            mMetaManager.setAutoBackupOnFromSetupWizard(false);
            finishBackupAndRestore(RESULT_OK);
        }
    }

        /**
         * Follows the same steps as onNextClicked, but is synchronized on the activity.
         */
        public synchronized void onNextButtonClicked(View v) {
        if (mAutoBackupCheckBox.isChecked()) {
            CharSequence[] entries = mBackupModelManager.getValidEntryValues();
            if (Arrays.asList(entries).contains("HOMESCREEN"))
            {
                mBackupModelManager.setSelected("HOMESCREEN", false, true);
            }
        }
        if (mRestoreCheckBox.isChecked()) {

                      ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if((uWifi != null && uWifi.isConnected()) ||
                (  uMobile != null && uMobile.isConnected() && !mBackupModelManager.isWiFiOnly()) )
            {
                requestBackupDetails();
            }
            else {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                if (mBackupModelManager.isWiFiOnly())
                {
                    Toast.makeText(getApplicationContext(),
                        getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_text_data_connectivity_unavaliable),
                        Toast.LENGTH_SHORT)
                        .show();
                }
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_back_text", "");
                intent.putExtra("extra_prefs_show_skip", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                intent.putExtra("show_dialog_once", true);

                startActivityForResult(intent, WIFI_SETUP_ACTIVITY);

                }
        }
        else if(mAutoBackupCheckBox.isChecked()){
            createAlertDialog(BackupConstants.DIALOG.LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED).show();
        }
        else
        {
              LOG.d(TAG,
                      "[onNextClicked] RESULT_OK... -1 returned. ");
              mMetaManager.setAutoBackupStatus(false);
              mMetaManager.setAutoBackupOnFromSetupWizard(false);
              finishBackupAndRestore(RESULT_OK);
        }
    }

    /**
     * Finishes with result code 0, the value of RESULT_CANCELED.
     */
    public synchronized void onBackClicked(View v) {
        LOG.i(TAG, "[onBackClicked] RESULT_BACK... 0 returned. ");
        finishBackupAndRestore(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The Wi-Fi picker's resultCode is ignored; connectivity is checked again directly with
        // the same rule as Next.
        switch (requestCode) {
            case WIFI_SETUP_ACTIVITY:
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if((uWifi != null && uWifi.isConnected()) ||
                    ( uMobile != null && uMobile.isConnected() && !mBackupModelManager.isWiFiOnly()))
                {
                    requestBackupDetails();
                } else {
                // Still offline, so restore is unchecked and the next Next press goes straight on
                // without it.
                mRestoreCheckBox.setChecked(false);
                if (mBackupModelManager.isWiFiOnly())
                {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(ControlRegionalData.getStringIdByRegion(mContext,
                            R.string.samsung_backup_require_wificonnection)), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_text_data_connectivity_unavaliable),
                        Toast.LENGTH_SHORT)
                        .show();
                }
                }
                break;
            // RESULT_OK from the restore screen is passed straight up as this activity's result. A
            // cancel unchecks restore, and any other code leaves the screen as it is.
            case RESULT_SETUP_WIZARD_RESTORE:
                if(resultCode == RESULT_OK){
                    finishBackupAndRestore(resultCode);
                } else if(resultCode == RESULT_CANCELED){
                    mRestoreCheckBox.setChecked(false);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Called through StatusReceiver once this activity is attached to it in requestBackupDetails.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Other codes are ignored.
        switch (resultCode){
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
        }
    }

    private void processRestoreReady(){
        LOG.d(TAG, "[processRestoreReady]");

        // Clears the download state set by requestBackupDetails.
        mMetaManager.setActivityNone();

        // The backup list is read on a worker thread. Each mDeviceList entry is the device name,
        // an underscore and the device id, so name Tab and id 42 give Tab_42.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDeviceList = new ArrayList<String>();

                // When the result is null or empty only a warning is logged, and that same list is
                // later handed to the restore screen.
                mBackupDetailsList = mBackupModelManager.getAvailableBackups(null);
                if(null != mBackupDetailsList && !mBackupDetailsList.isEmpty()){
                    int devicePos = 0;
                for(BackupDetails bd : mBackupDetailsList){
                    mDeviceList.add(bd.deviceName()+"_"+bd.deviceID());
                    devicePos++;
                }
                }else{
                    Log.w(TAG, "onCreate: No Restore List Found in the DB");
                }


                // The listener is installed before dismiss so that this dismiss triggers it. The
                // restore screen opens only for this dialog and only when the user did not press
                // Cancel.
                mBackupDetailProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog){
                        if(dialog.equals(mBackupDetailProgressDialog) &&
                            !mBackupDetailProgressDialogCancelled) {
                            startRestoreActivity();
                        }
                    }
                });

                mBackupDetailProgressDialog.dismiss();
            }
        }).start();
    }

    private void processSyncFailed(){
        LOG.d(TAG,"[processSyncFailed]");

        // Only acts while the spinner is still showing, so after a user cancel no retry dialog
        // appears.
        if(mBackupDetailProgressDialog.isShowing()){
            mBackupDetailProgressDialog.dismiss();
            createAlertDialog(BackupConstants.DIALOG.RETRY_BACKUPDETAIL).show(); // restore failed
        }
    }

    private void startRestoreActivity(){
        Intent intent = new Intent(this, SetupWizardRestoreActivity.class);
        Bundle b = new Bundle();
        // The cast requires getAvailableBackups to have returned an ArrayList; any other List type
        // throws ClassCastException here.
        b.putParcelableArrayList("backupDetailList", (ArrayList<? extends Parcelable>) mBackupDetailsList);
        intent.putExtras(b);
        startActivityForResult(intent,RESULT_SETUP_WIZARD_RESTORE);
    }
}
