/*
 * Copies an input stream to a file in 32 KiB chunks until read returns -1. Once the output file is
 * open, the method owns the stream: both streams are closed in finally, even when a read or write
 * throws.
 */
package com.sec.android.sCloudBackupApp.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileTool {

	/** Writes the whole stream to the file at path, creating its folder when missing. */
	public static void writeToFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[32 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}
}
