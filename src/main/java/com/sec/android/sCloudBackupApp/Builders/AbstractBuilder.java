package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Record.JSONParser;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * General class for Backup/Restore providers
 * @pattern Builder
 *
 */
public abstract class AbstractBuilder {
	private static final String TAG = "AbstractBuilder";

	protected ContentProviderClient mProvider = null;
	protected Context mContext = null;
	
	protected JSONParser mJsonParser = null;
	protected Account mAccount;
	
	/**
	 * This no-argument variant is defined by each builder and is separate from the batching helper
	 * below, which takes the operation list.
	 */
	public abstract boolean  doApplyBatch();
	/**
	 * Gets the maximum number of operations to batch to the sync provider at one time.. 
	 * sCloudBackupAppCategories should override this value if they have a different maximum 
	 * @return The maximum number of SQL operation that the provider can handle in one batch
	 */
	public int getBatchSize() {return 250;};
	
	/**
	 * Each builder owns its JSONParser, and subclasses set its column list before converting rows.
	 */
	public AbstractBuilder(ContentProviderClient provider, Account account, Context context) {
		this.mProvider = provider;
		this.mAccount = account;
		this.mContext = context;
		mJsonParser = new JSONParser();
	}
	
	
	/**
	 * Converts the cursor row to a JSON string
	 * @param cursor - raw cursor
	 * @param timestamp - timestamp
	 * @param key - key
	 * @return - returns JSONObject string  or null on error
	 */
    public abstract String  parse (Cursor cursor, long timestamp, String key);

	
	/**
	 * Inserts parsed values to the database.
	 * @param jsonString to insert
	 * @param key unique key ...
	 * @param timeStamp modified timestamp
	 * @return true on success
	 */
	public abstract boolean insert(String jsonString, String key, long timeStamp);
	
	/**
	 * Updates the database with the values of the JSON string.
	 * @param jsonString - Json string. Values should match content values for this class
	 * @param timestamp current timestamp
	 * @param deleted flag to use in the update query
	 * @param key current key
	 * @return true on success..
	 */
	public abstract boolean update(String jsonString, long timestamp, long deleted, String key);
	
	/**
	 * Delete the rows matching the selection from the content provider
	 * @param uri
	 * @param primaryKey - not used
	 * @param key - selection used for delete
	 * @param value - not used
	 * @throws android.os.RemoteException
	 */
	public void delete(Uri uri, long primaryKey, String key, String value) throws  RemoteException{
		// primaryKey and value are ignored. key is passed straight through as the selection, with
		// no selection arguments.
		this.mProvider.delete(uri, key, null);
	}

	
	/**
	 * The cursor row's listed columns as a JSON string, or null on error.
	 */
	protected String parseRow(Cursor cursor, String[] columns, String tag) {
		mJsonParser.setColumnsList(columns);
		try {
			return mJsonParser.toJSON(cursor).toString();
		} catch (JSONException e) {
			LOG.e(tag, "Unable to parse:" + e.getMessage());
			return null;
		} finally {
			mJsonParser.setColumnsList(null);
		}
	}

	/**
	 * Inserts the JSON string's listed columns as one row of the table, tagged with the key and
	 * marked backuped = 0.
	 */
	protected boolean insertRow(String jsonString, String key, String[] columns, Uri table, String tag) {
		mJsonParser.setColumnsList(columns);
		try {
			ContentValues values = mJsonParser.fromJSONString(jsonString);
			values.put("key", key);
			values.put("backuped", 0);
			mProvider.insert(table, values);
		} catch (JSONException e) {
			LOG.e(tag, "Unable to parse:" + e.getMessage());
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} finally {
			mJsonParser.setColumnsList(null);
		}
		return true;
	}

	/**
	 * Applies the operations in sub-sets of at most getBatchSize() operations.
	 * @param operations
	 *         The operations to apply
	 * @return 
	 *         true on complete, false on error
	 */
	protected boolean doApplyBatch(ArrayList<ContentProviderOperation> operations)
	{
		boolean applied = true;

		int end = 0;
		int start = 0;
		// An empty list skips the loop, and the method returns true.
		int listSize = operations.size();
		int maxSize = getBatchSize();
		
		// One list is reused for every chunk and is cleared before each fill.
		final ArrayList<ContentProviderOperation> subOperations = new ArrayList<ContentProviderOperation>(maxSize);
		while (listSize > start)
		{
			// Chunks are half-open ranges [start, end). With 600 operations and a batch size of
			// 250, the chunks are 0-250, 250-500 and 500-600.
			end = start + maxSize;
			if (listSize < end) {
				end = listSize;
			}
	
			subOperations.clear();
			subOperations.addAll(operations.subList(start, end));
			
			try {
				// Each chunk is applied separately, so chunks already applied stay applied. The
				// loop stops at the first failing chunk and returns false.
				mProvider.applyBatch(subOperations);
				start = end;
			} catch (Exception e) {
				LOG.e(TAG, "Exception received : " + e.getMessage());
				applied = false;
				break;
			}
		}
		
		return applied;
	}
}
