package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.widget.RicambiAttivitaEseguiteWidget;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

/**
 * The print jobs, from the agenda to the Bluetooth printer: the app's PrintFileService prints a PNG of
 * the page on a paired PJ-662. The printer is played by a test thread on a loopback socket that the
 * app's Bluetooth socket is connected to (see RfcommToFakePrinter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTest.RfcommToFakePrinter.class)
public class PrintTest {
	private static final String RESULT_TAG = "com.ixrebex.vaillantagenda-PrintFileService";

	/** Labels of the spare parts flagged in the detail: fetched as one PDF page carrying them all, shown, and printed. */
	@Test
	public void sparePartLabelsPrint() throws Exception {
		FakePrinter printer = pairPrinter();
		Activity detail = SearchTest.detail(Host.startLoggedIn(), "TN250003");
		java.util.List<CheckBox> labels = new java.util.ArrayList<>(); // the label check boxes of both spare parts
		find(find(detail.getWindow().getDecorView(), v -> v instanceof RicambiAttivitaEseguiteWidget), v -> v instanceof CheckBox && !labels.add((CheckBox) v));
		assertEquals(2, labels.size());
		for (CheckBox label : labels) label.performClick();
		click(detail, "Altre opzioni");
		chooseOption("Etichette");
		Activity etichette = Host.follow(detail);
		Intent viewer = shadowOf(etichette).getNextStartedActivity();
		File pdf = pdf("etichette.pdf");
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(android.net.Uri.fromFile(pdf), viewer.getData());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getNumberOfPages()); // the page Etichette prints
		}
		String text = text(pdf);
		assertTrue(text, text.indexOf("0020014500 Sonda NTC mandata") >= 0
				&& text.indexOf("0020061200 Elettrodo di accensione") > text.indexOf("0020014500"));
		printed(printer, pdf("etichette_print.png"));
	}

	/** The subscription contract, printed from its screen. */
	@Test
	public void contractPrints() throws Exception {
		FakePrinter printer = pairPrinter();
		Activity contract = contract();
		click(contract, "Stampa");
		assertTrue(pdf("tmp2.pdf").exists());
		printed(printer, pdf("printing.png"));
	}

	/** The pre-invoice of the detail's cost rows, printed from the "Preventivo" options. */
	@Test
	public void preInvoicePrints() throws Exception {
		FakePrinter printer = pairPrinter();
		Activity detail = SearchTest.detail(Host.startLoggedIn(), "TN250003");
		click(detail, "Preventivo");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // Stampa
		Host.settle();
		try (PDDocument doc = PDDocument.load(pdf("P_TN250003_no_signed.pdf"))) {
			assertEquals("Diritto di chiamata", doc.getDocumentCatalog().getAcroForm().getField("VoceCosto_desc_0").getValueAsString());
		}
		printed(printer, pdf("printing.png"));
	}

	/** The first-ignition card, fetched from the server and printed from the "other options". */
	@Test
	public void firstIgnitionCardPrints() throws Exception {
		FakePrinter printer = pairPrinter();
		Activity agenda = Host.startLoggedIn();
		Activity detail = SearchTest.detail(agenda, "TN250002");
		// the card is offered once the first ignition is concluded and synced
		click(detail, "Salva e invia");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Si
		Host.settle();
		Host.runSyncs();
		detail = SearchTest.detail(agenda, "TN250002");
		click(detail, "Altre opzioni");
		chooseOption("Cartolina di prima accensione");
		ListView cardOptions = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
		assertEquals("Stampa", cardOptions.getItemAtPosition(3));
		cardOptions.performItemClick(null, 3, 3);
		Host.settle();
		assertTrue(text(pdf("cartolina_TN250002.pdf")).contains("Cartolina di prima accensione - TN250002"));
		printed(printer, pdf("printing.png"));
	}

	/** No printer paired with the tablet: the job ends with the SDK's "printer not found". */
	@Test
	public void noPairedPrinter() throws Exception {
		Activity contract = contract();
		click(contract, "Stampa");
		Host.runServices();
		assertEquals("Print Result:ERROR_BROTHER_PRINTER_NOT_FOUND", lastLog());
	}

	// ---------------------------------------------------------------------------------------------

	private static Activity contract() throws Exception {
		Activity detail = SearchTest.detail(Host.startLoggedIn(), "TN250003");
		click(detail, "Contratto");
		return Host.follow(detail);
	}

	private static File pdf(String name) throws Exception {
		return new File(Host.storage(), "vaillantagenda/pdfs/" + name);
	}

	private static String text(File pdf) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/** Runs the print service the app started for png and checks what the printer got. */
	private static void printed(FakePrinter printer, File png) throws Exception {
		Intent started = shadowOf((Application) Host.context()).peekNextStartedService();
		assertEquals(PrintFileService.class.getName(), started.getComponent().getClassName());
		assertEquals(png.getAbsolutePath(), started.getStringExtra(PrintFileService.PAR_FILE));
		assertTrue(png.length() > 0);
		Host.runServices();
		printer.finish();
		assertEquals("Print Result:ERROR_NONE", lastLog());
		assertEquals("1b 69 61 01 1b 69 53", hex(printer.request));
		assertTrue(printer.lines > 0);
		assertTrue("the printed page is blank", printer.inked > 0);
	}

	private static String lastLog() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(RESULT_TAG);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", x));
		return sb.toString();
	}

	/** The printer paired with the tablet, as Android's Bluetooth settings leave it. */
	private static FakePrinter pairPrinter() throws IOException {
		shadowOf((Application) Host.context()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:80:77:31:01:07")));
		return new FakePrinter();
	}

	/** Presses the button with this label. */
	private static void click(Activity a, String text) throws InterruptedException {
		find(a.getWindow().getDecorView(), v -> v instanceof Button && text.equals(((Button) v).getText().toString()))
				.performClick();
		Host.settle();
	}

	/** Picks an entry of the detail's "other options" list. */
	private static void chooseOption(String desc) throws InterruptedException {
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
		for (int i = 0; i < list.getCount(); i++)
			if (desc.equals(((ListItemWithIcon) list.getItemAtPosition(i)).desc)) {
				list.performItemClick(null, i, i);
				Host.settle();
				return;
			}
		throw new AssertionError("no option " + desc);
	}

	private static View find(View v, java.util.function.Predicate<View> p) {
		if (v.getVisibility() == View.VISIBLE && p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), p);
				if (r != null) return r;
			}
		return null;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A PJ-662 on a loopback socket: answers the status request with a ready status, reads the
	 * print data (raster mode switch, raster lines "G" + length + bytes, end byte 1A), then
	 * answers "printed" and the phase change that ends the job.
	 */
	static final class FakePrinter {
		static int port;
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(this::serve, "fake printer");
		byte[] request = new byte[7];
		int lines, inked;
		Exception failure;

		FakePrinter() throws IOException {
			port = server.getLocalPort();
			thread.setDaemon(true);
			thread.start();
		}

		private void serve() {
			try (ServerSocket s = server; Socket peer = s.accept()) {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				OutputStream out = peer.getOutputStream();
				in.readFully(request);
				out.write(status(0x00, 0x00));
				byte[] head = new byte[4];
				in.readFully(head);
				if (!Arrays.equals(head, new byte[] { 0x1B, 0x69, 0x61, 0x01 })) throw new IOException("no raster mode: " + hex(head));
				for (int c; (c = in.read()) != 0x1A; lines++) {
					if (c != 'G') throw new IOException("unexpected byte " + c + " after " + lines + " lines");
					byte[] line = new byte[in.read() | in.read() << 8];
					in.readFully(line);
					for (byte b : line) inked += Integer.bitCount(b & 0xff);
				}
				out.write(status(0x01, 0x00));
				out.write(status(0x06, 0x00));
				out.flush();
				while (in.read() >= 0) ; // until the app closes the connection
			} catch (Exception e) {
				failure = e;
			}
		}

		private static byte[] status(int type, int phase) {
			byte[] s = new byte[32];
			s[0] = (byte) 0x80;
			s[1] = 0x20;
			s[2] = 0x42;
			s[6] = 100;
			s[18] = (byte) type;
			s[19] = (byte) phase;
			return s;
		}

		void finish() throws Exception {
			thread.join(10000);
			if (failure != null) throw failure;
		}
	}

	/** The RFCOMM socket the app opens to the paired printer, connected to the fake printer instead. */
	@Implements(BluetoothSocket.class)
	public static class RfcommToFakePrinter extends ShadowBluetoothSocket {
		private Socket socket;
		private InputStream in;
		private OutputStream out;

		@Implementation
		protected void connect() throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), FakePrinter.port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		@Implementation
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return out;
		}

		@Implementation
		protected void close() throws IOException {
			if (socket != null) socket.close();
		}
	}
}
