/*
 * Sync adapter that refreshes the local ComuniCap table from the server when the network is
 * available. If the table is empty, it first posts a ResetAck for the COMUNI_CAP service. It then
 * fetches GetTerritorialData, and on a non-empty list it replaces the table contents and posts an
 * acknowledgement. Any exception is reported through AppUtils.syncerror and counted as an I/O
 * exception.
 */
package com.ixrebex.vaillantagenda.sync.comunicap;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ixrebex.vaillantagenda.models.ComuniCap;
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
			// Without network the method returns without touching syncResult.
			if (AppUtils.isNetworkAvailable(mContext)) {
				Log.d(TAG, "Inizio sincronizzazione dei comuniCap");

				// The ResetAck response is not checked.
				if (CommonMethods.isTableEmpty(mContext, ComuniCap.class)) {
					AckSync resetSycnc = new AckSync(AckSync.AckService.COMUNI_CAP, null);
					RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetSycnc);
				}

				RESTResponse respObj = RestServices.httpPOST(mContext, "api/TerritorialData/GetTerritorialData", null);
				if (!respObj.isOk()) {
					respObj.printCallData();
				} else {
					List<ComuniCap> ccList = JsonUtils.jsonToList(respObj.response, ComuniCap.class);
					// An empty list keeps the current rows and sends no acknowledgement.
					if (ccList.size() == 0) {
						Log.d(TAG, "Nessun comuneCap da aggiornare");
					} else {
						// Rows are erased before saving. If a save fails, the exception leaves the
						// table holding only the rows saved so far and skips the acknowledgement.
						ComuniCap.eraseTableData(mContext);
						for (ComuniCap cc : ccList) {
							Result saveRes = cc.saveToDB(mContext);
							if (!saveRes.isOk()) {
								throw new Exception("Fallito salvataggio ComuniCap");
							}
						}
						AckSync ack = new AckSync(AckSync.AckService.COMUNI_CAP, null);
						RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
						// A failed acknowledgement is only logged; the saved data stays.
						if (!ackResp.isOk()) {
							ackResp.printCallData();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.syncerror(mContext, e);
			// Every caught exception is counted here as an I/O exception, whatever its type.
			syncResult.stats.numIoExceptions++;
			Log.d(TAG, "Errore durante l'aggiornamento dei comuniCap");
		}
	}
}
