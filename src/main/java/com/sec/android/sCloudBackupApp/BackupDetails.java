/*
 * Holds one backup entry: a device name, operation code, device id, timestamp, a my-device flag
 * and a checked flag used by the list adapter. It is Parcelable: writeToParcel and the Parcel
 * constructor use the same field order, and CREATOR rebuilds instances through that constructor.
 */
package com.sec.android.sCloudBackupApp;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupDetails implements Parcelable {
    private String mDeviceName;
    private int mOperation;
    private String mDeviceId;
    public String mTimestamp;
    public boolean mMydevice;
    private boolean mItemChecked;

    /**
     * The timestamp is left null here until setTimestamp is called.
     */
    public BackupDetails(String deviceName, int operation, String deviceId) {
        mDeviceName = deviceName;
        mOperation = operation;
        mDeviceId = deviceId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a byte of 1 becomes true and
     * any other value becomes false.
     */
    public BackupDetails(Parcel in) {
        mDeviceName = in.readString();
        mOperation = in.readInt();
        mDeviceId = in.readString();
        mTimestamp = in.readString();
        mMydevice = in.readByte() == 1;
        mItemChecked = in.readByte() == 1;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    public boolean isMydevice() {
        return mMydevice;
    }
    public void setMydevice(boolean mMydevice) {
        this.mMydevice = mMydevice;
    }
    public boolean isItemChecked() {
        return mItemChecked;
    }
    public void setItemChecked(boolean itemChecked) {
        this.mItemChecked = itemChecked;
    }
    public String deviceName() {
        return mDeviceName;
    }
    public int operationType() {
        return mOperation;
    }
    public String deviceID() {
        return mDeviceId;
    }
    @Override
    public String toString() {
        return mDeviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as bytes 1 or 0, since the reading constructor compares each byte with
     * 1.
     */
    @Override
    public void writeToParcel(Parcel parcel, int writeFlags) {
        parcel.writeString(mDeviceName);
        parcel.writeInt(mOperation);
        parcel.writeString(mDeviceId);
        parcel.writeString(mTimestamp);
        parcel.writeByte((byte) (mMydevice ? 1 : 0));
        parcel.writeByte((byte) (mItemChecked ? 1 : 0));
    }

    /**
     * Android's Parcelable contract requires this static CREATOR field to rebuild single instances
     * and typed arrays.
     */
    public static final Parcelable.Creator<BackupDetails> CREATOR = new Parcelable.Creator<BackupDetails>() {
        @Override
        public BackupDetails createFromParcel(Parcel in) {
            return new BackupDetails(in);
        }

        @Override
        public BackupDetails[] newArray(int size) {
            return new BackupDetails[size];
        }
    };

}
