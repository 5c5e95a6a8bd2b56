/*
 * Pairs a record's key and timestamp with an integer result code, as KVSResponse creates for each
 * list entry carrying an rcode.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItemResponse extends RecordBase {    
    private static final String RCODE    = "rcode";
    
    /**
     * Set by the constructor, and fromJSON changes it only when rcode is present, with optInt
     * giving 0 for a non-numeric value.
     */
    private int mRcode;
    
    //
    // API's
    //
    
    public int getRcode()   { return mRcode; }
    
    /**
     * Constructor of the class
     */
    public RecordItemResponse(String key, Long timeStamp, int rcode) {
        super(key, timeStamp);
        this.mRcode = rcode;
    }

    /**
     * From JSON to class 
     */
    @Override
    public void fromJSON(Object source) throws JSONException {
        super.fromJSON(source);
        
        JSONObject json = (JSONObject) source;
        if (json.has(RCODE)){            
            mRcode  = json.optInt(RCODE);
        }
    }
    
    /**
     * from object to JSON
     */
    @Override
    public Object toJSON() throws JSONException {

        final JSONObject json = (JSONObject) super.toJSON();                
        // The code is added as a JSON number after super.toJSON has checked the key and timestamp.
        json.put(RCODE, mRcode);
        return json;
    }
}
