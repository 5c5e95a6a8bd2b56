package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertTrue;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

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
		Host.click(activity, "Back up now");
		Host.click(activity, "Back up");
		Host.settleQuietly();
		return activity;
	}

	/** Runs each class as a phone of its own, one after the other, on the same cloud server. */
	static void phones(Class<?>... phones) {
		for (Class<?> phone : phones) {
			Result result = new JUnitCore().run(phone);
			assertTrue(phone.getSimpleName() + ": " + result.getFailures(), result.wasSuccessful() && result.getRunCount() == 1);
		}
	}
}
