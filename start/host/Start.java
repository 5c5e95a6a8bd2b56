/*
 * The start: opens the app under Robolectric, its host here, as a user would.
 *
 *   <activity> [device id] [step ...] [-- <activity> [device id] [step ...] ...]
 *
 * The activity is SamsungBackup unless named; the device id A1001 unless given. Each part after
 * "--" is another phone (a fresh app) on the same cloud server. Steps: "fill" puts sample data on
 * the phone; "click:<text>" (with _ for a space) presses the menu item, dialog button or view
 * showing that text; "row:<text>" taps the list row holding the text; "switch" flips the first
 * switch shown; "wifi:on|off", "charger:on|off" and "screen:on|off" change the phone's state;
 * "alarm" makes the next alarm go off; "reboot" restarts the phone; "broadcast:<action>" sends
 * what the system would. After the steps it prints what the screen shows and what the server
 * holds, and saves a PNG of the screen under target/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standins.CloudServer;

public class Start {
	/**
	 * Arguments are split at each "--" into phases that run one after another. The &= always calls
	 * run, so later phases still run after a failure, and the exit code is 1 if any phase failed.
	 * "BackupAndRestoreMain A1 fill -- BackupAndRestoreMain B2" makes two runs.
	 */
	public static void main(String[] args) {
		List<String> phase = new ArrayList<String>();
		boolean ok = true;
		for (String arg : args) {
			if (arg.equals("--")) {
				ok &= run(phase);
				phase.clear();
			} else {
				phase.add(arg);
			}
		}
		ok &= run(phase);
		System.exit(ok ? 0 : 1);
	}

	private static boolean run(List<String> phase) {
		// Robolectric loads the run in a class loader of its own: the arguments go as a setting
		System.setProperty("start.args", String.join("\n", phase));
		// Each phase is a separate JUnit run of Run. Failures are printed with their stack traces,
		// and the phase counts as passed only if the whole run succeeded.
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		return result.wasSuccessful();
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			// With no arguments the property is an empty string, which splits into one empty
			// element; the next line then picks the default activity.
			List<String> args = new ArrayList<String>(Arrays.asList(System.getProperty("start.args").split("\n")));
			String name = args.isEmpty() || args.get(0).isEmpty() ? "SamsungBackup" : args.remove(0);
			// The device id is the next argument when it is only letters and digits and isn't
			// "fill". "click:Next" has a colon, so it stays a step and A1001 is used.
			String deviceId = !args.isEmpty() && args.get(0).matches("[A-Za-z0-9]+") && !args.get(0).equals("fill") ? args.remove(0) : "A1001";
			Host.setUp(deviceId);
			// remove takes "fill" out wherever it stands, so it runs once before the activity
			// opens and never as a step.
			if (args.remove("fill"))
				Host.fillPhone();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.sec.android.sCloudBackupApp." + name);
			Activity activity = Robolectric.buildActivity(cls).setup().get();
			Host.settleQuietly();
			// Settling and navigating before the steps follows any screen the activity opens on
			// its own.
			activity = Host.navigate(activity);
			for (String step : args) {
				System.out.println("> " + step);
				// "click:Auto_backup" presses "Auto backup". For wifi, charger and screen, only an
				// ending of "on" means on; anything else means off. An unknown step does nothing
				// but is still followed by a settle and a navigate.
				if (step.startsWith("click:"))
					Host.click(activity, step.substring(6).replace('_', ' '));
				else if (step.startsWith("row:"))
					Host.clickRow(activity, step.substring(4).replace('_', ' '));
				else if (step.equals("switch"))
					Host.toggleSwitch(activity);
				else if (step.startsWith("charger:"))
					Host.setCharger(step.endsWith("on"));
				else if (step.startsWith("screen:"))
					Host.setScreen(step.endsWith("on"));
				else if (step.equals("reboot"))
					Host.reboot();
				else if (step.equals("alarm"))
					Host.fireAlarm();
				else if (step.startsWith("broadcast:"))
					Host.app().sendBroadcast(new android.content.Intent(step.substring(10)));
				else if (step.startsWith("wifi:"))
					Host.setWifi(step.endsWith("on"));
				// After every step, the work it caused is settled and any move between screens is
				// followed, so the next step acts on the screen now shown.
				Host.settleQuietly();
				activity = Host.navigate(activity);
				System.out.println("  on " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
			}
			show(activity, activity.getClass().getSimpleName(), deviceId);
		}
	}

	static void show(Activity activity, String name, String deviceId) throws Exception {
		// A finished activity is marked closed, with its result code.
		System.out.println("=== " + name + " on " + deviceId
				+ (activity.isFinishing() ? " (closed, result " + shadowOf(activity).getResultCode() + ")" : ""));
		for (String line : Host.screenTexts(activity))
			System.out.println(line);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			for (String line : Host.windowTexts(dialog.getWindow().getDecorView()))
				System.out.println("[dialog] " + line);
		if (Host.lastToast() != null)
			System.out.println("[toast] " + Host.lastToast());
		for (String line : Host.notifications())
			System.out.println("[notification] " + line);
		for (String line : Host.runningServices())
			System.out.println("[service] " + line.substring(line.lastIndexOf('.') + 1) + " running");
		for (String line : Host.alarms())
			System.out.println("[alarm] " + line);
		for (String line : Host.phone())
			System.out.println("[phone] " + line);
		// Records are read for the user named by relay.userId (user1 when unset) and this phone's
		// device id. Values over 100 characters are cut to 100 and followed by "...".
		Map<String, CloudServer.Record> records = Host.server().records(System.getProperty("relay.userId", "user1"), deviceId);
		System.out.println("[server] " + records.size() + " records for " + deviceId);
		for (Map.Entry<String, CloudServer.Record> e : records.entrySet()) {
			String value = e.getValue().value;
			System.out.println("[server] " + e.getKey() + " = " + (value.length() > 100 ? value.substring(0, 100) + "..." : value));
		}
		// Files are listed for the whole server, not only for this device.
		for (Map.Entry<String, byte[]> e : Host.server().files().entrySet())
			System.out.println("[server] file " + e.getKey() + " (" + e.getValue().length + " bytes)");
		// Dots in the name become underscores, giving for example
		// target/screen-BackupAndRestoreMain-B2.png.
		File png = new File("target/screen-" + name.replace('.', '_') + "-" + deviceId + ".png");
		Host.savePng(activity.getWindow().getDecorView(), png);
		System.out.println("saved " + png);
	}
}
