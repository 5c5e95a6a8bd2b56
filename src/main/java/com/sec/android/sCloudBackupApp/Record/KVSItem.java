/*
 * Plain mutable holder for one stored entry: a numeric id, a deleted flag, a timestamp, a string
 * value and a size, with no JSON conversion of its own.
 */
package com.sec.android.sCloudBackupApp.Record;

public class KVSItem {

    private long    mId;
    private boolean mDeleted;
    private long    mTimeStamp;
    private String  mValue;
    private long    mSize;

    /**
     * Uses -1 for id and size to signal they are unset, while the timestamp keeps the long default
     * of 0.
     */
    public KVSItem() {
        mId = -1;
        mDeleted = false;
        mValue = null;
        mSize = -1;
    }

    /**
     * The deleted flag and the size have no setters, so they can only be fixed here.
     */
    public KVSItem(long id, boolean bDeleted, long timestamp, String value,
            long length) {

        this.mId = id;
        this.mDeleted = bDeleted;
        this.mTimeStamp = timestamp;
        this.mValue = value;
        this.mSize = length;
    }


    public long getID() {
        return mId;
    }
    
    public void setID(long id){
       this.mId = id;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(long timestamp) {
        this.mTimeStamp = timestamp;
    }
    public String getValue() {
        return mValue;
    }
    public void setValue(String value) {
        this.mValue = value;
    }

    public long getSize() {
        return mSize;
    }

}
