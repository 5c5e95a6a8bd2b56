/*
 * Reads account credentials from a content provider with a single ContentResolver.call and loads
 * them into the shared AuthManager singleton, which validates them. A null reply fails at once
 * with SyncException(3). cancel has nothing to stop, because the call is synchronous.
 */
package com.sec.android.sCloudBackupApp.Auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;

public class AuthControlForNewDataRelay implements IAuthControl
{
	private static final String TAG = "AuthControlForNewDataRelay";
	private static final String AUTHORITY = "com.sec.android.DataRelayProvider";
	private static final String METHOD = "getAuthInformation";
	private static final Uri RELAY_URI = Uri.parse("content://" + AUTHORITY);
	
	public void cancel()
	{
	}

	public AuthManager getAuthInformation(Context context, String C_CTIME, boolean isNeedForceTokenRefresh) throws SyncException
	{
		// C_CTIME is passed as the call's string argument, and no extras are sent.
		Bundle bundle = context.getContentResolver().call(RELAY_URI, METHOD, C_CTIME, null);
		
		AuthManager auth = AuthManager.create();
		
		// A null Bundle throws code 3, the same code AuthManager.handleResult uses for rejected
		// credentials.
		if(bundle == null) throw new SyncException(3);
		
		int status = bundle.getInt("status");
		String userId = bundle.getString("userId");
		String regId = bundle.getString("regId");
		String accessToken = bundle.getString("accessToken");
		String baseUrl = bundle.getString("baseUrl");
		String baseUrl2 = bundle.getString("baseUrl2");
		
		// The token is masked in the log; the other values are logged as they are.
		LOG.d(TAG, "AuthInformation From New DataRelay : " + status + "," + userId + "," + regId + "," + (accessToken == null ? "null" : "****") + "," + baseUrl + "," + baseUrl2);
		// This may throw SyncException(3) if status is not 0 or a required field is null. The
		// fields are stored before that check.
		auth.updateAuthInformation(status, userId, regId, accessToken, baseUrl, baseUrl2);

		return auth;
	}
}
