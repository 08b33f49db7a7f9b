/*
 * Drives the scrapping screen through Robolectric for activity TN250007. The option is tried once
 * before and once after ContractTest.closeAndSync, and then the screen's two lookup modes, by
 * coupon and by serial, are each checked before saving. The helper scrapping reaches the option
 * through the Detail's "other options" dialog. The helper message reads the latest AlertDialog, so
 * each check of it must come right after the click that raised that dialog. The fake server's
 * Rottamazioni array is read twice: once to show it is empty before saving, and once to check the
 * saved record.
 */
package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixrebex.vaillantagenda.activity.RottamazioneActivity.ValueId;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Voucher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RottamazioneActivity, opened from a first ignition's Detail (other options → scrapping). */
@RunWith(RobolectricTestRunner.class)
public class RottamazioneTest {
	/**
	 * Refused while the first ignition is not closed and synced; then the customer's other product and the
	 * voucher of the subscription are picked, checked and the scrapping saved on the server.
	 */
	@Test
	public void scrapOldProductWithVoucher() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Activity detail = SearchTest.detail(agenda, "TN250007");
		// This first try runs before the activity is closed and synced, so the refusal message is
		// the expected outcome.
		scrapping(detail);
		assertEquals("L'attività non è stata ancora conclusa e/o sincronizzata, effettuare una sincronizzazione prima di procedere", message());
		ContractTest.closeAndSync(detail);
		// The Detail is opened again from the agenda so that the screen works from the synced
		// state.
		detail = SearchTest.detail(agenda, "TN250007");
		scrapping(detail);
		Activity r = Host.follow(detail);
		assertEquals("21230044556", ((TextView) r.findViewById(R.id.act_rottamazione_txt_matricola)).getText().toString());
		// The mct list holds ValueId entries, and the vouchers list holds Voucher entries.
		ListView mct = r.findViewById(R.id.act_rottamazione_list_matricola_coupon), vouchers = r.findViewById(R.id.act_rottamazione_list_voucher);
		// by coupon: checked, then the type changed, which drops the lists, the picks and the save button
		r.findViewById(R.id.act_rottamazione_radio_coupon).performClick();
		Host.click(r, R.id.act_rottamazione_btn_recupera_info);
		// The coupon lookup returns two entries, and the first one carries coupon TK2025000123.
		assertEquals(2, mct.getCount());
		assertEquals("TK2025000123", ((ValueId) mct.getItemAtPosition(0)).getValue());
		// An entry must be picked in each list before verifying; the check at 372 shows that
		// verifying with nothing picked is refused.
		mct.performItemClick(mct.getChildAt(0), 0, 0);
		vouchers.performItemClick(vouchers.getChildAt(0), 0, 0);
		Host.click(r, R.id.act_rottamazione_btn_verifica_compatibilita);
		assertEquals("Verifica avvenuta con successo, è ora possibile salvare", message());
		assertEquals(View.VISIBLE, r.findViewById(R.id.act_rottamazione_btn_salva).getVisibility());
		// Switching to the serial mode empties mct and hides the save button, so the earlier
		// successful check does not carry over to the new mode.
		r.findViewById(R.id.act_rottamazione_radio_matricola).performClick();
		assertEquals(0, mct.getCount());
		assertEquals(View.GONE, r.findViewById(R.id.act_rottamazione_btn_salva).getVisibility());
		// by the serial of another product of the customer
		Host.click(r, R.id.act_rottamazione_btn_recupera_info);
		assertEquals(1, mct.getCount());
		assertEquals("22020011223", ((ValueId) mct.getItemAtPosition(0)).getValue()); // the customer's split
		assertEquals(1, vouchers.getCount());
		assertEquals("VG0100003", ((Voucher) vouchers.getItemAtPosition(0)).getSnVoucher());
		Host.click(r, R.id.act_rottamazione_btn_verifica_compatibilita);
		assertTrue(message().startsWith("Non sono stati selezionati elementi"));
		mct.performItemClick(mct.getChildAt(0), 0, 0);
		vouchers.performItemClick(vouchers.getChildAt(0), 0, 0);
		Host.click(r, R.id.act_rottamazione_btn_verifica_compatibilita);
		assertEquals("Verifica avvenuta con successo, è ora possibile salvare", message());
		// Verification alone writes nothing to the server; only the save button adds a record.
		assertEquals(0, Host.server().data().withArray("Rottamazioni").size());
		Host.click(r, R.id.act_rottamazione_btn_salva);
		assertEquals("Rottamazione completata con successo, premi ok per tornare alla schermata di dettaglio", message());
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(r.isFinishing());
		// The saved record pairs the picked product as the old serial, the screen's own matricola
		// as the new serial, and the picked voucher.
		JsonNode rec = Host.server().data().withArray("Rottamazioni").get(0);
		assertEquals("22020011223", rec.path("oldSerialNumber").asText());
		assertEquals("21230044556", rec.path("serialNumber").asText());
		assertEquals("VG0100003", rec.path("voucherSerialNumber").asText());
	}

	/** Detail's "other options" → "Rottamazione". */
	private static void scrapping(Activity detail) throws InterruptedException {
		// The button is matched by its text against the string resource, using contentEquals to
		// compare the CharSequence.
		SearchTest.find(detail, v -> v instanceof android.widget.Button && detail.getString(R.string.detail_btn_altre_opzioni).contentEquals(((TextView) v).getText())).performClick();
		Host.settle();
		ListView options = (ListView) SearchTest.find(Host.dialog().getWindow().getDecorView(), v -> v instanceof ListView);
		for (int i = 0; i < options.getCount(); i++)
			if (((ListItemWithIcon) options.getItemAtPosition(i)).desc.equals("Rottamazione")) options.performItemClick(null, i, i);
		Host.settle();
	}

	private static String message() {
		// String.valueOf turns a missing message into the text "null" instead of throwing.
		return String.valueOf(shadowOf((AlertDialog) Host.dialog()).getMessage());
	}
}
