/*
 * Sync adapter that, when the network is available, refreshes three reference tables in a fixed
 * order: StrutturaRete, OperationTypes, then ProductActivityValueManagement. Each helper follows
 * the same pattern. It posts a ResetAck for its service when the local table is empty and fetches
 * the list. On a non-empty list it deletes all rows, saves each item and posts an acknowledgement.
 * Save and acknowledgement failures are caught inside the helper, so the next table is still
 * synced. Exceptions from the reset, fetch, parse or delete steps escape to onPerformSync and skip
 * the remaining helpers.
 */
package com.ixrebex.vaillantagenda.sync.operationtypes;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.ProductActivityValueManagement;
import com.ixrebex.vaillantagenda.models.StrutturaRete;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.models.sync.AckSync;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;

import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = AppUtils.tag(SyncAdapter.class);
	private final Context mContext;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		try {
			if (AppUtils.isNetworkAvailable(mContext)) {
				// Order matters only for failures: an exception escaping one helper stops the ones
				// after it.
				syncStrutturaRete();
				syncOperationTypes();
				syncProductValueManagement();
			}
		} catch (Exception e) {
			// Only exceptions that escape a helper are counted in syncResult; failures caught
			// inside the helpers are reported but not counted.
			AppUtils.syncerror(mContext, e);
			syncResult.stats.numIoExceptions++;
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void syncStrutturaRete() throws Exception {
		// SYNC SR
		if (CommonMethods.isTableEmpty(mContext, StrutturaRete.class, null)) {
			AckSync resetAck = new AckSync(AckSync.AckService.STRUTTURA_RETE, null);
			RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
		}

		RESTResponse respSR = RestServices.httpPOST(mContext, "api/OperationTypes/GetStrutturaRete", null);
		if (!respSR.isOk()) {
			respSR.printCallData();
		} else {
			Log.d(TAG, "Iniziata sincronizzazione Struttura Rete");
			List<StrutturaRete> srList = JsonUtils.jsonToList(respSR.response, StrutturaRete.class);
			// An empty list keeps the existing rows and sends no acknowledgement.
			if (srList.size() == 0) {
				Log.d(TAG, "Nessuna Struttura Rete da aggiornare");
			} else {
				// The delete is outside the inner try, so its exceptions propagate. Once it runs,
				// a failed save stops the loop, skips the acknowledgement and leaves only the rows
				// saved so far.
				StrutturaRete.deleteAll(mContext);
				try {
					for (StrutturaRete sr : srList) {
						Result res = sr.saveToDB(mContext);
						if (!res.isOk())
							throw new Exception("Fallito salvataggio della Struttura Rete");
					}
					AckSync ack = new AckSync(AckSync.AckService.STRUTTURA_RETE, null);
					RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
					// A failed acknowledgement is only logged.
					if (!ackResp.isOk()) {
						ackResp.printCallData();
					}
				} catch (Exception e) {
					AppUtils.syncerror(mContext, e);
					e.printStackTrace();
					Log.e(TAG, "Fallito salvataggio della Struttura Rete");
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void syncProductValueManagement() throws Exception {
		// SYNC PAVM
		if (CommonMethods.isTableEmpty(mContext, ProductActivityValueManagement.class)) {
			AckSync resetAck = new AckSync(AckSync.AckService.PRODUCT_ACTIVITY_VALUE, null);
			RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
		}
		RESTResponse respPavmType = RestServices.httpPOST(mContext, "api/OperationTypes/GetProductActivityValueManagement", null);
		if (!respPavmType.isOk()) {
			respPavmType.printCallData();
		} else {
			Log.d(TAG, "Iniziata sincronizzazione ProductActivityValueManagement");
			List<ProductActivityValueManagement> pavmList = JsonUtils.jsonToList(respPavmType.response, ProductActivityValueManagement.class);
			// An empty list keeps the existing rows and sends no acknowledgement.
			if (pavmList.size() == 0) {
				Log.d(TAG, "Nessun ProductActivityValueManagement da aggiornare");
			} else {
				// Rows are deleted before saving. If a save fails, the table keeps only the rows
				// saved before it, and no acknowledgement is sent.
				ProductActivityValueManagement.deleteAll(mContext);
				try {
					for (ProductActivityValueManagement pavm : pavmList) {
						Result res = pavm.saveToDB(mContext);
						if (!res.isOk())
							throw new Exception("Fallito salvataggio delle ProductActivityValueManagement");
					}
					AckSync ack = new AckSync(AckSync.AckService.PRODUCT_ACTIVITY_VALUE, null);
					RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
					if (!ackResp.isOk()) {
						ackResp.printCallData();
					}
				} catch (Exception e) {
					AppUtils.syncerror(mContext, e);
					e.printStackTrace();
					Log.e(TAG, "Fallito salvataggio ProductActivityValueManagement");
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void syncOperationTypes() throws Exception {
		// SYNC Operation Type
		if (CommonMethods.isTableEmpty(mContext, OperationTypes.class)) {
			AckSync resetAck = new AckSync(AckSync.AckService.OPERATION_TYPES, null);
			RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
		}
		RESTResponse respOpType = RestServices.httpPOST(mContext, "api/OperationTypes/GetOperationTypes", null);
		if (!respOpType.isOk()) {
			respOpType.printCallData();
		} else {
			Log.d(TAG, "Iniziata sincronizzazione Operation Type");
			List<OperationTypes> opList = JsonUtils.jsonToList(respOpType.response, OperationTypes.class);
			// An empty list keeps the existing rows and sends no acknowledgement.
			if (opList.size() == 0) {
				Log.d(TAG, "Nessun operation type da aggiornare");
			} else {
				// Rows are deleted before saving. If a save fails, the table keeps only the rows
				// saved before it, and no acknowledgement is sent.
				OperationTypes.deleteAll(mContext);
				try {
					for (OperationTypes op : opList) {
						Result res = op.saveToDB(mContext);
						if (!res.isOk())
							throw new Exception("Fallito salvataggio delle Operation Types");
					}
					AckSync ack = new AckSync(AckSync.AckService.OPERATION_TYPES, null);
					RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
					if (!ackResp.isOk()) {
						ackResp.printCallData();
					}
				} catch (Exception e) {
					AppUtils.syncerror(mContext, e);
					e.printStackTrace();
					Log.e(TAG, "Fallito salvataggio OperationTypes");
				}
			}
		}
	}
}
