/*
 * Holds content provider operations grouped by provider client and applies them in one pass.
 * Callers use the shared instance from getInstance, fill mOperationMap, then call applyLocalBatch,
 * which sends each list in chunks of at most 250.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BNRBatchOperations {

    private static final String TAG = "BNRBatchOperations";
    private static BNRBatchOperations mInstance = null;
    /**
     * Public and final, so callers add operation lists to this one map directly.
     */
    public final Map<ContentProviderClient, List<ContentProviderOperation>> mOperationMap =
            new HashMap<ContentProviderClient, List<ContentProviderOperation>>();

    protected BNRBatchOperations() {

    }

    public static BNRBatchOperations getInstance() {

        if (mInstance == null) {
            mInstance = new BNRBatchOperations();
        }
        return mInstance;
    }

    public void applyLocalBatch() throws SyncException {

        if (mOperationMap != null) {
            LOG.f(getTag(), "Count in Map" + mOperationMap.size());
            for (Map.Entry<ContentProviderClient, List<ContentProviderOperation>> mOperEntry : mOperationMap.entrySet()) {
                List<ContentProviderOperation> operations = mOperEntry.getValue();

                if (operations != null && !operations.isEmpty()) {

                    // Apply the operations in chunks of at most 250 per batch.
                    int i = 0;
                    int operationSize = operations.size();
                    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>(250);
                    // Example: 600 operations give the ranges 0-250, 250-500 and 500-600, with j
                    // capped at the list size.
                    while (operationSize > i) {
                        int j = i + 250;
                        if (operationSize < j) {
                            j = operationSize;
                        }
                        list.clear();
                        // The range is copied into a reused ArrayList because applyBatch takes an
                        // ArrayList; clearing first drops the previous chunk.
                        list.addAll(operations.subList(i, j));
                        try {
                            mOperEntry.getKey().applyBatch(list);
                        } catch (Exception e) {
                            LOG.f(getTag(), "SYNC EXCEPTION : failed - updateLocal with applyBatch.");
                            // Any failure ends the pass: chunks already applied stay applied, and
                            // the remaining chunks and unvisited providers are skipped.
                            throw new SyncException(11);
                        }
                        i = j;
                    }
                }
            }
        }

    }

    private String getTag() {
        return TAG;
    }

}
