/*
 * Drives phone B2 through the setup wizard's backup-and-restore page and restore picker, then
 * checks that the chosen restore waits for setup to finish. pickOnB2 checks Restore and presses
 * Next, toggles two rows in the picker, and follows the app back to the page, which must finish
 * with RESULT_OK. RestoreAfterSetupOnB2 sends the setup-complete broadcast and reads the phone's
 * stores through Host.phone. The outer test passes a backup on A1 and this restore to Jobs.phones
 * under the name wizard2.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standins.PhoneStoreProvider;

/** The setup wizard's backup-and-restore page and restore picker, and the restore after setup. */
public class SetupWizardTest {

	/** Phone B2 in the setup wizard: restore checked, Next, SMS and call logs chosen. */
	static Activity pickOnB2() throws Exception {
		// Starts from a fresh process state with device id B2. B2 never calls fillPhone, so any
		// message or call log found later must come from the server.
		Host.setUp("B2");
		Activity page = Robolectric.buildActivity(BackupAndRestoreMain.class).setup().get();
		Host.settleQuietly();
		List<String> screen = Host.screenTexts(page);
		assertTrue(screen.toString(), screen.contains("Restore") && screen.contains("Auto backup"));
		Host.click(page, "Restore");
		Host.click(page, "Next");
		Host.settleQuietly();
		Activity picker = Host.navigate(page);
		assertTrue(picker instanceof SetupWizardRestoreActivity);
		screen = Host.screenTexts(picker);
		assertTrue(screen.toString(), screen.contains("Messages (MMS)") && screen.contains("Wallpaper"));
		Host.click(picker, "Messages (MMS)");
		Host.click(picker, "Wallpaper");
		Host.click(picker, "Next");
		Host.settleQuietly();
		// The picker has finished, so navigate hands its result to the page that started it and
		// returns that page, which must then have finished too.
		assertEquals(page, Host.navigate(picker));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		return page;
	}

	@RunWith(RobolectricTestRunner.class)
	public static class RestoreAfterSetupOnB2 {
		@Test
		public void restore() throws Exception {
			pickOnB2();
			// nothing comes back before setup is complete
			assertEquals(Host.phone().toString(), 1, Host.phone().size());
			Host.app().sendBroadcast(new Intent("com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE"));
			Host.settleQuietly();
			List<String> phone = Host.phone();
			assertTrue(phone.toString(), phone.contains("content://sms/ +15550001 Hello from the first message"));
			// The 60 is the first call log's duration from fillPhone. The picker rows pressed
			// above are checked to stay out: no MMS rows and no lock screen wallpaper file.
			assertTrue(phone.contains("content://logs/historys +15551111 60"));
			for (String line : phone)
				assertFalse(line, line.startsWith("content://mms"));
			assertFalse(PhoneStoreProvider.file(Host.app(), "wallpaper", "lockscreen_wallpaper").exists());
		}
	}

	@Test
	public void chosenSourcesComeBackAfterSetup() {
		Jobs.phones("wizard2", Jobs.BackUpOnA1.class, RestoreAfterSetupOnB2.class);
	}
}
