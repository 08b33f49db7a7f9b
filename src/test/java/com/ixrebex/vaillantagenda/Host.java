package com.ixrebex.vaillantagenda;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;


import com.ixrebex.vaillantagenda.stubserver.RestStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's host under Robolectric, for the tests and the start command (AppStart): the device's
 * storage, the REST stand-in the app is pointed at, Android's sync manager (runs the syncs the app
 * requested through the sync Services the manifest declares), the services it starts, and helpers
 * to follow screens as a user would.
 */
public final class Host {
	public static final String ACCOUNT_TYPE = "com.ixrebex.vaillantagenda.account";
	public static final String COMPANY = "100", USER = "mrossi", PASSWORD = "rossi2024";

	private static File storage;
	private static RestStandIn server;
	private static final Map<String, Integer> syncsRun = new HashMap<>();

	private Host() {
	}

	/** One storage folder a JVM (the app keeps its paths in static fields), set again for every test. */
	public static File storage() throws Exception {
		if (storage == null) storage = Files.createTempDirectory("sdcard").toFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		return storage;
	}

	/** Starts the REST stand-in with its seed data once a JVM and points the app at it. */
	public static RestStandIn server() throws Exception {
		storage();
		if (server == null) {
			server = RestStandIn.start(0, new File("stubs/server/seed.json"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		File dir = new File(storage, "vaillantagenda");
		dir.mkdirs();
		File file = new File(dir, "system.properties");
		Properties p = new Properties();
		if (file.exists()) p.load(new java.io.FileReader(file));
		String base = "http://127.0.0.1:" + server.port() + "/";
		p.setProperty("debug", "true");
		p.setProperty("base_rest_wsurl", base);
		p.setProperty("webordersurl", base + "tablet/ordini");
		p.setProperty("websparessurl", base + "tablet/ricambi");
		try (FileWriter w = new FileWriter(file)) {
			p.store(w, null);
		}
		syncsRun.clear();
		return server;
	}

	public static Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Lets the app's AsyncTasks finish and runs what they posted to the main thread. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !serialBusy()) quiet++;
			else {
				quiet = 0;
				Thread.sleep(10);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the plain threads the app started (new Thread(...)), then settles as above. */
	public static void settleThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!t.isDaemon() && t.getName().startsWith("Thread-") && t != Thread.currentThread()) t.join();
		settle();
	}

	/** AsyncTask.execute hands a task to the pool's worker through a SynchronousQueue; until the worker
	 * takes it, only the serial executor's active task shows it is pending. */
	private static boolean serialBusy() {
		try {
			Field f = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
			f.setAccessible(true);
			return f.get(AsyncTask.SERIAL_EXECUTOR) != null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws InterruptedException {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Shows the screen's window and gives it the focus, as a device does for the screen in front (drop-downs need both). */
	public static void front(Activity a) throws InterruptedException {
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(a.getWindow().getDecorView().getViewRootImpl()))
				.callWindowFocusChanged(true);
		settle();
	}

	/** Builds the activity that `from` started last, as the system would. */
	public static Activity follow(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return launch(cls, i);
	}

	public static Account account() {
		Account[] a = AccountManager.get(context()).getAccountsByType(ACCOUNT_TYPE);
		return a.length > 0 ? a[0] : null;
	}

	/**
	 * Plays Android's sync manager: for every sync the app requested (or registered as periodic) and
	 * that has not run yet, binds
	 * the sync Service the manifest declares for that authority and runs the adapter it returns.
	 * Returns how many syncs ran.
	 */
	public static int runSyncs() throws Exception {
		Account account = account();
		if (account == null) return 0;
		Context ctx = context();
		PackageManager pm = ctx.getPackageManager();
		Intent query = new Intent("android.content.SyncAdapter").setPackage(ctx.getPackageName());
		java.util.List<Thread> syncs = new java.util.ArrayList<>();
		for (ResolveInfo ri : pm.queryIntentServices(query, PackageManager.GET_META_DATA)) {
			String authority = authority(pm, ri);
			ShadowContentResolver.Status st = ShadowContentResolver.getStatus(account, authority, true);
			// a periodic sync the app registered counts as one due run
			int due = st.syncRequests + (st.syncs != null && !st.syncs.isEmpty() ? 1 : 0);
			if (due <= syncsRun.getOrDefault(authority, 0)) continue;
			syncsRun.put(authority, due);
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
			// each test is a new process for the app: its service makes its adapter again
			Field single = cls.getDeclaredField("sSyncAdapter");
			single.setAccessible(true);
			single.set(null, null);
			IBinder binder = Robolectric.buildService(cls).create().get().onBind(query);
			Field outer = binder.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) outer.get(binder);
			Bundle extras = st.syncExtras == null ? new Bundle() : st.syncExtras;
			// a sync runs on a thread of its own, as the sync manager runs it
			syncs.add(new Thread(() -> {
				try (ContentProviderClient client = ctx.getContentResolver().acquireContentProviderClient(authority)) {
					adapter.onPerformSync(account, extras, authority, client, new SyncResult());
				}
			}));
		}
		for (Thread t : syncs) {
			t.start();
			t.join();
		}
		settle(); // the broadcasts the syncs sent reach the screens after the syncs, as on a device
		return syncs.size();
	}

	private static String authority(PackageManager pm, ResolveInfo ri) throws Exception {
		try (XmlResourceParser p = ri.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter")) {
			while (p.next() != XmlResourceParser.END_DOCUMENT)
				if (p.getEventType() == XmlResourceParser.START_TAG)
					for (int i = 0; i < p.getAttributeCount(); i++)
						if ("contentAuthority".equals(p.getAttributeName(i))) return p.getAttributeValue(i);
		}
		throw new IllegalStateException("no contentAuthority for " + ri.serviceInfo.name);
	}

	/** Runs the IntentServices the app started since the last call, as the system would. */
	public static int runServices() throws Exception {
		int n = 0;
		for (Intent i; (i = shadowOf((android.app.Application) context()).getNextStartedService()) != null; n++) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			Service s = Robolectric.buildService(cls, i).create().get();
			if (s instanceof IntentService) {
				Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(s, i);
			} else s.onStartCommand(i, 0, 1);
			settle();
		}
		return n;
	}

	/** From the launcher to the agenda, logging in on the login screen when the app asks for it, then the syncs. */
	public static Activity startLoggedIn() throws Exception {
		server();
		Activity agenda = follow(launch(com.ixrebex.vaillantagenda.activity.Launcher.class, new Intent()));
		Activity login = follow(agenda);
		if (login != null) {
			type(login, R.id.companycode_edit, COMPANY);
			type(login, R.id.username_edit, USER);
			type(login, R.id.password_edit, PASSWORD);
			click(login, R.id.ok_button);
			runSyncs();
			login.finish();
		}
		return agenda;
	}

	/** Activities held on the tablet. */
	public static int count() {
		try (android.database.Cursor c = context().getContentResolver().query(
				com.ixrebex.vaillantagenda.models.Attivita.AttivitaContract.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		settle();
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** What the screen shows: its visible texts and controls, and a dialog if one is open. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
		dump(a.getWindow().getDecorView(), sb, "");
		if (org.robolectric.shadows.ShadowToast.getLatestToast() != null)
			sb.append("toast: ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
		Dialog d = dialog();
		if (d != null) {
			sb.append("-- dialog --\n");
			if (d instanceof AlertDialog) {
				org.robolectric.shadows.ShadowAlertDialog s = shadowOf((AlertDialog) d);
				if (s.getTitle() != null) sb.append("title: ").append(s.getTitle()).append('\n');
				if (s.getMessage() != null) sb.append("message: ").append(s.getMessage()).append('\n');
				if (((AlertDialog) d).getListView() != null && s.getItems() != null)
					for (CharSequence c : s.getItems()) sb.append("item: ").append(c).append('\n');
			}
			if (d.getWindow() != null) dump(d.getWindow().getDecorView(), sb, "");
		}
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = v.getClass().getSimpleName();
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText();
			if ((text == null || text.length() == 0) && t.getHint() != null) text = "[" + t.getHint() + "]";
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " (x)" : " ( )") : "";
			if (text != null && text.length() > 0 || v instanceof EditText)
				sb.append(indent).append(name).append(state).append(": ").append(text).append('\n');
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			sb.append(indent).append(name).append(" with ").append(((AdapterView<?>) v).getAdapter().getCount())
					.append(" items\n");
		else if (!(v instanceof ViewGroup) && v.hasOnClickListeners())
			sb.append(indent).append(name).append(" (button)\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb, indent);
	}
}
