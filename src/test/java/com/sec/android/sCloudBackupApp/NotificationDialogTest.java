/*
 * Opens screens with the intent a notification tap would send, a status extra set to QUOTA_FAILED,
 * and checks that the matching dialog shows. The same status yields the space failure text on the
 * restore screen and the quota text on the settings screen.
 */
package com.sec.android.sCloudBackupApp;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** A tap on a failure notification opens the screen with that failure's dialog. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDialogTest {

	@Test
	public void failureNotificationOpensItsDialog() {
		System.setProperty("relay.userId", "dialog");
		Host.setUp("E5");
		// The status extra picks which dialog the screen opens with.
		Intent tap = new Intent(Intent.ACTION_VIEW).setClass(Host.app(), ManualRestoreActivity.class).putExtra("status", BackupConstants.DIALOG.QUOTA_FAILED);
		ManualRestoreActivity activity = Robolectric.buildActivity(ManualRestoreActivity.class, tap).setup().get();
		Host.settleQuietly();
		assertTrue(dialogShows(activity.getString(R.string.com_pop_downloadfail_space)));
	}

	/**
	 * Searches every dialog shown so far; the |= keeps the result true once any window holds the
	 * text.
	 */
	private static boolean dialogShows(String text) {
		boolean shown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			shown |= Host.windowTexts(dialog.getWindow().getDecorView()).contains(text);
		return shown;
	}

	@Test
	public void quotaNotificationOpensItsDialogAndOkLeavesTheSourcesOn() {
		System.setProperty("relay.userId", "dialog");
		Host.setUp("E5");
		Intent tap = new Intent(Intent.ACTION_VIEW).setClass(Host.app(), SamsungBackup.class).putExtra("status", BackupConstants.DIALOG.QUOTA_FAILED);
		SamsungBackup activity = Robolectric.buildActivity(SamsungBackup.class, tap).setup().get();
		Host.settleQuietly();
		assertTrue(dialogShows(activity.getString(R.string.quota_failed_notification_message)));
		Host.click(activity, "OK");
		// After OK, the logcheckBox preference must still be enabled.
		assertTrue(activity.findPreference("logcheckBox").isEnabled());
	}
}
