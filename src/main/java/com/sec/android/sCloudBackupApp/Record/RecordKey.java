/*
 * Key-item record with a long size, as KVSResponse creates for each list entry carrying a size
 * field. JSON conversion chains through the base fields and the deleted flag, then adds the size.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordKey extends RecordBaseKeyItem {
    private static final String SIZE = "size";
    
    long mSize;
    
    //
    // API's
    //

    public long getSize() { return mSize; }
    
    /**
     * Constructor of the class
     */
    public RecordKey(String key, Long timeStamp, long size, boolean deleted) {

        super(key, timeStamp, deleted);
        this.mSize = size;
    }
    
    /**
     * From JSON to class object 
     */
    @Override
    public void fromJSON(Object source) throws JSONException {
        super.fromJSON(source);
        JSONObject json =(JSONObject) source;
        if(json.has(SIZE)){
            // optLong yields 0 if the size cannot be read as a number, while a missing field
            // leaves the current size.
            mSize = json.optLong(SIZE);            
        }
    }
    
    /**
     * From class object to JSON 
     */
    @Override
    public Object toJSON() throws JSONException {

        final JSONObject json = (JSONObject)super.toJSON();                
        // Written only after super.toJSON succeeds, so a null key or timestamp throws before any
        // size is added.
        json.put(SIZE,mSize);
        return json;
    }

}
