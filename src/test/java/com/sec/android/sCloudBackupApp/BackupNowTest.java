/*
 * Backs up a filled phone with Call logs unchecked and compares what the server holds against the
 * phone's own data. It then checks the menu item's enabled state as sources are unchecked.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standins.CloudServer;
import standins.PhoneStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupNowTest {

	@Test
	public void checkedSourcesReachTheServer() throws Exception {
		System.setProperty("relay.userId", "backup");
		Host.setUp("D100");
		SamsungBackup activity = Jobs.backUp("Call logs");

		Map<String, CloudServer.Record> records = Host.server().records("backup", "D100");
		StringBuilder values = new StringBuilder();
		int mms = 0;
		for (Map.Entry<String, CloudServer.Record> e : records.entrySet()) {
			// No key may name call logs, since that source was unchecked.
			assertFalse(e.getKey(), e.getKey().contains("CALLLOGS"));
			values.append(e.getValue().value);
			if (e.getKey().startsWith("BACKUP_MMS_D100_")) {
				// Each MMS record carries its first part as the one key of DataValue's first
				// object, which is the part's file name, with the file's bytes in Base64 as its
				// value.
				JSONObject data = new JSONObject(e.getValue().value).getJSONArray("DataValue").getJSONObject(0);
				String part = data.keys().next();
				assertArrayEquals(Files.readAllBytes(PhoneStoreProvider.file(activity, "parts", part).toPath()),
						Base64.decode(data.getString(part), Base64.DEFAULT));
				mms++;
			}
		}
		assertEquals(5, mms);
		assertTrue(records.containsKey("BACKUP_SMS_DETAILS_D100"));
		assertTrue(values.toString(), values.toString().contains("Hello from the first message"));
		assertTrue(values.toString().contains("Second message, see you at 6"));
		// The lock screen file is uploaded under the device's path on the file server, and its MD5
		// is also stored in system settings.
		File lock = PhoneStoreProvider.file(activity, "wallpaper", "lockscreen_wallpaper");
		assertArrayEquals(Files.readAllBytes(lock.toPath()),
				Host.server().files().get("/D100/mnt/sdcard/Wallpaper/lockscreen_wallpaper"));
		// The digest is printed as hex, zero-padded to 32 characters, so a digest starting with a
		// zero byte still matches the stored string.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(lock.toPath())))),
				Settings.System.getString(activity.getContentResolver(), "LOCKSCREEN_WALLPAPER_CHECKSUM"));

		List<String> screen = Host.screenTexts(activity);
		// The line after each title is its summary; the unchecked source still reads never.
		assertEquals("Last backup never", screen.get(screen.indexOf("Call logs") + 1));
		assertTrue(screen.get(screen.indexOf("Messages (SMS)") + 1).startsWith("Last backup 1"));
		assertTrue(screen.get(screen.indexOf("Wallpaper") + 1).startsWith("Last backup 1"));
		assertTrue(screen.contains("[menu] Back up now"));
	}

	@Test
	public void nothingCheckedLeavesBackUpNowDisabled() {
		System.setProperty("relay.userId", "backup");
		Host.setUp("D100");
		SamsungBackup activity = Jobs.openSettings();
		// Unchecking all four sources disables the menu item; checking one source enables it
		// again.
		for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)", "Wallpaper" })
			Host.click(activity, source);
		Host.settle(0);
		assertTrue(Host.screenTexts(activity).contains("[menu] Back up now (disabled)"));
		Host.click(activity, "Messages (SMS)");
		assertTrue(Host.screenTexts(activity).contains("[menu] Back up now"));
	}
}
