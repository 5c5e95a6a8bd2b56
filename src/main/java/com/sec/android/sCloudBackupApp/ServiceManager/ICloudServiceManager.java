/*
 * Contract for the cloud session manager: serviceStart and serviceEnd bracket a session, and it
 * hands out the auth, file and record managers and holds the last API and ctid values.
 * AbstractServiceManager keeps one as mCloudServiceManager.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import com.sec.android.sCloudBackupApp.Auth.AuthManager;
import com.sec.android.sCloudBackupApp.Record.KVSResponse;
import com.sec.android.sCloudBackupApp.Util.SyncException;

public interface ICloudServiceManager {

    /**
     * The values are not sequential: cleared is -1, success 0, maintenance 5 and full sync 9.
     */
    public static final int CLOUD_START_R_CLEARED = -1;
    public static final int CLOUD_START_R_SUCCESS = 0;
    public static final int CLOUD_START_R_FULLSYNC = 9;
    public static final int CLOUD_START_R_SERVER_MAINTENCE = 5;

    public KVSResponse serviceStart(String Trigger, int count) throws SyncException;

    public KVSResponse serviceEnd(boolean cleared, String result) throws SyncException;

    public AuthManager getAuthManager();

    public void setAuthManager(AuthManager authMan);

    public ORSServiceManager getFileServiceManager();

    public IRecordServiceManager getRecordServiceManager();

    public String getLastApi();

    public void setLastApi(String lastApi);

    public String getCtid();

    public void setCtid(String ctid);

}
