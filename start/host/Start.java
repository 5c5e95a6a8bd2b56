/*
 * The start: opens the app under Robolectric, its host here. Arguments: the activity to open
 * (SamsungBackup unless named) and, where wanted, the device id. It prints what the screen shows
 * and saves a PNG of it under target/.
 */
package host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class Start {
	public static void main(String[] args) {
		// Robolectric loads the run in a class loader of its own: the arguments go as a setting
		System.setProperty("start.args", String.join(" ", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			String[] args = System.getProperty("start.args", "").trim().split("\\s+");
			String name = args[0].isEmpty() ? "SamsungBackup" : args[0];
			String deviceId = args.length > 1 ? args[1] : "A1001";
			Host.setUp(deviceId);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(name.contains(".") && !name.startsWith("AutoBackup") ? name
							: "com.sec.android.sCloudBackupApp." + name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
			Activity activity = controller.get();
			Host.settle(3000);
			show(activity, name);
		}
	}

	static void show(Activity activity, String name) throws Exception {
		System.out.println("=== " + name + (activity.isFinishing() ? " (closed)" : ""));
		for (String line : Host.screenTexts(activity))
			System.out.println(line);
		if (Host.lastToast() != null)
			System.out.println("[toast] " + Host.lastToast());
		File png = new File("target/screen-" + name.replace('.', '_') + ".png");
		Host.savePng(activity.getWindow().getDecorView(), png);
		System.out.println("saved " + png);
	}
}
