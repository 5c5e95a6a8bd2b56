/*
 * The host's part of the start: what Android and the other programs on a phone would do for the
 * app under Robolectric. It sets the device state, brings up the stand-ins in stubs/, runs the
 * services the app starts and prints what a screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sec.android.sCloudBackupApp.R;

import standins.AccountValidationReceiver;

public class Host {
	public static final String ACCOUNT_TYPE = "com.osp.app.signin";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's process-wide state as a new process has it: its singletons and static flags,
	 * which Robolectric keeps from one run to the next.
	 */
	static void freshProcess() {
		String app = "com.sec.android.sCloudBackupApp.";
		String[][] fields = { { "MetaManager", "sMetaManager" }, { "AutoBackup.AutoBackupUtil", "mBackupAlarmManager" },
				{ "Adapters.AbstractBackupSyncAdapter", "mClientDeviceId" }, { "Adapters.AbstractBackupSyncAdapter", "commitUris" },
				{ "Adapters.BackupAdapterManager", "INSTANCE" }, { "Util.TimeManager", "sTimeManager" },
				{ "Util.BNRBatchOperations", "mInstance" }, { "Auth.AuthManager", "sAuthManager" },
				{ "BackupModelManager", "sBackupModelManager" }, { "BackupModelManager", "mSourceList" },
				{ "BackupModelManager", "mSourceResIDList" }, { "ProgressManager", "sProgressManager" },
				{ "AbstractBackupModel", "hSyncFlag" }, { "SamsungBackup", "cancelstatus" }, { "SamsungBackup", "first" },
				{ "FlagManager", "flag" }, { "CustomPref", "isChecked" }, { "ServiceManager.SCloudBackupServiceManager", "SHARED_CTID" },
				{ "ServiceManager.ORSServiceManager", "mIsSyncCanceled" }, { "ServiceManager.BNRServiceManager", "maxRefCount" },
				{ "ServiceManager.BNRServiceManager", "refCountForCloud" }, { "ServiceManager.BNRServiceManager", "refCountForCommit" },
				{ "ServiceManager.BNRServiceManager", "refCountForClear" } };
		try {
			for (String[] f : fields) {
				java.lang.reflect.Field field = Class.forName(app + f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				Object value = field.get(null);
				if (value instanceof java.util.Collection)
					((java.util.Collection<?>) value).clear();
				else if (value instanceof Map)
					((Map<?, ?>) value).clear();
				else if (field.getType() == boolean.class)
					field.set(null, false);
				else if (field.getType() == Integer.class)
					field.set(null, 0);
				else
					field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		sServices.clear();
	}

	/** A phone with the given device id, Wi-Fi connected, an account and the source programs. */
	public static void setUp(String deviceId) {
		freshProcess();
		Application app = app();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setDeviceId(deviceId);
		setWifi(true);
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAccount(new Account("user@example.com", ACCOUNT_TYPE));
		for (CharSequence pkg : app.getResources().getTextArray(R.array.samsung_backup_options_packages)) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg.toString();
			if (!installed(pkg.toString()))
				shadowOf(app.getPackageManager()).installPackage(info);
		}
		app.registerReceiver(new AccountValidationReceiver(), new IntentFilter(AccountValidationReceiver.REQUEST));
	}

	private static boolean installed(String pkg) {
		try {
			app().getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected ? wifi
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Lets Android's work happen until nothing is left or the time is up: the main looper runs,
	 * the services started are run with their intents, and work on other threads gets its time.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As settle, until the condition holds or the time is up; true when it holds. */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			settle(0);
		}
		return true;
	}

	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<String, ServiceController<? extends Service>>();
	private static int sStartId = 0;

	/**
	 * Runs each service start the app asked for since the last call, on the running instance of
	 * that service when there is one, and ends the services that were stopped.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStoppedService()) != null)
			stop(intent.getComponent().getClassName());
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = sServices.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				sServices.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++sStartId);
			if (shadowOf(controller.get()).isStoppedBySelf())
				stop(name);
		}
	}

	private static void stop(String name) {
		ServiceController<? extends Service> controller = sServices.remove(name);
		if (controller != null)
			controller.destroy();
	}

	public static Service running(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = sServices.get(cls.getName());
		return controller == null ? null : controller.get();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Every text the window shows, one a line, with checkboxes and switches marked. */
	public static List<String> screenTexts(Activity activity) {
		List<String> lines = new ArrayList<String>();
		if (activity.getActionBar() != null && activity.getTitle() != null)
			lines.add("[title] " + activity.getTitle());
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null)
			for (int i = 0; i < menu.size(); i++)
				lines.add("[menu] " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
		View root = layout(activity.getWindow().getDecorView());
		collect(root, lines);
		return lines;
	}

	public static List<String> windowTexts(View root) {
		List<String> lines = new ArrayList<String>();
		collect(layout(root), lines);
		return lines;
	}

	private static View layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return root;
	}

	private static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof CompoundButton) {
			CompoundButton b = (CompoundButton) view;
			lines.add((b.isChecked() ? "[x] " : "[ ] ") + b.getText());
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				lines.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), lines);
		}
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Saves a picture of the view to the file. */
	public static void savePng(View root, File file) throws IOException {
		layout(root);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
