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
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sec.android.sCloudBackupApp.R;

import standins.AccountValidationReceiver;
import standins.BackupSourceProvider;
import standins.CloudServer;
import standins.PhoneStoreProvider;
import standins.RelayProvider;

/**
 * All state here is static. setUp, or reboot, must run first in each test so the app's singletons,
 * the service table, the activity stack and the looper clock start fresh.
 */
public class Host {
	public static final String ACCOUNT_TYPE = "com.osp.app.signin";

	/**
	 * The application Robolectric built for the running test; every system service, resolver and
	 * broadcast here goes through it.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's process-wide state as a new process has it: its singletons and static flags,
	 * which Robolectric keeps from one run to the next.
	 */
	static void freshProcess() {
		// Each pair is a class name under the app's package and a static field of that class. The
		// class must exist and declare the field, or the whole reset ends in an
		// IllegalStateException.
		String app = "com.sec.android.sCloudBackupApp.";
		String[][] fields = { { "MetaManager", "sMetaManager" }, { "AutoBackup.AutoBackupUtil", "mBackupAlarmManager" },
				{ "Adapters.AbstractBackupSyncAdapter", "mClientDeviceId" }, { "Adapters.AbstractBackupSyncAdapter", "commitUris" },
				{ "Adapters.BackupAdapterManager", "INSTANCE" }, { "Util.TimeManager", "sTimeManager" },
				{ "Util.BNRBatchOperations", "mInstance" }, { "Auth.AuthManager", "sAuthManager" },
				{ "BackupModelManager", "sBackupModelManager" }, { "BackupModelManager", "mSourceList" },
				{ "BackupModelManager", "mSourceResIDList" }, { "ProgressManager", "sProgressManager" },
				{ "AbstractBackupModel", "hSyncFlag" }, { "SamsungBackup", "cancelstatus" }, { "SamsungBackup", "first" },
				{ "FlagManager", "flag" }, { "CustomPref", "isChecked" }, { "SCloudBackupReceiver", "networkConnCallback" }, { "ServiceManager.SCloudBackupServiceManager", "SHARED_CTID" },
				{ "ServiceManager.ORSServiceManager", "mIsSyncCanceled" }, { "ServiceManager.BNRServiceManager", "maxRefCount" },
				{ "ServiceManager.BNRServiceManager", "refCountForCloud" }, { "ServiceManager.BNRServiceManager", "refCountForCommit" },
				{ "ServiceManager.BNRServiceManager", "refCountForClear" } };
		try {
			for (String[] f : fields) {
				java.lang.reflect.Field field = Class.forName(app + f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				Object value = field.get(null);
				// Collections and maps are emptied in place, keeping the same object, so anything
				// already holding them sees them empty. The check is on the value, so a null
				// collection field falls through to the type checks and is set to null.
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
		// Service controllers are dropped here without being destroyed; reboot destroys them
		// first. sClock restarts at now, so the next settle doesn't advance the looper by all the
		// time since the last test.
		sServices.clear();
		sActivities.clear();
		sClock = System.currentTimeMillis();
	}

	/** A phone with the given device id, Wi-Fi connected, an account and the source programs. */
	public static void setUp(String deviceId) {
		// freshProcess runs before any device state is set, so no singleton left by an earlier
		// test acts on this phone.
		freshProcess();
		Application app = app();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Start.show reads this phone's server records by the same device id, so two phones in one
		// run need different ids.
		shadowOf(tm).setDeviceId(deviceId);
		setWifi(true);
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAccount(new Account("user@example.com", ACCOUNT_TYPE));
		// Every package named in the app's backup options array is installed. The installed check
		// keeps a later setUp in the same run from adding a package again.
		for (CharSequence pkg : app.getResources().getTextArray(R.array.samsung_backup_options_packages)) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg.toString();
			if (!installed(pkg.toString()))
				shadowOf(app.getPackageManager()).installPackage(info);
		}
		startPrograms();
	}

	/**
	 * The phone restarts: the app's process ends (its services with it) and the other programs
	 * come up again; what the app keeps in its files and databases stays. BOOT_COMPLETED is the
	 * caller's to send.
	 */
	public static void reboot() {
		BackupSourceProvider.powerOff();
		// Services are destroyed while sServices still holds them, because freshProcess below only
		// clears the table.
		for (ServiceController<? extends Service> controller : sServices.values())
			controller.destroy();
		// what the running programs registered goes; the receivers the manifest declares stay
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers())
			if (!wrapper.broadcastReceiver.getClass().getName().startsWith(app().getPackageName() + ".SCloud"))
				app().unregisterReceiver(wrapper.broadcastReceiver);
		// The loop above unregistered AccountValidationReceiver, since its class is outside the
		// app's package, so startPrograms registers it again and rebuilds the providers.
		freshProcess();
		startPrograms();
	}

	private static void startPrograms() {
		// This receiver is registered in code, not by the manifest, so it must be registered again
		// after every reboot.
		app().registerReceiver(new AccountValidationReceiver(), new IntentFilter(AccountValidationReceiver.REQUEST));
		bringUpStandIns();
		// Boolean.getBoolean reads the system property start.log. When it is true, Robolectric's
		// log goes to standard output and the app's LOG.bLogEnabled flag is switched on by
		// reflection.
		if (Boolean.getBoolean("start.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
			try {
				java.lang.reflect.Field log = Class.forName("com.sec.android.sCloudBackupApp.Util.LOG").getDeclaredField("bLogEnabled");
				log.setAccessible(true);
				log.set(null, true);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Created on first use and never replaced. freshProcess and reboot leave it alone, so records
	 * written by one phone remain for the next.
	 */
	private static CloudServer sServer;

	/** The cloud server stand-in; one for the whole run, so that several phones share it. */
	public static synchronized CloudServer server() {
		// This null check sits inside a synchronized method, so callers on several threads get one
		// server and it is started once.
		if (sServer == null) {
			sServer = new CloudServer();
			try {
				// start() returns the server's base address, which is published as the system
				// property relay.baseUrl.
				System.setProperty("relay.baseUrl", sServer.start());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return sServer;
	}

	/** The relay, the backup source providers and the phone's stores, as installed programs. */
	private static void bringUpStandIns() {
		// server() runs first, so relay.baseUrl is set by the time the providers are built. Each
		// authority gets its own provider instance.
		server();
		Robolectric.buildContentProvider(RelayProvider.class).create(RelayProvider.AUTHORITY);
		for (String authority : PhoneStoreProvider.AUTHORITIES)
			Robolectric.buildContentProvider(PhoneStoreProvider.class).create(authority);
		for (String authority : BackupSourceProvider.AUTHORITIES)
			Robolectric.buildContentProvider(BackupSourceProvider.class).create(authority);
	}

	/** Puts messages, call logs, five MMS with an image part each and wallpapers on the phone. */
	public static void fillPhone() throws IOException {
		Application app = app();
		ContentResolver resolver = app.getContentResolver();
		// Dates step by one per row (1700000000000, 1700000000001), so every row differs.
		// SetupWizardTest looks for the first message by its address and body.
		String[][] sms = { { "+15550001", "Hello from the first message" }, { "+15550002", "Second message, see you at 6" } };
		for (int i = 0; i < sms.length; i++) {
			ContentValues values = new ContentValues();
			values.put("address", sms[i][0]);
			values.put("body", sms[i][1]);
			values.put("date", 1700000000000L + i);
			values.put("type", 1);
			values.put("read", 1);
			resolver.insert(Uri.parse("content://sms/"), values);
		}
		String[] numbers = { "+15551111", "+15552222" };
		for (int i = 0; i < numbers.length; i++) {
			ContentValues values = new ContentValues();
			values.put("number", numbers[i]);
			values.put("date", 1700000100000L + i);
			// Durations come out as 60 and 61, so the first call log reads "+15551111 60" in
			// phone().
			values.put("duration", 60 + i);
			values.put("type", 2);
			values.put("logtype", 100);
			resolver.insert(Uri.parse("content://logs/historys"), values);
		}
		for (int i = 0; i < 5; i++) {
			ContentValues mms = new ContentValues();
			mms.put("date", 1700000200L + i);
			mms.put("msg_box", 1);
			mms.put("sub", "Picture " + (i + 1));
			// The new MMS row's id is the last path segment of the Uri the insert returns. The
			// addr and part rows point back to it through msg_id and mid.
			String mmsId = resolver.insert(Uri.parse("content://mms/"), mms).getLastPathSegment();
			ContentValues addr = new ContentValues();
			addr.put("msg_id", mmsId);
			addr.put("address", "+1555333" + i);
			addr.put("type", 137);
			resolver.insert(Uri.parse("content://mms/addr"), addr);
			File partFile = PhoneStoreProvider.file(app, "parts", "PART_" + (1700000200L + i));
			// The fill color steps by 0x300000 per message, so the five parts are five different
			// images. Each file is named after its message's date.
			write(partFile, image(0xFF2E7D32 + 0x300000 * i));
			ContentValues part = new ContentValues();
			part.put("mid", mmsId);
			part.put("ct", "image/png");
			part.put("_data", partFile.getPath());
			part.put("seq", 0);
			resolver.insert(Uri.parse("content://mms/part"), part);
		}
		// The lock screen image is also recorded in Settings, both as a flag and as a path;
		// phone() reports that path and the file's size.
		File lock = PhoneStoreProvider.file(app, "wallpaper", "lockscreen_wallpaper");
		write(lock, image(0xFF1565C0));
		write(PhoneStoreProvider.file(app, "wallpaper", "wallpaper"), image(0xFFC62828));
		Settings.System.putInt(resolver, "lockscreen_wallpaper", 1);
		Settings.System.putString(resolver, "lockscreen_wallpaper_path", lock.getPath());
	}

	private static byte[] image(int color) {
		// A 16 by 16 bitmap of one color, compressed to PNG at quality 100.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void write(File file, byte[] data) throws IOException {
		// The stream is closed in finally, so a failed write still releases the file.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static boolean installed(String pkg) {
		try {
			// Any exception, the usual one being NameNotFoundException, counts as not installed.
			app().getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Wi-Fi connects or drops; the system tells the programs, as it does on every change. */
	public static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// When connected, Wi-Fi is both the active network and the Wi-Fi entry. When dropped,
		// there is no active network, and the Wi-Fi entry still exists but reads DISCONNECTED.
		NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected ? wifi
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.DISCONNECTED));
		// The broadcast goes out on every call, even when the state is unchanged.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Lets Android's work happen until nothing is left or the time is up: the main looper runs,
	 * the services started are run with their intents, and work on other threads gets its time.
	 */
	public static void settle(long millis) {
		// The loop body runs at least once, so settle(0) still does one round; settle(200) does
		// about four rounds of 50 ms.
		long end = System.currentTimeMillis() + millis;
		do {
			// the main looper's clock keeps pace with the real one, so delayed messages come due
			long now = System.currentTimeMillis();
			// sClock is when the looper was last advanced. Moving it forward by the gap since
			// then, floored at zero, keeps the looper's clock from running ahead of real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(now - sClock, 0)));
			sClock = now;
			runStartedServices();
			// The pause gives the app's worker threads and the server time to run before the next
			// round.
			sleep(50);
		} while (System.currentTimeMillis() < end);
		// A last idle runs whatever came due during the final sleep, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True while a sync thread of the app or a provider's local work still runs. */
	public static boolean busy() {
		// A thread counts when its class name ends in SyncThread or its own name starts with
		// BackupSourceProvider. Any other background thread is not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && (thread.getClass().getName().endsWith("SyncThread")
					|| thread.getName().startsWith(BackupSourceProvider.class.getSimpleName())))
				return true;
		return false;
	}

	/**
	 * Settles until no work has run for fifteen rounds of at least 200 ms each (three minutes at
	 * most); counted in rounds, so that a round spent on a backlog of the main looper is one.
	 */
	public static void settleQuietly() {
		long end = System.currentTimeMillis() + 180000;
		// Each round is one settle(200), so even with no work at all this takes at least 3 s. The
		// three-minute deadline ends the wait whatever the count, without an error.
		for (int quiet = 0; quiet < 15 && System.currentTimeMillis() < end; quiet++) {
			settle(200);
			// Setting quiet to -1 becomes 0 at the loop's increment, so a busy round restarts the
			// count. Busy on round 10 means 15 more quiet rounds.
			if (busy())
				quiet = -1;
		}
	}

	/**
	 * Shared by settle and settleUntil; each moves it to now after advancing the looper, and
	 * freshProcess resets it.
	 */
	private static long sClock = System.currentTimeMillis();

	/**
	 * As settle, until the condition holds or the time is up, looking at it every few
	 * milliseconds; true when it holds.
	 */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any work, so one already true returns true at once. The
		// deadline is checked only after a false result, and rounds sleep just 2 ms. Unlike
		// settle, this doesn't end with a plain idle.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(now - sClock, 0)));
			sClock = now;
			runStartedServices();
			sleep(2);
		}
		return true;
	}

	/**
	 * One controller per service class name, as Android keeps one instance per service. A start
	 * for a running service reuses its controller, so onCreate runs once per instance.
	 */
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Start ids only grow for the whole run; freshProcess doesn't reset them.
	 */
	private static int sStartId = 0;

	/**
	 * Runs each service start the app asked for since the last call, on the running instance of
	 * that service when there is one, and ends the services that were stopped.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		// Stops are drained before starts. A service stopped since the last call is destroyed, and
		// a start queued in the same batch builds a new instance.
		while ((intent = shadowOf(app()).getNextStoppedService()) != null)
			stop(intent.getComponent().getClassName());
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = sServices.get(name);
			if (controller == null) {
				try {
					// Building with the start intent and calling create runs onCreate. A name that
					// resolves to no class ends the run with IllegalStateException.
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				sServices.put(name, controller);
			}
			// Each start goes through onStartCommand with flags 0 and the next start id.
			controller.withIntent(intent).startCommand(0, ++sStartId);
			// A service that called stopSelf during that onStartCommand is destroyed right away.
			if (shadowOf(controller.get()).isStoppedBySelf())
				stop(name);
		}
	}

	private static void stop(String name) {
		// A name with no running controller is ignored.
		ServiceController<? extends Service> controller = sServices.remove(name);
		if (controller != null)
			controller.destroy();
	}

	/** The app's services now running, by class name. */
	public static java.util.Set<String> runningServices() {
		// Returns a sorted copy, so the output order is stable and callers can't change the table.
		return new java.util.TreeSet<String>(sServices.keySet());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Every text the window shows, one a line, with checkboxes and switches marked. */
	public static List<String> screenTexts(Activity activity) {
		// The title comes first, only when there is an action bar. Each options menu item follows,
		// with " (disabled)" when off, then the window's views depth first; a checked box labelled
		// Sync reads "[x] Sync".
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
		// Measuring and laying out at 720 by 1280 makes list views build their rows from their
		// adapters, so texts in rows can be found. clickView and clickRow call windowTexts first
		// for this reason.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return root;
	}

	private static void collect(View view, List<String> lines) {
		// A view that is not VISIBLE hides its whole subtree, so nothing under a GONE group is
		// listed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// CompoundButton is tested before TextView, which it extends, so a checkbox or switch gets
		// its mark and is listed even with empty text. A plain TextView with no text adds nothing.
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

	/**
	 * Each entry holds the activity that started the next one, and the intent it used when it
	 * asked for a result, or null otherwise. The top entry is the most recent parent.
	 */
	private static final java.util.Deque<Object[]> sActivities = new java.util.ArrayDeque<Object[]>();

	/**
	 * Does Android's part of moving between the app's screens: opens the app's activity that the
	 * given one started, or, when that one has finished, hands its result to the one that started
	 * it. Returns the activity the user now sees.
	 */
	@SuppressWarnings("unchecked")
	public static Activity navigate(Activity current) throws ClassNotFoundException {
		org.robolectric.shadows.ShadowActivity shadow = shadowOf(current);
		// The lists are only peeked at first. A start for another package stays recorded, and
		// navigate returns the current activity.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
		Intent plain = started == null ? shadow.peekNextStartedActivity() : started.intent;
		if (plain != null && plain.getComponent() != null && plain.getComponent().getPackageName().equals(app().getPackageName())) {
			// a start for a result is recorded in both lists
			if (started != null)
				shadow.getNextStartedActivityForResult();
			shadow.getNextStartedActivity();
			Activity next = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(plain.getComponent().getClassName()), plain)
					.setup().get();
			// Pushed before settling, so the parent is on the stack while the new activity's work
			// runs.
			sActivities.push(new Object[] { current, started == null ? null : plain });
			settleQuietly();
			// The recursion follows the chain until an activity has started nothing in the app and
			// hasn't finished, or has finished with no parent left.
			return navigate(next);
		}
		// Starts are followed before finishing is checked. In SetupWizardTest the picker finishes
		// and its result goes to the page. The page has finished too but is now at the bottom of
		// the stack, so it is returned as it is.
		if (current.isFinishing() && !sActivities.isEmpty()) {
			Object[] parent = sActivities.pop();
			// Only a start for a result passes on the result code and intent; the parent of a
			// plain start is simply shown again.
			if (parent[1] != null)
				shadowOf((Activity) parent[0]).receiveResult((Intent) parent[1], shadow.getResultCode(), shadow.getResultIntent());
			settleQuietly();
			return navigate((Activity) parent[0]);
		}
		return current;
	}

	/** What the phone's stores hold, a line each. */
	public static List<String> phone() {
		List<String> lines = new ArrayList<String>();
		String[][] stores = { { "content://sms/", "address", "body" }, { "content://logs/historys", "number", "duration" },
				{ "content://mms/", "_id", "sub" }, { "content://mms/addr", "msg_id", "address" }, { "content://mms/part", "mid", "_data" } };
		for (String[] store : stores) {
			android.database.Cursor c = app().getContentResolver().query(Uri.parse(store[0]), null, null, null, null);
			while (c.moveToNext()) {
				String data = c.getString(c.getColumnIndex(store[2]));
				File file = store[2].equals("_data") ? new File(data) : null;
				lines.add(store[0] + " " + c.getString(c.getColumnIndex(store[1])) + " " + data
						+ (file != null ? " (" + file.length() + " bytes)" : ""));
			}
			c.close();
		}
		File lock = PhoneStoreProvider.file(app(), "wallpaper", "lockscreen_wallpaper");
		// This line is always added, reading "(none)" when the file doesn't exist, so phone()
		// never returns an empty list.
		lines.add("lock screen wallpaper " + Settings.System.getString(app().getContentResolver(), "lockscreen_wallpaper_path")
				+ (lock.exists() ? " (" + lock.length() + " bytes)" : " (none)"));
		return lines;
	}

	/** The texts of the notifications now showing. */
	public static List<String> notifications() {
		List<String> lines = new ArrayList<String>();
		android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.app.Notification n : shadowOf(nm).getAllNotifications())
			lines.add(n.contentView == null ? String.valueOf(n.tickerText)
					: String.join(" | ", windowTexts(n.contentView.apply(app(), null))));
		return lines;
	}

	/** Presses the dialog button, menu item or view that shows the text, as a user would. */
	public static void click(Activity activity, String text) {
		// Search order: the latest dialog if it is a showing AlertDialog (its three buttons, then
		// any view in it), then the options menu, then the activity's views. A match ignores case
		// but must cover the whole text.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && text.equalsIgnoreCase(button.getText().toString())) {
					button.performClick();
					return;
				}
			}
			if (clickView(dialog.getWindow().getDecorView(), text))
				return;
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (text.equalsIgnoreCase(menu.getItem(i).getTitle().toString())) {
				// a user can't press a disabled item
				if (menu.getItem(i).isEnabled())
					activity.onOptionsItemSelected(menu.getItem(i));
				else
					System.out.println("  menu item \"" + text + "\" is disabled");
				// A matching title ends the search even when the item is disabled, so a view with
				// the same text underneath is never pressed.
				return;
			}
		// When nothing matches anywhere, IllegalArgumentException names the text.
		if (!clickView(activity.getWindow().getDecorView(), text))
			throw new IllegalArgumentException("nothing shows \"" + text + "\"");
	}

	/** Taps the list row that holds the text (rather than a view in it that takes clicks itself). */
	public static void clickRow(Activity activity, String text) {
		// The window is laid out first so that list rows exist. When the text isn't shown, view is
		// null, the loop doesn't run, and the exception follows.
		View root = activity.getWindow().getDecorView();
		windowTexts(root);
		View view = find(root, text);
		// Walks up to the child sitting directly in an AbsListView and clicks that row by its
		// position. Unlike clickView, it passes over click listeners on the way.
		for (View child = view; child != null && child.getParent() instanceof View; child = (View) child.getParent())
			if (child.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		throw new IllegalArgumentException("no row shows \"" + text + "\"");
	}

	/** Flips the first switch the window shows. */
	public static void toggleSwitch(Activity activity) {
		// isShown requires the view and all its ancestors to be visible, so a switch in a hidden
		// part doesn't count. The first match, depth first, is taken.
		View found = find(activity.getWindow().getDecorView(), view -> view instanceof android.widget.Switch && view.isShown());
		if (found == null)
			throw new IllegalArgumentException("no switch");
		found.performClick();
	}

	/** The charger plugged in or out, as the battery service reports it. */
	public static void setCharger(boolean plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// The battery change is sticky, so a receiver registered later still reads the plugged
		// state: BATTERY_PLUGGED_AC when plugged, 0 when not.
		battery.putExtra("plugged", plugged ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0);
		app().sendStickyBroadcast(battery);
		app().sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
	}

	public static void setScreen(boolean on) {
		// The interactive state is set before the broadcast, so a receiver that asks PowerManager
		// sees the new value.
		shadowOf((android.os.PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	/** The alarms set, as "<action> in <minutes> min". */
	public static List<String> alarms() {
		List<String> lines = new ArrayList<String>();
		android.app.AlarmManager am = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			lines.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " in "
					+ Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0) + " min");
		return lines;
	}

	/** The next alarm's time has come: it goes off. */
	public static void fireAlarm() throws android.app.PendingIntent.CanceledException {
		android.app.AlarmManager am = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Sends the next scheduled alarm's PendingIntent, or throws IllegalStateException when
		// none is set. Start settles after each step, which runs what the alarm started.
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		if (alarm == null)
			throw new IllegalStateException("no alarm set");
		alarm.operation.send();
	}

	/** Clicks the view showing the text, or the list row holding it. */
	private static boolean clickView(View root, String text) {
		// The window is laid out first so that list rows exist before the search.
		windowTexts(root);
		View view = find(root, text);
		if (view == null)
			return false;
		// Walking up from the text view, a view inside a list is item-clicked as a row by its
		// position. Otherwise the first view from the text upward with its own click listener is
		// clicked. With neither, the text view gets performClick, and the result says whether a
		// click was handled.
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			View parent = (View) child.getParent();
			if (parent instanceof AbsListView) {
				AbsListView list = (AbsListView) parent;
				int position = list.getPositionForView(child);
				return list.performItemClick(child, position, list.getItemIdAtPosition(position));
			}
			if (child.hasOnClickListeners())
				return child.performClick();
		}
		return view.performClick();
	}

	private static View find(View root, String text) {
		// The whole text must match, ignoring case: "next" matches a Next button, but "Nex"
		// matches nothing.
		return find(root, view -> view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()));
	}

	/** The first view of the tree, depth first, that the test accepts. */
	private static View find(View view, java.util.function.Predicate<View> test) {
		// Depth first, a view before its children, so the first match in the tree wins over any
		// later one with the same text.
		if (test.test(view))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	public static String lastToast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Saves a picture of the view to the file. */
	public static void savePng(View root, File file) throws IOException {
		// Laid out at the same 720 by 1280 as screenTexts and drawn into a bitmap of that size.
		// The parent directory is created when absent.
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
