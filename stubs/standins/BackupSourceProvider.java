/*
 * Stand-in for the backup source providers (a small working replacement), one class for the four
 * authorities com.sec.android.sCloud{CallLogs,SMS,MMS,Wallpaper}BackupProvider. Each keeps, in
 * SQLite, the backup and backup_prog tables and its data tables, serves files through openFile
 * ("?filename=<name>"), and on the broadcast <authority>.START runs the local phase: operation 1
 * mirrors the phone's store into the data table (new or changed rows dirty=1, vanished rows
 * deleted), operation 2 writes the data rows back into the phone's store. <authority>.STOP stops
 * it. Progress goes to backup_prog; every write there or to backup notifies
 * content://<authority>/backup/<transaction_id>.
 */
package standins;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupSourceProvider extends SqlProvider {
	public static final String[] AUTHORITIES = { "com.sec.android.sCloudCallLogsBackupProvider",
			"com.sec.android.sCloudSMSBackupProvider", "com.sec.android.sCloudMMSBackupProvider",
			"com.sec.android.sCloudWallpaperBackupProvider" };
	private static final String SYNC = ", source_id INTEGER, key, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, backuped INTEGER DEFAULT 0)";
	private static final String[] WALLPAPER_SETTINGS = { "lockscreen_wallpaper", "lockscreen_wallpaper_path" };
	private static final String[] WALLPAPER_FILES = { "lockscreen_wallpaper", "wallpaper" };

	private volatile boolean mStopped;
	/** Bumped when the phone goes off: work begun before then stops where it is. */
	private static volatile int sPowerCycle;
	private final int mPowerCycle = sPowerCycle;

	/** The phone goes off: every provider's local work stops where it is. */
	public static void powerOff() {
		sPowerCycle++;
	}

	private boolean running() {
		return !mStopped && mPowerCycle == sPowerCycle;
	}

	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE backup (_id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id INTEGER, operation INTEGER, key, status INTEGER, "
						+ "software_version, android_version, device_id, date, name)",
				"CREATE TABLE backup_prog (_id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id INTEGER, operation INTEGER, "
						+ "localStatus INTEGER, localProgress INTEGER, remoteStatus INTEGER, remoteProgress INTEGER)",
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PhoneStoreProvider.SMS + SYNC,
				"CREATE TABLE call_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PhoneStoreProvider.LOGS + SYNC,
				"CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PhoneStoreProvider.MMS + SYNC,
				"CREATE TABLE wallpaper (_id INTEGER PRIMARY KEY AUTOINCREMENT, name, value" + SYNC,
				"CREATE TABLE " + PhoneStoreProvider.MMS_CHILDREN[0], "CREATE TABLE " + PhoneStoreProvider.MMS_CHILDREN[1],
				"CREATE TABLE " + PhoneStoreProvider.MMS_CHILDREN[2] };
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(mAuthority + ".START");
		filter.addAction(mAuthority + ".STOP");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith(".STOP")) {
					mStopped = true;
					return;
				}
				final int transactionId = intent.getIntExtra("transaction_id", 0);
				final int operation = intent.getIntExtra("operation", 1);
				mStopped = false;
				new Thread(() -> runLocal(transactionId, operation), "BackupSourceProvider " + mAuthority).start();
			}
		}, filter);
		return true;
	}

	// ---- the tables the app reads and writes

	@Override
	protected String table(Uri uri) {
		String table = super.table(uri);
		return table.startsWith("delete_all_") ? table.substring("delete_all_".length()) : table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = super.insert(uri, values);
		if (row != null && table(uri).startsWith("backup"))
			notifyProgress(table(uri).equals("backup") ? row.getLastPathSegment() : values.getAsString("transaction_id"));
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Set<String> ids = table(uri).startsWith("backup") ? transactions(uri, selection, selectionArgs) : null;
		int count = super.update(uri, values, selection, selectionArgs);
		if (ids != null)
			for (String id : ids)
				notifyProgress(id);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = super.table(uri);
		if (table.startsWith("delete_all_")) {
			for (String child : new String[] { "addr", "part", "pending" })
				if (table.equals("delete_all_mms"))
					mDb.delete(child, null, null);
			for (File file : files().listFiles())
				file.delete();
		}
		return super.delete(uri, selection, selectionArgs);
	}

	/** The transaction ids of the backup or backup_prog rows a write touches. */
	private Set<String> transactions(Uri uri, String selection, String[] args) {
		Set<String> ids = new HashSet<String>();
		boolean backup = table(uri).equals("backup");
		Cursor c = query(uri, new String[] { backup ? "_id" : "transaction_id" }, selection, args, null);
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids;
	}

	private void notifyProgress(String transactionId) {
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + mAuthority + "/backup/" + transactionId), null);
	}

	private File files() {
		File dir = new File(getContext().getFilesDir(), mAuthority);
		dir.mkdirs();
		return dir;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getQueryParameter("filename");
		if (name == null || name.contains("/"))
			throw new FileNotFoundException(uri.toString());
		File file = new File(files(), name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	// ---- the local phase

	private void progress(int transactionId, int operation, int percent, int status) {
		ContentValues values = new ContentValues();
		values.put("transaction_id", transactionId);
		values.put("operation", operation);
		values.put("localProgress", percent);
		values.put("localStatus", status);
		Uri prog = Uri.parse("content://" + mAuthority + "/backup_prog");
		if (update(prog, values, "transaction_id = ?", new String[] { Integer.toString(transactionId) }) == 0)
			insert(prog, values);
	}

	private void runLocal(int transactionId, int operation) {
		progress(transactionId, operation, 0, 3);
		try {
			ContentResolver phone = getContext().getContentResolver();
			if (mAuthority.contains("Wallpaper")) {
				if (operation == 1)
					mirrorWallpaper(phone);
				else
					restoreWallpaper(phone);
			} else {
				String table = mAuthority.contains("SMS") ? "sms" : mAuthority.contains("MMS") ? "mms" : "call_logs";
				Uri store = Uri.parse(table.equals("sms") ? "content://sms/" : table.equals("mms") ? "content://mms/" : "content://logs/historys");
				if (operation == 1)
					mirror(phone, store, table, transactionId);
				else
					restore(phone, store, table, transactionId);
			}
			// a stopped run leaves its progress where it was
			if (running())
				progress(transactionId, operation, 100, 2);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			progress(transactionId, operation, 0, 1);
		}
	}

	/** Phone rows to data rows: new or changed rows dirty, vanished rows deleted. */
	private void mirror(ContentResolver phone, Uri store, String table, int transactionId) throws IOException {
		Cursor rows = phone.query(store, null, null, null, null);
		Set<String> seen = new HashSet<String>();
		int done = 0, total = rows.getCount();
		while (rows.moveToNext() && running()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(rows, values);
			String id = values.getAsString("_id");
			values.remove("_id");
			seen.add(id);
			Cursor old = mDb.query(table, null, "source_id = ? AND deleted = 0", new String[] { id }, null, null, null);
			ContentValues stored = new ContentValues();
			if (old.moveToFirst())
				DatabaseUtils.cursorRowToContentValues(old, stored);
			old.close();
			if (!stored.containsKey("_id")) {
				values.put("source_id", id);
				values.put("dirty", 1);
				mDb.insert(table, null, values);
			} else if (!same(values, stored)) {
				values.put("dirty", 1);
				mDb.update(table, values, "_id = ?", new String[] { stored.getAsString("_id") });
			}
			progress(transactionId, 1, ++done * 99 / Math.max(total, 1), 4);
		}
		rows.close();
		List<String> gone = new ArrayList<String>();
		Cursor all = mDb.query(table, new String[] { "source_id" }, "deleted = 0", null, null, null, null);
		while (all.moveToNext())
			if (!seen.contains(all.getString(0)))
				gone.add(all.getString(0));
		all.close();
		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		deleted.put("dirty", 1);
		for (String id : gone)
			mDb.update(table, deleted, "source_id = ?", new String[] { id });
		if (table.equals("mms"))
			mirrorParts(phone);
	}

	private static boolean same(ContentValues fresh, ContentValues stored) {
		for (String column : fresh.keySet()) {
			Object a = fresh.get(column), b = stored.get(column);
			if (a == null ? b != null : b == null || !a.toString().equals(b.toString()))
				return false;
		}
		return true;
	}

	/** The messages' addresses, parts and pending rows as the phone has them, with the part files. */
	private void mirrorParts(ContentResolver phone) throws IOException {
		for (String child : new String[] { "addr", "part", "pending" }) {
			mDb.delete(child, null, null);
			Cursor rows = phone.query(Uri.parse("content://mms/" + child), null, null, null, null);
			while (rows.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rows, values);
				values.remove("_id");
				String data = values.getAsString("_data");
				if (data != null && data.contains("PART_"))
					copy(new File(data), new File(files(), data.substring(data.indexOf("PART_"))));
				mDb.insert(child, null, values);
			}
			rows.close();
		}
	}

	/** Data rows to phone rows; each data row then points at its phone row. */
	private void restore(ContentResolver phone, Uri store, String table, int transactionId) throws IOException {
		String columns = table.equals("sms") ? PhoneStoreProvider.SMS
				: table.equals("mms") ? PhoneStoreProvider.MMS : PhoneStoreProvider.LOGS;
		Cursor rows = mDb.query(table, null, "deleted = 0", null, null, null, null);
		int done = 0, total = rows.getCount();
		// the addr, part and pending rows already moved to a new message id in this run
		Set<String> moved = new HashSet<String>();
		while (rows.moveToNext() && running()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(rows, values);
			Uri row = phone.insert(store, PhoneStoreProvider.own(values, columns));
			String id = row.getLastPathSegment(), old = values.getAsString("source_id");
			ContentValues link = new ContentValues();
			link.put("source_id", id);
			mDb.update(table, link, "_id = ?", new String[] { values.getAsString("_id") });
			if (table.equals("mms"))
				restoreParts(phone, old, id, moved);
			progress(transactionId, 2, ++done * 99 / Math.max(total, 1), 4);
		}
		rows.close();
	}

	/** Copies the message's own child rows to the phone; each row then points at the new id. */
	private void restoreParts(ContentResolver phone, String oldId, String newId, Set<String> moved) throws IOException {
		String[][] children = { { "addr", "msg_id" }, { "part", "mid" }, { "pending", "msg_id" } };
		for (String[] child : children) {
			Cursor rows = mDb.query(child[0], null, child[1] + " = ?", new String[] { oldId }, null, null, null);
			while (rows.moveToNext()) {
				String rowId = rows.getString(rows.getColumnIndex("_id"));
				// a row another message's restore moved to this id is that message's
				if (!moved.add(child[0] + rowId))
					continue;
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rows, values);
				values.remove("_id");
				values.put(child[1], newId);
				String data = values.getAsString("_data");
				if (data != null && data.contains("PART_")) {
					File local = PhoneStoreProvider.file(getContext(), "parts", data.substring(data.indexOf("PART_")));
					copy(new File(files(), local.getName()), local);
					values.put("_data", local.getPath());
				}
				phone.insert(Uri.parse("content://mms/" + child[0]), values);
				mDb.update(child[0], values, "_id = ?", new String[] { rowId });
			}
			rows.close();
		}
	}

	/** The wallpaper settings as rows, and the wallpaper files. */
	private void mirrorWallpaper(ContentResolver phone) throws IOException {
		for (String name : WALLPAPER_SETTINGS) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", Settings.System.getString(phone, name));
			values.put("source_id", name);
			Cursor old = mDb.query("wallpaper", new String[] { "value" }, "source_id = ?", new String[] { name }, null, null, null);
			boolean known = old.moveToFirst(), same = known && String.valueOf(values.get("value")).equals(String.valueOf(old.getString(0)));
			old.close();
			values.put("dirty", same ? 0 : 1);
			if (known)
				mDb.update("wallpaper", values, "source_id = ?", new String[] { name });
			else
				mDb.insert("wallpaper", null, values);
		}
		for (String name : WALLPAPER_FILES)
			copy(PhoneStoreProvider.file(getContext(), "wallpaper", name), new File(files(), name));
	}

	private void restoreWallpaper(ContentResolver phone) throws IOException {
		for (String name : WALLPAPER_FILES)
			copy(new File(files(), name), PhoneStoreProvider.file(getContext(), "wallpaper", name));
		Cursor rows = mDb.query("wallpaper", new String[] { "name", "value" }, "deleted = 0", null, null, null, null);
		while (rows.moveToNext()) {
			String name = rows.getString(0);
			Settings.System.putString(phone, name, name.endsWith("_path")
					? PhoneStoreProvider.file(getContext(), "wallpaper", "lockscreen_wallpaper").getPath() : rows.getString(1));
		}
		rows.close();
	}

	private static void copy(File from, File to) throws IOException {
		if (!from.exists())
			return;
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
