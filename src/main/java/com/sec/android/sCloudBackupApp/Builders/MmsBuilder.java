/*
 * Serializes one MMS message and its related rows to JSON, and restores that JSON through a
 * content provider. parse reads the message row and uses its source_id to query address, part and
 * pending rows. It also embeds each part's attachment file as Base64 under DataValue. insert
 * reverses this: it queues inserts for the message, its addresses, its parts and an optional
 * pending row, writing attachment files as the parts are queued, then applies the batch. Every
 * converter shares mJsonParser, whose column list each step sets before use and clears afterwards.
 */
package com.sec.android.sCloudBackupApp.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudBackupApp.Constants.MmsContract;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MmsBuilder extends AbstractBuilder {
	private static final String TAG = "MMSBuilder";

	/**
	 * Top-level JSON keys: parse writes them and insert reads them, so both directions must use
	 * the same names.
	 */
	private static final String KEY_MMS = "MMS";

	private static final String KEY_ADDR = "ADDRESS";

	private static final String KEY_PART = "PART";

	private static final String KEY_DATA = "DataValue";

	private static final String KEY_PENDING = "PENDING";

	/**
	 * Columns copied for the message row; parse reads source_id back to find the address, part and
	 * pending rows that belong to this message.
	 */
	private static final String[] MMS_COLUMNS = { "source_id", "date", "msg_box", "read", "m_id", "sub", "ct_t",
			"ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "tr_id", "d_rpt", "locked", "reserved",
			"date_sent", "sub_cs", "rpt_a", "resp_st", "st", "retr_st", "retr_txt", "retr_txt_cs", "read_status",
			"ct_cls", "d_tm", "resp_txt", "seen" };

	/**
	 * msg_id is the column matched against the message's source_id when addresses are exported.
	 */
	private static final String[] ADDR_COLUMNS = { "msg_id", "address", "charset", "type", "transaction_id" };

	/**
	 * _data holds the attachment path, from which the PART_ file name used to transfer the file
	 * content is cut.
	 */
	private static final String[] PART_COLUMNS = { "mid", "chset", "cid", "cl", "ct", "_data", "name", "seq", "text",
			"transaction_id" };

	/**
	 * Only the first matching pending row is exported, so this set describes at most one row per
	 * message.
	 */
	private static final String[] PENDING_COLUMNS = { "msg_id", "msg_type", "err_code", "err_type", "retry_index",
			"last_try", "due_time", "proto_type" };

	public MmsBuilder(ContentProviderClient provider, Account account, Context context) {
		super(provider, account, context);
	}

	@Override
	public boolean insert(String dataString, String key, long rowid) {
		JSONObject jsonObject;

		try {
			jsonObject = (JSONObject) new JSONTokener(dataString).nextValue();
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse: (from server) " + e.getMessage());
			return false;
		}
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		try {

			// getJSONObject throws JSONException when the MMS key is absent, and the catch below
			// turns that into false.
			insertMMS(jsonObject, key, batch);
			if (!insertAddr(jsonObject, key, batch))
				return false;
			if (!insertPart(jsonObject, key, batch))
				return false;
			insertPending(jsonObject, key, batch);
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse: " + e.getMessage());
			return false;
		}
		// Nothing queued above reaches the provider until this call, which uses the overload
		// taking the list rather than the no-argument method at the end of the class.
		return doApplyBatch(batch);

	}

	/**
	 * Adds the key and backuped=0 to the converted row; it always returns true, and failures
	 * surface only as JSONException.
	 */
	private boolean insertMMS(JSONObject jsonObject, String key, ArrayList<ContentProviderOperation> batch)
			throws JSONException {

		mJsonParser.setColumnsList(MMS_COLUMNS);
		JSONObject mObj = jsonObject.getJSONObject(KEY_MMS);

		ContentValues values = mJsonParser.fromJSON(mObj);
		values.put("key", key);
		values.put("backuped", 0);
		batch.add(ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_MMS).withValues(values).build());
		mJsonParser.setColumnsList(null);

		return true;
	}

	/**
	 * Optional section: without PENDING it returns true and queues nothing, and a null result from
	 * fromJSON is skipped.
	 */
	private boolean insertPending(JSONObject jsonObject, String key, ArrayList<ContentProviderOperation> batch)
			throws JSONException {

		JSONObject pObj;

		if (jsonObject.has(KEY_PENDING)) {

			mJsonParser.setColumnsList(PENDING_COLUMNS);
			pObj = jsonObject.getJSONObject(KEY_PENDING);
			ContentValues values = mJsonParser.fromJSON(pObj);
			if (values != null) {
				batch.add(ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_PENDING).withValues(values)
						.build());
			}
			mJsonParser.setColumnsList(null);

		}

		return true;
	}

	/**
	 * Returns false when ADDRESS is absent, which makes insert abort. An empty array returns true
	 * with nothing queued, and each element becomes one insert.
	 */
	private boolean insertAddr(JSONObject jsonObject, String key, ArrayList<ContentProviderOperation> batch)
			throws JSONException {

		JSONObject aObj;
		JSONArray aArray;
		boolean retf = false;

		if (jsonObject.has(KEY_ADDR)) {
			aArray = jsonObject.getJSONArray(KEY_ADDR);
			if (aArray != null) {
				retf = true;
				mJsonParser.setColumnsList(ADDR_COLUMNS);
				for (int i = 0; i < aArray.length(); i++) {
					aObj = aArray.getJSONObject(i);
					ContentValues values = mJsonParser.fromJSON(aObj);
					batch.add(ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_ADDR).withValues(values)
							.build());
				}
				mJsonParser.setColumnsList(null);
			}
		}
		return retf;
	}

	private boolean insertPart(JSONObject jsonObject, String key, ArrayList<ContentProviderOperation> batch)
			throws JSONException {

		JSONObject pObj;
		JSONArray pArray;
		JSONArray dArray;
		boolean retf = false;
		// Maps an attachment file name to its Base64 content, filled from the DataValue list.
		HashMap<String, String> lHashMap = new HashMap<String, String>();

		if (jsonObject.has(KEY_PART)) {
			pArray = jsonObject.getJSONArray(KEY_PART);

			// Each DataValue element is a single-entry object such as {"PART_17": "<base64>"}.
			// Only the first name returned by names() is read.
			if (jsonObject.has(KEY_DATA)) {
				dArray = jsonObject.getJSONArray(KEY_DATA);
				if (dArray != null) {
					for (int i = 0; i < dArray.length(); i++) {
						JSONObject temp = dArray.getJSONObject(i);
						JSONArray names = temp.names();
						String fileName = names.getString(0);
						lHashMap.put(fileName, temp.getString(fileName));
					}
				}
			}

			if (pArray != null) {
				retf = true;
				mJsonParser.setColumnsList(PART_COLUMNS);
				for (int i = 0; i < pArray.length(); i++) {
					pObj = pArray.getJSONObject(i);

					ContentValues values = mJsonParser.fromJSON(pObj);
					// Writes the attachment file before its row is queued. A part whose file name
					// has no DataValue entry still gets its row but no file content.
					getMmsAttachment(values, lHashMap);
					batch.add(ContentProviderOperation.newInsert(MmsContract.CONTENT_URI_PART).withValues(values)
							.build());
				}
				mJsonParser.setColumnsList(null);
			}

		}
		return retf;
	}

	@Override
	public boolean update(String dataString, long operation, long timestamp, String key) {
		return false;
	}

	@Override
	public String parse(Cursor cursor, long rowId, String key) {
		JSONObject table = new JSONObject();
		JSONObject mTable, aTable, pTable, pendTable;
		JSONArray aList, pList;
		JSONArray datalist;
		String[] argv = new String[1];
		String c_id = null;
		Cursor addrTable, pendCursor, partTable;

		mJsonParser.setColumnsList(MMS_COLUMNS);
		try {
			mTable = mJsonParser.toJSON(cursor);
			table.put(KEY_MMS, mTable);
			// If source_id cannot be read, c_id stays null and the three queries below run with a
			// null argument.
			c_id = mTable.getString("source_id");
		} catch (JSONException e) {
			LOG.e(TAG, "Unable to parse: " + e.getMessage());
		}
		mJsonParser.setColumnsList(null);

		argv[0] = c_id;

		try {
			// Each section catches its own errors, so a failed address, part or pending query
			// drops only that key from the output rather than failing the whole message.
			addrTable = mProvider.query(MmsContract.CONTENT_URI_ADDR, ADDR_COLUMNS, "msg_id= ?", argv, null);
			aList = new JSONArray();
			if (addrTable != null) {
				mJsonParser.setColumnsList(ADDR_COLUMNS);
				try {
					while (addrTable.moveToNext()) {
						aTable = mJsonParser.toJSON(addrTable);
						// A row that converts to an empty object is skipped instead of being added
						// as {}.
						if (aTable.length() == 0) {
							LOG.i(TAG, "GetReminders: Unable to parse ");
							continue;
						}
						aList.put(aTable);
					}
					table.put(KEY_ADDR, aList);
				} catch (JSONException e) {
					LOG.e(TAG, "==getAddress: Unable to parse: " + e.getMessage() + "====");
				} finally {
					addrTable.close();
					mJsonParser.setColumnsList(null);
				}
			}
		} catch (RemoteException e) {
			LOG.e(TAG, "====Error during AddrTable parcing (MMS)========");
		}

		try {
			partTable = mProvider.query(MmsContract.CONTENT_URI_PART, PART_COLUMNS, "mid= ?", argv, null);
			pList = new JSONArray();
			datalist = new JSONArray();
			if (partTable != null) {
				mJsonParser.setColumnsList(PART_COLUMNS);
				try {
					while (partTable.moveToNext()) {
						pTable = mJsonParser.toJSON(partTable);

						if (pTable.length() == 0) {
							LOG.i(TAG, "GetReminders: Unable to parse ");
							continue;
						}
						pList.put(pTable);
						// File content goes into the separate DataValue list, keyed by file name,
						// which insertPart matches back to each part through its _data path.
						JSONObject jsondata = getJSONFromMmsAttachment(pTable);
						if (jsondata != null) {
							datalist.put(jsondata);
						}

					}

					table.put(KEY_PART, pList);
					table.put(KEY_DATA, datalist);
				} catch (JSONException e) {
					LOG.e(TAG, "==getPART: Unable to parse: " + e.getMessage() + "====");
				} finally {
					partTable.close();
					mJsonParser.setColumnsList(null);
				}
			}
		} catch (RemoteException e) {
			LOG.e(TAG, "====Error during PartTable parcing (MMS)========");
			LOG.e(TAG, e.toString());
			e.printStackTrace();
		}

		try {
			pendCursor = mProvider.query(MmsContract.CONTENT_URI_PENDING, PENDING_COLUMNS, "msg_id= ?", argv, null);
			if (pendCursor != null) {
				try {
					// Only the first pending row is exported, and only when it converts to at
					// least one value.
					if (pendCursor.moveToFirst()) {
						mJsonParser.setColumnsList(PENDING_COLUMNS);
						pendTable = mJsonParser.toJSON(pendCursor);
						if (pendTable.length() > 0)
							table.put(KEY_PENDING, pendTable);
					}
				} catch (JSONException e) {
					LOG.e(TAG, "==Get Pending: Unable to parse: " + e.getMessage() + "====");
				} finally {
					pendCursor.close();
					mJsonParser.setColumnsList(null);
				}
			}
		} catch (RemoteException e) {
			LOG.e(TAG, "====Error during Pending msg parcing (MMS)========");
			LOG.e(TAG, e.toString());
			e.printStackTrace();
		}
		return table.toString();
	}

	/**
	 * Returns {fileName: base64} for one part, or null when _data is missing, lacks "PART_", or
	 * reading fails. For example, _data "/app_parts/PART_1234" gives the key "PART_1234", which is
	 * also the filename query parameter passed to openFile.
	 */
	private JSONObject getJSONFromMmsAttachment(JSONObject pTable) {

		ParcelFileDescriptor pd = null;
		FileInputStream inputStream = null;
		JSONObject ret_json = new JSONObject();

		try {

			if (pTable.has("_data") != true) {
				return null;
			}
			String datapath = pTable.getString("_data");
			if (datapath == null) {
				return null;
			}
			int index = datapath.indexOf("PART_");
			if (index == -1) {
				return null;
			}
			String filename = datapath.substring(index);
			Uri fileuri = MmsContract.CONTENT_URI.buildUpon().appendQueryParameter("filename", filename).build();
			pd = mProvider.openFile(fileuri, null);
			inputStream = new FileInputStream(pd.getFileDescriptor());

			// Copies in 32 KB chunks into an in-memory buffer, so the whole file is held in memory
			// before it is encoded.
			byte[] buffer = new byte[32 * 1024];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int n;
			while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, n);
			}
			output.flush();
			String encoded = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
			ret_json.put(filename, encoded);
			return ret_json;

		} catch (JSONException e1) {

			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and then the descriptor on every path, including early returns and
			// caught exceptions.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (pd != null) {
					pd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Mirror of getJSONFromMmsAttachment: derives the file name the same way, then writes the
	 * decoded bytes into that provider file. It returns without writing when _data is null or
	 * empty, lacks "PART_", or the name contains a separator.
	 */
	private void getMmsAttachment(ContentValues p_values, HashMap<String, String> dMap) throws JSONException {

		FileOutputStream fileOutputStream = null;
		String alData = null;
		ParcelFileDescriptor pd = null;
		String datapath = p_values.getAsString("_data");

		if (datapath == null) {
			return;
		}
		if (datapath.isEmpty()) {
			return;
		}
		int index = datapath.indexOf("PART_");
		if (index == -1) {
			return;
		}
		String filename = datapath.substring(index);
		// A name with / or \ is rejected, so the filename parameter can only name a single file,
		// never a path.
		if (filename.indexOf('/') != -1 || filename.indexOf('\\') != -1) {
			return;
		}
		alData = dMap.get(filename);
		Uri fileuri = MmsContract.CONTENT_URI.buildUpon().appendQueryParameter("filename", filename).build();
		// I/O and remote errors are printed and swallowed, so insertPart still queues the part row
		// even when its file could not be written.
		if (alData != null) {
			try {
				byte[] decodearl = Base64.decode(alData, Base64.DEFAULT);

				pd = mProvider.openFile(fileuri, null);
				fileOutputStream = new FileOutputStream(pd.getFileDescriptor());
				fileOutputStream.write(decodearl);
				fileOutputStream.close();
				pd.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (pd != null) {
						pd.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean doApplyBatch() {
		return false;
	}

}
