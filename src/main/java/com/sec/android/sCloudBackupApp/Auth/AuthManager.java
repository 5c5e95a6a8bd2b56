/*
 * Process-wide store for the credentials and base URL, obtained through create().
 * updateAuthInformation stores the raw values, builds query-string fragments from them, copies the
 * same values into the backup fields, and then validates. Getters return these fragments, some
 * with "&cid=" appended. For example, userId "u1", token "t", regId "d" give get params
 * "&uid=u1&access_token=t" and put params "&uid=u1&access_token=t&did=d".
 */
package com.sec.android.sCloudBackupApp.Auth;

import android.content.Context;

import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;
import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;

public final class AuthManager 
{
	private static final String TAG = "AuthManager";
	
	/**
	 * Created lazily by create(). All callers share this one instance.
	 */
	private static AuthManager sAuthManager = null;
	
	private String mUserId = null;
	private String mAccessToken = null;
	private String mRegistrationID = null;	
	private String mBaseUrlPrimary = null;
	private String mGetAPIparms = null;
	private String mPutAPIparms = null;
	
	private String mBackupBaseUrlPrimary = null;
	private String mBackupGetAPIparms = null;
	private String mBackupPutAPIparms = null;
	
	private static final int INFO_OK = 0;
	
	private AuthManager()
	{
	}
	
	/**
	 * Clears every stored value. The plain getters then return null, and the cid getters start
	 * with the text "null".
	 */
	public void accountRemoved(Context context)
	{
		mUserId = null;
		mAccessToken = null;
		mRegistrationID = null;	
		mBaseUrlPrimary = null;
		mGetAPIparms = null;
		mPutAPIparms = null;
		
		mBackupBaseUrlPrimary = null;
		mBackupGetAPIparms = null;
		mBackupPutAPIparms = null;
		
	}
	
	public static synchronized AuthManager create()
	{
		if(sAuthManager == null)
		{
			sAuthManager = new AuthManager();
		}
		
		return sAuthManager;
	}
	
	public String getGetApiParams(String cid)
	{
		// Example: with get params "&uid=u1&access_token=t", getGetApiParams("c") returns
		// "&uid=u1&access_token=t&cid=c".
		return mGetAPIparms + "&cid=" + cid;
	}
	
	public String getPutApiParams(String cid)
	{
		return mPutAPIparms + "&cid=" + cid;
	}
	
	public String getGetApiParamsWithoutCid()
	{
		return mGetAPIparms;
	}
	
	public String getPutAPIParamsWithoutCid()
	{
		return mPutAPIparms;
	}
	
	public String getBackupGetApiParams(String cid)
	{
		return mBackupGetAPIparms + "&cid=" + cid;
	}
	
	public String getBackupPutApiParams(String cid)
	{
		return mBackupPutAPIparms + "&cid=" + cid;
	}
	
	public String getBackupGetApiParamsWithoutCid()
	{
		return mBackupGetAPIparms;
	}
	
	public String getBackupPutAPIParamsWithoutCid()
	{
		return mBackupPutAPIparms;
	}		
	
	public String getBackupBaseUrl()
	{
		return mBackupBaseUrlPrimary;
	}
	
	public String getBaseUrl()
	{
		return mBaseUrlPrimary;
	}
	
	public String getDeviceID()
	{
		return mRegistrationID;
	}
	
	public synchronized void updateAuthInformation(int status, String userId, String regId, String accessToken, String baseUrl, String baseUrl2) throws SyncException
	{
		LOG.f(TAG, "getAuthInformation : STATUS = " + status);
		
		mBaseUrlPrimary = baseUrl;
		mAccessToken = accessToken;
		mUserId = userId;
		mRegistrationID = regId;
		// A null userId or token becomes the text "null" here. These strings are built before
		// validation.
		mGetAPIparms = "&uid=" + mUserId + "&access_token=" + mAccessToken;
		mPutAPIparms = mGetAPIparms + "&did=" + mRegistrationID;

		// The backup fields mirror the primary ones. baseUrl2 is accepted but not stored.
		mBackupBaseUrlPrimary = baseUrl;
		mBackupGetAPIparms = mGetAPIparms;
		mBackupPutAPIparms = mPutAPIparms;
		
		// Validation runs after every field has been assigned, so a failed update still replaces
		// the stored values.
		handleResult(status);
	}
	
	public synchronized void updateAuthInformation(AuthInformation auth) throws SyncException
	{
		updateAuthInformation(auth.status, auth.userId, auth.regId, auth.accessToken, auth.baseUrl, auth.baseUrl2);
	}
	
	private void handleResult(int status) throws SyncException
	{
		// Status must be INFO_OK (0), and userId, regId, token and base URL must all be non-null.
		// Either failure throws code 3.
		if(status != INFO_OK)
			throw new SyncException(3);
		else if(mUserId == null || mRegistrationID == null || mAccessToken == null || mBaseUrlPrimary == null)
			throw new SyncException(3);
	}
}
