/*
 * Copies a cursor row into a JSONObject and a JSONObject into ContentValues, with both directions
 * driven by the one column array held in mColumns. setColumnsList must run first: while mColumns
 * is still null, either conversion throws NullPointerException when it loops. The instance keeps
 * that array between calls, so a parser shared across builders needs a fresh setColumnsList before
 * each use.
 */
package com.sec.android.sCloudBackupApp.Record;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts provider rows to JSON and back. The column list names the fields that are read and
 * written; callers set it before each conversion.
 */
public class JSONParser {
	private String[] mColumns = null;

	public void setColumnsList(String[] columns) {
		mColumns = columns;
	}

	/** The current row of the cursor, with its listed, non-null columns in their own types. */
	public JSONObject toJSON(Cursor cursor) throws JSONException {
		JSONObject json = new JSONObject();
		for (String column : mColumns) {
			int index = cursor.getColumnIndex(column);
			if (index < 0 || cursor.isNull(index))
				continue;
			switch (cursor.getType(index)) {
			case Cursor.FIELD_TYPE_INTEGER:
				json.put(column, cursor.getLong(index));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				json.put(column, cursor.getDouble(index));
				break;
			case Cursor.FIELD_TYPE_STRING:
				json.put(column, cursor.getString(index));
				break;
			// Blob columns fall here and are left out of the JSON.
			default:
				break;
			}
		}
		return json;
	}

	/** The listed keys that the object holds; absent keys stay absent. */
	public ContentValues fromJSON(JSONObject json) {
		ContentValues values = new ContentValues();
		for (String key : mColumns) {
			Object value = json.opt(key);
			if (value == null || value == JSONObject.NULL)
				continue;
			// Whole numbers go in as long and fractions as double; anything else, such as Boolean
			// true, is stored as the string "true".
			if (value instanceof Integer || value instanceof Long)
				values.put(key, ((Number) value).longValue());
			else if (value instanceof Number)
				values.put(key, ((Number) value).doubleValue());
			else
				values.put(key, value.toString());
		}
		return values;
	}

	public ContentValues fromJSONString(String jsonString) throws JSONException {
		return fromJSON(new JSONObject(jsonString));
	}
}
