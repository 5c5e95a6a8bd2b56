/*
 * Extends the key and timestamp record with a deleted flag, handled after the base fields on both
 * read and write.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBaseKeyItem extends RecordBase {
    private static final String DELETED   = "deleted";

    boolean mDeleted;
    
    //
    // API's
    //

    public boolean isDeleted() { return mDeleted; }
    
    /**
     * Constructor of the class
     */
    public RecordBaseKeyItem(String key, Long timeStamp, boolean deleted) {
        super(key, timeStamp);
        mDeleted = deleted;
    }

    /**
     * From JSON to class
     */
    @Override
    public void fromJSON(Object source) throws JSONException{
        super.fromJSON(source);
        
        JSONObject json = (JSONObject) source;
        // An absent flag leaves the current value, such as the one given to the constructor.
        if (json.has(DELETED)) {
            mDeleted = json.optBoolean(DELETED);
        }
    }
         
    /**
     * From class to JSON
     */
    @Override
    public Object toJSON() throws JSONException{
        // The super call throws first if key or timestamp is null, so the flag is never written on
        // its own.
        final JSONObject json = (JSONObject) super.toJSON();
        json.put(DELETED,mDeleted);        
        return json;
    }
}
