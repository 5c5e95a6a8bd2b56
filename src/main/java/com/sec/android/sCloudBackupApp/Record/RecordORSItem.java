/*
 * Standalone key/value pair, not derived from the key and timestamp base, used as the single
 * metadata item of an ORS response. fromJSON overwrites only the fields present in the given
 * JSONObject. toJSON requires both fields to be non-null and throws JSONException otherwise.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordORSItem extends AbstractJSON {
    private static final String KEY       = "key";
    private static final String VALUE     = "value";

    String mKey;
    String mValue;

    //
    // API's
    //
    public String getKEY()    { return mKey; }
    public String getValue()  { return mValue; }

    /**
     * Constructor of the class
     */
    public RecordORSItem(String key, String value) {
        mKey = key;
        mValue = value;
    }

    /**
     * From JSON to class 
     */
    @Override
    public void fromJSON(Object source) throws JSONException {
        // Expects an already parsed JSONObject, whereas ORSResponse builds instances through the
        // constructor.
        JSONObject json = (JSONObject) source;
        if (json.has(KEY)) {
            mKey = json.optString(KEY);
        }
        if (json.has(VALUE)) {
            mValue = json.optString(VALUE);
        }
    }
        
    /**
     * From class object to JSON
     */
    @Override
    public Object toJSON() throws JSONException {
        // Both must be set, so a record with a key but a null value fails here.
        if(mKey == null || mValue == null){
            throw new JSONException("RecordORSItem :Input parsing error");
        }
        
        final JSONObject json = new JSONObject();
        json.put(KEY,mKey);
        json.put(VALUE,mValue);        
        return json;
    }
    
    @Override
    public void clear() {
        // No-op
    }
}
