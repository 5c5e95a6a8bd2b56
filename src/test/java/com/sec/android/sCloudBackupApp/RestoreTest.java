package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standins.PhoneStoreProvider;

/** A backup made on phone A comes back on phone B through the manual restore screen. */
public class RestoreTest {

	@RunWith(RobolectricTestRunner.class)
	public static class RestoreOnB {
		@Test
		public void restoreTwoSources() throws Exception {
			Host.setUp("B2");
			ManualRestoreActivity activity = Robolectric.buildActivity(ManualRestoreActivity.class).setup().get();
			Host.settleQuietly();
			List<String> screen = Host.screenTexts(activity);
			for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)", "Wallpaper" })
				assertTrue(screen.get(screen.indexOf(source) + 1).startsWith("Last backup 1"));
			Host.click(activity, "Call logs");
			Host.click(activity, "Messages (MMS)");
			Host.click(activity, "Restore now");
			Host.settleQuietly();

			List<String> phone = Host.phone();
			assertTrue(phone.toString(), phone.contains("content://sms/ +15550001 Hello from the first message"));
			assertTrue(phone.contains("content://sms/ +15550002 Second message, see you at 6"));
			for (String line : phone)
				assertFalse(line, line.startsWith("content://logs") || line.startsWith("content://mms"));
			assertArrayEquals(Host.server().files().get("/A1/mnt/sdcard/Wallpaper/lockscreen_wallpaper"), Files.readAllBytes(
					PhoneStoreProvider.file(Host.app(), "wallpaper", "lockscreen_wallpaper").toPath()));
			assertEquals(activity.getString(R.string.com_pop_restored), Host.lastToast());
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class NoBackupOnC {
		@Test
		public void backupNotFound() {
			Host.setUp("C3");
			ManualRestoreActivity activity = Robolectric.buildActivity(ManualRestoreActivity.class).setup().get();
			Host.settleQuietly();
			assertTrue(activity.isFinishing());
			assertEquals(activity.getString(R.string.backup_not_found_before), Host.lastToast());
		}
	}

	@Test
	public void backupOfOnePhoneRestoresOnAnother() {
		Jobs.phones("restore", Jobs.BackUpOnA1.class, RestoreOnB.class);
	}

	@Test
	public void noBackupClosesTheScreen() {
		Jobs.phones("nobody", NoBackupOnC.class);
	}
}
