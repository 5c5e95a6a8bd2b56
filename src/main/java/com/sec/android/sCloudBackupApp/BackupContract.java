/*
 * Groups string names for two record shapes, backup entries and progress entries, and both of them
 * inherit _id and transaction_id from BaseColumns.
 */
package com.sec.android.sCloudBackupApp;

public final class BackupContract {
    /**
     * This interface is package-private, yet its fields reach outside code through the public
     * Backup interface and ProgressColumns class that inherit them.
     */
    interface BaseColumns {
        String _ID = "_id";
        String TRANSACTION_ID = "transaction_id";
    }

    public interface Backup extends BaseColumns {
        String OPERATION = "operation";
        String KEY = "key";
        String STATUS = "status";
        String SOFTWARE_VER = "software_version";
        String ANDROID_VER = "android_version";
        String DEVICE_ID = "device_id";
        String DATE = "date";
        String NAME = "name";
    }

    public static class ProgressColumns implements BaseColumns {
        public static final String LOCAL_STATUS = "localStatus";

        public static final String LOCAL_PROGRESS = "localProgress";

        public static final String REMOTE_STATUS = "remoteStatus";

        public static final String REMOTE_PROGRESS = "remoteProgress";

        public static final String OPERATION = "operation";
    }
}
