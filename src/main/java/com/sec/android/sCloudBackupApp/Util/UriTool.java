/*
 * Adds query parameters, either to a Uri through its builder or as text to a StringBuilder.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.net.Uri;

/**
 * Helpers for provider URIs and server query strings.
 */
public class UriTool {

	/** Marks a provider URI as called by the sync adapter. */
	public static Uri addCallerIsSyncAdapterParameter(Uri uri, String parameter) {
		return uri.buildUpon().appendQueryParameter(parameter, "true").build();
	}

	/** Appends "&name=value" with the value URL-encoded. */
	public static void addUriParameter(StringBuilder uri, String name, String value) {
		// Assumes the builder already holds a query start; name q with value a b appends &q=a%20b.
		uri.append('&').append(name).append('=').append(Uri.encode(value));
	}
}
