/*
 * Callback through which SyncThread reports its SYNC_ING and SYNC_END states.
 */
package com.sec.android.sCloudBackupApp.Remote;

import android.os.Message;

public interface SyncThreadResponseListener {
    public void onResponse(Message msg);
}
