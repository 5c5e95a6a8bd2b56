/*
 * Stand-in for the relay app's auth provider (com.sec.android.DataRelayProvider; a sign-in
 * service, not rebuilt here). call("getAuthInformation") answers with a signed-in user whose base
 * URL is the setting "relay.baseUrl", which the start points at the cloud server stand-in.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class RelayProvider extends ContentProvider {
	public static final String AUTHORITY = "com.sec.android.DataRelayProvider";

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"getAuthInformation".equals(method))
			return null;
		Bundle auth = new Bundle();
		auth.putInt("status", 0);
		auth.putString("userId", System.getProperty("relay.userId", "user1"));
		auth.putString("regId", "reg1");
		auth.putString("accessToken", "token1");
		auth.putString("baseUrl", System.getProperty("relay.baseUrl"));
		auth.putString("baseUrl2", System.getProperty("relay.baseUrl"));
		return auth;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
