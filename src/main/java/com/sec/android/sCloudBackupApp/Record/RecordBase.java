/*
 * Base record carrying a key and a timestamp, with JSON conversion that subclasses extend by
 * calling super and then adding their own field. fromJSON updates only the fields present in the
 * given JSONObject. toJSON builds a fresh object and throws while either field is null.
 */
package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBase extends AbstractJSON {
    protected static final String KEY       = "key";
    protected static final String TIMESTAMP = "timestamp";

    protected String mKey;
    /**
     * Boxed Long so that null can mark an absent timestamp, which toJSON rejects.
     */
    protected Long   mTimeStamp;

    //
    // API's
    //
   
    public String  getKEY()       { return mKey; }
    public Long    getTimeStamp() { return mTimeStamp; }

    /**
     * @param key Key of this item.
     * @param timeStamp timestamp of the item
     */
    public RecordBase(String key, Long timeStamp) {
        this.mKey = key;
        this.mTimeStamp = timeStamp;
    }

    @Override
    public void fromJSON(Object source) throws JSONException {
        // Unlike the response classes, the source here must already be a JSONObject, not text.
        JSONObject json = (JSONObject) source;
        if (json.has(KEY)) {
            mKey = json.optString(KEY);
        }
        if (json.has(TIMESTAMP)) {
            mTimeStamp = json.optLong(TIMESTAMP);
        }
    }
    
    @Override
    public Object toJSON() throws JSONException {
        if(mKey == null || mTimeStamp == null){
            throw new JSONException("RecordItemWithResponse :Input parsing error");
        }
        
        final JSONObject json = new JSONObject();
        json.put(KEY,       mKey);
        json.put(TIMESTAMP, mTimeStamp);
        return json;
    }
    
    @Override
    public void clear() {
        // No-op
    }
}
