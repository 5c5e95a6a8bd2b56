/*
 * Server paths and query fragments for the backup-and-restore endpoints. Paths ending in "?"
 * expect a query string after them, while those with action= already carry one. The parameter
 * fragments start with "&", so they can be appended after either form.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

public interface BNRConstants {


    public static final String BACKUP_READY = "/bnr/backupready?";
    public static final String BACKUP_SET = "/bnr/?action=set";
    public static final String RESTORE_READY = "/bnr/restoreready?";
    public static final String RESTORE_KEYS = "/bnr/restorekeys?";
    public static final String RESTORE_ITEM = "/bnr/restoreitem?";
    public static final String BACKUP_DELETE = "/bnr/?action=delete";
    public static final String BACKUP_CLEAR = "/bnr/?action=clear";
    public static final String BACKUP_CLEARALL = "/bnr/?action=clearall";
    public static final String BACKUP_CLEAR_COMMIT = "/bnr/?action=clearcommit";
    public static final String BACKUP_RELEASE_CLEARED = "/bnr/?action=releasecleared";
    public static final String BACKUP_ROLLBACK = "/bnr/?action=rollback";
    public static final String BACKUP_COMMIT = "/bnr/?action=commit";
    public static final String GET_DETAILS = "/bnr/details?";
    /**
     * Each fragment ends in "=" and needs its value appended directly after it.
     */
    public static final String COUNT_PARM = "&count=";
    public static final String START_PARM = "&start=";
    public static final String CLIENT_DID_PARM = "&client_did=";


}
