/*
 * Backs up phone A1, restores on phone B2 under the same user, and checks that each restored item
 * matches A1's backup on the server; for a user with no backup, the screen closes instead. The
 * order in backupOfOnePhoneRestoresOnAnother matters, since RestoreOnB reads what BackUpOnA1
 * uploaded.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standins.CloudServer;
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
			// Every source must show a backup time before the restore starts.
			for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)", "Wallpaper" })
				assertTrue(screen.get(screen.indexOf(source) + 1).startsWith("Last backup 1"));
			Host.click(activity, "Call logs");
			Host.click(activity, "Restore now");
			Host.settleQuietly();

			List<String> phone = Host.phone();
			assertTrue(phone.toString(), phone.contains("content://sms/ +15550001 Hello from the first message"));
			assertTrue(phone.contains("content://sms/ +15550002 Second message, see you at 6"));
			for (String line : phone)
				assertFalse(line, line.startsWith("content://logs"));
			assertEachMmsHasItsOwnAddressAndPart();
			// The restored lock screen file must equal A1's uploaded bytes.
			assertArrayEquals(Host.server().files().get("/A1/mnt/sdcard/Wallpaper/lockscreen_wallpaper"), Files.readAllBytes(
					PhoneStoreProvider.file(Host.app(), "wallpaper", "lockscreen_wallpaper").toPath()));
			assertEquals(activity.getString(R.string.com_pop_restored), Host.lastToast());
		}
	}

	/** Each message the phone holds has exactly the address and part file (name, bytes' hash) that A1 backed up with it. */
	private static void assertEachMmsHasItsOwnAddressAndPart() throws Exception {
		Map<String, String> sent = new HashMap<String, String>();
		// Builds a map from each MMS record on the server: subject to address, part name and a
		// hash of the part's bytes.
		for (Map.Entry<String, CloudServer.Record> e : Host.server().records("restore", "A1").entrySet())
			if (e.getKey().startsWith("BACKUP_MMS_A1_")) {
				JSONObject mms = new JSONObject(e.getValue().value);
				JSONObject data = mms.getJSONArray("DataValue").getJSONObject(0);
				String part = data.keys().next();
				sent.put(mms.getJSONObject("MMS").getString("sub"), mms.getJSONArray("ADDRESS").getJSONObject(0).getString("address")
						+ " " + part + " " + Arrays.hashCode(Base64.decode(data.getString(part), Base64.DEFAULT)));
			}
		// The five backed-up messages must have five distinct subjects, or entries would collide.
		assertEquals(5, sent.size());
		ContentResolver resolver = Host.app().getContentResolver();
		Map<String, String> restored = new HashMap<String, String>();
		Cursor messages = resolver.query(Uri.parse("content://mms/"), new String[] { "_id", "sub" }, null, null, null);
		while (messages.moveToNext()) {
			String[] id = { messages.getString(0) };
			StringBuilder line = new StringBuilder();
			// Gathers the message's addresses and part files by its _id, in the same line form as
			// the server side.
			Cursor addr = resolver.query(Uri.parse("content://mms/addr"), new String[] { "address" }, "msg_id = ?", id, null);
			while (addr.moveToNext())
				line.append(addr.getString(0));
			addr.close();
			Cursor part = resolver.query(Uri.parse("content://mms/part"), new String[] { "_data" }, "mid = ?", id, null);
			while (part.moveToNext()) {
				File file = new File(part.getString(0));
				// Compares contents by Arrays.hashCode of the bytes, as the server side does.
				line.append(" " + file.getName() + " " + Arrays.hashCode(Files.readAllBytes(file.toPath())));
			}
			part.close();
			// A repeated subject on the phone fails here rather than overwriting, and the final
			// equality then shows that no message took another's address or part.
			assertNull(restored.put(messages.getString(1), line.toString()));
		}
		messages.close();
		assertEquals(sent, restored);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class NoBackupOnC {
		@Test
		public void backupNotFound() {
			Host.setUp("C3");
			ManualRestoreActivity activity = Robolectric.buildActivity(ManualRestoreActivity.class).setup().get();
			Host.settleQuietly();
			// With no backup for this user, the screen closes itself and shows a not-found toast.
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
		// A user id that no phone has backed up under.
		Jobs.phones("nobody", NoBackupOnC.class);
	}
}
