/*
 * Checks how the app reacts to system and account broadcasts: sign-in and sign-out, backup
 * deletion, battery low and okay, boot and setup completion. Each nested class acts as one phone
 * and runs only through the outer tests, which hand it to Jobs.phones under a user of its own; the
 * outer class has no runner of its own. send broadcasts one action and then settles, so each check
 * sees the receiver's full effect.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standins.BackupSourceProvider;

/** The system's and the account's broadcasts. */
public class ReceiversTest {
	private static final String MANAGER = "com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupManager";

	private static void send(String action) {
		Host.app().sendBroadcast(new Intent(action));
		Host.settleQuietly();
	}

	/** The four sources' lines on a settings screen opened anew. */
	private static List<String> lastBackupLines() {
		SamsungBackup activity = Jobs.openSettings();
		Host.settle(0);
		return Host.screenTexts(activity);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class SignInAndOut {
		@Test
		public void signInAndOut() throws Exception {
			Host.setUp("J1");
			Jobs.backUp("Call logs").finish();
			send("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
			// Sign-in starts the auto backup manager; sign-out stops it.
			assertTrue(Host.runningServices().contains(MANAGER));

			send("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
			assertFalse(Host.runningServices().contains(MANAGER));
			List<String> screen = lastBackupLines();
			for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)", "Wallpaper" }) {
				// After sign-out every source is checked again, Call logs included though it was
				// unchecked for the backup, and none of them shows a time.
				assertEquals("[x] ", screen.get(screen.indexOf(source) - 1));
				assertEquals("Last backup never", screen.get(screen.indexOf(source) + 1));
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class BackupDeletedAndBattery {
		@Test
		public void backupDeletedAndBattery() throws Exception {
			Host.setUp("K2");
			Jobs.backUp().finish();
			// The deleted broadcast clears all four last backup times.
			send("com.sec.android.sCloudBackup.BACKUP_DELETED");
			List<String> screen = lastBackupLines();
			for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)", "Wallpaper" })
				assertEquals("Last backup never", screen.get(screen.indexOf(source) + 1));

			MetaManager meta = MetaManager.create(Host.app());
			send(Intent.ACTION_BATTERY_LOW);
			// isBatteryOk follows the battery broadcasts: false after low, true after okay.
			assertFalse(meta.isBatteryOk());
			send(Intent.ACTION_BATTERY_OKAY);
			assertTrue(meta.isBatteryOk());
		}
	}

	private static final int MESSAGES = 600;

	/** Phone A1 backs up its messages, many of them. */
	@RunWith(RobolectricTestRunner.class)
	public static class BackUpManyOnA1 {
		@Test
		public void backUp() throws Exception {
			Host.setUp("A1");
			for (int i = 0; i < MESSAGES; i++) {
				ContentValues sms = new ContentValues();
				// Each message gets its own address, from +15550 for i 0 up to +1555599 for i 599.
				sms.put("address", "+1555" + i);
				sms.put("body", "message " + i);
				Host.app().getContentResolver().insert(Uri.parse("content://sms/"), sms);
			}
			Jobs.backUp();
		}
	}

	private static int messages() {
		// A null projection asks for all columns; only the row count is used.
		Cursor c = Host.app().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Phone B2 restores A1's backup; the phone goes off while the local restore writes, Wi-Fi off. */
	@RunWith(RobolectricTestRunner.class)
	public static class BootResumesOnB2 {
		@Test
		public void bootResumes() throws Exception {
			Host.setUp("B2");
			ManualRestoreActivity activity = Robolectric.buildActivity(ManualRestoreActivity.class).setup().get();
			Host.settleQuietly();
			// the power fails the moment the local restore has written its first rows
			Thread power = new Thread(() -> {
				while (messages() == 0)
					Thread.yield();
				BackupSourceProvider.powerOff();
			});
			power.start();
			Host.click(activity, "Restore now");
			// Waits for the power thread to finish; Wi-Fi is then turned off before the reboot, so
			// the resumed restore cannot reach the server at first.
			assertTrue(Host.settleUntil(() -> !power.isAlive(), 60000));
			Host.setWifi(false);
			Host.reboot();
			int cutOff = messages();
			// Fewer rows than the full MESSAGES + 2, that is 602, which shows the restore was cut
			// off.
			assertTrue(cutOff + " rows", cutOff < MESSAGES + 2);

			send(Intent.ACTION_BOOT_COMPLETED);
			// Boot alone, while still offline, adds no rows.
			assertEquals(cutOff, messages());
			Host.setWifi(true);
			Host.settleQuietly();
			// Once Wi-Fi is back, the restore finishes with all 602 rows.
			assertEquals(MESSAGES + 2, messages());
			assertTrue(Host.phone().contains("content://logs/historys +15552222 61"));
		}
	}

	/**
	 * Setup completes on a phone with a device chosen: with auto restore off nothing is restored;
	 * with it on but no backup of that device known, the restore ends with no download showing.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class SetupCompleteWithoutARestore {
		@Test
		public void noRestore() {
			Host.setUp("M4");
			MetaManager meta = MetaManager.create(Host.app());
			meta.setSelectedDeviceId("A1");
			meta.setAutoRestoreStatus(false);
			Host.app().sendBroadcast(new Intent("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE"));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Drains every started service to check that none of them was a restore service.
			while ((started = shadowOf(Host.app()).getNextStartedService()) != null)
				assertFalse(started.getComponent().getClassName().endsWith("RestoreService"));

			meta.setAutoRestoreStatus(true);
			send("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE");
			// With auto restore on but no backup of A1 known to this user, a toast says so and no
			// download notification appears.
			assertEquals(Host.app().getString(R.string.no_restore_devices), Host.lastToast());
			for (String notification : Host.notifications())
				assertFalse(notification, notification.contains(Host.app().getString(R.string.restore_download_notification)));
		}
	}

	@Test
	public void setupCompleteWithoutARestoreDownloadsNothing() {
		Jobs.phones("setup", SetupCompleteWithoutARestore.class);
	}

	@Test
	public void signInStartsAndSignOutClearsAutoBackup() {
		Jobs.phones("signout", SignInAndOut.class);
	}

	@Test
	public void backupDeletedResetsTheTimesAndBatteryFlagFollows() {
		Jobs.phones("deleted", BackupDeletedAndBattery.class);
	}

	@Test
	public void bootResumesAnInterruptedLocalRestoreOnceOnline() {
		Jobs.phones("boot", BackUpManyOnA1.class, BootResumesOnB2.class);
	}
}
