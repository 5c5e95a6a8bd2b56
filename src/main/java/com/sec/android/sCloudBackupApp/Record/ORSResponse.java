/*
 * Parses a JSON text response into a response code, a file size and one key/value item taken from
 * a metadata array. Callers pass the raw string to fromJSON and then read the getters. fromJSON
 * only overwrites fields whose keys are present, so clear must run between parses when an instance
 * is reused.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction of ORS JSON response data.
 * Provides access to the response data with key:value format.
 */
public final class ORSResponse extends AbstractJSON {
    
    private static final String RCODE = "rcode";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String SIZE = "size";
    private static final String METADATA = "metadata";

    /**
     * Stays 0 when the response has no rcode, both on a new instance and after clear.
     */
    private int mResponseCode;
    private RecordORSItem mORSResponse;
    private long mFileSize;
    
    public ORSResponse() {
        // The default constructor
    }
    
    @Override
    public void clear() {
    	mResponseCode= 0;
        mORSResponse = null;
        mFileSize = 0;
    }
    
    public int getResponseCode(){
   	 return mResponseCode;
    }
    
    /**
     * @return Item parsed from the metadata list.
     * **/
    public RecordORSItem getORSResponse() {
        return mORSResponse;
    }
    
   public long getFileSize(){
           return mFileSize;
    }
   
   

    @Override
    public Object toJSON() throws JSONException {
        return null;
    }
    
    @Override
    public void fromJSON(Object source) throws JSONException {

        // The source must be a String, since any other type fails the cast, and malformed text
        // throws JSONException.
        JSONObject jsonObj  = new JSONObject((String) source);

        if (jsonObj.has(RCODE)){            
        	mResponseCode  = jsonObj.optInt(RCODE);            
        }
        
        if (jsonObj.has(SIZE)){            
        	mFileSize  = jsonObj.optLong(SIZE);            
        }
        
        // Only the last metadata entry is kept
        if (jsonObj.has(METADATA)){            
            final JSONArray dataitemarray = jsonObj.getJSONArray(METADATA);
            // Each pass replaces the previous item, so for a metadata array of three entries only
            // the third survives, and an empty array leaves any earlier item in place.
            for (int i = 0; i < dataitemarray.length(); i++) {

                final JSONObject itemJson = dataitemarray.getJSONObject(i);
                // Missing key or value fields become empty strings through optString rather than
                // null.
                String key  = itemJson.optString(KEY);
                String value    =  itemJson.optString(VALUE);
                mORSResponse = new RecordORSItem(key,value);
            }            
        }
    }
}
