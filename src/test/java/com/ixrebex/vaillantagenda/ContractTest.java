package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.pdf.PdfReader;
import com.ixrebex.vaillantagenda.activity.Contract;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Contract, opened from Detail: the subscription, its save and delete, its signing and printing, the voucher menu. */
@RunWith(RobolectricTestRunner.class)
public class ContractTest {

	/**
	 * The stored subscription with the types of the activity's brand; a voucher associated, then the delete that
	 * also frees it on the server; a new subscription validated and saved with its computed end date; read-only
	 * once the activity is closed and synced.
	 */
	@Test
	public void editSaveDeleteAndReadOnlyOnceSynced() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Activity detail = SearchTest.detail(agenda, "TN250003");
		Activity c = contract(detail);
		Spinner tipo = c.findViewById(R.id.tipo);
		assertEquals(1, tipo.getCount()); // brand 12: Assistenza completa only
		assertTrue(((RadioButton) c.findViewById(R.id.operativo)).isChecked());
		assertEquals("280.0", text(c, R.id.importo));
		// associate the brand's free voucher
		Host.click(c, R.id.btn_voucher);
		item(0);
		item(0); // (ID: 4) S/N: VG1200002
		assertEquals("21210054321", voucher(4).path("matricola").asText());
		assertEquals("VG1200002", text(c, R.id.voucherAssociato));
		Host.click(c, R.id.btn_delete);
		assertTrue(c.isFinishing());
		assertNull(Abbonamento.getAbbonamentoFromTN(c, "TN250003"));
		assertTrue(voucher(4).path("matricola").isNull());
		// a new one
		c = contract(detail);
		Host.click(c, R.id.btn_save);
		assertEquals(c.getString(R.string.conform_need_stato), message());
		c.findViewById(R.id.operativo).performClick();
		Host.click(c, R.id.dataInizio);
		DatePickerDialog picker = (DatePickerDialog) Host.dialog();
		picker.updateDate(2027, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Host.type(c, R.id.durataMesi, "24");
		assertEquals("14/03/2029", text(c, R.id.dataFine));
		Host.type(c, R.id.numeroRichiami, "2");
		Host.type(c, R.id.frequenzaMesi, "6");
		Host.type(c, R.id.mesiAlPrimoRichiamo, "6");
		Host.click(c, R.id.btn_save);
		Abbonamento abb = Abbonamento.getAbbonamentoFromTN(c, "TN250003");
		assertEquals("ABB3", abb.Tipo);
		assertEquals(2, (int) abb.Stato);
		assertEquals("14/03/2029", DateUtils.getSdf(DateUtils.Format.DMY).format(abb.DataFine));
		c.finish();
		// closed and sent from Detail: the subscription can no longer be changed
		closeAndSync(detail);
		c = contract(SearchTest.detail(agenda, "TN250003"));
		assertFalse(c.findViewById(R.id.tipo).isEnabled());
		assertFalse(c.findViewById(R.id.durataMesi).isEnabled());
		assertEquals(View.GONE, c.findViewById(R.id.btn_save).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.btn_delete).getVisibility());
	}

	/**
	 * Voucher menu of a first ignition: refused until the activity is closed and synced, then associated,
	 * disassociated, associated again, signed in the signing app, previewed, opened and printed.
	 */
	@Test
	public void voucherMenu() throws Exception {
		Activity agenda = Host.startLoggedIn();
		signingApp();
		Activity detail = SearchTest.detail(agenda, "TN250002");
		Activity c = contract(detail);
		c.findViewById(R.id.operativo).performClick();
		Host.click(c, R.id.btn_save);
		Host.click(c, R.id.btn_voucher);
		item(0);
		assertEquals("Devi prima sincronizzare l'accensione per poter associare un voucher", message());
		c.finish();
		closeAndSync(detail);
		c = contract(SearchTest.detail(agenda, "TN250002"));
		Host.click(c, R.id.btn_voucher);
		item(0);
		assertEquals(2, shadowOf((AlertDialog) Host.dialog()).getItems().length); // VG0100001, VG0100002
		item(0);
		assertEquals("21220077889", voucher(1).path("matricola").asText());
		assertEquals(c.getString(R.string.conform_on_associato), message());
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		item(0); // the menu again: Disassocia
		assertTrue(voucher(1).path("matricola").isNull());
		assertEquals("", text(c, R.id.voucherAssociato));
		assertEquals(c.getString(R.string.conform_on_disassociato), message());
		Host.click(c, R.id.btn_voucher);
		item(0);
		item(0);
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		item(1); // Firma voucher: the server's voucher PDF, the privacy notices, then the signing app
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Avanti
		Host.settle();
		sign(c, Contract.REQ_DALNEDOR_VOUCHER_SIGNATURE);
		File v = new File(Host.storage(), "vaillantagenda/pdfs/VTN250002.pdf");
		assertEquals(v, UploadQueue.getFileForTypeAndTN(c, "TN250002", UploadQueue.FileType.V));
		assertTrue(Abbonamento.getAbbonamentoFromTN(c, "TN250002").VoucherSigned);
		// signed: Firma, Anteprima, Apri, Stampa
		Host.click(c, R.id.btn_voucher);
		item(1);
		Host.settleThreads(); // the preview is made on a thread of its own
		android.content.Intent view = shadowOf(c).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT); // a chooser
		assertEquals("application/pdf", view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 0);
		Host.click(c, R.id.btn_voucher);
		item(2);
		assertEquals(new File(Host.storage(), "vaillantagenda/pdfs/Voucher_TN250002.pdf").getPath(), shadowOf(c).getNextStartedActivity().getData().getPath());
		Host.click(c, R.id.btn_voucher);
		item(3);
		assertPrinted();
	}

	/** The contract filled into the brand's template, signed in the signing app and queued; printed; opened in a viewer. */
	@Test
	public void signPrintAndOpen() throws Exception {
		Activity agenda = Host.startLoggedIn();
		signingApp();
		Activity c = contract(SearchTest.detail(agenda, "TN250007"));
		// before the CAT's own data has arrived the contract can't be filled: nothing half-made goes to signing
		AttributiCAT cat = AttributiCAT.getAttributiCat(c);
		AttributiCAT.deleteAll(c);
		Host.click(c, R.id.btn_firma);
		assertFalse(new File(Host.storage(), "vaillantagenda/pdfs/tmp2.pdf").exists());
		assertNull(Host.dialog());
		cat.saveToDB(c);
		Host.click(c, R.id.btn_firma);
		File tmp = new File(Host.storage(), "vaillantagenda/pdfs/tmp2.pdf");
		assertEquals("ATN250007", new PdfReader(tmp.getPath()).getAcroFields().getField("n_abbonamento"));
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Avanti
		Host.settle();
		sign(c, Contract.REQ_DALNEDOR_SIGNATURE);
		File a = new File(Host.storage(), "vaillantagenda/pdfs/ATN250007.pdf");
		assertEquals(a, UploadQueue.getFileForTypeAndTN(c, "TN250007", UploadQueue.FileType.A));
		assertTrue(Abbonamento.getAbbonamentoFromTN(c, "TN250007").ConctractSigned);
		assertEquals(View.GONE, c.findViewById(R.id.btn_save).getVisibility());
		press(c, "Stampa");
		assertPrinted();
		press(c, "Apri PDF");
		android.content.Intent view = shadowOf(c).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		assertEquals("Contratto_TN250007.pdf", new File(view.getData().getPath()).getName());
	}

	/** The signing app is installed: another program, answered as it would answer. */
	private static void signingApp() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.dalnedor.appfirmagrafocerta.vaillant";
		shadowOf(Host.context().getPackageManager()).installPackage(p);
	}

	/** The signing app was started for the PDF and answers that it signed it. */
	private static void sign(Activity c, int request) throws InterruptedException {
		ShadowActivity.IntentForResult i = shadowOf(c).getNextStartedActivityForResult();
		assertEquals("com.dalnedor.appfirmagrafocerta.vaillant.activities.SignActivity", i.intent.getComponent().getClassName());
		assertEquals(request, i.requestCode);
		shadowOf(c).receiveResult(i.intent, Activity.RESULT_OK, new android.content.Intent());
		Host.settle();
	}

	/** printing.png made and handed to PrintFileService. */
	private static void assertPrinted() {
		android.content.Intent print = shadowOf((android.app.Application) Host.context()).getNextStartedService();
		assertEquals(PrintFileService.class.getName(), print.getComponent().getClassName());
		File png = new File(print.getStringExtra("file"));
		assertEquals("printing.png", png.getName());
		assertTrue(png.length() > 0);
	}

	/** Detail's "Salva e invia", confirmed; the sync it requests sends the activity. */
	static void closeAndSync(Activity detail) throws Exception {
		Host.click(detail, R.id.btn_invia);
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Si"
		Host.settle();
		Host.runSyncs();
	}

	private static Activity contract(Activity detail) throws Exception {
		press(detail, detail.getString(R.string.detail_btn_contratto));
		return Host.follow(detail);
	}

	private static void press(Activity a, String button) throws InterruptedException {
		SearchTest.find(a, v -> v instanceof android.widget.Button && button.contentEquals(((TextView) v).getText())).performClick();
		Host.settle();
	}

	private static void item(int i) throws InterruptedException {
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(i);
		Host.settle();
	}

	private static String message() {
		return String.valueOf(shadowOf((AlertDialog) Host.dialog()).getMessage());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JsonNode voucher(int id) throws Exception {
		for (JsonNode v : Host.server().data().withArray("Voucher"))
			if (v.path("id").asInt() == id) return v;
		return null;
	}
}
