package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixrebex.vaillantagenda.activity.Launcher;
import com.ixrebex.vaillantagenda.models.*;
import com.ixrebex.vaillantagenda.stubserver.RestStandIn;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.CommonMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Login and the five syncs: each starts from the app's start and the seeded login. */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {
	/**
	 * These are suffixes only; loginAddsSyncedAccount puts com.ixrebex.vaillantagenda.provider. in
	 * front of each to form the full authority.
	 */
	private static final String[] AUTHORITIES = {"attivita", "spareparts", "operationtypes", "replacereasons", "comunicap"};
	/**
	 * start() sets this at the beginning of each test, and the helpers acks, find and assertList
	 * read it.
	 */
	private static RestStandIn s;

	/** The login screen adds the account with automatic and 300 s periodic sync on the five authorities and keeps the company code. */
	@Test
	public void loginAddsSyncedAccount() throws Exception {
		start();
		assertEquals(Host.PASSWORD, AccountManager.get(Host.context()).getPassword(Host.account()));
		for (String a : AUTHORITIES) {
			String authority = "com.ixrebex.vaillantagenda.provider." + a;
			assertTrue(a, ContentResolver.getSyncAutomatically(Host.account(), authority));
			// get(0) needs at least one periodic sync; with none it throws
			// IndexOutOfBoundsException instead of failing with the authority's name.
			assertEquals(a, 300, ContentResolver.getPeriodicSyncs(Host.account(), authority).get(0).period);
		}
		assertEquals(Host.COMPANY, PreferenceManager.getDefaultSharedPreferences(Host.context()).getString("prefs_companycode", null));
	}

	/** An empty password sends nothing (the code is saved only before a call); a wrong one shows the error and adds no account. */
	@Test
	public void loginRefusesEmptyAndWrongPassword() throws Exception {
		Host.server();
		// The launcher hands off to the agenda, and the agenda, with no account, hands off to the
		// login screen; the second follow returns that screen.
		Activity login = Host.follow(Host.follow(Host.launch(Launcher.class, new Intent())));
		Host.type(login, R.id.companycode_edit, Host.COMPANY);
		Host.type(login, R.id.username_edit, Host.USER);
		// No password has been typed yet, so the first click must stop at the missing-password
		// message.
		Host.click(login, R.id.ok_button);
		assertEquals(login.getString(R.string.login_loginfail_text_pwmissing), text(login, R.id.message));
		assertNull(PreferenceManager.getDefaultSharedPreferences(Host.context()).getString("prefs_companycode", null));
		assertNull(Host.dialog());
		Host.type(login, R.id.password_edit, "rossi2025");
		Host.click(login, R.id.ok_button);
		assertEquals(login.getString(R.string.login_loginfail_text_both), text(login, R.id.message));
		assertNull(Host.account());
		// The login screen stays open after a refused login, so the user can try again.
		assertFalse(login.isFinishing());
	}

	/**
	 * After login the technician's activities with their children and the master data hold the server's rows, all
	 * acknowledged; a refresh then brings only what the server changed, and the sync's broadcasts reach the agenda.
	 */
	@Test
	public void activitySyncDownloadsActivitiesAndMasterData() throws Exception {
		Activity agenda = start();
		Context ctx = Host.context();
		// Only the seed activities of technician 1 are expected on the tablet; each must be stored
		// and acknowledged under GetActivities by its tracing number.
		for (JsonNode a : s.data().get("Attivita"))
			if (a.path("TechnicianId").asText().equals("1")) {
				String tn = a.path("activity").path("TracingNumber").asText();
				assertNotNull(tn, Attivita.getAttivitaFromTracingNumber(ctx, tn));
				assertTrue(tn, acks("GetActivities").contains(tn));
			}
		assertNull(Attivita.getAttivitaFromTracingNumber(ctx, "TN250005"));
		assertChildren(ctx);
		// lists and models are parallel arrays: index i pairs a seed list with the model whose
		// table must hold as many rows. For example, TipoAbbonamento pairs with AbbonamentoTipo
		// and its acknowledgement is looked up under GetTipoAbbonamento with an empty key.
		String[] lists = {"TipoAbbonamento", "VersioneContratto", "VociCosto", "BusinessUnit", "Marchi", "Famiglie", "Prodotti",
				"VersioneProdotto", "TipologiaProdotto"};
		Class<?>[] models = {AbbonamentoTipo.class, AbbonamentoVersione.class, VoceDiCosto.class, BusinessUnit.class, Marchio.class,
				Famiglia.class, Prodotto.class, VersioneProdotto.class, TipologiaProdotto.class};
		for (int i = 0; i < lists.length; i++) {
			assertEquals(lists[i], s.data().get(lists[i]).size(), rows(models[i]));
			assertTrue(lists[i], acks("Get" + lists[i]).contains(""));
		}
		// AttributiCAT and FestivitaTecnico are checked against a fixed count of one row, not
		// against the size of a seed list.
		assertEquals(1, rows(AttributiCAT.class));
		assertTrue(acks("GetAttributiCat").contains(""));
		assertEquals(1, rows(FestivitaTecnico.class));
		assertTrue(DatiTecnico.canPlanForOthers(ctx));

		// the back office changes TN250002 and the technician's permissions: TN250002 is sent again, the
		// acknowledged ones are not; the agenda reloads and rebuilds its menu
		((ObjectNode) find("TN250002").get("activity")).put("Note_Cliente", "Suonare al custode");
		ObjectNode tech = (ObjectNode) s.data().get("Tecnici").get(0);
		tech.put("Tecnico_CanSeeAgendaWeekly", false);
		// This is checked before the refresh, so the later INVISIBLE shows the change came from
		// the sync.
		assertEquals(View.VISIBLE, agenda.findViewById(R.id.nextMonth).getVisibility());
		acks("GetActivities").remove("TN250002");
		Application app = (Application) ctx;
		// Broadcasts are cleared first, so the list built below holds only what this refresh sent.
		shadowOf(app).clearBroadcastIntents();
		Host.click(agenda, R.id.btn_refresh);
		// The refresh requested all five authorities again, and each now has one more request than
		// runSyncs last ran, so all five run.
		assertEquals(5, Host.runSyncs());
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			sent.add(i.getAction().replace("com.ixrebex.vaillantagenda.broadcast.", ""));
		// The comparison uses list equality, so it pins the exact order and rules out any extra
		// broadcast.
		assertEquals(List.of("SYNC_START", "SYNCHRONIZED_DATA", "SYNC_END"), sent);
		assertTrue(Host.screen(agenda).contains("Suonare al custode"));
		assertEquals(View.INVISIBLE, agenda.findViewById(R.id.nextMonth).getVisibility());
		tech.put("Tecnico_CanSeeAgendaWeekly", true);
		assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		// The second sync must not duplicate the children; assertChildren expects exact counts.
		assertChildren(ctx);
	}

	/** An activity changed and marked to send on the tablet, and its queued file, reach the server; both are marked done. */
	@Test
	public void activitySyncSendsActivityAndQueuedFile() throws Exception {
		start();
		Context ctx = Host.context();
		ContentValues cv = new ContentValues();
		cv.put(Attivita.AttivitaContract.COLUMN_NAME_ATT_NOTEAGGIUNTIVE, "Sostituita sonda NTC");
		// ToSend true with Synced false marks the row as pending upload; the test expects these
		// two to flip after the sync.
		cv.put("ToSend", true);
		cv.put("Synced", false);
		Attivita.updateAttivitaFromTN(ctx, "TN250001", cv);
		File pdf = new File(Host.storage(), "vaillantagenda/pdfs/P_TN250001.pdf");
		byte[] bytes = "%PDF-1.4 informativa firmata".getBytes();
		Files.write(pdf.toPath(), bytes);
		AppUtils.addToUploadQueue(ctx, "TN250001", UploadQueue.FileType.P, pdf, null);
		UploadQueue.setFileToSendFromTN(ctx, "TN250001");
		// Only one sync is requested here, so runSyncs must report exactly one run.
		AppUtils.forceOperationSync(ctx);
		assertEquals(1, Host.runSyncs());
		assertEquals("Sostituita sonda NTC", find("TN250001").path("activity").path("noteAggiuntive").asText());
		assertArrayEquals(bytes, s.uploads().get("TN250001-P"));
		Attivita a = Attivita.getAttivitaFromTracingNumber(ctx, "TN250001");
		assertTrue(a.Synced);
		assertFalse(a.ToSend);
		assertTrue(UploadQueue.getListOfFileToSend(ctx).isEmpty());
		// The queue row is kept with Uploaded = 1 rather than deleted, while the to-send list
		// above is empty.
		assertEquals(1, CommonMethods.getObjectsListByConditions(ctx, UploadQueue.class, null, "Uploaded = 1 AND Attivita_TN = ?",
				new String[] {"TN250001"}).size());
	}

	/** An activity the back office cancels is deleted from the tablet on the next sync, and the deletion acknowledged. */
	@Test
	public void activitySyncDeletesCancelledActivity() throws Exception {
		Activity agenda = start();
		assertNotNull(Attivita.getAttivitaFromTracingNumber(Host.context(), "TN250004"));
		// Removing the row through the iterator edits the seed array in place, so the next sync no
		// longer offers TN250004, and the cancellation record below asks for its deletion.
		for (Iterator<JsonNode> i = s.data().withArray("Attivita").elements(); i.hasNext(); )
			if (i.next().path("activity").path("TracingNumber").asText().equals("TN250004")) i.remove();
		s.data().withArray("Cancellazioni").addObject().put("tracingNumber", "TN250004").put("TechnicianId", "1");
		Host.click(agenda, R.id.btn_refresh);
		// The count returned is not checked here; only the deletion and its acknowledgement are.
		Host.runSyncs();
		assertNull(Attivita.getAttivitaFromTracingNumber(Host.context(), "TN250004"));
		assertTrue(acks("GetCancellazioniAttivita").contains("TN250004"));
	}

	@Test
	public void comuniCapSyncFillsTerritory() throws Exception {
		start();
		assertList("TerritorialData", ComuniCap.ComuniCapContract.CONTENT_URI);
	}

	@Test
	public void operationTypesSyncFillsNetworkPriceListsAndTypes() throws Exception {
		start();
		assertList("StrutturaRete", StrutturaRete.StrutturaReteContract.CONTENT_URI);
		assertList("ProductActivityValueManagement", ProductActivityValueManagement.ProductActivityValueManagementContract.CONTENT_URI);
		assertList("OperationTypes", OperationTypes.OperationTypesContract.CONTENT_URI);
	}

	@Test
	public void replaceReasonsSyncFillsReasons() throws Exception {
		start();
		assertList("ReplaceReasons", ReplaceReasons.ReplaceReasonsContract.CONTENT_URI);
	}

	@Test
	public void sparePartsSyncFillsParts() throws Exception {
		start();
		assertList("SpareParts", SpareParts.SparePartsContract.CONTENT_URI);
	}

	/** TN250003's seeded children, each stored once. */
	private static void assertChildren(Context ctx) throws Exception {
		// These are exact counts from the seed for TN250003: one executed activity with two spare
		// parts, one uncoded activity, two recalls, two quote lines, a subscription of type ABB3,
		// and one notice for customer 101.
		List<AttivitaEseguite> done = AttivitaEseguite.getAttivitaEseguiteFromTN(ctx, "TN250003");
		assertEquals(1, done.size());
		assertEquals(2, done.get(0).ricambiList.size());
		assertEquals(1, AttivitaNonCodificate.getAttivitaNonCodFromTN(ctx, "TN250003").size());
		assertEquals(2, AttivitaRichiamo.getAttivitaRichiamoFromTN(ctx, "TN250003").size());
		assertEquals(2, Preventivo.getPrefatturaRigheForTN(ctx, "TN250003").size());
		assertEquals("ABB3", Abbonamento.getAbbonamentoFromTN(ctx, "TN250003").Tipo);
		assertEquals(1, InformativaCliente.getInformativeForIdCliente(ctx, 101).size());
	}

	/** The server's list is in the table and acknowledged. */
	private static void assertList(String list, Uri table) throws Exception {
		try (Cursor c = Host.context().getContentResolver().query(table, null, null, null, null)) {
			// The row count in the app's table must equal the length of the seed list with the
			// same name.
			assertEquals(list, s.data().get(list).size(), c.getCount());
		}
		assertTrue(list, acks("Get" + list).contains(""));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int rows(Class<?> model) throws Exception {
		// The raw Class cast lets a Class<?> reach the generic query method; null conditions
		// select every row.
		return CommonMethods.getObjectsListByConditions(Host.context(), (Class) model, null, null, null).size();
	}

	/** From the app's start to the agenda, logged in and synced; s is the stand-in it talks to. */
	private static Activity start() throws Exception {
		s = Host.server();
		return Host.startLoggedIn();
	}

	private static Set<String> acks(String service) {
		// Keys have the form user|service, for example mrossi|GetActivities; a service never
		// called yields an empty set.
		return s.acks().getOrDefault(Host.USER + "|" + service, Set.of());
	}

	private static JsonNode find(String tn) {
		for (JsonNode a : s.data().get("Attivita"))
			if (a.path("activity").path("TracingNumber").asText().equals(tn)) return a;
		// Callers use the result without a null check, so an unknown tracing number ends in a
		// NullPointerException in the test.
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
