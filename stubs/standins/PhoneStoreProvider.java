/*
 * Stand-in for the phone's own stores (the device's part, a plain stand-in holding rows and
 * files): messages at content://sms/, multimedia messages at content://mms/ with their addr, part
 * and pending tables (content://mms/addr ...; a part's file is the path in _data), call logs at
 * content://logs/historys, and the wallpaper files, whose settings are Settings.System
 * lockscreen_wallpaper and lockscreen_wallpaper_path.
 */
package standins;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

public class PhoneStoreProvider extends SqlProvider {
	public static final String[] AUTHORITIES = { "sms", "mms", "logs" };

	/**
	 * Unlike Android's SMS store, this sms table has no thread_id column (nor the others it
	 * lacks), so an insert of a row that carries them fails and gives null; own() keeps only the
	 * listed columns.
	 */
	static final String SMS = "address, date, date_sent, read, status, type, subject, body, service_center, locked, seen";
	static final String LOGS = "number, name, date, type, duration, logtype, m_subject, m_content, is_read, new";
	static final String MMS = "date, msg_box, read, m_id, sub, ct_t, ct_l, exp, m_cls, m_type, v, m_size, pri, rr, tr_id, "
			+ "d_rpt, locked, reserved, date_sent, sub_cs, rpt_a, resp_st, st, retr_st, retr_txt, retr_txt_cs, read_status, "
			+ "ct_cls, d_tm, resp_txt, seen";
	static final String[] MMS_CHILDREN = { "addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address, charset, type, transaction_id)",
			"part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, chset, cid, cl, ct, _data, name, seq, text, transaction_id)",
			"pending (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, msg_type, err_code, err_type, retry_index, last_try, due_time, proto_type)" };

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SMS + ")",
				"CREATE TABLE historys (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + LOGS + ")",
				"CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + MMS + ")",
				"CREATE TABLE " + MMS_CHILDREN[0], "CREATE TABLE " + MMS_CHILDREN[1], "CREATE TABLE " + MMS_CHILDREN[2] };
	}

	/** Where the phone keeps a wallpaper ("lockscreen_wallpaper" or "wallpaper") or an MMS part file. */
	public static File file(Context context, String folder, String name) {
		File dir = new File(context.getFilesDir(), "phone/" + folder);
		dir.mkdirs();
		return new File(dir, name);
	}

	/** The values of a row to be written into a phone table: the table's own columns only. */
	static ContentValues own(ContentValues values, String columns) {
		ContentValues own = new ContentValues();
		for (String column : columns.split(",\\s*"))
			if (values.containsKey(column))
				own.putObject(column, values.get(column));
		return own;
	}
}
