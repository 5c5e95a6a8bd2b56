/*
 * Shared query-string fragments, each starting with "&" so it can follow existing parameters, plus
 * a JSON content type and numeric return codes from the server.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

public interface ServerCommonConstants {		
    
	// Header Parameters   
    public static final String CONTENT_TYPE_URI = "Application/JSON;charset=UTF-8";
	// Uri Parameters
	public static final String ACCESS_TOKEN_PARM = "&access_token=";
	public static final String CID_PARM = "&cid=";
	public static final String USER_ID_PARM = "&uid=";
	public static final String DEVICE_ID_PARM = "&did=";
	/**
	 * Appended before the key value by ORSServiceManager.getMetadata.
	 */
	public static final String KEY = "&key=";
	
	// API Return Codes
	public static final int BNR_SERVER_NOT_READY = 20006; // Not ready BNR server.
	public static final int BNR_SERVER_MIGRATION = 20007; // Migration
	public static final int KVS_SERVER_STORAGE_FULL = 20003;
	public static final int ORS_SERVER_STORAGE_FULL = 20004;
	
	public static final int BAD_ACCESS_TOKEN = 19008;
}
