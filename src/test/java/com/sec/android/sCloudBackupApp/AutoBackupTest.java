/*
 * Drives the auto backup feature through the settings screen, the screen and charger states and
 * the alarm, then checks the effects: whether the manager service runs, which alarm Host.alarms
 * lists, and what reaches the server. switchOn leaves auto backup enabled with the manager
 * running. Each test sets its own relay.userId and device before Host.setUp.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupActivity;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
	private static final String MANAGER = "com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupManager";
	private static final String ALARM = "com.sec.android.SecBackupApp.AutoBackup";

	/** On the settings screen, with the charger in: the row switched off and on again, confirmed. */
	private SamsungBackup switchOn() {
		Host.setCharger(true);
		SamsungBackup activity = Jobs.openSettings();
		Host.clickRow(activity, "Auto backup");
		Host.settle(0);
		// The first tap turns auto backup off; the second asks again, and only OK turns it on.
		assertFalse(Host.runningServices().contains(MANAGER));
		Host.clickRow(activity, "Auto backup");
		Host.click(activity, "OK");
		Host.settle(0);
		assertTrue(Host.runningServices().contains(MANAGER));
		return activity;
	}

	@Test
	public void switchArmsTheAlarmWhileTheScreenIsOffAndStopsTheManager() {
		System.setProperty("relay.userId", "auto");
		Host.setUp("F6");
		switchOn();
		// While the screen stays on, no alarm is set; turning it off arms one an hour out, and
		// turning it back on clears it.
		assertTrue(Host.alarms().isEmpty());
		Host.setScreen(false);
		Host.settle(0);
		assertEquals(Arrays.asList(ALARM + " in 60 min"), Host.alarms());
		Host.setScreen(true);
		Host.settle(0);
		assertTrue(Host.alarms().isEmpty());

		// The switch on AutoBackupActivity stops and restarts the same manager service.
		Activity screen = Robolectric.buildActivity(AutoBackupActivity.class).setup().get();
		Host.toggleSwitch(screen);
		Host.settle(0);
		assertFalse(Host.runningServices().contains(MANAGER));
		Host.toggleSwitch(screen);
		Host.settle(0);
		assertTrue(Host.runningServices().contains(MANAGER));
	}

	@Test
	public void alarmBacksUpWithNoScreenAndRearmsForADay() throws Exception {
		System.setProperty("relay.userId", "auto2");
		Host.setUp("G7");
		Host.fillPhone();
		// The settings screen is finished so that the backup runs with no activity showing.
		switchOn().finish();
		Host.setScreen(false);
		Host.settle(0);
		Host.fireAlarm();
		Host.settleQuietly();

		assertTrue(Host.server().records("auto2", "G7").containsKey("BACKUP_SMS_DETAILS_G7"));
		assertTrue(MetaManager.create(Host.app()).getLastBackupTimeSMS() > 0);
		// After the backup the alarm is set again, 1440 minutes or one day ahead.
		assertEquals(Arrays.asList(ALARM + " in 1440 min"), Host.alarms());
	}

	@Test
	public void dialogClosedWithoutAnAnswerLeavesAutoBackupOff() {
		System.setProperty("relay.userId", "auto4");
		Host.setUp("H9");
		SamsungBackup activity = Jobs.openSettings();
		Host.clickRow(activity, "Auto backup");
		Host.clickRow(activity, "Auto backup");
		// Cancelling closes the dialog without OK, so both stored flags must stay false.
		ShadowDialog.getLatestDialog().cancel();
		Host.settle(0);
		MetaManager meta = MetaManager.create(activity);
		assertFalse(meta.getAutoBackupStatus());
		assertFalse(meta.getSwitchState());
		assertFalse(Host.runningServices().contains(MANAGER));
	}

	@Test
	public void alarmWithNoAccountDoesNothing() throws Exception {
		System.setProperty("relay.userId", "auto3");
		Host.setUp("H8");
		switchOn();
		Host.setScreen(false);
		Host.settle(0);
		shadowOf(AccountManager.get(Host.app())).removeAllAccounts();
		Host.fireAlarm();
		Host.settleQuietly();
		// With no account, the alarm starts no backup service and nothing reaches the server.
		assertFalse(Host.runningServices().contains("com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupService"));
		assertTrue(Host.server().records("auto3", "H8").isEmpty());
	}
}
