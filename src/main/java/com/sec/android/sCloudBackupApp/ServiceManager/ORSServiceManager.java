/*
 * Sends file-storage requests under the "/ors" path of the auth manager's base URL: upload a file
 * or byte array with JSON metadata, download to a file or memory buffer, create a folder, delete,
 * and read metadata. Each public call checks the base URL, appends the put-API parameters and
 * ctid, records an API code on the parent manager, and hands the request to the inherited
 * handleRequest together with the one shared mORSMetaResponse. Transfer progress becomes whole
 * percentages against totals held in WallpaperBackupSyncAdapter and is written to a content
 * provider row keyed by the current transaction id. updateVariable resets the counters and cancel
 * flag between transfers.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Adapters.WallpaperBackupSyncAdapter;
import com.sec.android.sCloudBackupApp.Network.NetworkResponse;
import com.sec.android.sCloudBackupApp.Record.ORSResponse;
import com.sec.android.sCloudBackupApp.Record.RecordORSItem;
import com.sec.android.sCloudBackupApp.Util.FileTool;
import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;
import com.sec.android.sCloudBackupApp.Util.UriTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ORSServiceManager extends AbstractServiceManager implements IPDMServiceApiHelper
{
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String APP_ID_HEADER = "x-sc-appid";
	private static final String TAG = "ORSServiceManager";
	/**
	 * Built once at class load from the device model and build display string plus a fixed app
	 * suffix, and returned by getUserAgent.
	 */
	private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY + "; DataBackup=2.6.4" + "." + "JBP" + "_APP";
	/**
	 * Holds the downloaded bytes when downloadFile writes to a byte array; stays null until then
	 * and keeps the last such download afterwards.
	 */
	private byte[] mFileBuffer = null;
	/**
	 * Running byte count for in-memory downloads; only updateVariable resets it, so without a
	 * reset a second download starts its percentage from the first one's total.
	 */
	private long mDownloadedSize;
	/**
	 * Static so the static publishprogress can reach it; each new instance overwrites it for all
	 * instances.
	 */
	private static Context mContext;
	/**
	 * Static and shared by all instances; set by calcel and cleared only by updateVariable.
	 */
	private static boolean mIsSyncCanceled;
	private long mUploadedSize;
	/**
	 * Last percentage published, shared by upload and download, so the same value is not written
	 * twice in a row.
	 */
	private long mLastProgress;
	/**
	 * Reused by every request method and returned from each, so a caller holding an earlier result
	 * sees it overwritten by the next call.
	 */
	ORSResponse mORSMetaResponse = new ORSResponse();
	/**
	 * Call before a new transfer so percentages start from zero and progress is published again
	 * after a cancel.
	 */
	public void updateVariable()
	{
		mIsSyncCanceled = false;
		mLastProgress =0L;
		mDownloadedSize = 0;
		mUploadedSize = 0L;
	}
	public ORSServiceManager(Context context, String cid, ICloudServiceManager parentNode) {
		super(context, cid, parentNode);
		// Registers this instance as the network client's API helper, giving the client access to
		// addHeaderForApi and getUserAgent.
		mNetClient.setServiceApiHelper(this);
		mContext = context;
	}	
   
	/**
	 * Uploads one file with its metadata records as a multipart body. A null record list returns
	 * null before the base URL is even checked. is_Body chooses between streaming the file at path
	 * FileURI and sending the in-memory wallpaperarr under FileName.
	 */
	public ORSResponse uploadFile(List<RecordORSItem> RecordItemORSObjectList, String FileName,
        	String fileTimeStamp, String ServerFilePath, String FileURI,
        	boolean is_Body,byte[] wallpaperarr) throws SyncException {
        
        if (RecordItemORSObjectList == null)
            return null;

        String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        // A missing base URL aborts with SyncException(3) before any request is built; the other
        // request methods follow the same rule.
        if(baseUrl == null) {
        	LOG.f(TAG, "There is NO Base URL.");
        	throw new SyncException(3);
        }
        
        StringBuilder urlString = new StringBuilder(baseUrl);
        urlString.append("/ors");
        urlString.append(ServerFilePath);
        urlString.append("?action=upload");
        urlString.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        urlString.append("&file_name=").append(FileName);
        urlString.append("&timestamp=");
        urlString.append(fileTimeStamp);
        UriTool.addUriParameter(urlString, "ctid", mCloudServiceManager.getCtid());

        Iterator<RecordORSItem> iter = RecordItemORSObjectList
        .iterator();

        JSONArray setkeys = new JSONArray();

        LOG.i(TAG, "RecordFileItem Size = " + RecordItemORSObjectList.size());
        JSONObject insertKeyObject;
        RecordORSItem recordItemObject;
        JSONObject header = new JSONObject();
        
        // Reports upload progress as the multipart body is written out
        CustomMultiPartEntity mpe = new CustomMultiPartEntity( null, "AaB03x",null ,
				  new CustomMultiPartEntity.ProgressListener() {
				        @Override
				        public void transferred(long num) {
				        	// Bytes written for this body are added to bytes already uploaded for
				        	// earlier files; e.g. 300 written, 200 earlier, total 1000 gives 500 /
				        	// 1000 * 100 = 50 percent.
				        	mUploadedSize =num+WallpaperBackupSyncAdapter.mUplaodedFileSize;
				        	long currentProgress = (int) ((float) mUploadedSize/WallpaperBackupSyncAdapter.mTotalUploadFileSize * 100);
				        	// Publishes only when the integer percent changes and no cancel is
				        	// set; the transfer itself goes on either way.
				        	if (currentProgress != mLastProgress) {
				                mLastProgress = currentProgress;
				                if (!mIsSyncCanceled)
				                	publishprogress(currentProgress,3);
				            }
				        }
    	
				    });	
        try {
            while (iter.hasNext()) {
                recordItemObject = iter.next();
                insertKeyObject = (JSONObject) recordItemObject.toJSON();
                setkeys.put(insertKeyObject);
            }
            // The metadata part has the form {"metadata":[record JSON, ...]} and is added as UTF-8
            // JSON before the "file" part.
            header.put("metadata", setkeys);
            mpe.addPart("metadata",
            		    new StringBody(header.toString(),"application/json", Charset.forName("UTF-8")));
            				
            if(is_Body){
            mpe.addPart("file",
            		    new FileBody(new File(FileURI),FileName, "application/octet-stream", "binary")); 	             
            }
            else
            mpe.addPart("file",
            		    new ByteArrayBody(wallpaperarr,"application/octet-stream", FileName));            	            
           
        } catch (JSONException e) {
            // JSON build failures become SyncException(2), encoding failures SyncException(1).
            LOG.f(TAG, "JSON PARSER Exception.");
            throw new SyncException(2);
        } catch (UnsupportedEncodingException e) {
            LOG.f(TAG, "UnsupportedEncodingException");
            throw new SyncException(1);
        }
        // Recorded before the request so getLastApi on the parent reports this call even if the
        // request throws.
        mCloudServiceManager.setLastApi("315");

        // Request type 2 with the multipart entity; mORSMetaResponse is passed in and then
        // returned.
        handleRequest(2, urlString.toString(), mORSMetaResponse,mpe);

      	LOG.i(TAG, "ServerFilePath = " + ServerFilePath
                + ", mUplaodedFileSize = " + WallpaperBackupSyncAdapter.mUplaodedFileSize);

        return mORSMetaResponse;
	}
	
	/**
	 * Downloads the object at fileServerPath into mFileBuffer (read back with getBuffer) or to
	 * fileLocalPath. When the response is a file stream, the shared response is cleared and set to
	 * rcode 0 after the data is stored; otherwise it is returned as handleRequest left it. A
	 * SyncException with code 4 becomes a plain IOException and any other SyncException becomes
	 * code 4, while IOExceptions from storing the data pass through unchanged.
	 */
	public ORSResponse downloadFile(String fileServerPath, String fileLocalPath,
	        boolean writeToByteArray) throws SyncException, IOException {
		 
	    String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
	    if(baseUrl == null) {
	    	LOG.f(TAG, "There is NO Base URL.");
	    	throw new SyncException(3);	    	
	    }
        
	    StringBuilder urlString = new StringBuilder(baseUrl);
	    urlString.append("/ors");
	    urlString.append(fileServerPath);
	    urlString.append("?action=download");
	    urlString.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
	    UriTool.addUriParameter(urlString, "ctid", mCloudServiceManager.getCtid());	
	    try {
	    	mCloudServiceManager.setLastApi("316");	        
	        NetworkResponse resultObj = handleRequest(4,
	                urlString.toString(), mORSMetaResponse);
	        if (resultObj.isFileStream()) {
	            try {
	                // Clearing before fromJSON leaves only rcode 0 in the stream case, dropping
	                // whatever the request placed there.
	                mORSMetaResponse.clear();
	                if (writeToByteArray)
	                {	                	                	
	                    	setBuffer(getWallpaperByteArr(resultObj.getFileInStream()));
	                    	
	                }
	                else
	                    FileTool.writeToFile(resultObj.getFileInStream(), fileLocalPath);
	                
	                
	                JSONObject json = new JSONObject();
	                json.put("rcode", 0);
	                mORSMetaResponse.fromJSON(json.toString());
	            } catch (IOException e) {
	            	LOG.f(TAG,"IOException occured while Http Request, caused by : "
	                                + e.getMessage());
	                throw e;
	            } catch (JSONException e) {
	                // A JSON failure here leaves as an IOException wrapping the cause.
	                LOG.f(TAG, "JSON PARSER Exception");
	                throw new IOException(e);
	            }
	        }

	    } catch (SyncException e) {
	        if (e.getmExceptionCode() == 4)
	            throw new IOException();
	        else
	            throw new SyncException(4);
	    }

	    LOG.i(TAG, "ServerFilePath = " + fileServerPath + ", mDownloadedSize = " + mDownloadedSize);
	    return mORSMetaResponse;
	}
	/**
	 * Reads the whole stream into memory in 1024-byte chunks, adding each chunk to mDownloadedSize
	 * and publishing progress with operation 5 whenever the percent changes. Synchronized on this
	 * instance.
	 */
	private synchronized byte[] getWallpaperByteArr(InputStream streamtowallpaper) throws IOException
	{		
		long currentProgress = 0L;
        byte[] buff = new byte[1024];
        int read = 0;	        
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        while ((read = streamtowallpaper.read(buff,0, 1024)) != -1)
	        {
	        	mDownloadedSize += read; 
	        	// E.g. total 2048 and a first chunk of 1024 bytes gives 1024 / 2048 * 100 = 50
	        	// percent.
	        	currentProgress = (int) ((float) mDownloadedSize/WallpaperBackupSyncAdapter.mTotalDownloadFileSize * 100);
	        	if (currentProgress != mLastProgress) {
	                mLastProgress = currentProgress;
	                if (!mIsSyncCanceled)
	                	publishprogress(currentProgress,5);
	            }	        	 
	        	stream.write(buff, 0, read);
	        }
        byte[] array=stream.toByteArray();
        return array;       
	}
	/**
	 * Updates the provider row whose transaction_id matches
	 * WallpaperBackupSyncAdapter.mCurrentTransactionID with operation (3 upload, 5 download),
	 * remoteProgress and remoteStatus 4. Only the first matching row is updated, and nothing is
	 * written when none matches.
	 */
	private static void publishprogress(long current_progress_val,int what) {
		LOG.i(TAG, "publishprogress = "+current_progress_val);
		ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient("com.sec.android.sCloudWallpaperBackupProvider");
		// Built only to obtain the progress content URI for the query and update.
		WallpaperBackupSyncAdapter mWbsa=new WallpaperBackupSyncAdapter(mContext);
		Cursor crsr=null;
		ContentValues values = new ContentValues();
		values.put("operation", what);
		values.put("remoteProgress", current_progress_val);
		values.put("remoteStatus", 4);
		values.put("transaction_id", WallpaperBackupSyncAdapter.mCurrentTransactionID);
		 
		 try {
			 crsr=client.query(mWbsa.getBackupProgressContentUri(), new String[]{"_id"},                                                                    
						        "transaction_id" + " = ? ",
						        new String[]{Integer.toString(WallpaperBackupSyncAdapter.mCurrentTransactionID)}, null);
			 		 
			if (crsr != null && crsr.getCount() != 0) {              
			 if (crsr.moveToFirst()) {
			  int rowID =crsr.getInt(crsr.getColumnIndex("_id"));            
              client.update(ContentUris.withAppendedId(mWbsa.getBackupProgressContentUri(), rowID), values, null, null);
			 }
           }

	        } catch (RemoteException e) {
	            // A RemoteException is printed and ignored; progress is then simply not recorded
	            // for this value.
	            e.printStackTrace();
	        } finally {
	            if (crsr != null) {
	                crsr.close();
	            }
	            // The cursor and client are released in finally whether or not the update
	            // succeeded.
	            client.release();
	        }
			
	
	}
	
	/**
	 * Returns the bytes of the last in-memory download, or null if there has been none.
	 */
	public byte[] getBuffer() {
        return mFileBuffer;
    }
	private void setBuffer(byte[] buff) {
        mFileBuffer = buff;
    }    
    /**
     * Creates folderTitle under ServerPath, sending {"metadata":[...]} as a plain JSON string body
     * with request type 0.
     */
    public ORSResponse createFolder(List<RecordORSItem> RecordItemORSObjectList, String ServerPath,
            String folderTitle, String fileTimeStamp) throws SyncException {
       
        String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if(baseUrl == null) {
        	LOG.f(TAG, "There is NO Base URL.");
        	throw new SyncException(3);        	
        }
       
        StringBuilder urlString = new StringBuilder(baseUrl);
        urlString.append("/ors");
        urlString.append(ServerPath);
        urlString.append("?action=create");
        urlString.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        urlString.append("&folder_name=").append(folderTitle);
        urlString.append("&timestamp=");
        urlString.append(fileTimeStamp);
        UriTool.addUriParameter(urlString, "ctid", mCloudServiceManager.getCtid());	

        Iterator<RecordORSItem> iter = RecordItemORSObjectList
                .iterator();

        JSONArray setkeys = new JSONArray();

        LOG.i(TAG, "RecordDataItem Size = " + RecordItemORSObjectList.size());
        JSONObject insertKeyObject;
        RecordORSItem recordItemObject;
        JSONObject header = new JSONObject();
        try {
            while (iter.hasNext()) {
                recordItemObject = iter.next();
                insertKeyObject = (JSONObject) recordItemObject.toJSON();
                setkeys.put(insertKeyObject);
            }

            header.put("metadata", setkeys);

        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception");
            throw new SyncException(2);
        }
        mCloudServiceManager.setLastApi("310");

        handleRequest(0, urlString.toString(), mORSMetaResponse,header.toString());

        return mORSMetaResponse;
    }
	
    /**
     * Deletes the object at ServerFilePath with request type 0 and no body.
     */
    public ORSResponse deleteFile(String ServerFilePath) throws SyncException {
    	
        String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if(baseUrl == null) {
        	LOG.f(TAG, "There is NO Base URL.");
        	throw new SyncException(3);        	
        }
       
        StringBuilder urlString = new StringBuilder(baseUrl);
        urlString.append("/ors");
        urlString.append(ServerFilePath);
        urlString.append("?action=delete");
        urlString.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        UriTool.addUriParameter(urlString, "ctid", mCloudServiceManager.getCtid());	

        mCloudServiceManager.setLastApi("311");

        handleRequest(0, urlString.toString(), mORSMetaResponse);

        return mORSMetaResponse;
    }

    /**
     * Reads metadata at targetPath with request type 5; when key is not null, "&key=" and the key
     * are appended after the ctid.
     */
    public ORSResponse getMetadata(String targetPath, String key) throws SyncException {
    	
        String baseUrl = mCloudServiceManager.getAuthManager().getBaseUrl();
        if(baseUrl == null) {
        	LOG.f(TAG, "There is NO Base URL.");
        	throw new SyncException(3);        	
        }
       
        StringBuilder urlString = new StringBuilder(baseUrl);
        urlString.append("/ors");
        urlString.append(targetPath);
        urlString.append("?action=get");
        urlString.append(mCloudServiceManager.getAuthManager().getPutApiParams(mCid));
        UriTool.addUriParameter(urlString, "ctid", mCloudServiceManager.getCtid());	

        if(key != null){
        	urlString.append(ServerCommonConstants.KEY);
        	urlString.append(key);
        }
        
        mCloudServiceManager.setLastApi("318");

        handleRequest(5, urlString.toString(), mORSMetaResponse);

        return mORSMetaResponse;
    }	
    
	@Override
	public void addHeaderForApi(HttpUriRequest request)
	{
		 // Adds the app id header to the request it is given.
		 request.addHeader(APP_ID_HEADER, APP_ID);	 
	}
	@Override
	public String getUserAgent(){
		        return USER_AGENT;          
    }
	/**
	 * Sets the shared cancel flag. This only stops progress publishing in uploads and in-memory
	 * downloads, not the transfer, and the flag stays set until updateVariable.
	 */
	public static void calcel()
	{
		LOG.i(TAG, "====USER CANCELLED!!!====");
		mIsSyncCanceled = true;
	}

}
