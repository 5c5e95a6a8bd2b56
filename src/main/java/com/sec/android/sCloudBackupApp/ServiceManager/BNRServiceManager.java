/*
 * Builds and sends the backup, restore and session HTTP calls for one content id, reading base
 * URLs and parameter strings from the cloud manager's auth manager and storing every answer in one
 * KVSResponse per instance. Several instances coordinate through static counters, so that only one
 * of a group of parallel callers talks to the server for each shared step. serviceStart,
 * backupReady and backupClearAll count callers up and park all but the requestCount-th, which
 * sends the request and wakes the others. backupCommit, backupClearCommit and serviceEnd count
 * down, and the caller that reaches zero sends. serviceStart must run first, since it sets the
 * transaction id (ctid) used by every later URL and the maxRefCount the other gates compare
 * against.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import android.content.Context;
import android.os.Build;

import com.sec.android.sCloudBackupApp.Record.KVSResponse;
import com.sec.android.sCloudBackupApp.Record.RecordBase;
import com.sec.android.sCloudBackupApp.Record.RecordSetItem;
import com.sec.android.sCloudBackupApp.Util.AppTool;
import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;
import com.sec.android.sCloudBackupApp.Util.UriTool;

import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Service Manager Class for records
*/

public class BNRServiceManager extends AbstractServiceManager
implements IRecordServiceManager{
		
	/**
	 * Value sent in the x-sc-appid header by addHeaderForApi.
	 */
	private static final String APP_ID = "YOUR_APP_ID";	
	private static final String TAG = "BNRServiceManager";	
	
	private static final String APP_ID_HEADER = "x-sc-appid";

	/**
	 * Computed once when the class loads, from the device model and display build string.
	 */
	private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY + "; DataBackup=2.6.4.JBP_APP";
	

	/**
	 * Field initializers run after the superclass constructor, so this sees whatever mContext that
	 * constructor set. Every request in this instance overwrites this one object, so a returned
	 * response stays valid only until the next call.
	 */
	private KVSResponse mKVSResponse = new KVSResponse(mContext);
	/**
	 * Device id to restore from, set through setClientDid. When null, the restore calls use this
	 * device's own id.
	 */
	private String mReqdeviceId = null;
	/**
	 * Selectors passed to waitingServer to pick which call to repeat.
	 */
	private static final int BACKUP = 0;
	private static final int RESTORE = 1;
	private static final int DETAILS = 2;
	private static final int CLEAR = 3;
	private static final int CLEAR_COMMIT = 4;
	
	/**
	 * Group size, written by each serviceStart call and zeroed by refCountReset. While it is 0,
	 * backupReady and backupClearAll never park, because a count of 1 is not below 0.
	 */
	private static Integer maxRefCount = 0;
	/**
	 * Number of serviceStart callers so far; serviceEnd counts it back down.
	 */
	private static Integer refCountForCloud = 0;
	/**
	 * Counted up by backupReady, then set to maxRefCount by the sending caller, so that
	 * backupCommit or backupClearCommit can count it down to zero.
	 */
	private static Integer refCountForCommit = 0;
	/**
	 * Counted up by backupClearAll and zeroed only by refCountReset.
	 */
	private static Integer refCountForClear = 0;
	
	/**
	 * Waiters in serviceStart park on cloudLock. Waiters in backupReady, the commit calls and
	 * backupClearAll park on commitLock. The same two objects guard the counters (cloudLock the
	 * cloud counter, commitLock the commit and clear counters): the Integer fields themselves are
	 * replaced on every change and cannot be locked on.
	 */
	private static Object cloudLock = new Object();
	private static Object commitLock = new Object();
	
	/**
	 * Rearms the counters so that serviceEnd again needs maxRefCount calls before sending, and the
	 * next backupReady round starts from zero.
	 */
	public static void refCountResetOnSync()
	{
		synchronized (cloudLock) {
			refCountForCloud = maxRefCount;
			refCountForCommit = 0;
		}
		LOG.f(TAG, "refCountResetOnSync refCount = " + refCountForCloud +", " + refCountForCommit +", " + refCountForCommit);
	}
	/**
	 * Releases every thread parked in any gate. Each released thread returns its own cleared
	 * response.
	 */
	public static void refCountReset()
	{
		synchronized (cloudLock) {
			cloudLock.notifyAll();
		}
		synchronized (commitLock) {
			commitLock.notifyAll();
		}
	
		// The counters are zeroed only after the wake-up. refCountForCloud is left as it is,
		// because serviceEnd calls this only once that counter is already 0.
		synchronized (cloudLock) {
			refCountForCommit = 0;
			maxRefCount = 0;
			refCountForClear = 0;
		}
		LOG.f(TAG, "refCountReset refCount = " + refCountForCloud +", " + refCountForCommit +", " + refCountForCommit);
	}
	public BNRServiceManager(Context context, String cid, String clientDeviceId, ICloudServiceManager cloud) {
		super(context, cid, clientDeviceId, cloud);		
		// Gives this instance to the inherited network client as its helper, so the client can
		// reach the header and user-agent overrides at the end of the class.
		mNetClient.setServiceApiHelper(this);
	}
	
	/**
	 * Repeats the chosen call straight away, with no delay. Holding this instance's monitor, it
	 * re-enters the synchronized callers and serializes the calls that are not synchronized.
	 */
	private synchronized void waitingServer(int type) throws SyncException  {
		switch(type)
		{
		case (BACKUP):
			backupReady();
			break;
		case (RESTORE):
			restoreReady();
			break;
		case (DETAILS):
			getDetails();
			break;
		case( CLEAR):
			backupClearAll();
			break;
		case (CLEAR_COMMIT):
			backupClearCommit(); 
			break;
		}
	}
	
	/** 
	 * Prepares the server for a backup
	 * @return KVSResponse
	 **/
	public synchronized KVSResponse  backupReady() throws SyncException {
		StringBuilder requestUri;
		LOG.i(TAG, "inside backupReady()");
		
		// Gate example with maxRefCount 3: the first two callers raise the count to 1 and 2, which
		// is below 3, so they park. The third raises it to 3 and goes on to the server.
		synchronized (commitLock) {
			LOG.i(TAG, "inside backupReady() - inside commitLock");
			refCountForCommit++;
			if (refCountForCommit < maxRefCount) {
				mKVSResponse.clear();
				int cnt = refCountForCommit;
				LOG.f(TAG, "backupReady refCountForCommit = " + refCountForCommit);
				try {
					// A parked caller sends nothing. When woken, or interrupted (the interrupt
					// flag is restored), it returns this instance's just-cleared response, not the
					// leader's result.
					commitLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				LOG.f(TAG, "backupReady refCountForCommit = " + cnt + " lock released");
				return mKVSResponse;
			}
		}
		LOG.f(TAG, "backupReady!!!!!!!!!! - " + mCloudServiceManager.getCtid() + ", refCountForCommit : " + refCountForCommit);
		
		// Every request here needs the backup base URL, and a missing one ends the call with code
		// 3 before any network traffic.
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/backupready?");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);		
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("610");
		// Fills mKVSResponse with the server's answer. The code checks below read that same
		// object.
		handleRequest(1,requestUri.toString(),mKVSResponse);
		
		// BNR_SERVER_NOT_READY and BNR_SERVER_MIGRATION issue backupready again. Code 20008, code
		// 20009 and any other nonzero code end the backup with distinct SyncException codes.
		if (mKVSResponse.getResponseCode() == ServerCommonConstants.BNR_SERVER_NOT_READY)
		{
			LOG.d(TAG, "waiting server - backupReady.");
			// The recursive call raises refCountForCommit past maxRefCount (for example from 3 to
			// 4), so it is not below the limit and passes the gate. It sends backupready again.
			waitingServer(BACKUP);				
		}
		else if (mKVSResponse.getResponseCode() == ServerCommonConstants.BNR_SERVER_MIGRATION)
		{
			LOG.f(TAG, "waiting server - migration.");
			waitingServer(BACKUP);
		}
		else if (mKVSResponse.getResponseCode() == 20008)
		{
			LOG.f(TAG, "Backup is  clearing");
			throw new SyncException(14);
		}
		else if(mKVSResponse.getResponseCode() == 20009)
		{
			LOG.f(TAG, "Backup already cleared");
			throw new SyncException(13);
		}
		else if(mKVSResponse.getResponseCode() != 0)
		{		
			throw new SyncException(12);
		}
		else
		{
			LOG.f(TAG, "backupReady : " + mKVSResponse.getResponseCode());
		}
		
		synchronized (commitLock) {
			// Reached only if no exception was thrown above. On a thrown code the parked callers
			// stay parked until refCountReset wakes them.
			commitLock.notifyAll();
			LOG.f(TAG, "backupReady lock notifyAll. refCountForCommit = " + refCountForCommit);
			// Sets the counter to 3 when maxRefCount is 3, so three backupCommit or
			// backupClearCommit calls are needed, and only the one that brings it to 0 sends
			// commit.
			refCountForCommit = maxRefCount;
			LOG.f(TAG, "backupReady lock notifyAll2. refCountForCommit = " + refCountForCommit);
		}
		
		return mKVSResponse;
	}
	
	/**
	 * Holds this instance's monitor. backupClearAll calls it right after a 0 or 20051 answer to
	 * clearall, and its answer replaces that clearall answer in mKVSResponse.
	 */
	public synchronized KVSResponse  releaseCleared()  throws SyncException {
		StringBuilder requestUri;
					
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=releasecleared");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);		
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("622");
		handleRequest(0,requestUri.toString(),mKVSResponse);
		return mKVSResponse;
		
	}
	/**
	 * Uploads the given records to the backup
	 * @return KVSResponse, or null if recordList is null
	 * **/
	
	private KVSResponse backupSet(List<RecordSetItem> recordList) throws SyncException {
		
		StringBuilder requestUri;
		// A null list sends nothing and returns null. An empty list still sends a request with the
		// body "[]".
		if (recordList == null) {
			return null;
		}
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=set");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutApiParams(mCid));
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
        
		
		Iterator<RecordSetItem> recordIterator = recordList.iterator();
		RecordSetItem recordItemObject;
		JSONArray setkeys = new JSONArray();
		JSONObject insertKeyObject;
		LOG.i(TAG, "RecordDataItem Size = " + recordList.size());
		
		while (recordIterator.hasNext())
		{
			recordItemObject = recordIterator.next();
			try {
				// Each item's toJSON result is cast to JSONObject. Any JSON failure aborts the
				// whole batch with code 2 before the request is sent.
				insertKeyObject = (JSONObject)recordItemObject.toJSON();
			} catch (JSONException e) {
				LOG.f(TAG, "JSON PARSER Exception");
				throw new SyncException(2);
			}
			setkeys.put(insertKeyObject);
		}
		
		mCloudServiceManager.setLastApi("611");
		// The serialized array goes as the request body. The URL carries the content id through
		// getBackupPutApiParams(mCid).
		handleRequest(0,requestUri.toString(),mKVSResponse,setkeys.toString());
		return mKVSResponse;
	
	}
	

	/** to apply delete of records
	 * @param recordList
	 * @return KVSResponse, or null if recordList is null
	 */
	
	private KVSResponse backupDelete(List<RecordBase> recordList) throws SyncException {
		StringBuilder requestUri;
		// Same shape as backupSet, but sends the records' JSON as the list of entries to delete.
		if (recordList == null) {
			return null;
		}
		
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=delete");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutApiParams(mCid));
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
        
		
		Iterator<RecordBase> recordIterator = recordList.iterator();
		RecordBase recordItemObject;
		JSONArray deletekeys = new JSONArray();
		JSONObject insertKeyObject;
		LOG.i(TAG, "RecordDataItem Size = " + recordList.size());
		
		while (recordIterator.hasNext())
		{
			recordItemObject = recordIterator.next();
			try {
				insertKeyObject = (JSONObject)recordItemObject.toJSON();
			} catch (JSONException e) {
				LOG.f(TAG, "JSON PARSER Exception");
				throw new SyncException(2);
			}
			deletekeys.put(insertKeyObject);
		}
		
		mCloudServiceManager.setLastApi("612");
		handleRequest(0,requestUri.toString(),mKVSResponse,deletekeys.toString());
		return mKVSResponse;
	}
	
	/** 
	 * Rolls back the current backup
	 * @return KVSResponse
	 */
	public KVSResponse backupDeleteAll()  throws SyncException {
		// Sends rollback with no counter gate, so every caller sends its own request.
		StringBuilder requestUri;
        
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}	

		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=rollback");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("614");
		handleRequest(0,requestUri.toString(),mKVSResponse);		
		return mKVSResponse;
	}

	/**
	 * this API is to apply Commit 
	 * @return KVSResponse
	 * **/

	public KVSResponse  backupCommit()  throws SyncException{
		StringBuilder requestUri;
						
		// Counts down from the maxRefCount that backupReady set. Only the caller whose decrement
		// lands exactly on 0 sends. For example, with 3 the counts go 2 and 1 (those callers
		// park), then 0 (that caller sends).
		synchronized (commitLock) {
			refCountForCommit--;
			if (refCountForCommit != 0) {
				mKVSResponse.clear();
				int cnt = refCountForCommit;
				LOG.f(TAG, "backupCommit refCountForCommit = " + refCountForCommit);
				synchronized (commitLock) {
					try {
						commitLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				LOG.f(TAG, "backupCommit refCountForCommit = " + cnt + " lock released");
				return mKVSResponse;
			}
		}
		LOG.f(TAG, "backupCommit!!!!!!!!!! - " + mCloudServiceManager.getCtid() + ", refCountForCommit : " + refCountForCommit);
				
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
		
		requestUri = new StringBuilder(backupUrl);		
		requestUri.append("/bnr/?action=commit");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		// The last-API code recorded here is later put into the result parameter of serviceEnd.
		mCloudServiceManager.setLastApi("613");
		handleRequest(0,requestUri.toString(),mKVSResponse);
		// Commit's response code is not checked. The answer is handed back as it came, after the
		// parked callers are released.
		synchronized (commitLock) {
			commitLock.notifyAll();
			LOG.f(TAG, "backupCommit lock notifyAll. refCountForCommit = " + refCountForCommit);
		}
		return mKVSResponse;
	}

	/**
	 * This API is to apply clear commit.
	 * @return
	 */
	public KVSResponse backupClearCommit() throws SyncException {
				
		// Same countdown gate as backupCommit, sharing refCountForCommit. A round therefore needs
		// its callers to use commit or clearcommit.
		synchronized (commitLock) {
			refCountForCommit--;
			if (refCountForCommit != 0) {
				mKVSResponse.clear();
				int cnt = refCountForCommit;
				LOG.f(TAG, "backupClearCommit refCountForCommit = " + refCountForCommit);
				synchronized (commitLock) {
					try {
						commitLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
	
				LOG.f(TAG, "backupClearCommit refCountForCommit = " + cnt + " lock released");
				return mKVSResponse;
			}
		}
		LOG.f(TAG, "backupClearCommit!!!!!!!!!! - " + mCloudServiceManager.getCtid() + ", refCountForCommit : " + refCountForCommit);
		//API Call To Cloud 
		StringBuilder requestUri;

		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}

		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=clearcommit");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("613");
		handleRequest(0, requestUri.toString(), mKVSResponse);
		// Code 20008 issues clearcommit again through waitingServer. The counter is raised back to
		// one first, so the retry passes the gate as the last caller again. Waiters are woken only
		// after that retry returns.
		if (mKVSResponse.getResponseCode() == 20008)
		{
			LOG.f(TAG, "backupClearCommit() Backup is  in clearing");
			synchronized (commitLock) {
				refCountForCommit++;
			}
			waitingServer(CLEAR_COMMIT);				
		}
		synchronized (commitLock) {
			commitLock.notifyAll();
			LOG.f(TAG, "backupClearCommit lock notifyAll. refCountForCommit = " + refCountForCommit);
		}
		
		// Checked after the wake-up, so the parked callers are released before this caller fails
		// with code 9.
		if (mKVSResponse.getResponseCode() == 20052) {
			throw new SyncException(9);
		}
		return mKVSResponse;
		
	}

	/**
	 * this API is to clear the backup on cloud 
	 * @return KVSResponse
	 * **/

	private KVSResponse backupClear()  throws SyncException {
		// Unlike clearall, this request carries the content id through
		// getBackupPutApiParams(mCid), and it has no counter gate.
		StringBuilder requestUri;
		
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=clear");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutApiParams(mCid));
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("620");
		handleRequest(0,requestUri.toString(),mKVSResponse);
		return mKVSResponse;
	}
	public KVSResponse backupClearAll() throws SyncException {
		
		// Uses refCountForClear, separate from the commit counter, but parks on commitLock. A
		// notifyAll from any commit step therefore releases these waiters too.
		synchronized (commitLock) {
			refCountForClear++;
			if (refCountForClear < maxRefCount ) {
				mKVSResponse.clear();
				int cnt = refCountForClear;
				LOG.f(TAG, "backupReady refCountForClear = " + refCountForClear);
				synchronized (commitLock){
					try {
						commitLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				
				LOG.f(TAG, "backupClearAll refCountForClear = " + cnt + " lock released");

				return mKVSResponse;
			}
		}
		LOG.f(TAG, "backupClearAll!!!!!!!!!! - " + refCountForClear);

		StringBuilder requestUri;
				
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}
		
		requestUri = new StringBuilder(backupUrl);
		requestUri.append("/bnr/?action=clearall");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		requestUri.append(mClientDeviceId);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("621");
		handleRequest(0,requestUri.toString(),mKVSResponse);
		
		// The retry raises refCountForClear past maxRefCount, so it passes the gate and sends
		// clearall again.
		if (mKVSResponse.getResponseCode() == 20008)
		{
			LOG.f(TAG, "Backup is  in clearing");
			waitingServer(CLEAR);				
		}
		
		// A zero or 20051 answer is followed by releasecleared. That call may return 0 or 20010,
		// and anything else fails with 12. After a retry, the retry has already sent it.
		else if(mKVSResponse.getResponseCode() == 0 || mKVSResponse.getResponseCode() == 20051)
		{
			// KVSResp is the same object as mKVSResponse, so from here on the method returns the
			// releasecleared answer. Codes other than 0, 20051 and 20008 are returned without an
			// exception.
			KVSResponse KVSResp = releaseCleared();
			if(KVSResp.getResponseCode() != 0 && KVSResp.getResponseCode() != 20010)
			{		
				throw new SyncException(12);
			}	
		}
		// Reached only if nothing above threw, and only this step wakes the callers parked in the
		// clear gate.
		synchronized(commitLock){
			commitLock.notifyAll();
		}

		
		return mKVSResponse;		
	}
	
	/**
	 * Restore Ready Api
	 * @return
	 */
	public synchronized KVSResponse restoreReady()  throws SyncException {

		StringBuilder requestUri;
		//API Call To Cloud 	
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}		
							
		requestUri = new StringBuilder(backupUrl);		
		requestUri.append("/bnr/restoreready?");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupPutAPIParamsWithoutCid());
		requestUri.append("&client_did=");
		// A device id set through setClientDid makes the restore calls read another device's
		// backup. Without it they read this device's own backup.
		if ( mReqdeviceId == null ) {
			requestUri.append(mClientDeviceId);
		}else {
			requestUri.append(mReqdeviceId);
		}
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("616");
		handleRequest(1,requestUri.toString(),mKVSResponse);
		int responseCode = mKVSResponse.getResponseCode();		
		// Only BNR_SERVER_NOT_READY and BNR_SERVER_MIGRATION are retried, and every other nonzero
		// code fails with 12.
		if (responseCode == ServerCommonConstants.BNR_SERVER_NOT_READY)
		{			
			LOG.d(TAG, "waiting server - restoreReady.");
			// The retry runs at once on the same thread and overwrites mKVSResponse. A chain of
			// not-ready answers repeats the call, with no count limit.
			waitingServer(RESTORE);			
			
		}
		else if (responseCode == ServerCommonConstants.BNR_SERVER_MIGRATION)
		{
			LOG.f(TAG, "waiting server - migration.");
			waitingServer(RESTORE);
		}
		else if (responseCode != 0)
		{
			throw new SyncException(12);
		}
		return mKVSResponse;
	}

	
	/**
	 * Backup Details Api
	 * 
	 * @return
	 */
	public KVSResponse getDetails()  throws SyncException {
		StringBuilder requestUri;
        
		//API Call To Cloud 
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}				
		
		requestUri = new StringBuilder(backupUrl);		
		requestUri.append("/bnr/details?");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupGetApiParamsWithoutCid());
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("615");
		handleRequest(1,requestUri.toString(),mKVSResponse);
		// Only the not-ready code is repeated. Migration and other nonzero codes are returned to
		// the caller without an exception.
		if (mKVSResponse.getResponseCode() == ServerCommonConstants.BNR_SERVER_NOT_READY)
		{
			LOG.d(TAG, "Wating for DETAILS from server");
			waitingServer(DETAILS);
		}				
		return mKVSResponse;
	}

	/**
	 * Restore Keys Api
	 * 
	 * @return
	 */	
	private KVSResponse restoreKeys(String startKeyId, int count)  throws SyncException {
			
		StringBuilder requestUri;
		// Every page of keys first sends restoreready. Its answer in mKVSResponse is overwritten
		// by the restorekeys answer below, but its error codes still throw.
		restoreReady();
		
		
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}	
		
		requestUri = new StringBuilder(backupUrl);		
		requestUri.append("/bnr/restorekeys?");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupGetApiParams(mCid));
		requestUri.append("&client_did=");
		
		if ( mReqdeviceId == null ) {
			requestUri.append(mClientDeviceId);
		}else {
			requestUri.append(mReqdeviceId);
		}
		// start and count are appended as given, not through UriTool.addUriParameter.
		requestUri.append("&start=");
		requestUri.append(startKeyId);
		requestUri.append("&count=");
		requestUri.append(count);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("617");
		handleRequest(1,requestUri.toString(),mKVSResponse);
		return mKVSResponse;
	}
	
	/**
	 * Restore Items Api 
	 * @param keyIds
	 * @return
	 */
	private KVSResponse restoreItems(List<String> keyIds)  throws SyncException {
		StringBuilder requestUri;
		
		String backupUrl = mCloudServiceManager.getAuthManager().getBackupBaseUrl();
		if (backupUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}	
		
		requestUri = new StringBuilder(backupUrl);		
		requestUri.append("/bnr/restoreitem?");
		requestUri.append(mCloudServiceManager.getAuthManager().getBackupGetApiParams(mCid));
		requestUri.append("&client_did=");
		if ( mReqdeviceId == null ) {
			requestUri.append(mClientDeviceId);
		}else {
			requestUri.append(mReqdeviceId);
		}

		// Adds one key parameter per id, in list order. An empty list sends the request with no
		// key at all.
		for(String Key : keyIds){
			requestUri.append("&key=");
			requestUri.append(Key);
		}
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		mCloudServiceManager.setLastApi("618");
		handleRequest(1,requestUri.toString(),mKVSResponse);
		
		return mKVSResponse;
	}
	
	/**
	 * Stays in effect for every later restore call on this instance until it is set again. Setting
	 * it to null switches back to this device's id.
	 */
	public void setClientDid( String client_did) {
		mReqdeviceId = client_did;
	}
	
	
	@Override
	public KVSResponse deleteItems(List<RecordBase> recordList) throws SyncException {
		return backupDelete(recordList);
	}
	@Override
	public KVSResponse setItems(List<RecordSetItem> recordDataList) throws SyncException {
		return backupSet(recordDataList);
	}
	@Override
	public KVSResponse getItems(List<String> keyIds) throws SyncException {
		return restoreItems(keyIds);
	}
	@Override
	public KVSResponse getKeys(String startKey, int count) throws SyncException {
		return restoreKeys(startKey, count);
	}
	@Override
	public KVSResponse getUpdates(String startTimeStamp, String synckey,
			int count) throws SyncException {
		// startTimeStamp is ignored. The sync key becomes the start key of an ordinary restorekeys
		// page.
		return restoreKeys(synckey, count);
	}

	public KVSResponse serviceStart(String trigger, int requestCount)
			throws SyncException {
		
		// The requestCount given by the latest caller becomes maxRefCount. With requestCount 2,
		// the first caller parks at count 1, and the second reaches 2 and opens the session.
		synchronized (cloudLock) {
			refCountForCloud++;
			maxRefCount = requestCount;
			if (refCountForCloud < requestCount) {
				mKVSResponse.clear();
				int cnt = refCountForCloud;
				LOG.f(TAG, "serviceStart refCountForCloud = " + refCountForCloud);
				synchronized (cloudLock) {
					try {
						cloudLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				LOG.f(TAG, "serviceStart refCountForCloud = " + cnt + " lock released");
				return mKVSResponse;
			}
		}
		
		// Only the sending caller creates a new transaction id. Parked callers wake after it is
		// set, so their later URLs carry the same ctid.
		mCloudServiceManager.setCtid(AppTool.generateCTID());
		LOG.f(TAG, "serviceStart!!!!!!!!!! - " + mCloudServiceManager.getCtid() + ", refCountForCloud : " + refCountForCloud);

		StringBuilder requestUri;
		
		String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
		if (baseUrl == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}
		
		requestUri = new StringBuilder(baseUrl);		
		requestUri.append("/cloud/start?");
		requestUri.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
		UriTool.addUriParameter(requestUri, "cdid", AppTool.getClientDeviceId(mContext));
		UriTool.addUriParameter(requestUri, "did", mCloudServiceManager.getAuthManager().getDeviceID());
		UriTool.addUriParameter(requestUri, "trigger", trigger);
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());		
		mCloudServiceManager.setLastApi("811");
		handleRequest(1, requestUri.toString(), mKVSResponse);
		
		// Reached only when the start request did not throw. Otherwise the waiters stay parked
		// until refCountReset.
		synchronized (cloudLock) {
			cloudLock.notifyAll();
			LOG.f(TAG, "serviceStart lock notifyAll. refCountForCloud = " + refCountForCloud);

		}
		
		return mKVSResponse;
		
	}
	public KVSResponse serviceEnd(boolean isSuc, String msg)
			throws SyncException {
		
		// Countdown of the callers counted in by serviceStart. With 3 callers, the first two see 2
		// and 1 and return a cleared response, and the third reaches 0 and closes the session.
		synchronized (cloudLock) {
			refCountForCloud--;

			if (refCountForCloud != 0) {
				mKVSResponse.clear();
				LOG.f(TAG, "serviceEnd refCountForCloud = " + refCountForCloud);
				// A count that falls below zero is set back to 0. That caller still returns
				// without sending, because -1 is not 0.
				if(refCountForCloud < 0)
				{
					refCountForCloud = 0;
				}
				return mKVSResponse;
			}
		}

		// Wakes any callers still parked in any gate and zeroes maxRefCount before the end request
		// goes out.
		refCountReset();
		LOG.f(TAG, "serviceEnd!!!!!!!!!! - " + mCloudServiceManager.getCtid() + ", refCountForCloud : " + refCountForCloud);
	
		
		StringBuilder requestUri;
		//API Call To Cloud 
		if (mCloudServiceManager.getAuthManager() == null || mCloudServiceManager.getAuthManager().getBaseUrl() == null)
		{
			LOG.f(TAG, "There is NO Base URL.");
			throw new SyncException(3);
		}
		
		String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
		
		requestUri = new StringBuilder(baseUrl);		
		requestUri.append("/cloud/end?");
		requestUri.append(mCloudServiceManager.getAuthManager().getGetApiParams(mCid));
		UriTool.addUriParameter(requestUri, "cdid", AppTool.getClientDeviceId(mContext));
		UriTool.addUriParameter(requestUri, "did", mCloudServiceManager.getAuthManager().getDeviceID());
		UriTool.addUriParameter(requestUri, "ctid", mCloudServiceManager.getCtid());
		// Reports the last recorded API code, then "r" on success or "e" on failure, then msg.
		UriTool.addUriParameter(requestUri, "result", mCloudServiceManager.getLastApi() + (isSuc?"r":"e") + msg);		
		// The URL already holds the old ctid, so clearing it here only affects later requests.
		mCloudServiceManager.setCtid("");
		handleRequest(1,requestUri.toString(), mKVSResponse);
	
		
		
		return mKVSResponse;
	}
	


	@Override
	public void addHeaderForApi(HttpUriRequest request) {
		// Adds the application id header to the request passed in.
		request.addHeader(APP_ID_HEADER, APP_ID);
	}
	


	@Override
	public String getUserAgent() {
	
		return USER_AGENT;
	}
	@Override
	public long getServerTimeStamp() throws SyncException {
		// Always 0, with no server call.
		return 0;
	}
	
}
