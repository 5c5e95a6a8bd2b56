package com.sec.android.sCloudBackupApp.Record;

import android.content.Context;
import android.content.Intent;

import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction of KVS JSON response data.
 * Parses JSON data into "key -> details (like value, keysize or retCode)" mapping.
 */

public final class KVSResponse extends AbstractJSON {
    
    private static final String RCODE = "rcode";
    private static final String RMSG = "rmsg";
    private static final String KEY = "key";
    private static final String TIMESTAMP = "timestamp";
    private static final String MAX_TIMESTAMP = "maxTimestamp";
    private static final String NEXTKEY = "nextKey";
    private static final String VALUE = "value";
    private static final String SIZE = "size";
    private static final String DELETED = "deleted";
    private static final String SERVER_TIMESTAMP = "serverTimestamp";
    private static final String STORAGEINFO = "storageinfo";
    private static final String LIST = "list";
    private static final String LEVEL = "level";
    private static final String QUOTA = "quota";
    private static final String USAGE = "usage";
    private static final String AVAILABLE = "available";
    private static final String TAG = "KVSResponse";

    private Context mContext;
    private int mResponseCode;
    
    // nextKey and maxTimestamp properties of the response
    private String mMaxTimeStamp = null;
    private String mNextKey = null;
    private Long mServerTimeStamp;

    // resultMessage is used for storing message reported in error.
    private String mResultMessage = null;

    /**
     * These lists are only appended to by fromJSON, so parsing a second response without clear()
     * mixes its items with the first.
     */
    private final List<RecordItemResponse> mItemResponseList      = new ArrayList<RecordItemResponse>();
    private final List<RecordItem>         mItemDetailsList       = new ArrayList<RecordItem>();
    private final List<RecordKey>          mKeyDetailList         = new ArrayList<RecordKey>();
    
    public KVSResponse(Context source) {
        mContext = source;
    }

    @Override
    public void clear() {
        mMaxTimeStamp = null;
        mNextKey  = null;
        // After clear() the response code is -1, but a fresh instance holds 0 until rcode is
        // parsed.
        mResponseCode = -1;
        mServerTimeStamp = 0L;        
        // mResultMessage is not reset here and keeps its last parsed value until a response
        // carrying rmsg arrives.
        mItemResponseList.clear();
        mItemDetailsList.clear();
        mKeyDetailList.clear();
    }

    
    public int getResponseCode(){
    	 return mResponseCode;
    }
    

    //
    // Response handling. 
    //
    
    public long getServerTimeStamp(){
        // Unboxing a null field throws, so call this only after clear() or after parsing a
        // response with serverTimestamp.
        return mServerTimeStamp;
    }

    public String getResultMessage(){
        return mResultMessage;
    }
    
    public String getMaxTimeStamp(){
       return mMaxTimeStamp;
    }
    
    public String getNextKey(){
       return mNextKey;
    }

    /**
     * @return List of RecordItem. Users of this class could manually filter them if needed.
     * **/
    public List<RecordItem> getItemDetailsList() {
        // The live list is returned, so caller changes are visible here and are wiped by clear().
        return mItemDetailsList;
    }

    /**
     * Return list of RecordItemResponse. Users of this class could manually filter them if needed.
     */
    public List<RecordItemResponse> getItemResponseList() {
        return mItemResponseList;
    }

    /**
     * @return List of RecordKey. Users of this class could manually filter them if needed.
     * */
    public List<RecordKey> getKeyDetailList() {
        return mKeyDetailList;
    }

    @Override
    public Object toJSON() throws JSONException {
        return null;
    }
    
    @Override
    public void fromJSON(Object source) throws JSONException {

        // Source must be a String, and any other type throws ClassCastException. Fields whose key
        // is absent keep their previous values.
        JSONObject jsonObj  = new JSONObject((String) source);

        //result and resultMsg
        if (jsonObj.has(RCODE)){            
            mResponseCode  = jsonObj.optInt(RCODE);            
        }
        
        if (jsonObj.has(RMSG)){            
            mResultMessage  = jsonObj.optString(RMSG);            
        }
        
        if (jsonObj.has(MAX_TIMESTAMP)){            
            mMaxTimeStamp  = jsonObj.optString(MAX_TIMESTAMP);            
        }

        if (jsonObj.has(NEXTKEY)){            
            mNextKey  = jsonObj.optString(NEXTKEY);            
        }
        
        if (jsonObj.has(SERVER_TIMESTAMP)){            
            // The value is read as text and then parsed, so a JSON number 1700 becomes "1700" and
            // then 1700L. Non-numeric text throws NumberFormatException rather than JSONException.
            mServerTimeStamp  = Long.parseLong(jsonObj.optString(SERVER_TIMESTAMP));            
        }
        
        // A quota broadcast is sent during parsing, before the list is read. If storageinfo is not
        // an object, getJSONObject throws and the list is never parsed.
        if (jsonObj.has(STORAGEINFO)){
            JSONObject storageJson= jsonObj.getJSONObject(STORAGEINFO);
            notifyQuota(storageJson);
        }
              
        // Parse everything at once: rcode, value and key size of each list item
        if (jsonObj.has(LIST)){
            final JSONArray dataitemarray = jsonObj.getJSONArray(LIST);
            for (int i = 0; i < dataitemarray.length(); i++) {

                final JSONObject itemJson = dataitemarray.getJSONObject(i);

                // Missing fields default to 0 and "" here instead of failing.
                Long timestamp  = itemJson.optLong(TIMESTAMP);
                String key      = itemJson.optString(KEY);

                boolean deleted;

                // If KVS response contains value , populate value part
                if (itemJson.has(VALUE)){
                    // When deleted is absent, optBoolean gives false.
                    deleted = itemJson.optBoolean(DELETED);
                    String value    = itemJson.optString(VALUE);
                    // One element can add entries to all three lists, or to none if it has no
                    // value, rcode or size.
                    mItemDetailsList.add(new RecordItem(key, timestamp, value, deleted));
                }

                // If KVS response contains rcode , populate rcode for the item
                if (itemJson.has(RCODE)) {
                    int retcode = itemJson.optInt(RCODE);
                    mItemResponseList.add(new RecordItemResponse(key, timestamp, retcode));
                }
                // If KVS response contains keysize , populate it with the item
                if (itemJson.has(SIZE)) {

                    deleted = itemJson.optBoolean(DELETED);                    
                    long size = itemJson.optLong(SIZE);
                    mKeyDetailList.add(new RecordKey(key, timestamp, size,deleted));
                }
            }
        }
    }
    
    private void notifyQuota(JSONObject storageJson)
    {
        // Every extra is sent as a string, and a missing storage field is sent as "".
        Intent intent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_WARNING");
        LOG.f(TAG, "Quota warning recieved. Available= :-"+ storageJson.optString(AVAILABLE));
        intent.putExtra(LEVEL,storageJson.optString(LEVEL));
        intent.putExtra(QUOTA,storageJson.optString(QUOTA));
        intent.putExtra(USAGE,storageJson.optString(USAGE));
        intent.putExtra(AVAILABLE,storageJson.optString(AVAILABLE));
        mContext.sendBroadcast(intent);
    }

}
