/*
 * Holds the outcome of the last request: the HTTP status and a text body or an open input stream.
 * clear() resets all three to 0 or null before each refill, and isFileStream() is true only while
 * a stream is set.
 */
package com.sec.android.sCloudBackupApp.Network;

import java.io.InputStream;

public final class NetworkResponse {
	private int mStatus;
	private String mBody;
	private InputStream mFile;

	public void clear() {
		mStatus = 0;
		mBody = null;
		mFile = null;
	}

	public boolean isFileStream() {
		return mFile != null;
	}

	public void setStatus(final int status) {
		this.mStatus = status;
	}

	public void setBody(final String body) {
		this.mBody = body;
	}

	public void setFileInStream(final InputStream InputStream) {
		this.mFile = InputStream;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getBody() {
		return mBody;
	}

	public InputStream getFileInStream() {
		return mFile;
	}
}
