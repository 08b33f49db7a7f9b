/*
 * Robolectric tests of the Detail screen's document features: serial-number history, the quote
 * menu, contract, labels, plant logbook, web pages, scrapping and the first-ignition card, plus
 * the messages shown when a precondition is missing. Each test logs in through Host, opens an
 * activity's Detail through SearchTest.detail, and presses buttons or picks dialog entries. After
 * each action it calls Host.settle, then inspects the intents Robolectric recorded, the files
 * under the storage's vaillantagenda/pdfs and the rows the models read back. The signing app is
 * never run: sign checks the intent Detail started for it, and answerSign feeds back a result, so
 * the two must be called in that order.
 */
package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.ixrebex.vaillantagenda.activity.Contract;
import com.ixrebex.vaillantagenda.activity.Etichette;
import com.ixrebex.vaillantagenda.activity.RottamazioneActivity;
import com.ixrebex.vaillantagenda.activity.WebActivity;
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.widget.RicambiAttivitaEseguiteWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailDocumentsTest {
	/**
	 * Package of the signing app; sign requires the started intent to target it, and the
	 * first-ignition card test installs a package under this name before signing.
	 */
	private static final String SIGN_APP = "com.dalnedor.appfirmagrafocerta.vaillant";

	/** The serial-number icon downloads the product's history and opens it in a PDF viewer. */
	@Test
	public void serialNumberHistoryOpensInPdfViewer() throws Exception {
		Activity d = detail("TN250003");
		Host.click(d, R.id.imgBtn_serialnumber_history);
		File pdf = pdf("tmpSerialNumberHistory.pdf");
		assertViewer(shadowOf(d).getNextStartedActivity(), pdf);
		// ISO-8859-1 maps each byte to one char, so the check is simply that the downloaded file
		// begins with the PDF header bytes.
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	/** Quote menu: a row typed in the list is saved, and the preview is the template filled with it. */
	@Test
	public void quoteRowsAreSavedAndPreviewed() throws Exception {
		Activity d = detail("TN250003");
		// Rows already stored for the activity; the added row sits at this index in the list, and
		// the PDF fields of that row carry the same index as suffix.
		int before = Preventivo.getPrefatturaRigheForTN(d, "TN250003").size();
		Host.click(d, R.id.prefattura_add);
		ListView list = d.findViewById(R.id.prefattura_listvoci);
		View row = list.getChildAt(before);
		((EditText) row.findViewById(R.id.prefattura_desc)).setText("Pulizia bruciatore");
		((EditText) row.findViewById(R.id.prefattura_quantita)).setText("2");
		((EditText) row.findViewById(R.id.prefattura_prezzo)).setText("30,50");
		// Quote menu entry 0 saves the rows typed in the list; only after it do they show up in
		// the stored rows.
		quoteMenu(d, 0);
		List<Preventivo> rows = Preventivo.getPrefatturaRigheForTN(d, "TN250003");
		assertEquals(before + 1, rows.size());
		assertEquals("Pulizia bruciatore", rows.get(before).Descrizione);
		quoteMenu(d, 1);
		// The preview is written off the main thread, so the started intent and the file are read
		// only after those threads finish.
		Host.settleThreads();
		File pdf = pdf("P_TN250003_no_signed.pdf");
		assertViewer(shadowOf(d).getNextStartedActivity(), pdf);
		PdfReader r = new PdfReader(pdf.getPath());
		assertEquals("Condominio Aurora", r.getAcroFields().getField("Cliente_ragSociale"));
		assertEquals("Pulizia bruciatore", r.getAcroFields().getField("VoceCosto_desc_" + before));
		// Quantity 2 times the comma-decimal price 30,50 gives the 61,00 written in the row's
		// total field.
		assertEquals("61,00", r.getAcroFields().getField("VoceCosto_totale_" + before));
		r.close();
	}

	/** Quote signing: the stamped quote goes to the signing app; its answer queues P_<TN>.pdf and the informativa; "open" shows it. */
	@Test
	public void quoteIsSignedQueuedAndOpened() throws Exception {
		Activity d = detail("TN250003");
		quoteMenu(d, 2);
		// Quote signing uses request code 4, and the file handed to the signing app is the
		// unsigned quote, not P_TN250003.pdf.
		Intent sign = sign(d, 4, pdf("P_TN250003_no_signed.pdf"));
		answerSign(d, sign);
		File signed = pdf("P_TN250003.pdf");
		assertTrue(signed.exists());
		assertEquals(signed, UploadQueue.getFileForTypeAndTN(d, "TN250003", UploadQueue.FileType.P));
		// The informativa returned by the signing app is queued too, as type F under the FP_ name.
		assertEquals(pdf("FP_TN250003.pdf"), UploadQueue.getFileForTypeAndTN(d, "TN250003", UploadQueue.FileType.F));
		// titolareFirma is the surnameName extra that answerSign passes back; last is used because
		// the customer may already have earlier informative rows.
		assertEquals("Laura Conti", last(InformativaCliente.getInformativeForIdCliente(d, 101)).titolareFirma);
		quoteMenu(d, 4);
		Host.settleThreads();
		assertViewer(shadowOf(d).getNextStartedActivity(), pdf("preventivo_TN250003.pdf"));
	}

	/** Quote printing: the stamped quote becomes pdfs/printing.png, handed to the print service. */
	@Test
	public void quoteIsPrinted() throws Exception {
		Activity d = detail("TN250003");
		quoteMenu(d, 3);
		assertPrinted();
	}

	/** Contract button: saves and opens Contract with the activity's tracing number, brand, type and state. */
	@Test
	public void contractOpensWithTheActivity() throws Exception {
		Activity d = detail("TN250003");
		// Buttons are found by their visible label, not by id.
		clickText(d, R.string.detail_btn_contratto);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Contract.class.getName(), i.getComponent().getClassName());
		assertEquals("TN250003", i.getStringExtra("tracingNumber"));
		assertEquals("12", i.getStringExtra("marchio"));
		assertEquals("INTERVENTO", i.getStringExtra("attTipo"));
		// The default is true, so reading false proves Detail set the extra to false.
		assertEquals(false, i.getBooleanExtra("attClosed", true));
	}

	/** Labels (other options): the parts flagged "Etichetta" go to Etichette; none flagged, or no network, gives the app's message. */
	@Test
	public void labelsOpenEtichetteWithFlaggedParts() throws Exception {
		Activity d = detail("TN250003");
		// The order of the entries matters: otherOption picks by type, and TN250002 below offers
		// four entries where this activity offers two.
		assertEquals("[Etichette, Barcode]", options(d));
		otherOption(d, 0);
		assertEquals("Non ci sono ricambi da stampare", message());
		// The first checkbox inside the parts widget, which flags its first row; it is set before
		// the network is removed so the second attempt gets past the no-parts check and reaches
		// the network check.
		CheckBox flag = first(d.getWindow().getDecorView(), RicambiAttivitaEseguiteWidget.class, CheckBox.class);
		flag.setChecked(true);
		ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		otherOption(d, 0);
		assertEquals(d.getString(R.string.no_network_message), message());
		// The saved network info is put back so the third attempt succeeds and starts Etichette.
		shadowOf(cm).setActiveNetworkInfo(network);
		otherOption(d, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Etichette.class.getName(), i.getComponent().getClassName());
		assertEquals("TN250003", i.getStringExtra("tracingNumber"));
		assertEquals("21210054321", i.getStringExtra("matricola"));
		assertEquals("[0020014500]", Arrays.toString(i.getStringArrayExtra("ricambi")));
		assertEquals("[Guasto]", Arrays.toString(i.getStringArrayExtra("motivi")));
	}

	/** Plant logbook: saves and launches the logbook app with the customer, product, CAT and technician. */
	@Test
	public void plantLogbookAppIsLaunched() throws Exception {
		// The logbook app is not installed; registering its Main activity with a MAIN/LAUNCHER
		// filter gives the package manager a launchable entry for the package.
		String pkg = "com.metisoft.app.librettoimpianti.vaillant";
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(main, f);
		Activity d = detail("TN250003");
		clickText(d, R.string.detail_btn_libretto);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(pkg, i.getComponent().getPackageName());
		assertEquals(100, i.getIntExtra("idCat", 0));
		assertEquals("21210054321", i.getStringExtra("prod_matricola"));
		assertEquals("Condominio Aurora", i.getStringExtra("cust_nomeRagioneSociale"));
		assertEquals("Termoservice Lombardia Srl", i.getStringExtra("cat_name"));
		assertEquals("Mario Rossi", i.getStringExtra("tecnico_denominazione"));
		assertEquals(1, i.getIntExtra("tipo_intervento", 0));
	}

	/** Orders and spare-part location open WebActivity on the configured pages with the technician's credentials. */
	@Test
	public void webOrdersAndSparesOpenWebActivity() throws Exception {
		Activity d = detail("TN250003");
		clickText(d, R.string.detail_btn_ordini);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("url_to_load"), i.getStringExtra("url_to_load").matches("http://127.0.0.1:\\d+/tablet/ordini\\?companyId=100&username=mrossi&password=[0-9A-F]{32}"));
		clickText(d, R.string.detail_btn_ricambi);
		assertTrue(shadowOf(d).getNextStartedActivity().getStringExtra("url_to_load").contains("/tablet/ricambi?companyId=100"));
	}

	/** Scrapping on a closed and synced first ignition with a voucher: the activity is sent, then RottamazioneActivity opens. */
	@Test
	public void scrappingOpensRottamazioneAfterSending() throws Exception {
		// Scrapping needs the activity closed, synced and with a voucher, so the test goes through
		// closedAndSynced first.
		Activity d = closedAndSynced("TN250007");
		otherOption(d, 2);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(RottamazioneActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("TN250007", i.getStringExtra("id"));
	}

	/** First-ignition card: signed through the signing app and queued as C<TN>.pdf; open, preview and print. */
	@Test
	public void firstIgnitionCardIsSignedOpenedPreviewedAndPrinted() throws Exception {
		PackageInfo signApp = new PackageInfo();
		signApp.packageName = SIGN_APP;
		shadowOf(Host.context().getPackageManager()).installPackage(signApp);
		Activity d = closedAndSynced("TN250007");
		card(d, 0);
		Intent sign = sign(d, 5, pdf("cartolina_TN250007.pdf"));
		answerSign(d, sign);
		File signed = pdf("CTN250007.pdf");
		assertEquals(signed, UploadQueue.getFileForTypeAndTN(d, "TN250007", UploadQueue.FileType.C));
		card(d, 1);
		Host.settleThreads();
		assertViewer(shadowOf(d).getNextStartedActivity(), pdf("cartolina_TN250007.pdf"));
		card(d, 2);
		Host.settleThreads();
		// The preview arrives wrapped in a chooser; the file it points at is a temp_ file, not the
		// card itself.
		Uri preview = ((Intent) shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData();
		assertTrue(preview.getPath(), preview.getLastPathSegment().startsWith("temp_") && new File(preview.getPath()).length() > 0);
		card(d, 3);
		assertPrinted();
	}

	/** Checks before the documents: no serial for the history, a first ignition not closed, scrapping without a voucher. */
	@Test
	public void documentChecksShowTheAppsMessages() throws Exception {
		Activity d = detail("TN250002");
		assertEquals("[Etichette, Barcode, Rottamazione, Cartolina di prima accensione]", options(d));
		otherOption(d, 3);
		assertEquals("L'accensione deve prima essere conclusa e sincronizzata", message());
		otherOption(d, 2);
		assertEquals("Il contratto deve avere associato un voucher e il tutto deve essere sincronizzato prima di poter proseguire", message());
		Host.type(d, R.id.txt_prod_matricola, "");
		Host.click(d, R.id.imgBtn_serialnumber_history);
		assertEquals(d.getString(R.string.detail_incomplete_serialnumber), message());
		clickText(d, R.string.detail_btn_contratto);
		assertEquals(d.getString(R.string.conform_matricola_richiesta), message());
	}

	// ---- helpers: the screens a user goes through ----

	/** From the start to Detail: taps the activity in the agenda (in the week view when it is not in today's). */
	private static Activity detail(String tn) throws Exception {
		Activity agenda = Host.startLoggedIn();
		return SearchTest.detail(agenda, tn);
	}

	/** Closes the activity with "Salva e invia", lets the sync send it, and opens it again. */
	private static Activity closedAndSynced(String tn) throws Exception {
		Activity agenda = Host.startLoggedIn();
		Activity d = SearchTest.detail(agenda, tn);
		clickText(d, R.string.detail_btn_salva_e_invia);
		// On an activity that is already closed the button asks nothing, so the helper works
		// whether or not a confirmation dialog appears.
		if (Host.dialog() != null) // not closed yet: "Si" closes it
			((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		Host.runSyncs();
		return SearchTest.detail(agenda, tn);
	}

	private static void clickText(Activity a, int text) throws Exception {
		View b = withText(a.getWindow().getDecorView(), a.getString(text));
		b.performClick();
		Host.settle();
	}

	/**
	 * Depth-first search returning the first shown Button whose text equals the label, or null
	 * when none matches, which makes clickText fail with a NullPointerException.
	 */
	private static View withText(View v, String text) {
		if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = withText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	/**
	 * Finds the first view of class cls that lies inside a view of class inside; with inside null,
	 * any match counts.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View v, Class<? extends View> inside, Class<T> cls) {
		if (inside == null && cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Once a view of class inside has been passed, its subtree is searched with inside
				// null; until then matches of cls are skipped, so first(decor,
				// RicambiAttivitaEseguiteWidget.class, CheckBox.class) ignores checkboxes outside
				// the widget.
				T r = first(((ViewGroup) v).getChildAt(i), inside != null && inside.isInstance(v) ? null : inside, cls);
				if (r != null) return r;
			}
		return null;
	}

	/**
	 * Entries as the tests use them: 0 save, 1 preview, 2 sign, 3 print, 4 open the signed quote.
	 */
	private static void quoteMenu(Activity d, int which) throws Exception {
		Host.click(d, R.id.btn_prefattura);
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(which);
		Host.settle();
	}

	private static ListView optionList(Activity d) throws Exception {
		clickText(d, R.string.detail_btn_altre_opzioni);
		// The option list lives in the dialog's own window, not in the activity's views.
		return first(Host.dialog().getWindow().getDecorView(), null, ListView.class);
	}

	/** The entries Other options offers. */
	private static String options(Activity d) throws Exception {
		ListView list = optionList(d);
		List<String> l = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((ListItemWithIcon) list.getAdapter().getItem(i)).desc);
		// Dismissed so that the next Host.dialog call does not return this list again.
		Host.dialog().dismiss();
		return l.toString();
	}

	/** Other options: picks the entry of the given type (0 labels, 1 barcode, 2 scrapping, 3 card). */
	private static void otherOption(Activity d, int type) throws Exception {
		ListView list = optionList(d);
		// Matched by type rather than position because the entries differ per activity; if no
		// entry has the type nothing is clicked, and the test then fails on what it expected.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ListItemWithIcon) list.getAdapter().getItem(i)).type == type)
				list.performItemClick(null, i, i);
		Host.settle();
	}

	/** First-ignition card dialog: 0 sign, 1 open, 2 preview, 3 print. */
	private static void card(Activity d, int which) throws Exception {
		otherOption(d, 3);
		// The card opens a second dialog with its own list, whose positions are the ones
		// documented above.
		ListView list = Host.dialog().findViewById(R.id.cartolina_dialog_list);
		list.performItemClick(null, which, which);
		Host.settle();
	}

	/** Confirms the informativa dialog and returns the signing app's intent, started for the given request and file. */
	private static Intent sign(Activity d, int request, File pdf) throws Exception {
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		ShadowActivity.IntentForResult i = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(request, i.requestCode);
		assertEquals(SIGN_APP, i.intent.getComponent().getPackageName());
		// jsonFields is compared as text, so the key is written unquoted exactly as the app builds
		// it.
		assertTrue(i.intent.getStringExtra("jsonFields").contains("fileName:\"" + pdf.getPath() + "\""));
		return i.intent;
	}

	/** The signing app's answer: the signed document in place, and a new informativa it wrote. */
	private static void answerSign(Activity d, Intent sign) throws Exception {
		File info = pdf("informativa_signed.pdf");
		// A minimal PDF header stands as the informativa the signing app would have written.
		try (FileOutputStream o = new FileOutputStream(info)) {
			o.write("%PDF-1.4\n".getBytes());
		}
		// Holder data the signing app returns; surnameName is the value later read as
		// titolareFirma.
		Intent data = new Intent().putExtra("informative", info.getPath()).putExtra("socialNumber", "CNTLRA70A41F205Y")
				.putExtra("birthPlace", "Milano").putExtra("birthDate", "01/01/1970").putExtra("surnameName", "Laura Conti");
		shadowOf(d).receiveResult(sign, Activity.RESULT_OK, data);
		Host.settle();
	}

	private static File pdf(String name) throws Exception {
		return new File(Host.storage(), "vaillantagenda/pdfs/" + name);
	}

	private static void assertViewer(Intent chooser, File pdf) {
		// Accepts both a chooser wrapping the view intent and a view intent started directly.
		Intent view = chooser.getAction().equals(Intent.ACTION_CHOOSER) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertTrue(pdf.length() > 0);
	}

	private static void assertPrinted() throws Exception {
		Intent print = shadowOf((Application) Host.context()).getNextStartedService();
		assertEquals(PrintFileService.class.getName(), print.getComponent().getClassName());
		File png = pdf("printing.png");
		// The service gets the absolute path, so comparing with a relative one would fail.
		assertEquals(png.getAbsolutePath(), print.getStringExtra("file"));
		assertTrue(png.length() > 0);
	}

	private static String message() {
		Dialog d = Host.dialog();
		// Returns null when there is no dialog or it is not an AlertDialog, so the assertion fails
		// on the value instead of on a cast.
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}

	private static <T> T last(List<T> l) {
		// Throws on an empty list, which also fails the test when no informativa was stored.
		return l.get(l.size() - 1);
	}
}
