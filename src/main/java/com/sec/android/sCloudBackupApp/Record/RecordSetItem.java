/*
 * Key and timestamp record with a mutable string value and no deleted flag. JSON conversion adds
 * the value after the base key and timestamp.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordSetItem extends RecordBase {
    private static final String VALUE = "value";
    
    String mValue;
    
    //
    // API's
    //
    public String getValue()  { return mValue; }
    /**
     * Lets the value change after construction, for example before serializing with toJSON.
     */
    public void setValue(String value)  { this.mValue = value; }

    /**
     * Constructor of the class
     */
    public RecordSetItem(String key, Long timeStamp, String value) {
        super(key, timeStamp);
        this.mValue = value;
    }


    /**
     * From JSON to class
     */
    @Override
    public void fromJSON(Object source) throws JSONException{
        super.fromJSON(source);
        JSONObject json = (JSONObject) source;
        if (json.has(VALUE)) {
            mValue = json.optString(VALUE);
        }
    }

    /**
     * From class object to JSON
     */
    @Override
    public Object toJSON() throws JSONException {
        final JSONObject json = (JSONObject) super.toJSON();                
        // A null value is dropped from the output by put instead of written as null.
        json.put(VALUE,mValue);        
        return json;
    }
}
