package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixrebex.vaillantagenda.activity.Agenda;
import com.ixrebex.vaillantagenda.activity.Detail;
import com.ixrebex.vaillantagenda.activity.Launcher;
import com.ixrebex.vaillantagenda.activity.Signing;
import com.ixrebex.vaillantagenda.authenticator.AuthenticatorActivity;
import com.ixrebex.vaillantagenda.OperationDialog;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.SyncErrors;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.AgendaWeekly;
import com.ixrebex.vaillantagenda.widget.FestivitaView;
import com.ixrebex.vaillantagenda.widget.data.SignatureData;
import com.ixrebex.vaillantagenda.widget.data.SyncStatusObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The agenda (activity.Agenda) and the screens it opens: SelectSlot, Preferences, sync status, web pages; and Signing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT-w1280dp-h800dp")
public class AgendaTest {

	/** The synced activities in the 07:00–20:00 half-hour grid, by day and by week, with holidays. */
	@Test
	public void showsTheDayAndTheWeekPlan() throws Exception {
		Activity agenda = Host.startLoggedIn();
		String screen = Host.screen(agenda);
		assertTrue(screen.contains("TextView: 7:00\nTextView: 7:30\n") && screen.contains("TextView: 19:30\n"));
		assertFalse(screen.contains("TextView: 20:00\n"));
		Calendar now = Calendar.getInstance();
		assertEquals(agenda.getResources().getStringArray(R.array.month_names)[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
				((TextView) agenda.findViewById(R.id.month)).getText().toString());
		// the day view: one wide line per activity, the text in the inverse of the customer's zone colour
		TextView line = text(agenda, "Anna Verdi - ");
		assertEquals("Anna Verdi - Via Padova, 45 - 20127", line.getText().toString().substring(0, 35));
		int zone = Color.parseColor("#E53935");
		assertEquals(Color.rgb(255 - Color.red(zone), 255 - Color.green(zone), 255 - Color.blue(zone)), line.getCurrentTextColor());
		assertTrue(screen.contains("Francesca Gallo - Corso Buenos Aires, 21"));
		// the week, as the technician may see it: every activity of the week and the holiday
		menu(agenda, R.id.switch_daily);
		assertEquals(7, days(agenda).size());
		for (String name : new String[]{"Anna Verdi", "Francesca Gallo", "Condominio Aurora", "Giuseppe Neri"})
			assertNotNull(name, text(agenda, name));
		assertEquals("Permesso", ((TextView) views(agenda.findViewById(R.id.agenda), FestivitaView.class).get(0).getChildAt(0)).getText());
		// activities without a zone colour are shown all the same
		ContentValues cv = new ContentValues();
		cv.putNull(Attivita.AttivitaContract.COLUMN_NAME_CUST_ZONACOLORE);
		agenda.getContentResolver().update(Attivita.AttivitaContract.CONTENT_URI, cv, null, null);
		menu(agenda, R.id.switch_daily);
		assertNotNull(text(agenda, "Anna Verdi - "));
		assertNotNull(text(agenda, "Francesca Gallo - "));
	}

	/** Daily/weekly switch (kept for the next start), previous and next day or week. */
	@Test
	public void switchesModeAndMovesByDayOrWeek() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Calendar day = Calendar.getInstance();
		assertEquals(List.of(label(day)), days(agenda));
		Host.click(agenda, R.id.nextMonth);
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(List.of(label(day)), days(agenda));
		// the menu is rebuilt on resume and when a sync ends: the day shown stays
		menu(agenda);
		assertEquals(List.of(label(day)), days(agenda));
		Host.click(agenda, R.id.prevMonth);
		Host.click(agenda, R.id.prevMonth);
		day.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(List.of(label(day)), days(agenda));

		menu(agenda, R.id.switch_daily);
		Calendar monday = Calendar.getInstance();
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		assertEquals(label(monday), days(agenda).get(0));
		assertEquals(7, days(agenda).size());
		Host.click(agenda, R.id.nextMonth);
		monday.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(label(monday), days(agenda).get(0));
		assertEquals(agenda.getResources().getStringArray(R.array.month_names)[monday.get(Calendar.MONTH)] + " " + monday.get(Calendar.YEAR),
				((TextView) agenda.findViewById(R.id.month)).getText().toString());
		Host.click(agenda, R.id.prevMonth);
		Host.click(agenda, R.id.prevMonth);
		monday.add(Calendar.DAY_OF_MONTH, -14);
		assertEquals(label(monday), days(agenda).get(0));
		// the weekly mode is what the next agenda opens with
		assertEquals(7, days(Host.launch(agenda.getClass(), new Intent())).size());
	}

	/** Without the weekly permission the agenda stays on the day: no arrows, no new activity, the switch refused. */
	@Test
	public void withoutWeeklyPermissionStaysOnTheDay() throws Exception {
		Activity agenda = Host.startLoggedIn();
		ContentValues cv = new ContentValues();
		cv.put(DatiTecnico.DatiTecnicoContract.COLUMN_NAME_SEE_WEEKLY_AGENDA, false);
		Host.context().getContentResolver().update(DatiTecnico.DatiTecnicoContract.CONTENT_URI, cv, null, null);
		try {
			agenda.invalidateOptionsMenu();
			Host.settle();
			assertEquals(View.INVISIBLE, agenda.findViewById(R.id.nextMonth).getVisibility());
			assertEquals(View.INVISIBLE, agenda.findViewById(R.id.prevMonth).getVisibility());
			assertFalse(menu(agenda).findItem(R.id.new_operation).isVisible());
			menu(agenda, R.id.switch_daily);
			assertEquals(1, days(agenda).size());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Non hai i permessi"));
		} finally {
			cv.put(DatiTecnico.DatiTecnicoContract.COLUMN_NAME_SEE_WEEKLY_AGENDA, true);
			Host.context().getContentResolver().update(DatiTecnico.DatiTecnicoContract.CONTENT_URI, cv, null, null);
		}
	}

	/** Tapping an activity opens Detail for its tracing number; with two products in the slot a picker comes first. */
	@Test
	public void opensTheActivityTapped() throws Exception {
		Activity agenda = Host.startLoggedIn();
		tap(cell(agenda, 9, 0, 0));
		Activity detail = Host.follow(agenda);
		assertTrue(detail instanceof Detail);
		assertEquals("TN250001", detail.getIntent().getStringExtra("id"));
		// a second product seen on the same visit, in the same slot
		Attivita second = Attivita.getAttivitaFromTracingNumber(Host.context(), "TN250001");
		second._id = "TN259003";
		second.Prodotto_Matricola = "21180099999";
		second.saveToDB(Host.context());
		try {
			agenda = Host.launch(Agenda.class, new Intent());
			tap(cell(agenda, 9, 30, 0));
			assertTrue(Host.screen(agenda).contains("TextView: TN250001\n") && Host.screen(agenda).contains("TextView: TN259003\n"));
			ListView list = views(Host.dialog().getWindow().getDecorView(), ListView.class).get(0);
			assertEquals(2, list.getAdapter().getCount());
			int i = ((OperationDialog) list.getAdapter().getItem(0)).tracingNumber.equals("TN259003") ? 0 : 1;
			list.performItemClick(null, i, i);
			assertEquals("TN259003", shadowOf(agenda).getNextStartedActivity().getStringExtra("id"));
		} finally {
			Host.context().getContentResolver().delete(Attivita.AttivitaContract.uriById("TN259003"), null, null);
		}
	}

	/** The refresh button requests the five syncs; the button turns while they run; without network a dialog says so. */
	@Test
	public void refreshRunsTheSyncs() throws Exception {
		Activity agenda = Host.startLoggedIn();
		View refresh = agenda.findViewById(R.id.btn_refresh);
		boolean[] turning = new boolean[1];
		// registered after the agenda's own receivers, so it sees the button as they left it
		Host.context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				turning[0] = refresh.getAnimation() != null;
			}
		}, new IntentFilter("com.ixrebex.vaillantagenda.broadcast.SYNC_START"));
		Host.click(agenda, R.id.btn_refresh);
		assertEquals(5, Host.runSyncs());
		assertTrue(turning[0]);
		assertNull(refresh.getAnimation());
		// no network
		shadowOf((ConnectivityManager) agenda.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Host.click(agenda, R.id.btn_refresh);
		assertEquals(0, Host.runSyncs());
		assertEquals(agenda.getString(R.string.no_network_message), shadowOf((AlertDialog) Host.dialog()).getMessage());
	}

	/** On resume, temp files, sync errors older than 30 days, and activities 20 days past their sync or visit
	 * with nothing left to upload (with their files) are removed. */
	@Test
	public void resumeRemovesWhatIsOld() throws Exception {
		File pdfs = new File(Host.storage(), "vaillantagenda/pdfs");
		pdfs.mkdirs();
		File temp = new File(pdfs, "temp_preview.pdf");
		assertTrue(temp.createNewFile());
		Host.startLoggedIn();
		assertFalse(temp.exists());
		Context ctx = Host.context();
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		for (long age : new long[]{31, 1}) {
			ContentValues e = new ContentValues();
			e.put(SyncErrors.SyncErrorsContract.COLUMN_NAME_STAMP, now - age * day);
			e.put(SyncErrors.SyncErrorsContract.COLUMN_NAME_SHORTMESSAGE, "errore " + age);
			ctx.getContentResolver().insert(SyncErrors.SyncErrorsContract.CONTENT_URI, e);
		}
		// synced 21 days ago, with a document; visited 21 days ago with a document not yet uploaded; visited 30 days ago and changed
		Attivita old = Attivita.getAttivitaFromTracingNumber(ctx, "TN250004");
		old._id = "TN259004";
		old.LastSyncDate = new Date(now - 21 * day);
		old.saveToDB(ctx);
		File doc = new File(pdfs, "A_TN259004.pdf");
		assertTrue(doc.createNewFile());
		old._id = "TN259005";
		old.LastSyncDate = null;
		old.Attivita_Data_ProgrammazioneVisita = new Date(now - 21 * day);
		old.saveToDB(ctx);
		AppUtils.addToUploadQueue(ctx, "TN259005", UploadQueue.FileType.A, new File(pdfs, "A_TN259005.pdf"), null);
		old._id = "TN259006";
		old.Attivita_Data_ProgrammazioneVisita = new Date(now - 30 * day);
		old.saveToDB(ctx);
		Attivita.setAttivitaToSendFromTN(ctx, "TN259006");
		try {
			Host.launch(Agenda.class, new Intent());
			assertNull(Attivita.getAttivitaFromTracingNumber(ctx, "TN259004"));
			assertFalse(doc.exists());
			assertNotNull(Attivita.getAttivitaFromTracingNumber(ctx, "TN259005"));
			assertNotNull(Attivita.getAttivitaFromTracingNumber(ctx, "TN259006"));
			String errors = rows(SyncErrors.SyncErrorsContract.CONTENT_URI, SyncErrors.SyncErrorsContract.COLUMN_NAME_LONGMESSAGE + " like '%TN259004%' or "
					+ SyncErrors.SyncErrorsContract.COLUMN_NAME_SHORTMESSAGE + " like 'errore%'");
			assertTrue(errors, errors.contains("errore 1") && !errors.contains("errore 31") && errors.contains("A_TN259004.pdf"));
		} finally {
			for (String tn : new String[]{"TN259005", "TN259006"})
				ctx.getContentResolver().delete(Attivita.AttivitaContract.uriById(tn), null, null);
			ctx.getContentResolver().delete(UploadQueue.UploadQueueContract.CONTENT_URI, "Attivita_TN = ?", new String[]{"TN259005"});
		}
	}

	/** New activity: its type, then weeks browsed and half-hour slots of one day picked and confirmed, then Detail in new mode. */
	@Test
	public void newActivityPicksSlotsAndOpensDetail() throws Exception {
		Activity agenda = Host.startLoggedIn();
		// another technician picked, then the type dialog left: the new activity is the user's own
		menu(agenda, R.id.new_operation_for_other_tech);
		views(Host.dialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
		Host.settle();
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		menu(agenda, R.id.new_operation);
		ShadowAlertDialog type = shadowOf((AlertDialog) Host.dialog());
		type.clickOnItem(List.of(type.getItems()).indexOf("INTERVENTO"));
		Host.settle();
		Activity select = Host.follow(agenda);
		// confirming no slot does nothing
		tap(text(select, select.getString(R.string.select_slot_ok)));
		assertFalse(select.isFinishing());
		assertNull(Host.dialog());
		Host.click(select, R.id.nextMonth);
		List<String> week = days(select);
		tap(cell(select, 8, 0, 0));
		// slots of another day replace those picked
		tap(cell(select, 9, 0, 1));
		tap(cell(select, 9, 30, 1));
		tap(text(select, select.getString(R.string.select_slot_ok)));
		assertTrue(select.isFinishing());
		Intent slot = shadowOf(select).getResultIntent();
		Calendar first = Calendar.getInstance(), last = Calendar.getInstance();
		first.setTimeInMillis(slot.getLongExtra("firstDate", 0));
		last.setTimeInMillis(slot.getLongExtra("lastDate", 0));
		assertEquals(week.get(1) + " 09:00", label(first) + String.format(" %tR", first));
		assertEquals(week.get(1) + " 09:30", label(last) + String.format(" %tR", last));
		shadowOf(agenda).receiveResult(select.getIntent(), Activity.RESULT_OK, slot);
		Activity detail = Host.follow(agenda);
		assertTrue(detail instanceof Detail);
		assertTrue(detail.getIntent().getBooleanExtra("new", false));
		assertEquals("INTERVENTO", detail.getIntent().getStringExtra("TypeConst"));
		assertFalse(detail.getIntent().hasExtra("techId"));
		assertTrue(Host.screen(detail).contains(String.format("TextView: %td/%<tm/%<tY dalle 09:00 alle 10:00\n", first)));
	}

	/** New activity for another technician: the server's list, the type, a slot the server says is taken, then a free one. */
	@Test
	public void newActivityForAnotherTechnician() throws Exception {
		Activity agenda = Host.startLoggedIn();
		menu(agenda, R.id.new_operation_for_other_tech);
		assertTrue(Host.screen(agenda).contains("TextView: Luigi Bianchi\n"));
		views(Host.dialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
		Host.settle();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(List.of(shadowOf((AlertDialog) Host.dialog()).getItems()).indexOf("ACCENSIONE"));
		Host.settle();
		Activity select = Host.follow(agenda);
		Host.click(select, R.id.nextMonth);
		tap(cell(select, 11, 0, 0));
		// Luigi Bianchi has a visit there on the server
		ObjectNode taken = Host.server().data().withArray("Attivita").addObject().put("TechnicianId", "2");
		taken.putObject("activity").put("TracingNumber", "TN259010").put("Ora_ProgrammazioneVisitaInizio", "11:00").put("Ora_ProgrammazioneVisitaFine", "12:00")
				.put("Data_ProgrammazioneVisita", ((AgendaWeekly) select.findViewById(R.id.agenda)).getSelectedDay().getTime());
		tap(text(select, select.getString(R.string.select_slot_ok)));
		assertEquals(select.getString(R.string.select_slot_notavailable), shadowOf((AlertDialog) Host.dialog()).getMessage());
		assertFalse(select.isFinishing());
		Host.dialog().dismiss();
		tap(cell(select, 11, 0, 0));
		tap(cell(select, 12, 30, 0));
		tap(text(select, select.getString(R.string.select_slot_ok)));
		assertTrue(select.isFinishing());
		shadowOf(agenda).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		Intent detail = shadowOf(agenda).getNextStartedActivity();
		assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("techId", 0));
		assertEquals("Luigi Bianchi", detail.getStringExtra("techname"));
		assertEquals("ACCENSIONE", detail.getStringExtra("TypeConst"));
	}

	/** The account preference opens the login without an account, the sync settings with one; and the menu's version label. */
	@Test
	public void preferencesOpenTheAccountSetting() throws Exception {
		Host.server();
		Activity agenda = Host.follow(Host.launch(Launcher.class, new Intent()));
		assertTrue(Host.follow(agenda) instanceof AuthenticatorActivity);
		// without an account only the preferences open
		menu(agenda, R.id.sync_status);
		assertNull(shadowOf(agenda).getNextStartedActivity());
		menu(agenda, R.id.preferences);
		PreferenceActivity prefs = (PreferenceActivity) Host.follow(agenda);
		prefs.getListView().performItemClick(null, 1, 1);
		Activity login = Host.follow(prefs);
		assertTrue(login instanceof AuthenticatorActivity);
		Host.type(login, R.id.companycode_edit, Host.COMPANY);
		Host.type(login, R.id.username_edit, Host.USER);
		Host.type(login, R.id.password_edit, Host.PASSWORD);
		Host.click(login, R.id.ok_button);
		assertNotNull(Host.account());
		prefs.getListView().performItemClick(null, 1, 1);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(prefs).getNextStartedActivity().getAction());
		assertEquals("v. 1.0", menu(agenda).findItem(R.id.version_label).getTitle().toString());
	}

	/** Sync status: each activity with its queued files and their state; one file sent again; back. */
	@Test
	public void syncStatusShowsFilesAndSendsOneAgain() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Context ctx = Host.context();
		// TN250001 changed on the tablet with a document, then sent
		File doc = new File(Host.storage(), "vaillantagenda/pdfs/A_TN250001.pdf");
		Files.write(doc.toPath(), "%PDF-1.4".getBytes());
		AppUtils.addToUploadQueue(ctx, "TN250001", UploadQueue.FileType.A, doc, null);
		UploadQueue.setFileToSendFromTN(ctx, "TN250001");
		Attivita.setAttivitaToSendFromTN(ctx, "TN250001");
		Host.click(agenda, R.id.btn_refresh);
		Host.runSyncs();
		assertNotNull(Host.server().uploads().remove("TN250001-A"));
		menu(agenda, R.id.sync_status);
		Activity status = Host.follow(agenda);
		ExpandableListView list = (ExpandableListView) status.findViewById(R.id.fragment_sync_status_exp_listview);
		assertEquals(Host.count(), list.getExpandableListAdapter().getGroupCount());
		int group = 0;
		while (!((SyncStatusObject) list.getExpandableListAdapter().getGroup(group)).getTracingNumber().equals("TN250001")) group++;
		list.expandGroup(group);
		Host.settle();
		String screen = Host.screen(status);
		assertTrue(screen, screen.contains("TextView: TN250001 - Anna Verdi\nTextView: Sincronizzato il\n"));
		assertTrue(screen, screen.contains("TextView: A_TN250001.pdf\nTextView: Sincronizzato il \n"));
		View child = list.getChildAt(group + 1);
		tap(child.findViewById(R.id.expandable_sync_row_reupload));
		assertTrue(rows(UploadQueue.UploadQueueContract.CONTENT_URI, "Attivita_TN = 'TN250001'").contains("ToSend=1"));
		Host.click(agenda, R.id.btn_refresh);
		Host.runSyncs();
		assertTrue(Host.server().uploads().containsKey("TN250001-A"));
		Host.click(status, R.id.fragment_sync_status_btn_back);
		assertTrue(status.isFinishing());
	}

	/** Orders and spare-part location open WebActivity on their address with the technician's credentials. */
	@Test
	public void ordersAndSparePartsOpenTheirPages() throws Exception {
		Activity agenda = Host.startLoggedIn();
		String base = "http://127.0.0.1:" + Host.server().port() + "/tablet/", login = "?companyId=100&username=mrossi&password="
				+ String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Host.PASSWORD.getBytes())));
		menu(agenda, R.id.orders);
		Activity web = Host.follow(agenda);
		assertEquals(base + "ordini" + login, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		menu(agenda, R.id.sparepartlocation);
		web = Host.follow(agenda);
		assertEquals(base + "ricambi" + login, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Signing, started by intent: the strokes drawn on the pad come back under "signature"; close cancels. */
	@Test
	public void signingReturnsTheStrokes() throws Exception {
		Activity signing = Host.launch(Signing.class, new Intent());
		View pad = signing.findViewById(R.id.signature);
		int[][] stroke = {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 20, 20}, {MotionEvent.ACTION_MOVE, 30, 25}, {MotionEvent.ACTION_UP, 30, 25}};
		for (int[] e : stroke)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
		tap(text(signing, signing.getString(R.string.OK)));
		assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
		SignatureData data = shadowOf(signing).getResultIntent().getParcelableExtra(Signing.RES_SIGNATURE);
		assertEquals(3, data.points.size());
		assertEquals(20f, data.points.get(0).x, 0);
		assertEquals(25f, data.points.get(1).y, 0);
		assertNull(data.points.get(2));
		signing = Host.launch(Signing.class, new Intent());
		tap(text(signing, signing.getString(R.string.close)));
		assertTrue(signing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signing).getResultCode());
	}

	// ---- helpers

	private static void menu(Activity a, int item) throws InterruptedException {
		shadowOf(a).clickMenuItem(item);
		Host.settle();
	}

	private static void tap(View v) throws InterruptedException {
		v.performClick();
		Host.settle();
	}

	/** Rows of a provider's table, one "column=value ..." line each. */
	private static String rows(Uri uri, String where) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = Host.context().getContentResolver().query(uri, null, where, null, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** The options menu as the system builds it. */
	private static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static String label(Calendar c) {
		return Host.context().getResources().getStringArray(R.array.day_short_names)[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " "
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	/** The day headers of the grid ("Mer 16"). */
	private static List<String> days(Activity a) {
		AgendaWeekly grid = (AgendaWeekly) a.findViewById(R.id.agenda);
		TableRow row = (TableRow) ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getChildAt(0);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			ViewGroup day = (ViewGroup) row.getChildAt(i);
			out.add(((TextView) day.getChildAt(0)).getText() + " " + ((TextView) day.getChildAt(1)).getText());
		}
		return out;
	}

	/** What the grid cell of that time and column (0 = first day shown) holds, or null when empty. */
	private static View cell(Activity a, int hour, int minute, int column) {
		AgendaWeekly grid = (AgendaWeekly) a.findViewById(R.id.agenda);
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) grid.getChildAt(2)).getChildAt(0)).getChildAt(1);
		ViewGroup slot = (ViewGroup) ((ViewGroup) rows.getChildAt((hour - 7) * 2 + minute / 30)).getChildAt(column);
		return ((ViewGroup) slot.getChildAt(0)).getChildAt(0);
	}

	/** The first text on the screen that starts with the given one. */
	private static TextView text(Activity a, String start) {
		for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().startsWith(start)) return t;
		return null;
	}

	private static <T> List<T> views(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(v)) out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}
}
