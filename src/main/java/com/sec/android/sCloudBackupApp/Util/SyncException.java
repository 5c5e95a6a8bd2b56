/*
 * Checked exception that carries an integer code and an optional cause; callers read the code back
 * through getmExceptionCode.
 */
package com.sec.android.sCloudBackupApp.Util;

public class SyncException extends Exception{

    private static final long serialVersionUID = 1L;

    private int mExceptionCode;

    public SyncException(int code){
        mExceptionCode = code;
    }

    public SyncException(int code, Throwable throwable){
        super(throwable);
        mExceptionCode = code;
    }

    public int getmExceptionCode() {
        return mExceptionCode;
    }
    
}
