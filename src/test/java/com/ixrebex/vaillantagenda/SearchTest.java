/*
 * Exercises the search screen that Detail opens for a result, in two tests: one searches
 * installers filtered by comune, the other pages through customers and picks a product. The
 * screen's result is handed back with receiveResult, passing the captured request intent together
 * with the search activity's result code and intent. The static helpers detail, newDetail and find
 * are also called from other test classes. They open a Detail from an agenda cell or from a new
 * slot, and they locate views breadth first.
 */
package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ixrebex.vaillantagenda.activity.SearchActivity;
import com.ixrebex.vaillantagenda.widget.OperationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity, opened from Detail's search icons: customers, installers, the comune filter, the choice sent back. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** Installers filtered by a comune picked from the suggestions; the chosen one fills Detail's installer. */
	@Test
	public void installerSearchByComuneFillsDetail() throws Exception {
		Activity agenda = Host.startLoggedIn();
		Activity detail = detail(agenda, "TN250001");
		Host.click(detail, R.id.imgBtn_search_installatore);
		// The request intent is captured before following the activity, because it is needed both
		// to check the search type and to return the result later.
		Intent request = shadowOf(detail).peekNextStartedActivityForResult().intent;
		Activity search = Host.follow(detail);
		assertEquals(SearchActivity.SEARCH_TYPE_INSTALLATORE, request.getIntExtra("searchActivity", 0));
		Host.front(search);
		AutoCompleteTextView comune = search.findViewById(R.id.activity_search_installatore_comune_txt);
		// Focus plus typed text is what brings up the comune suggestion popup; "monz" matches a
		// single comune.
		comune.requestFocus();
		comune.setText("monz");
		Host.settle();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals(1, popup.getListView().getCount());
		popup.performItemClick(0);
		assertEquals("Monza (MB) 20900", comune.getText().toString());
		Host.click(search, R.id.activity_search_start_btn);
		ListView list = search.findViewById(R.id.activity_search_inst_result);
		assertEquals(1 + 1, list.getCount()); // Termoidraulica Colombo (comune 3) and the footer
		// The result counter shows 1 because the footer row is not counted.
		assertEquals("1", text(search, R.id.activity_search_result_number_txt));
		list.performItemClick(list.getChildAt(0), 0, 0);
		confirm();
		assertTrue(search.isFinishing());
		// The result is handed back by hand: the search activity's result code and intent are
		// delivered to Detail with the captured request.
		shadowOf(detail).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Host.settle();
		assertEquals("Termoidraulica Colombo Srl", text(detail, R.id.txt_inst_nome));
		assertEquals("Monza (MB) 20900", text(detail, R.id.txt_inst_comunecap));
	}

	/**
	 * Customers by their filled fields, 25 a page with the next page from the footer; a product picked
	 * under a customer fills a new activity's customer and product. A tax code of the wrong length is refused.
	 */
	@Test
	public void customerSearchPagesAndFillsNewActivity() throws Exception {
		Activity agenda = Host.startLoggedIn();
		// Adding 26 matching customers makes the results run past one page of 25.
		ArrayNode clienti = Host.server().data().withArray("Clienti");
		for (int i = 1; i <= 26; i++)
			clienti.addObject().put("idCliente", 200 + i).put("codiceCliente", "C000" + (200 + i)).put("ragioneSociale", "Cliente di prova " + i)
					.put("indirizzo", "Via Roma").put("idComune", "5").putArray("attivitaCliente");
		Activity detail = newDetail(agenda);
		Host.click(detail, R.id.imgBtn_search_customer);
		Intent request = shadowOf(detail).peekNextStartedActivityForResult().intent;
		Activity search = Host.follow(detail);
		// This tax code has 11 characters, so it is refused with a toast and no adapter is set on
		// the list.
		Host.type(search, R.id.activity_search_customer_codice_fiscale_txt, "GLLFNC80A41");
		Host.click(search, R.id.activity_search_start_btn);
		assertEquals("Codice fiscale non valido", ShadowToast.getTextOfLatestToast());
		ExpandableListView list = search.findViewById(R.id.activity_search_cust_result);
		assertNull(list.getExpandableListAdapter());
		// The tax code field is emptied first; otherwise the next search would be refused again.
		Host.type(search, R.id.activity_search_customer_codice_fiscale_txt, "");
		Host.type(search, R.id.activity_search_customer_ragione_sociale_txt, "cliente di prova");
		Host.click(search, R.id.activity_search_start_btn);
		// Only the first 25 of the 26 matches are listed, and the footer's add button loads the
		// 26th.
		assertEquals(25, list.getExpandableListAdapter().getGroupCount());
		list.findViewById(R.id.activity_search_cust_add_elem).performClick();
		Host.settle();
		assertEquals(26, list.getExpandableListAdapter().getGroupCount());
		assertEquals("26", text(search, R.id.activity_search_result_number_txt));
		assertEquals("Risultati finiti", ShadowToast.getTextOfLatestToast());
		// exactly one full page: the next page is empty, the 25 stay listed and counted
		for (int i = 1; i <= 25; i++)
			clienti.addObject().put("idCliente", 300 + i).put("codiceCliente", "C000" + (300 + i)).put("ragioneSociale", "Impianti prova " + i)
					.put("indirizzo", "Via Roma").put("idComune", "5").putArray("attivitaCliente");
		// Exactly 25 "Impianti prova" customers fill one page, so the next page comes back empty
		// and the count stays at 25.
		Host.type(search, R.id.activity_search_customer_ragione_sociale_txt, "impianti prova");
		Host.click(search, R.id.activity_search_start_btn);
		list.findViewById(R.id.activity_search_cust_add_elem).performClick();
		Host.settle();
		assertEquals(25, list.getExpandableListAdapter().getGroupCount());
		assertEquals("25", text(search, R.id.activity_search_result_number_txt));
		// a customer found by a product's serial, and that product picked
		Host.type(search, R.id.activity_search_customer_ragione_sociale_txt, "");
		// This serial belongs to a single customer who has two products.
		Host.type(search, R.id.activity_search_customer_matricola_prodotto_txt, "ZX0456789");
		Host.click(search, R.id.activity_search_start_btn);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		list.expandGroup(0);
		Host.settle();
		// The flat position 2 counts the expanded group header at 0 and its first child at 1.
		list.performItemClick(null, 2, 0); // group 0, its second product
		confirm();
		shadowOf(detail).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Host.settle();
		assertEquals("Francesca Gallo", text(detail, R.id.txt_cust_nome));
		assertEquals("ZX0456789", text(detail, R.id.txt_prod_matricola));
	}

	private static void confirm() throws InterruptedException {
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens an activity's Detail from its cell in the agenda; another day's activity from the week view. */
	static Activity detail(Activity agenda, String tn) throws Exception {
		// When the agenda's current view has no cell for tn, the switch_daily menu item changes
		// the view and the lookup is repeated.
		if (find(agenda, v -> v instanceof OperationView && tn.equals(operation(v))) == null) {
			shadowOf(agenda).clickMenuItem(R.id.switch_daily);
			Host.settle();
		}
		find(agenda, v -> v instanceof OperationView && tn.equals(operation(v))).performClick();
		Host.settle();
		return Host.follow(agenda);
	}

	/** The agenda's menu "new activity" → INTERVENTO → the first free slot in SelectSlot → OK → a new Detail. */
	static Activity newDetail(Activity agenda) throws Exception {
		shadowOf(agenda).clickMenuItem(R.id.new_operation);
		Host.settle();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(1);
		Host.settle();
		Intent request = shadowOf(agenda).peekNextStartedActivityForResult().intent;
		Activity slots = Host.follow(agenda);
		// Slots are plain View instances, of exactly the View class, with click listeners. The
		// first one in breadth-first order is taken.
		find(slots, v -> v.getClass() == View.class && v.hasOnClickListeners()).performClick();
		find(slots, v -> v instanceof TextView && slots.getString(R.string.select_slot_ok).contentEquals(((TextView) v).getText())).performClick();
		Host.settle();
		// SelectSlot's result is delivered to the agenda, which then starts the new Detail that
		// Host.follow returns.
		shadowOf(agenda).receiveResult(request, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		Host.settle();
		return Host.follow(agenda);
	}

	static View find(Activity a, java.util.function.Predicate<View> p) {
		return find(a.getWindow().getDecorView(), p);
	}

	/** The first view under root, breadth first, that p accepts; null when none. */
	static View find(View root, java.util.function.Predicate<View> p) {
		// List.of rejects null, so root must not be null.
		java.util.ArrayDeque<View> q = new java.util.ArrayDeque<>(java.util.List.of(root));
		for (View v; (v = q.poll()) != null; ) {
			// Visibility is not checked, so hidden views can match. The shallowest match is
			// returned.
			if (p.test(v)) return v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) q.add(((ViewGroup) v).getChildAt(i));
		}
		return null;
	}

	/** The tracing number of an agenda cell. */
	private static String operation(View cell) {
		try {
			// The cell's Operation is read from its private mOperation field. A cell with no
			// operation yields null, which never equals the callers' tn.
			java.lang.reflect.Field f = OperationView.class.getDeclaredField("mOperation");
			f.setAccessible(true);
			Object op = f.get(cell);
			return op == null ? null : ((com.ixrebex.vaillantagenda.widget.data.Operation) op).tracingNumber;
		} catch (ReflectiveOperationException e) {
			// A missing field or a field access error fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}
}
