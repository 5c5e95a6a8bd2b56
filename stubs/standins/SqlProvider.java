/*
 * Part of the stand-ins for the phone's programs: a provider over one SQLite database, one table
 * per path ("content://<authority>/<table>[/<id>]"; a path that starts with an id, or none, names
 * the table after the authority). The phone's stores and the backup source providers build on it.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public abstract class SqlProvider extends ContentProvider {
	protected String mAuthority;
	protected SQLiteDatabase mDb;

	/** The CREATE TABLE statements of the database. */
	protected abstract String[] schema();

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		mAuthority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), mAuthority + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : schema())
					db.execSQL(statement);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	protected String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.isEmpty() || isId(segments.get(0)) ? mAuthority : segments.get(0);
	}

	/** The row id the URI names, or null. */
	protected static String id(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && isId(last) ? last : null;
	}

	private static boolean isId(String segment) {
		return segment.matches("\\d+");
	}

	/** The selection narrowed to the URI's row, with its arguments. */
	protected static Object[] where(Uri uri, String selection, String[] args) {
		String id = id(uri);
		if (id == null)
			return new Object[] { selection, args };
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		if (args != null)
			System.arraycopy(args, 0, all, 0, args.length);
		all[all.length - 1] = id;
		return new Object[] { (selection == null ? "" : "(" + selection + ") AND ") + "_id = ?", all };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Object[] w = where(uri, selection, selectionArgs);
		return mDb.query(table(uri), projection, (String) w[0], (String[]) w[1], null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(table(uri), null, values);
		return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Object[] w = where(uri, selection, selectionArgs);
		return mDb.update(table(uri), values, (String) w[0], (String[]) w[1]);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Object[] w = where(uri, selection, selectionArgs);
		return mDb.delete(table(uri), (String) w[0], (String[]) w[1]);
	}

	@Override
	public String getType(Uri uri) {
		// This always gives null, whereas Android's SMS and MMS providers answer with a MIME type.
		return null;
	}
}
