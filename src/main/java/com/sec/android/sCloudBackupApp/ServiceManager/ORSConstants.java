/*
 * Constants for the object-storage endpoints: the /ors base path, action query strings and their
 * parameter fragments, and the Accept header that AbstractServiceManager sends for request type 5.
 * ERROR holds integer codes named for folder and file conditions.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

public interface ORSConstants {

    public static final String ORS = "/ors";
    /**
     * Each action begins with "?", so it follows ORS directly; for example, ORS + UPLOAD_FILE
     * gives "/ors?action=upload", and the "&" fragments come after that.
     */
    public static final String CREATE_FOLDER = "?action=create";
    public static final String DELETE_FILE = "?action=delete";
    public static final String UPLOAD_FILE = "?action=upload";
    public static final String DOWNLOAD_FILE = "?action=download";
    public static final String GETMETADATA = "?action=get";
    public static final String FOLDER_NAME = "&folder_name="; 
    public static final String FILE_NAME = "&file_name=";
    public static final String FILE_TIMESTAMP = "&timestamp=";
    public static final String METADATA = "metadata";
    public static final String BOUNDARY = "AaB03x";
    public final static String METADATA_HEADER_NAME = "Accept";
    public final static String METADATA_HEADER_VALUE = "application/json";
     public interface ERROR {
        public static final int FOLDER_ALREADY_EXISTS = 31000;
        public static final int FILE_NOT_EXISTS = 32002;
        public static final int FOLDER_NOT_EXISTS = 32000;
        public static final int RESOURCE_NOT_EXISTS = 32006;
    }
}
