/*
 * Defines the app's shared constants: an account type string, timing values, and nested interfaces
 * of int codes and string keys for operations, options, statuses, results, dialogs, notifications
 * and intent names. There are no methods or state, and nested interface fields are implicitly
 * public static final, so each value is a compile-time constant.
 */
package com.sec.android.sCloudBackupApp;

public class BackupConstants {
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final int MAX_PROGRESS = 100;
    public static final int NOTIFICATION_ID = 13;
    /**
     * The product is computed in int and then widened to long: 24*60*60*1000 = 86,400,000 fits in
     * int, but 25 days written this way (2,160,000,000) would overflow before the widening.
     */
    public static final long AUTOBACKUP_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * 3*60*1000 = 180,000, which is 480 times shorter than AUTOBACKUP_INTERVAL.
     */
    public static final long AUTOBACKUP_INTERVAL_DEBUG = 3 * 60 * 1000;
    /**
     * 3,600,000; the start and restart delays are equal in this pair, but the debug pair differs,
     * at 60,000 versus 120,000.
     */
    public static final long TIME_TO_START_AUTOBACKUP = 1 * 60 * 60 * 1000;
    public static final long TIME_TO_RESTART_AUTOBACKUP = 1 * 60 * 60 * 1000;
    public static final long TIME_TO_START_AUTOBACKUP_DEBUG = 1 * 60 * 1000;
    public static final long TIME_TO_RESTART_AUTOBACKUP_DEBUG = 2 * 60 * 1000;

    /**
     * NONE is 0 here as in Option, STATUS and ServiceType, so an int left at its default reads as
     * NONE.
     */
    public interface Type {
        int NONE = 0;
        int BACKUP = 1;
        int RESTORE = 2;
        int UPLOAD = 3;
        int DELETE = 4;
        int DOWNLOAD=5;
        int AUTO_BACKUP = 6;
    }

    public interface Option {
        int NONE = 0;
        int CANCEL = 1;
        int RETRY = 2;
        int COMMIT = 3;
    }

    public interface Remote {
        String BUNDLE = "Bundle";
        String OPERATION_TYPE = "OperationType";
        String SOURCEKEY = "SourceKey";

        /**
         * Unlike the other groups, 0 here is CANCEL rather than NONE, so an unset int matches
         * CANCEL.
         */
        public interface OperationType {
            int CANCEL = 0;
            int REQUEST = 1;
            int INITBIND = 2;
            int UNBIND = 3;
        }
    }

    public interface STATUS {
        int NONE = 0;
        int FAILED = 1;
        int SUCCESS = 2;
        int START = 3;
        int PROGRESS = 4;
        int QUOTA_FAILED = 5;
        /**
         * Codes skip 6 between QUOTA_FAILED and SERVER_CLEARING.
         */
        int SERVER_CLEARING = 7;
    }

    public interface BUNDLE {
        /**
         * This key is "Operation" while Remote.OPERATION_TYPE is "OperationType", so the two
         * same-named constants are different keys and are not interchangeable.
         */
        String OPERATION_TYPE = "Operation";
        String OPERATION_OPTION_KEY = "OperationOption";
        String TRANSACTION_ID = "TransasctionID";
        String BACKUP_DEVICE_ID = "DeviceId";
        String GET_BACKUP_DETAILS = "GetbackupDetails";
        String AUTO_BACKUP = "AutoBackup";
        String FIRST_BACKUP = "FirstBackup";
    }

    public interface INTENT {
        String SYNC_BACKUP = "com.sec.android.sCloudSync.Backup";
        String ACCOUNT_REMOVED = "com.sec.android.sCloudSync.Backup.AccountRemoved";
        String ACTION_SAMSUNG_ACCOUNT_SIGN_IN = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
        String ACTION_SAMSUNG_ACCOUNT_SIGN_OUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
        String REQUEST_RESTORE = "com.sec.android.sCloudBackupApp.REQUEST_RESTORE";
        String RESTORE_READY = "com.sec.android.sCloudBackupApp.RESTORE_READY";
        String SYNC_BACKUP_REDIRECT = "com.sec.android.sCloudBackupApp.Redirect";
        String AUTOBACKUP_ALARM = "com.sec.android.SecBackupApp.AutoBackup";
        String START_AUTOBACKUP_MANAGER = "com.sec.android.SecBackupApp.AutoBackupManager.Start";
        String AUTO_BACKUP_START = "com.sec.android.sCloudBackupApp.AUTOBACKUP_NOW";
        String AUTO_BACKUP_STOP = "com.sec.android.sCloudBackupApp.AUTOBACKUP_STOP";
        String SYNC_FAILED = "com.sec.android.sCloudBackupApp.SYNC_FAILED";
        String ACTION_SETUP_WIZARD_COMPLETE = "com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE";
        String ACTION_SERVER_BUSY_FINISHED = "com.sec.android.sCloudBackupApp.ACTION_SERVER_BUSY_FINISHED";
        String DATASYNC_AUTO_BACKUP_START = "com.sec.android.sCloudDataSync.AUTOBACKUP_NOW";
        String DATASYNC_AUTO_BACKUP_STOP = "com.sec.android.sCloudDataSync.AUTOBACKUP_STOP";

        public interface EXTRAS {
            public interface KEY {
                String ENABLED = "enabled";
                String STATUS  = "status";
                String SYNC_STATE = "SyncState";
            }
            public interface VALUE {
                String RESTORE_READY = "RestoreReady";
                String SYNC_FAILED = "SyncFailed";
            }
        }
    }

    public interface SERVICE {
        String TYPE = "ServiceType";
        String REMOTETYPE = "RemoteServiceType";
        String RECEIVER = "receiver";
        String TARGET = "targetDevice";
        String OPERATION = "operationType";

        public interface ServiceType {
            int NONE = 0;
            int LOCAL = 1;
            int REMOTE = 2;
            int BACKUP_DETAIL = 3;
            int REMOVE_ACCOUNT = 4;
            int RESTORE_STOP = 5;
            int BACKUP_STOP = 6;
            int RESTORE_READY = 7;
        }
    }

    /**
     * The int codes form two parallel blocks in the same order, so each REMOTE code is its LOCAL
     * counterpart plus 5, e.g. LOCAL_FAILED 4 and REMOTE_FAILED 9.
     */
    public interface RESULT {
        int LOCAL_START = 1;
        int LOCAL_COMPLETED = 2;
        int LOCAL_UPDATED = 3;
        int LOCAL_FAILED = 4;
        int LOCAL_CANCELED = 5;
        int REMOTE_START = 6;
        int REMOTE_COMPLETED = 7;
        int REMOTE_UPDATED = 8;
        int REMOTE_FAILED = 9;
        int REMOTE_CANCELED = 10;
        int BACKUP_DETAIL_START = 11;
        int BACKUP_DETAIL_COMPLETED = 12;
        int BACKUP_DETAIL_FAILED = 13;
        int BACKUP_CANCEL_COMPLETE = 14;
        /**
         * String keys sit beside the int codes in the same interface.
         */
        String PROGRESS = "progress";
        String ISQUOTA_FAILED = "quota";
    }

    /**
     * NONE is -1 here, so 0 is a real id (AUTH_OK); ids are not in numeric order (RETRY_UPLOAD 8
     * precedes 7), and 2 and 6 are unassigned.
     */
    public interface DIALOG {
        int NONE = -1;
        int AUTH_OK = 0;
        int SHOW_PROGRESS = 1;
        int DOWNLOAD_PROGRESS = 3;
        int RESTORE_PROGRESS = 4;
        int RETRY_DOWNLOAD = 5;
        int RETRY_UPLOAD = 8;
        int LOSE_BACKUP_DATA_RESTORE_NOT_SELECTED = 7;
        int RESTORE_FAILED_DIALOG = 9;
        int DOWNLOAD_DATA_3G = 10;
        int BACKUP_NOW = 11;
        int DOWNLOAD_RESTORE_PROGRESS = 12;
        int BACKUP_FAILED = 13;
        int QUOTA_FAILED = 14;
        int RETRY_BACKUPDETAIL = 15;
        int STOP_BACKUP = 16;
        int STOP_RESTORE = 17;
        int NOT_BACKEDUP_5DAYS = 18;
        int INSUFFICIENT_SPACE = 19;
    }

    public interface NOTIFICATION {
        int BACKUP_PROGRESS = 1;
        int UPLOAD_PROGRESS = 2;
        int BACKUP_FAILED = 3;
        int UPLOAD_FAILED = 4;
        int QUOTA_FAILED = 5;
        int RESTORE_PROGRESS = 6;
        int DOWNLOAD_PROGRESS = 7;
        int RESTORE_FAILED = 8;
        int DOWNLOAD_FAILED = 9;
        int INSUFFICIENT_SPACE = 10;
    }

    public interface EmailVerification {
        /**
         * -1 stands for an unknown result, kept apart from OK 0 and NOT 1.
         */
        int VALIDATION_UNKNOWN = -1;
        int VALIDATION_OK = 0;
        int VALIDATION_NOT = 1;
    }
}
