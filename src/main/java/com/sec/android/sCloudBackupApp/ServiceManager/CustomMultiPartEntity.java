/*
 * Wraps the stream that MultipartEntity writes into, so that every byte passed on is counted and
 * reported. The listener receives the running total, not the size of each chunk: chunks of 4096
 * and 100 bytes report 4096 and then 4196.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// A new counter for each writeTo call, so a body written twice starts again from zero.
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mTransferred += len;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mListener.transferred(++mTransferred);
			}
		});
	}
}
