/*
 * Fetches the full list of replace reasons from the server, replaces the local copy with it, and
 * then acknowledges the sync back to the server. onPerformSync runs the steps in order: network
 * check, fetch, JSON parse, delete-then-insert, ack. createAdvancedLog only reports which record
 * stopped the inserts. Any exception from these steps ends the run and is counted as an I/O error
 * in the SyncResult.
 */
package com.ixrebex.vaillantagenda.sync.replacereasons;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ixrebex.vaillantagenda.models.ReplaceReasons;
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
			// With no network the run ends silently, and nothing is recorded in syncResult.
			if(!AppUtils.isNetworkAvailable(mContext))
				return;
			
			RESTResponse respRpReasons = RestServices.httpPOST(mContext, "api/ReplaceReasons/GetReplaceReasons", null);
			// A failed fetch is only printed; the local table is left untouched and no ack is
			// sent.
			if(!respRpReasons.isOk()) {
				respRpReasons.printCallData();
			} else {
				Log.d(TAG, "Iniziata sincronizzazione replace reasons");
				List<ReplaceReasons> rrList = JsonUtils.jsonToList(respRpReasons.response, ReplaceReasons.class);
				// An empty list skips both the delete and the ack, so an empty server reply never
				// clears the stored reasons.
				if(rrList.size()==0) {
					Log.d(TAG, "Nessun motivo ricambio da aggiornare");
				} else {
					// All rows are dropped before any insert, so if a save fails partway the table
					// holds only the reasons saved before that one.
					ReplaceReasons.deleteAll(mContext);
					for(ReplaceReasons rr : rrList) {
						Result res = rr.saveToDB(mContext);
						if(!res.isOk()) {
							createAdvancedLog(rr);
							// Returning here skips the ack, so the server is not told about a sync
							// that stopped midway.
							return;
						}
					}
					
					// Comunico l'avvenuta sincronizzazione ai server
					AckSync ack = new AckSync(AckSync.AckService.REPLACE_REASONS, null);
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
			// instead of a clean run.
			syncResult.stats.numIoExceptions++;
			e.printStackTrace();
			Log.e(TAG, "Impossibile connettersi al server dei replace reason o fallita conversione Json-ReplaceReasons");
		}
	}
	
	/**
	 * Metodo interno per la creazione di un log avanzato con errore circostanziato
	 * @param rr replace reasons che ha causato l'errore.
	 */
	private void createAdvancedLog (ReplaceReasons rr) {
		try {
			StringBuilder sb = new StringBuilder();
			// Nulls are written out as words, so a record with _id 7 and a null Name reads "id :
			// 7, descrizione nulla".
			if (rr._id != null) sb.append("id : " + rr._id + ", ");
			else sb.append("id nullo, ");
			
			if (rr.Name != null) sb.append("descrizione : " + rr.Name);
			else sb.append("descrizione nulla");
			
			AppUtils
			.syncerror(
					TAG,
					"REPLACE REASONS",
					"Fallito salvataggio delle replace reasons. Dettaglio errore: "
							+ sb.toString(), mContext);
		} catch (Exception ignored) {}
	}
}
