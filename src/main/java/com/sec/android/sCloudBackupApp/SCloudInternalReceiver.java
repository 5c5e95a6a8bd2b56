/*
 * Handles the app's own broadcasts. The auto backup alarm starts the auto backup service when an
 * account of the app's type exists and AutoBackupUtil's conditions hold. A deleted-backup
 * broadcast zeroes the stored last-backup times, and any other action is only logged.
 */
package com.sec.android.sCloudBackupApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupUtil;
import com.sec.android.sCloudBackupApp.Util.LOG;

public class SCloudInternalReceiver extends BroadcastReceiver {
    private static final String TAG = "SCloudInternalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LOG.i(TAG, "[onReceive] action Name : " + action);

        if(action.equals(BackupConstants.INTENT.AUTOBACKUP_ALARM)) {

            AccountManager am = AccountManager.get(context);
            // With no AccountManager, the alarm is dropped without any log entry.
            if (am != null) {
                Account[] accounts = am.getAccountsByType(BackupConstants.ACCOUNT_TYPE);
                if (accounts.length != 0) {
                    LOG.i(TAG, "Start AutoBackupService");
                    processAutoBackup(context);
                } else {
                    LOG.i(TAG,  "AutoBackupService not started. Not signed in to Samsung Account");
                }
            }

        } else if ("com.sec.android.sCloudBackup.BACKUP_DELETED".equals(action)) {
            LOG.i(TAG, "BACKUP_DELETED");
            processBackupDeleted(context);

        }else {
            LOG.i(TAG, "Unknwon Intent");
        }
    }

    /**
     * The alarm firing alone does not start a backup. checkAutoBackupCondition decides, and a
     * false result skips this run.
     */
    private void processAutoBackup(Context context) {
        AutoBackupUtil autoBackupUtil;
        autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();

        if (autoBackupUtil.checkAutoBackupCondition(context)) {
            LOG.i("AutoBackupReceiver",  "[processAutoBackup] Start AutoBackupService!! in the sCloudBackupReceiver!");
            autoBackupUtil.startAutoBackupService(context);
        } else {
            LOG.i(TAG,  "[processAutoBackup] checkAutoBackupCondition returns false. Skip AutoBackup. ");
        }
    }

    /**
     * Only these four timestamps are set to 0L. All other MetaManager state is kept.
     */
    private void processBackupDeleted(Context context) {
        // Reset backup timestamp
        MetaManager mMetaManager = MetaManager.create(context);
        mMetaManager.setLastBackupTimeLogs(0L);
        mMetaManager.setLastBackupTimeMMS(0L);
        mMetaManager.setLastBackupTimeSMS(0L);
        mMetaManager.setLastBackupTimeWallpaper(0L);
    }
}
