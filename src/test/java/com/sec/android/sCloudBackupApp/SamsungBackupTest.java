/*
 * Opens the settings screen on device A1001 with a valid or an invalid account. With a valid
 * account the screen stays open after verification and offers the menu, auto backup and the
 * sources. With account.invalid set before setUp, it closes with a connect-failure toast.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SamsungBackupTest {

	@After
	public void tearDown() {
		// Clears the flag so that a later test in the same JVM starts with a valid account.
		System.clearProperty("account.invalid");
	}

	@Test
	public void settingsScreenOffersTheSourcesAfterTheAccountIsValidated() {
		Host.setUp("A1001");
		final SamsungBackup activity = Robolectric.buildActivity(SamsungBackup.class).setup().get();
		final MetaManager meta = MetaManager.create(activity);
		assertTrue(Host.settleUntil(() -> meta.getVerificationStatus() == 0, 10000));
		Host.settle(0);

		List<String> screen = Host.screenTexts(activity);
		assertFalse(activity.isFinishing());
		assertTrue(screen.contains("[menu] Back up now"));
		assertTrue(screen.contains("Auto backup"));
		// Each message and call log source must be listed with no backup yet.
		for (String source : new String[] { "Call logs", "Messages (SMS)", "Messages (MMS)" }) {
			int row = screen.indexOf(source);
			assertTrue(source, row > 0);
			assertEquals("Last backup never", screen.get(row + 1));
		}
		assertTrue(screen.contains("Wallpaper"));
	}

	@Test
	public void invalidAccountClosesTheScreenWithAToast() {
		System.setProperty("account.invalid", "true");
		Host.setUp("A1001");
		final SamsungBackup activity = Robolectric.buildActivity(SamsungBackup.class).setup().get();
		assertTrue(Host.settleUntil(activity::isFinishing, 10000));
		assertEquals(activity.getString(R.string.failed_to_connect_to_server), Host.lastToast());
	}
}
