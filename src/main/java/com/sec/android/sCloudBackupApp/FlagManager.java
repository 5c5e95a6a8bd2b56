/*
 * Shared static flag; when set, CustomPref's switch handler clears it instead of prompting.
 */
package com.sec.android.sCloudBackupApp;

public class FlagManager {
	public static boolean flag = false;
}
