/*
 * Reacts to system and account broadcasts for backup and restore. Sign-out cancels work through
 * BackupService, clears MetaManager state, resets the source selection and stops the auto backup
 * manager. Sign-in starts that manager if auto backup is enabled. Boot restarts auto backup when
 * an account exists, then either resumes a pending auto or manual restore or cancels an unfinished
 * backup or upload. Battery broadcasts only set MetaManager's battery flag, and a connectivity
 * change starts a manual restore only after the boot path had to turn Wi-Fi on.
 */
package com.sec.android.sCloudBackupApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupUtil;
import com.sec.android.sCloudBackupApp.Restore.RestoreService;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;

public class SCloudBackupReceiver extends BroadcastReceiver {
    private static final String TAG = "SCloudBackupReceiver";
    private MetaManager mMetaManager;
    /**
     * Set only by the boot flow when it turns Wi-Fi on, and read by a later CONNECTIVITY_CHANGE.
     * Static, because each broadcast reaches a new instance of a manifest receiver.
     */
    private static boolean networkConnCallback = false;
    /**
     * Overwritten on each onReceive call. Handlers receive either this field or the context
     * argument, and both refer to the same object.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mContext = context;

        // Set here for every action, and processStartAutoRestore reads this field rather than
        // creating its own.
        mMetaManager = MetaManager.create(context);

        LOG.i(TAG, "[onReceive] action Name : " + action);

        if (action.equals(BackupConstants.INTENT.ACTION_SAMSUNG_ACCOUNT_SIGN_OUT)) {
            processAccountRemoveAction(context);
            handleAutoBackup(mContext, false);

        } else if (action.equals(BackupConstants.INTENT.ACTION_SAMSUNG_ACCOUNT_SIGN_IN)) {
            handleAutoBackup(mContext, true);

        } else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            processBootCompleteAction(context);

        } else if(action.equals(Intent.ACTION_BATTERY_OKAY)) {
            mMetaManager.setBatteryOk(true);
        } else if(action.equals(Intent.ACTION_BATTERY_LOW)) {
            mMetaManager.setBatteryOk(false);
        } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Acts on the first connectivity broadcast after the flag is set, without checking
            // whether a network is up. The flag is then cleared, so later changes are ignored.
            if(networkConnCallback) {
                processNetworkConnectivityAction(context);
                networkConnCallback = false;
            }
        } else if(action.equals(BackupConstants.INTENT.ACTION_SETUP_WIZARD_COMPLETE)) {
            LOG.f(TAG, "setup wizard completed, start restore and AutoBackup");
            processStartAutoRestore(mContext);
        }
    }

    /**
     * Starts a remote restore when Wi-Fi is connected, or when mobile data is connected and the
     * app is not limited to Wi-Fi. Otherwise it turns auto restore off and shows a toast, so the
     * next boot does not retry it.
     */
    private void processStartAutoRestore(Context context) {

        LOG.i(TAG, "[processStartAutoRestore]");

        MetaManager metaManager = MetaManager.create(context);
        BackupModelManager mBackupModelManager = BackupModelManager.create(context);

        // Returns when no device is selected or auto restore is off: the setup wizard's restore
        // page sets both.
        if(0 == metaManager.getSelectedDeviceId().compareTo("") || !metaManager.getAutoRestoreStatus())
            return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo uWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo uMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if((uWifi != null && uWifi.isConnected()) ||
                (mBackupModelManager.isWiFiOnly() == false && uMobile != null && uMobile.isConnected())) {
            LOG.i(TAG, "[processStartAutoRestore][startRestore]");
            startAutoRestore(context);
        } else {
            mMetaManager.setAutoRestoreStatus(false);

            Toast.makeText(
                    context.getApplicationContext(),
                    context.getString(
                            ControlRegionalData.getStringIdByRegion(context,
                                    R.string.samsung_backup_require_wificonnection)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the selected device ID as targetDevice to RestoreService, with the service type fixed
     * to REMOTE whatever the stored activity status is.
     */
    private void startAutoRestore(Context context) {
        LOG.i(TAG, "[startRestore]  ");

        MetaManager metaManager = MetaManager.create(context);

        String target = metaManager.getSelectedDeviceId();
        Intent uIntentService = new Intent();
        // download restore
        uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.REMOTE);
        uIntentService.putExtra("targetDevice", target);
        uIntentService.setClass(context, RestoreService.class);
        context.startService(uIntentService);
    }

    /**
     * The cancel request is only queued to BackupService before MetaManager is cleared and the
     * selection is reset with setSelectedAll, so the stored state is wiped whether or not the
     * service has run yet.
     */
    private void processAccountRemoveAction(Context context) {
        LOG.i(TAG, "Account Removed...");

        Intent uIntentService = new Intent();
        // cancel backup
        uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.REMOVE_ACCOUNT);
        uIntentService.setClass(context, BackupService.class);
        context.startService(uIntentService);

        MetaManager metaManager = MetaManager.create(context);
        metaManager.clear();

        BackupModelManager mBackupModelManager = BackupModelManager.create(context);
        mBackupModelManager.setSelectedAll(true, true);
    }

    private void processNetworkConnectivityAction(Context context) {
        startManualRestore(context);
    }

    /**
     * Picks REMOTE or LOCAL from the stored activity status. With neither, the intent carries no
     * ServiceType extra, but RestoreService is still started and ManualRestoreActivity is still
     * opened.
     */
    private void startManualRestore(Context context) {
        LOG.i(TAG, "[startManualRestore]  ");

        MetaManager metaManager = MetaManager.create(context);

        String target = metaManager.getSelectedDeviceId();
        Intent uIntentService = new Intent();
        int activityStatus = metaManager.getActivityStatus();

        if (metaManager.isActivityRestoreDownload(activityStatus)) {
            // download restore
            uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.REMOTE);

        } else if (metaManager.isActivityRestoreLocal(activityStatus)) {
            // local restore
            uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.LOCAL);
        }

        uIntentService.putExtra("targetDevice", target);
        uIntentService.setClass(context, RestoreService.class);
        context.startService(uIntentService);

        Intent intent = new Intent(context, ManualRestoreActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's non-activity
        // context. The same name is also sent as a boolean extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FLAG_ACTIVITY_NEW_TASK", true);
        context.startActivity(intent);
    }

    /**
     * Auto backup is restarted first when any account of the app's type exists. This happens
     * independently of the three exclusive branches that follow.
     */
    private void processBootCompleteAction(Context context) {
        MetaManager metaManager = MetaManager.create(context);
        BackupModelManager mBackupModelManager = BackupModelManager.create(context);
        int activityStatus = metaManager.getActivityStatus();

        Account[] accounts = AccountManager.get(context).getAccountsByType(BackupConstants.ACCOUNT_TYPE);

        if (accounts.length != 0 ){
            LOG.f(TAG, "Account exist, Start AutoBackup Manager");
            handleAutoBackup(context, true);
        }

        // Pending auto restore means auto restore is enabled and a device is selected.
        if(metaManager.getAutoRestoreStatus() && 0 != metaManager.getSelectedDeviceId().compareTo("") ) {
            LOG.f(TAG, "[processBootCompleteAction] processStartAutoRestore");

            processStartAutoRestore(context);

        } else if(!metaManager.getAutoRestoreStatus() && (metaManager.isActivityRestoreDownload(activityStatus)
                    || metaManager.isActivityRestoreLocal(activityStatus) ) ) {

            // Pending manual restore means a download or local restore activity with auto restore
            // off. With a usable network it starts now. Otherwise Wi-Fi is turned on and
            // networkConnCallback is set, so the next CONNECTIVITY_ACTION broadcast starts it.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo uWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo uMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if((uWifi != null && uWifi.isConnected()) ||
                    (mBackupModelManager.isWiFiOnly() == false &&
                    uMobile != null &&
                    uMobile.isConnected())) {
                startManualRestore(context);
            } else {

                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wm.setWifiEnabled(true);
                networkConnCallback = true;

                Toast.makeText(
                        context.getApplicationContext(),
                        context.getString(
                                ControlRegionalData.getStringIdByRegion(context,
                                        R.string.samsung_backup_require_wificonnection)),
                        Toast.LENGTH_SHORT).show();
            }
        } else if(metaManager.getRemoteProgress()!=0 || metaManager.isActivityBackup() || metaManager.isActivityUpload()) {

            // With no restore pending, a nonzero remote progress or a backup or upload activity is
            // treated as unfinished: uploads are cancelled for every selected source, and the
            // progress and activity are reset.
            LOG.i(TAG, "ACTION_BOOT_COMPLETED is arrived. ");

            ArrayList <String> mSourceKeyList = mBackupModelManager.getSelectedList(true);
            metaManager.setRemoteProgress(0);

            for(String sourceKey : mSourceKeyList) {
                mBackupModelManager.cancelUpload(sourceKey);
            }

            metaManager.setActivityNone();
        }

    }

    /**
     * With accountExist, the manager starts only if auto backup is enabled in MetaManager. Without
     * it, the manager is stopped unconditionally.
     */
    private void handleAutoBackup(Context context, boolean accountExist) {
        MetaManager metaManager = MetaManager.create(context);
        AutoBackupUtil autoBackupUtil;

        if (accountExist) {
            if (metaManager.getAutoBackupStatus()) {
                LOG.f(TAG, "AutoBackupStatus is set as true. Start Auto Backup Manager");
                autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
                autoBackupUtil.startAutoBackupManager(context);
            } else {
                LOG.i(TAG, "AutoBackupStatus is set as false.");
            }
        } else {
            LOG.f(TAG, "Stop Auto Backup Manager");
            autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
            autoBackupUtil.stopAutoBackupManager(context);
        }
    }
}
