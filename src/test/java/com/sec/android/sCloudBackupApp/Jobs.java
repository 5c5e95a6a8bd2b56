/*
 * Test helpers shared by the other test classes. openSettings waits until the verification status
 * reads 0 before returning the settings screen, and backUp builds on it. phones runs single-test
 * classes one at a time, so a later class sees what an earlier one left on the server.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The steps several tests take as a user would: open the settings screen, back up, run phones in turn. */
class Jobs {

	static SamsungBackup openSettings() {
		SamsungBackup activity = Robolectric.buildActivity(SamsungBackup.class).setup().get();
		MetaManager meta = MetaManager.create(activity);
		assertTrue(Host.settleUntil(() -> meta.getVerificationStatus() == 0, 10000));
		return activity;
	}

	/** Backs up the filled phone with the given sources unchecked first. */
	static SamsungBackup backUp(String... uncheck) throws Exception {
		Host.fillPhone();
		SamsungBackup activity = openSettings();
		for (String source : uncheck)
			Host.click(activity, source);
		// The menu item opens a confirmation whose Back up button starts the backup.
		Host.click(activity, "Back up now");
		Host.click(activity, "Back up");
		Host.settleQuietly();
		return activity;
	}

	/** Phone A1 backs up all its sources. */
	@RunWith(RobolectricTestRunner.class)
	public static class BackUpOnA1 {
		@Test
		public void backUp() throws Exception {
			Host.setUp("A1");
			Jobs.backUp();
		}
	}

	/**
	 * Runs each class as a phone of its own, one after the other, on the same cloud server, all
	 * signed in as the user.
	 */
	static void phones(String user, Class<?>... phones) {
		// Set once, so every phone in the run signs in as the same user.
		System.setProperty("relay.userId", user);
		for (Class<?> phone : phones) {
			Result result = new JUnitCore().run(phone);
			// Fails unless the class passed and ran exactly one test; the message carries the
			// first failure's trace.
			assertTrue(phone.getSimpleName() + ": " + (result.wasSuccessful() ? "" : result.getFailures().get(0).getTrace()),
					result.wasSuccessful() && result.getRunCount() == 1);
		}
	}
}
