/*
 * Fetches the spare parts list from the server, saves each entry locally, and then acknowledges
 * the sync. onPerformSync runs network check, fetch, JSON parse, per-item save and ack in that
 * order. createAdvancedLog reports the item whose save failed. This adapter deletes nothing before
 * saving, so it only passes each received item to saveToDB.
 */
package com.ixrebex.vaillantagenda.sync.spareparts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ixrebex.vaillantagenda.models.SpareParts;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.models.sync.AckSync;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.util.AppUtils;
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
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		try {
			// With no network the method returns early, and syncResult records nothing.
			if(!AppUtils.isNetworkAvailable(mContext))
				return;
			
			RESTResponse respSp = RestServices.httpPOST(mContext, "api/SpareParts/GetSpareParts", null);
			// A failed fetch is only printed; nothing is saved and no ack is sent.
			if(!respSp.isOk()) {
				respSp.printCallData();
			} else {
				Log.d(TAG, "Iniziata sincronizzazione spare parts");
				List<SpareParts> spList = JsonUtils.jsonToList(respSp.response, SpareParts.class);
				// An empty reply skips both the saving and the ack.
				if(spList.size()==0) {
					Log.d(TAG, "Nessun spare parts da aggiornare");
				} else {
					for(SpareParts sp : spList) {
						Result res = sp.saveToDB(mContext);
						if(!res.isOk()) {
							createAdvancedLog(sp);
							// The first failed save stops the loop; items saved before it stay in
							// the database, and the ack is not sent.
							return;
						}
					}
					
					// Comunico l'avvenuta sincronizzazione ai server
					AckSync ack = new AckSync(AckSync.AckService.SPARE_PARTS, null);
					RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
					if(!ackResp.isOk()) {
						ackResp.printCallData();
					}
				}
			}
		} catch (Exception e) {
			// This also catches JSON conversion failures, which are counted in syncResult.
			AppUtils.syncerror(mContext, e);
			// Raising numIoExceptions makes the SyncResult report an error to the sync framework
			// rather than a successful run.
			syncResult.stats.numIoExceptions++;
			e.printStackTrace();
			Log.e(TAG, "Impossibile connettersi al server delle spareparts o fallita conversione Json-SpareParts");
		}
	}
	
	/**
	 * Metodo interno per la creazione di un log avanzato con errore circostanziato
	 * @param sp spareparts che ha causato l'errore.
	 */
	private void createAdvancedLog (SpareParts sp) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each null field becomes a fixed phrase, so an item with _id 3, Name "Valve" and a
			// null Price reads "id : 3, descrizione : Valve, prezzo nullo".
			if (sp._id != null) sb.append("id : " + sp._id + ", ");
			else sb.append("id nullo, ");
			
			if (sp.Name != null) sb.append("descrizione : " + sp.Name + ", ");
			else sb.append("descrizione nulla, ");
			
			// Price is the last field, so it has no trailing separator, unlike the two parts
			// before it.
			if (sp.Price != null) sb.append("prezzo : " + sp.Price);
			else sb.append("prezzo nullo");
			
			AppUtils
			.syncerror(
					TAG,
					"SPARE PARTS",
					"Fallito salvataggio delle spare parts. Dettaglio errore: "
							+ sb.toString(), mContext);
		} catch (Exception ignored) {}
	}
}
