/*
 * Holds the service managers for a backup session: always a BNR record manager, and an ORS file
 * manager only when wallpaper is supported. It also keeps the auth manager, the last API code and
 * a ctid. ORSServiceManager receives this object and reads the auth manager and ctid from it, so
 * setAuthManager must run before any of its requests build a URL.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import android.content.Context;

import com.sec.android.sCloudBackupApp.Auth.AuthManager;
import com.sec.android.sCloudBackupApp.Record.KVSResponse;
import com.sec.android.sCloudBackupApp.Util.SyncException;

/**
 * 
 * This class manages all the service level managers.<br>
 *
 */
public class SCloudBackupServiceManager implements ICloudServiceManager {

    /**
     * Static, so a ctid set through any instance is seen by all instances.
     */
    private static String SHARED_CTID;
    private String mLastApiCode;
    private IRecordServiceManager recordServiceManager;
    private ORSServiceManager fileServiceManager;
    private AuthManager mAuthManager;

    public SCloudBackupServiceManager(Context context, String GUID, String IMSI, boolean isSupportWallpaper) {
        recordServiceManager = new BNRServiceManager(context, GUID, IMSI, this);
        // Without wallpaper support getFileServiceManager returns null.
        if(isSupportWallpaper)
        	fileServiceManager = new ORSServiceManager(context, GUID ,this);
    }

    @Override
    public KVSResponse serviceStart(String syncMode, int BNRVersion)
            throws SyncException {
        // The cast holds because the constructor always creates a BNRServiceManager.
        return ((BNRServiceManager)recordServiceManager).serviceStart(syncMode, BNRVersion);
    }

    @Override
    public KVSResponse serviceEnd(boolean isSuccessEndID, String endID)
            throws SyncException {
        return ((BNRServiceManager)recordServiceManager).serviceEnd(isSuccessEndID, endID);
    }

    @Override
    public String getLastApi() {
        return mLastApiCode;
    }

    @Override
    public String getCtid() {
        return SHARED_CTID;
    }

    @Override
    public IRecordServiceManager getRecordServiceManager() {
        return recordServiceManager;
    }

    @Override
    public ORSServiceManager getFileServiceManager() {
        return fileServiceManager;
    }

    @Override
    public void setLastApi(String lastApi) {
        mLastApiCode = lastApi;
    }

    @Override
    public void setCtid(String ctid) {
        SHARED_CTID = ctid;
    }

	@Override
	public void setAuthManager(AuthManager authmanager) {
		mAuthManager = authmanager;
	}

	@Override
	public AuthManager getAuthManager() {
		return mAuthManager;
	}
}
