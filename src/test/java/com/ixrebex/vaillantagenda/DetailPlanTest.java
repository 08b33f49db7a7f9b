package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixrebex.vaillantagenda.activity.SelectSlot;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Detail's save, close-and-send, new activity and planning (move, delete, shrink, copy), each on its own activity of mrossi. */
@RunWith(RobolectricTestRunner.class)
public class DetailPlanTest {
	/** Save: an emptied customer comune is refused with the app's message; then the note is saved in the Attivita row. */
	@Test
	public void saveValidatesAndStores() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250007");
		String cap = text(d, R.id.txt_cust_comunecap);
		Host.type(d, R.id.txt_cust_comunecap, "");
		button(d, R.string.detail_btn_salva);
		assertEquals(d.getString(R.string.conform_need_validcap_utente), message());
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.type(d, R.id.txt_cust_comunecap, cap);
		Host.type(d, R.id.txtNoteAggiuntive, "Citofono guasto");
		button(d, R.string.detail_btn_salva);
		assertEquals("Citofono guasto", Attivita.getAttivitaFromTracingNumber(d, "TN250007").Attivita_Note_Aggiuntive);
	}

	/** Close and send: confirmed, the activity is closed and to send; the sync it requests closes it on the server. */
	@Test
	public void closeAndSendReachesServer() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250002");
		Host.click(d, R.id.btn_invia);
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Si"
		Host.settle();
		assertTrue(d.isFinishing());
		Attivita a = Attivita.getAttivitaFromTracingNumber(d, "TN250002");
		assertTrue(a.Closed && a.ToSend);
		Host.runSyncs();
		assertTrue(server("TN250002").path("activity").path("Closed").asBoolean());
	}

	/** New activity: name, address and CAP are required in turn; the saved one is created on the server. Close sends nothing. */
	@Test
	public void newActivityIsCreatedOrClosed() throws Exception {
		Activity agenda = Host.startLoggedIn();
		int before = Host.server().data().withArray("Attivita").size();
		Activity d = newDetail(agenda, 0);
		button(d, R.string.detail_btn_salva);
		assertEquals(d.getString(R.string.detail_required_cust_nome), message());
		Host.type(d, R.id.txt_cust_nome, "Mario Verdi");
		Host.type(d, R.id.txt_cust_indirizzo, "Via Manzoni");
		button(d, R.string.detail_btn_salva);
		assertEquals(d.getString(R.string.conform_need_validcap_utente), message());
		Host.front(d);
		AutoCompleteTextView comune = d.findViewById(R.id.txt_cust_comunecap);
		comune.requestFocus();
		comune.setText("monz");
		Host.settle();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		Host.settle();
		button(d, R.string.detail_btn_salva);
		assertTrue(d.isFinishing());
		JsonNode created = Host.server().data().withArray("Attivita").get(before);
		assertEquals("Mario Verdi|Via Manzoni", created.path("activity").path("Cliente_Nome_Cognome").asText() + "|"
				+ created.path("activity").path("Cliente_Indirizzo").asText());

		Activity closed = newDetail(agenda, 1);
		button(closed, R.string.detail_btn_chiudi);
		assertTrue(closed.isFinishing());
		assertEquals(before + 1, Host.server().data().withArray("Attivita").size());
	}

	/** Move: a slot from SelectSlot and a reason from the list; the server's activity takes the new time and reason. */
	@Test
	public void moveSendsNewSlotAndReason() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250003");
		plan(d, R.string.tecnico_permission_move_attivita);
		Intent slot = slot(d, 4);
		ListView reasons = (ListView) SearchTest.find(Host.dialog().getWindow().getDecorView(), v -> v instanceof ListView);
		reasons.performItemClick(null, 1, 0);
		Host.settle();
		assertTrue(d.isFinishing());
		JsonNode rec = server("TN250003");
		assertEquals(((MotiviRipianificazione) reasons.getAdapter().getItem(1))._id + "|" + hhmm(slot.getLongExtra(SelectSlot.RETURN_FIRST_DATE, 0)), rec.path("MotivoRipianificazione").asText() + "|"
				+ rec.path("activity").path("Ora_ProgrammazioneVisitaInizio").asText());
	}

	/** Delete: confirmed, the activity leaves the server and goes to its cancellation list. */
	@Test
	public void deleteCancelsOnServer() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250001");
		plan(d, R.string.tecnico_permission_delete_attivita);
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Si"
		Host.settle();
		assertTrue(d.isFinishing());
		assertNull(server("TN250001"));
		assertTrue(Host.server().data().withArray("Cancellazioni").toString().contains("TN250001"));
	}

	/** Shrink: a later start picked in the time picker reaches the server; the end (shown half an hour later than stored) is kept. */
	@Test
	public void shrinkSendsNewTimes() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250004");
		plan(d, R.string.tecnico_permission_shrink_attivita);
		AlertDialog riduci = (AlertDialog) Host.dialog();
		riduci.findViewById(R.id.riduci_orario_dialog_new_dalle_button).performClick();
		Host.settle();
		TimePickerDialog picker = (TimePickerDialog) Host.dialog();
		picker.updateTime(10, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("10:30", ((TextView) riduci.findViewById(R.id.riduci_orario_dialog_new_hour)).getText().toString());
		riduci.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(d.isFinishing());
		JsonNode act = server("TN250004").path("activity");
		assertEquals("10:30-11:00", act.path("Ora_ProgrammazioneVisitaInizio").asText() + "-" + act.path("Ora_ProgrammazioneVisitaFine").asText());
	}

	/** Copy: a slot from SelectSlot opens a new Detail with the activity's customer; saving creates it on the server. */
	@Test
	public void copyCreatesNewActivity() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250007");
		int before = Host.server().data().withArray("Attivita").size();
		plan(d, R.string.tecnico_permission_copy_attivita);
		slot(d, 2);
		Activity copy = Host.follow(d);
		assertEquals(text(d, R.id.txt_cust_nome), text(copy, R.id.txt_cust_nome));
		button(copy, R.string.detail_btn_salva);
		assertTrue(copy.isFinishing());
		assertEquals(before + 1, Host.server().data().withArray("Attivita").size());
		assertEquals(text(d, R.id.txt_cust_nome), Host.server().data().withArray("Attivita").get(before).path("activity").path("Cliente_Nome_Cognome").asText());
	}

	// ---- the screens a user goes through ----

	/** Detail's "Pianificazione" button and the option with this label. */
	private static void plan(Activity d, int option) throws InterruptedException {
		button(d, R.string.detail_btn_pianificazione);
		AlertDialog options = (AlertDialog) Host.dialog();
		shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf(d.getString(option)));
		Host.settle();
	}

	/** The SelectSlot screen `from` started: taps its n-th free slot and "Conferma", and hands the result back. */
	private static Intent slot(Activity from, int n) throws Exception {
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		Activity slots = Host.follow(from);
		int[] i = {0};
		SearchTest.find(slots, v -> v.getClass() == View.class && v.hasOnClickListeners() && i[0]++ == n).performClick();
		button(slots, R.string.select_slot_ok);
		Intent result = shadowOf(slots).getResultIntent();
		shadowOf(from).receiveResult(request, shadowOf(slots).getResultCode(), result);
		Host.settle();
		return result;
	}

	/** The agenda's menu "new activity" → INTERVENTO → the n-th free slot → the new Detail. */
	private static Activity newDetail(Activity agenda, int n) throws Exception {
		shadowOf(agenda).clickMenuItem(R.id.new_operation);
		Host.settle();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(1);
		Host.settle();
		slot(agenda, n);
		return Host.follow(agenda);
	}

	private static void button(Activity a, int label) throws InterruptedException {
		SearchTest.find(a, v -> v instanceof TextView && v.isShown() && v.hasOnClickListeners() && a.getString(label).contentEquals(((TextView) v).getText()))
				.performClick();
		Host.settle();
	}

	private static JsonNode server(String tn) throws Exception {
		for (JsonNode a : Host.server().data().withArray("Attivita"))
			if (tn.equals(a.path("activity").path("TracingNumber").asText())) return a;
		return null;
	}

	private static String hhmm(long t) {
		return new SimpleDateFormat("HH:mm").format(new Date(t));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String message() {
		return String.valueOf(shadowOf((AlertDialog) Host.dialog()).getMessage());
	}
}
