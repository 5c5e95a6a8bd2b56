package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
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
		String mms = null;
		for (Map.Entry<String, CloudServer.Record> e : records.entrySet()) {
			assertFalse(e.getKey(), e.getKey().contains("CALLLOGS"));
			values.append(e.getValue().value);
			if (e.getKey().startsWith("BACKUP_MMS_D100_"))
				mms = e.getValue().value;
		}
		assertTrue(records.containsKey("BACKUP_SMS_DETAILS_D100"));
		assertTrue(values.toString(), values.toString().contains("Hello from the first message"));
		assertTrue(values.toString().contains("Second message, see you at 6"));
		byte[] part = Files.readAllBytes(PhoneStoreProvider.file(activity, "parts", "PART_1700000200").toPath());
		String sent = new JSONObject(mms).getJSONArray("DataValue").getJSONObject(0).getString("PART_1700000200");
		assertArrayEquals(part, Base64.decode(sent, Base64.DEFAULT));
		File lock = PhoneStoreProvider.file(activity, "wallpaper", "lockscreen_wallpaper");
		assertArrayEquals(Files.readAllBytes(lock.toPath()),
				Host.server().files().get("/D100/mnt/sdcard/Wallpaper/lockscreen_wallpaper"));

		List<String> screen = Host.screenTexts(activity);
		assertEquals("Last backup never", screen.get(screen.indexOf("Call logs") + 1));
		assertTrue(screen.get(screen.indexOf("Messages (SMS)") + 1).startsWith("Last backup 1"));
		assertTrue(screen.get(screen.indexOf("Wallpaper") + 1).startsWith("Last backup 1"));
		assertTrue(screen.contains("[menu] Back up now"));
	}

	@Test
	public void backUpNowWithNothingCheckedShowsTheToast() {
		System.setProperty("relay.userId", "backup");
		Host.setUp("D100");
		SamsungBackup activity = Jobs.openSettings();
		for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)" })
			Host.click(activity, source);
		Host.click(activity, "Back up now");
		Host.settle(0);
		assertEquals(activity.getString(R.string.samsung_backup_options_summary), Host.lastToast());
		assertTrue(Host.server().records("backup", "D100").isEmpty());
	}
}
