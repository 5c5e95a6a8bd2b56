/*
 * Key-item record that also holds a string value, read and written under "value" after the key,
 * timestamp and deleted fields.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItem extends RecordBaseKeyItem {    
    private static final String VALUE     = "value";

    String mValue;

    //
    // API's
    //
  
    public String getValue()  { return mValue; }

    /**
     * Constructor of the class
     */
    public RecordItem(String key, Long timeStamp, String value, boolean deleted) {
        super(key, timeStamp,deleted);
        mValue = value;
    }

    /**
     * From JSON to class 
     */
    @Override
    public void fromJSON(Object source) throws JSONException{
        super.fromJSON(source);
        JSONObject json =(JSONObject) source;
        // Keeps the existing value when the JSON lacks the field.
        if (json.has(VALUE)) {
            mValue = json.optString(VALUE);
        }
    }
        
    /**
     * Object to JSON
     */
    @Override
    public Object toJSON() throws JSONException {                
        final JSONObject json = (JSONObject)super.toJSON();                
        // A null value passed to put removes the key instead of storing null, so the output then
        // has no value entry.
        json.put(VALUE,mValue);
        return json;
    }    
}
