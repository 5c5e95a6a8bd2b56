/*
 * Shared parent that CalllogContract, MmsContract and SmsContract extend; it declares no constants
 * of its own.
 */
package com.sec.android.sCloudBackupApp.Constants;

/**
 * Common base of the backup provider contracts. SourceColumns marks the column holders of each
 * source table.
 */
public interface BaseBackupContract {
	public interface SourceColumns {
	}
}
