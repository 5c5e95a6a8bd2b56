/*
 * Key-value record operations against the server, each returning a KVSResponse or throwing
 * SyncException, plus the header hooks inherited from IPDMServiceApiHelper.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import com.sec.android.sCloudBackupApp.Record.KVSResponse;
import com.sec.android.sCloudBackupApp.Record.RecordBase;
import com.sec.android.sCloudBackupApp.Record.RecordSetItem;
import com.sec.android.sCloudBackupApp.Util.SyncException;

import java.util.List;

public interface IRecordServiceManager extends IPDMServiceApiHelper {

    void close();

    KVSResponse getKeys(String start, int count) throws SyncException;

    long getServerTimeStamp() throws SyncException;

    KVSResponse getUpdates(String start, String start_timestamp, int count) throws SyncException;

    KVSResponse setItems(List<RecordSetItem> items) throws SyncException;

    KVSResponse getItems(List<String> keys) throws SyncException;

    KVSResponse deleteItems(List<RecordBase> items) throws SyncException;

}
