package com.ixrebex.vaillantagenda;

import static com.ixrebex.vaillantagenda.SearchTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.ixrebex.vaillantagenda.widget.InstantAutoComplete;
import com.ixrebex.vaillantagenda.widget.RicambiAttivitaEseguiteWidget;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetailTest.LaterFilter.class)
public class DetailTest {
	/**
	 * Suggestions are filtered after the event that asked for them, as the framework's filter thread
	 * does on a device (Robolectric's own filter runs at once, inside the event).
	 */
	@Implements(Filter.class)
	public static class LaterFilter extends ShadowFilter {
		@Implementation
		@Override
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
		}
	}

	/** The activity with its customer, installer, product, subscription, history and lists; collapsible sections; ACCENSIONE hides sections. */
	@Test
	public void showsActivity() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Activity d = SearchTest.detail(agenda, "TN250003");
		assertEquals("Condominio Aurora", text(d, R.id.txt_cust_nome));
		assertEquals("Monza (MB) 20900", text(d, R.id.txt_cust_comunecap));
		assertEquals("Riscaldamento|Caldotherm|Caldaie murali a condensazione|2021|Condensazione", selected(d, R.id.txt_prod_businessunit) + "|"
				+ selected(d, R.id.txt_prod_marchio) + "|" + selected(d, R.id.txt_prod_famiglia) + "|" + selected(d, R.id.txt_prod_versione) + "|"
				+ selected(d, R.id.txt_prod_tipologia));
		assertEquals("Caldotherm Plus 35 kW", text(d, R.id.txt_prod_modello));
		assertEquals("ABB3", text(d, R.id.txt_att_tipoabbonamento));
		assertTrue(text(d, R.id.txt_hist_ultimamanutenzione).matches("\\d\\d/\\d\\d/\\d{4}"));
		String all = texts(d.getWindow().getDecorView());
		for (String s : new String[] {"Verifica vaso di espansione", "Pulizia scambiatore", "RIP01 - Riparazione caldaia", "57\u20ac", "0020014500 - Sonda NTC mandata",
				"Spurgo aria radiatori centrale termica", "Diritto di chiamata"})
			assertTrue(s, all.contains(s));
		// a section header folds and unfolds its content
		d.findViewById(R.id.acc_3).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.acc_3_ctx).getVisibility());
		d.findViewById(R.id.acc_3).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.acc_3_ctx).getVisibility());

		Activity a = SearchTest.detail(agenda, "TN250002");
		assertEquals("Termoidraulica Colombo Srl|348 7654321|Monza (MB) 20900", text(a, R.id.txt_inst_nome) + "|" + text(a, R.id.txt_inst_telefono1) + "|"
				+ text(a, R.id.txt_inst_comunecap));
		for (int id : new int[] {R.id.acc_5, R.id.acc_7, R.id.acc_8, R.id.acc_9, R.id.btn_prefattura})
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		button(a, R.string.detail_btn_altre_opzioni);
		assertEquals(4, find(Host.dialog().getWindow().getDecorView(), v -> v instanceof ListView) instanceof ListView l ? l.getAdapter().getCount() : 0);
	}

	/**
	 * Customer and installer fields with comune/CAP suggestions, an installer from the search and
	 * cleared, the model from the serial and from the suggestions, a scanned serial, the dates (one after
	 * the planned day refused); Save keeps them.
	 */
	@Test
	public void editsCustomerInstallerAndProduct() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250007");
		Host.type(d, R.id.txt_cust_telefono, "02 9999999");
		pick(d.findViewById(R.id.txt_cust_comunecap), "sesto", 0);
		assertEquals("Sesto San Giovanni (MI) 20099", text(d, R.id.txt_cust_comunecap));
		// the installer: cleared, then taken from the search, then moved to another comune
		Host.click(d, R.id.imgBtn_searchdel_installatore);
		assertEquals("", text(d, R.id.txt_inst_nome) + text(d, R.id.txt_inst_comunecap));
		Host.click(d, R.id.imgBtn_search_installatore);
		Intent search = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(1, search.getIntExtra("searchActivity", 0));
		shadowOf(d).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("searchActivity", 1)
				.putExtra("resultSearchActivity", Host.server().data().withArray("Installatori").get(2).toString()));
		Host.settle();
		assertEquals("Clima Service di Pesenti|Bergamo (BG) 24121", text(d, R.id.txt_inst_nome) + "|" + text(d, R.id.txt_inst_comunecap));
		pick(d.findViewById(R.id.txt_inst_comunecap), "monza", 0);
		// the model from a 28-character serial, picked among the suggestions: brand and family follow it
		Host.type(d, R.id.txt_prod_matricola, "212200CTP35<<<<<123456789012");
		Host.click(d, R.id.imgBtn_modello_from_matricola);
		pickShown(0);
		assertEquals("Caldotherm Plus 35 kW|Caldotherm|2021", text(d, R.id.txt_prod_modello) + "|" + selected(d, R.id.txt_prod_marchio) + "|"
				+ selected(d, R.id.txt_prod_versione));
		((Spinner) d.findViewById(R.id.txt_prod_tipologia)).setSelection(2);
		Host.settle();
		// the serial from the barcode scanner
		shadowOf(d.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner());
		button(d, R.string.detail_btn_altre_opzioni);
		ListView options = (ListView) find(Host.dialog().getWindow().getDecorView(), v -> v instanceof ListView);
		options.performItemClick(null, 1, 0); // Barcode
		Intent scan = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(d).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "21210099887"));
		Host.settle();
		assertEquals("21210099887", text(d, R.id.txt_prod_matricola));
		// dates: a first ignition after the planned day is refused, earlier dates are taken
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		setDate(d, R.id.txt_prod_dataprimaaccensione, day);
		assertEquals(d.getString(R.string.detail_after_planned), message());
		day.add(Calendar.DAY_OF_MONTH, -32);
		setDate(d, R.id.txt_prod_dataacquisto, day);
		setDate(d, R.id.txt_prod_datainstallazione, day);
		String dmy = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
		assertEquals(dmy + dmy + "", text(d, R.id.txt_prod_dataacquisto) + text(d, R.id.txt_prod_datainstallazione) + text(d, R.id.txt_prod_dataprimaaccensione));

		button(d, R.string.detail_btn_salva);
		Attivita a = Attivita.getAttivitaFromTracingNumber(d, "TN250007");
		assertEquals("02 9999999|5|7|3|CTP35|12|21210099887|" + dmy, a.Cliente_Telefono + "|" + a.Cliente_IdComuneCap + "|" + a.Installatore_ID + "|"
				+ a.Installatore_IdComuneCap + "|" + a.Prodotto_Modello + "|" + a.Prodotto_Marchio + "|" + a.Prodotto_Matricola + "|"
				+ new SimpleDateFormat("dd/MM/yyyy").format(a.Prodotto_DataAcquisto));
		assertEquals("2021|" + dmy + "|null", a.Prodotto_Versione + "|" + new SimpleDateFormat("dd/MM/yyyy").format(a.Prodotto_Installazione) + "|"
				+ a.Prodotto_DataPrimaAccensione);
		assertNotNull(a.Prodotto_Tipologia);
	}

	/**
	 * An executed activity from the price list with its quantity, a spare part with quantity,
	 * label flag and replacement reason, a non-coded activity and a quote row; Save stores them.
	 */
	@Test
	public void recordsExecutedActivitiesAndQuote() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250001");
		View executed = d.findViewById(R.id.attivita_eseguite_list);
		button(d, R.string.detail_btn_aggiungi_attivita);
		pick((InstantAutoComplete) find(executed, v -> v instanceof InstantAutoComplete), "ripar", 0);
		((Spinner) find(executed, v -> v instanceof Spinner)).setSelection(3); // ND, 0.5, 1, 1.5
		Host.settle();
		find(executed, v -> v instanceof ImageButton && v.getParent().getParent() instanceof RicambiAttivitaEseguiteWidget).performClick();
		Host.settle();
		pick((AutoCompleteTextView) find(executed, v -> v.getClass() == AutoCompleteTextView.class), "sonda", 0);
		((EditText) find(executed, v -> v.getClass() == EditText.class)).setText("2");
		find(executed, v -> v instanceof CheckBox).performClick();
		pick((InstantAutoComplete) find(executed, v -> v instanceof InstantAutoComplete && v.getParent().getParent().getParent() instanceof RicambiAttivitaEseguiteWidget), "usura", 0);
		assertTrue(((AttivitaEseguiteWidget) executed).attivitaEseguiteList.get(0).ricambiList.get(0).Etichetta);
		// a non-coded activity: its text reaches the list when the field is left, also after an
		// earlier row was deleted
		Host.click(d, R.id.attivita_nc_add);
		Host.click(d, R.id.attivita_nc_add);
		ListView ncRows = d.findViewById(R.id.attivita_eseguite_nc_list);
		EditText nc = ncRows.getChildAt(1).findViewById(R.id.attivita_nc_text);
		nc.requestFocus();
		nc.setText("Sostituzione guarnizione");
		ncRows.getChildAt(0).findViewById(R.id.attivita_nc_btn_delete).performClick();
		Host.settle();
		ncRows.getChildAt(0).findViewById(R.id.attivita_nc_qta_txt).requestFocus();
		// a quote row from the cost items
		Host.click(d, R.id.prefattura_add);
		pick(d.findViewById(R.id.prefattura_desc), "chiamata", 0);
		assertEquals("DCH", text(d, R.id.prefattura_codice));
		// its VAT typed in stays when another row is deleted
		Host.click(d, R.id.prefattura_add);
		ListView quoteRows = d.findViewById(R.id.prefattura_listvoci);
		((EditText) quoteRows.getChildAt(0).findViewById(R.id.prefattura_iva)).setText("10");
		quoteRows.getChildAt(1).findViewById(R.id.prefattura_delete).performClick();
		Host.settle();

		button(d, R.string.detail_btn_salva);
		assertEquals(d.getString(R.string.detail_saveok), ShadowToast.getTextOfLatestToast());
		AttivitaEseguite row = AttivitaEseguite.getAttivitaEseguiteFromTN(d, "TN250001").get(0);
		AttivitaRicambi part = row.ricambiList.get(0);
		assertEquals("RIP01 1.5 L25RIS|0020014500 2 R02 Usura", row.CodiceAttivita + " " + row.Quantita + " " + row.TipoListino + "|" + part.CodiceRicambio
				+ " " + part.Quantita + " " + part.IdMotivoSostituzione + " " + part.MotivoSostituzione);
		assertEquals("Sostituzione guarnizione", AttivitaNonCodificate.getAttivitaNonCodFromTN(d, "TN250001").get(0).DescrizioneAttivita);
		Preventivo quote = Preventivo.getPrefatturaRigheForTN(d, "TN250001").get(0);
		assertEquals("VC DCH 45.0 1 10.0", quote.CodiceTipo + " " + quote.Codice + " " + quote.PrezzoUnitario + " " + quote.Quantita + " " + quote.Iva);
	}

	/** Save names the first missing or wrong field and stores nothing. */
	@Test
	public void saveNamesTheMissingField() throws Exception {
		Activity d = SearchTest.detail(Host.startLoggedIn(), "TN250004");
		View executed = d.findViewById(R.id.attivita_eseguite_list);
		assertEquals(d.getString(R.string.detail_required_attivita), saved(d));
		button(d, R.string.detail_btn_aggiungi_attivita);
		assertEquals(d.getString(R.string.detail_incomplete_activity_field, (Object) null), saved(d));
		pick((InstantAutoComplete) find(executed, v -> v instanceof InstantAutoComplete), "sanif", 0);
		Spinner qty = (Spinner) find(executed, v -> v instanceof Spinner);
		assertEquals("1", qty.getSelectedItem()); // one sales unit, as the total shows
		qty.setSelection(0);
		Host.settle();
		assertEquals(d.getString(R.string.detail_qty_not_inserted, "Sanificazione split"), saved(d));
		qty.setSelection(1);
		Host.settle();
		find(executed, v -> v instanceof ImageButton && v.getParent().getParent() instanceof RicambiAttivitaEseguiteWidget).performClick();
		Host.settle();
		assertEquals(d.getString(R.string.detail_incomplete_spare_part, "Sanificazione split"), saved(d));
		pick((AutoCompleteTextView) find(executed, v -> v.getClass() == AutoCompleteTextView.class), "valvola", 0);
		assertEquals(d.getString(R.string.detail_invalid_autocomplete_field, "Valvola gas", "Sanificazione split"), saved(d));
		pick((InstantAutoComplete) find(executed, v -> v instanceof InstantAutoComplete && v.getParent().getParent().getParent() instanceof RicambiAttivitaEseguiteWidget), "guasto", 0);
		Host.click(d, R.id.prefattura_add);
		pick(d.findViewById(R.id.prefattura_desc), "manodopera", 0);
		Host.type(d, R.id.prefattura_quantita, "");
		assertEquals("la quantit\u00e0 del preventivo non pu\u00f2 essere lasciata vuota", saved(d));
		Host.type(d, R.id.prefattura_quantita, "2");
		Host.type(d, R.id.txt_cust_comunecap, "");
		assertEquals(d.getString(R.string.conform_need_validcap_utente), saved(d));
		assertEquals(0, AttivitaEseguite.getAttivitaEseguiteFromTN(d, "TN250004").size());
	}

	/** Menu "new activity for another technician" → technician → type → slot → Save sends it for that technician. */
	@Test
	public void plansForAnotherTechnician() throws Exception {
		Activity agenda = Host.startLoggedIn();
		int held = Host.server().data().withArray("Attivita").size();
		shadowOf(agenda).clickMenuItem(R.id.new_operation_for_other_tech);
		Host.settle();
		((ListView) find(Host.dialog().getWindow().getDecorView(), v -> v instanceof ListView)).performItemClick(null, 0, 0); // Luigi Bianchi
		Host.settle();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(0); // ACCENSIONE
		Host.settle();
		Activity d = slot(agenda, 18);
		assertEquals("Stai pianificando per il tecnico : Luigi Bianchi", text(d, R.id.plan_for_others_txt));
		Host.type(d, R.id.txt_cust_nome, "Marco Colombo");
		Host.type(d, R.id.txt_cust_indirizzo, "Via Roma");
		pick(d.findViewById(R.id.txt_cust_comunecap), "bergamo", 0);
		button(d, R.string.detail_btn_salva);
		assertEquals(d.getString(R.string.detail_technician_planning, "Luigi Bianchi"), message());
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(d.isFinishing());
		JsonNode made = Host.server().data().withArray("Attivita").get(held);
		assertEquals("2 ACCENSIONE 18:00 Marco Colombo", made.path("TechnicianId").asText() + " " + line(made.path("activity")));
	}

	// ---- the screens a user goes through ----

	/** Taps the activity's cell in the agenda (in the week view when it is not today's) and opens its Detail. */
	/** Types into a field with suggestions and taps one of them (the screen has no window focus here, so the drop-down is opened as focus would). */
	private static void pick(AutoCompleteTextView f, String text, int item) throws InterruptedException {
		f.setText(text);
		Host.settle();
		f.showDropDown();
		Host.settle();
		pickShown(item);
	}

	/** Taps a suggestion in the open drop-down, then closes the drop-down the new text opens again (a tap elsewhere). */
	private static void pickShown(int item) throws InterruptedException {
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		popup.performItemClick(item);
		Host.settle();
		popup.dismiss();
		Host.settle();
	}

	/** Taps a date field and sets the day in its picker. */
	private static void setDate(Activity a, int id, Calendar day) throws InterruptedException {
		Host.click(a, id);
		DatePickerDialog p = (DatePickerDialog) Host.dialog();
		p.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The barcode scanner app, another program on the device. */
	private static ResolveInfo scanner() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		return ri;
	}

	/** In the SelectSlot that `from` started: taps today's half hour at `hour`, confirms, and hands the result back. */
	private static Activity slot(Activity from, int hour) throws Exception {
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		Activity slots = Host.follow(from);
		ViewGroup grid = (ViewGroup) find(slots.getWindow().getDecorView(), v -> v instanceof TableLayout t && t.getChildCount() == 26);
		int column = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		ViewGroup cell = (ViewGroup) ((ViewGroup) ((ViewGroup) grid.getChildAt((hour - 7) * 2)).getChildAt(column)).getChildAt(0);
		cell.getChildAt(0).performClick();
		button(slots, R.string.select_slot_ok);
		assertTrue(slots.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		Host.settle();
		return Host.follow(from);
	}

	/** An activity as the server holds it: type, start time and customer. */
	private static String line(JsonNode act) {
		return act.path("TipoAttivita").asText() + " " + act.path("Ora_ProgrammazioneVisitaInizio").asText() + " " + act.path("Cliente_Nome_Cognome").asText();
	}

	/** Clicks the shown button with this label (the layout's android:onClick buttons). */
	private static void button(Activity a, int label) throws InterruptedException {
		find(a.getWindow().getDecorView(), v -> v instanceof android.widget.Button && v.isShown() && a.getString(label).contentEquals(((TextView) v).getText()))
				.performClick();
		Host.settle();
	}

	private static String texts(View v) {
		if (v instanceof TextView t) return t.getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
		return sb.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String selected(Activity a, int id) {
		return texts(((Spinner) a.findViewById(id)).getSelectedView()).trim();
	}

	/** Presses Save and answers the app's message. */
	private static String saved(Activity d) throws InterruptedException {
		button(d, R.string.detail_btn_salva);
		String m = message();
		Host.dialog().dismiss();
		Host.settle();
		return m;
	}

	private static String message() {
		return String.valueOf(shadowOf((AlertDialog) Host.dialog()).getMessage());
	}
}
