package com.sec.android.sCloudBackupApp.Record;

import org.json.JSONException;

/**
 * Base for records that round-trip through org.json; each subclass decides what toJSON returns,
 * and some return null.
 */
public abstract class AbstractJSON {
    /** Returns JSON object representing this object. */
    public abstract Object toJSON() throws JSONException;
    /** Parses raw JSON data and initialize this instance. */
    public abstract void fromJSON(Object source) throws JSONException;
    
    /**
     * Restore this object to pre-initialized state.
     * If you have used any instance that was being parsed with {@link #fromJSON(Object)},
     * use {@link #clear()} to reset them.
     */
    public abstract void clear();
}
