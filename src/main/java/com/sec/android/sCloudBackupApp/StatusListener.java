/*
 * Callbacks through which ProgressManager reports updates, completion and failure of local and
 * remote operations.
 */
package com.sec.android.sCloudBackupApp;

public interface StatusListener {
    public void onRemoteUpdated(int progress);
    public void onLocalUpdated(int i);
    public void onLocalCompleted();
    public void onRemoteCompleted();
    public void onRemoteFailed(boolean quota_exceeded, boolean other_failed);
    public void onLocalFailed();
}
