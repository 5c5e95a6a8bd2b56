/*
 * Callback through which a request thread reports its outcome as a Message.
 */
package com.sec.android.sCloudBackupApp.Network;

import android.os.Message;

public interface HttpClientResponseListener {
	public void onResponse(Message msg);
}
