/*
 * Runs one Android sync pass that exchanges field-activity data with a REST backend and refreshes
 * the local reference tables. onPerformSync checks the network, broadcasts a start signal, then
 * calls private steps in a fixed order: pull activity deletions, pull new activities, push local
 * activities, upload queued files, and then refresh each reference table. Most steps post through
 * RestServices.httpPOST, parse the JSON body with JsonUtils, write models with saveToDB and then
 * post an AckSync to the SendAckSync endpoint. All steps share the static context and the static
 * timestamp taken at the start of the pass, and several tables are refreshed at most once a day,
 * based on a timestamp kept in SharedPreferences. The number of deleted and received activities
 * decides whether a notification and a data-changed broadcast are sent when the pass ends.
 */
package com.ixrebex.vaillantagenda.sync.attivita;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.activity.Launcher;
import com.ixrebex.vaillantagenda.db.DatabaseHelper;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AbbonamentoTipo;
import com.ixrebex.vaillantagenda.models.AbbonamentoVersione;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaCancellazioni;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.FestivitaTecnico;
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;
import com.ixrebex.vaillantagenda.models.VoceDiCosto;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.models.sync.AckSync;
import com.ixrebex.vaillantagenda.models.sync.MainDataSync;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.restws.RestUtil;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.ixrebex.vaillantagenda.util.MD5Checksum;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final static String TAG = AppUtils.tag(SyncAdapter.class);
    /**
     * Static so that the static notifyUpdate can reach it; each constructor call overwrites it, so
     * every instance uses the context of the adapter built last.
     */
    private static Context mContext;
    /**
     * Set once at the start of each onPerformSync; the daily-throttled steps compare their stored
     * timestamps against this value, so elapsed time is measured from the start of the pass and
     * not from the moment each step runs.
     */
    private static long now;
    /**
     * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
     */
    private static final long halfDay = 1000 * 60 * 60 * 12;
    /**
     * Twenty-four hours, 86,400,000 ms; the minimum gap between two refreshes of the throttled
     * tables (subscription types and versions, cost items, product typologies).
     */
    private static final long day = halfDay * 2;

    /**
     * Keeps the application context rather than the context passed in, because the application
     * context lives as long as the process and is safe to hold in a static field.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, final ContentProviderClient provider, SyncResult syncResult) {
        // Sum of activities deleted locally and activities received from the backend; the count
        // returned by the push step is not added, so sending activities alone never triggers the
        // notification.
        int editAtt = 0;
        now = System.currentTimeMillis();

        try {

            // Returning here still runs the finally block, so listeners get the end broadcast
            // without a start broadcast, and editAtt is still 0, so no notification is shown.
            if (!AppUtils.isNetworkAvailable(mContext)) {
                Log.e(TAG, "Connessione internet assente");
                return;
            }

            // Sent only once the network check passes, before any backend call is made.
            mContext.sendBroadcast(new Intent("com.ixrebex.vaillantagenda.broadcast.SYNC_START"));

            //RICEZIONE DATI DAL BACKEND

            //Invio comunicazioni cancellazione attività
            editAtt += syncCancellazioniAttivita();

            //Sincronizzo le attività backend-> tablet
            editAtt += syncBackendToTablet();

            //Invio attività al backend
            syncTabletToBackend();

            //Invio file generati sul tablet e locati in upload queue
            syncPdfSigned();

            //SCARICAMENTO DATI DAL BACKEND.
            //Abbonamento Tipo
            syncTipiAbbonamento();

            //Abbonamento Versione
            syncVersioniAbbonamento();

            //AttributiCat
            syncAttributiCat();

            //Dati tecnico
            syncDatiTecnico();

            //Voci di costo
            syncVociDiCosto();

            //BUSINESS UNIT
            syncBusinessUnit();

            //MARCHI
            syncMarchi();

            //FAMIGLIE
            syncFamiglie();

            //PRODOTTI
            syncProdotti();

            //FESTIVITA TECNICO
            syncFestivitaTecnico();

            //VERSIONE PRODOTTO
            syncVersioniProdotto();

            //TIPOLOGIA PRODOTTO
            syncTipologieProdotto();

        } catch (Exception e) {
            // Any exception that escapes a step lands here and skips every step after it; raising
            // numIoExceptions makes the SyncResult report an error to the sync framework.
            e.printStackTrace();
            AppUtils.syncerror(mContext, e);
            syncResult.stats.numIoExceptions++;
        } finally {

            // Counts from steps that finished are kept even if a later step threw. For example, 2
            // deletions plus 3 received activities give 5, so the notification and the
            // data-changed broadcast are sent; if syncBackendToTablet itself throws, its count is
            // never added.
            if (editAtt > 0) {
                notifyUpdate();
                mContext.sendBroadcast(new Intent("com.ixrebex.vaillantagenda.broadcast.SYNCHRONIZED_DATA"));
            }

            // Sent on every exit path, including the no-network return and the exception path.
            mContext.sendBroadcast(new Intent("com.ixrebex.vaillantagenda.broadcast.SYNC_END"));
        }

    }

    /**
     * Unlike the families, brands and business units, the existing products are not deleted first;
     * each received product is saved over the current table.
     */
    private void syncProdotti() throws Exception {

        // An empty local table sends a ResetAck before the fetch; its response is not checked.
        if (CommonMethods.isTableEmpty(mContext, Prodotto.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.PRODOTTI, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
        }

        RESTResponse response = RestServices.httpPOST(mContext, "api/GerarchiaProdotto/GetProdotti", null);
        // A failed fetch is only logged and the method returns normally, so the pass goes on to
        // the next step.
        if (response.isOk()) {
            List<Prodotto> prodottiList = JsonUtils.jsonToList(response.response, Prodotto.class);
            // A null or empty list saves nothing and sends no acknowledgement.
            if (prodottiList != null && !prodottiList.isEmpty()) {
                for (Prodotto prod : prodottiList) {
                    Result resProd = prod.saveToDB(mContext);
                    if (!resProd.isOk()) {
                        // The first failed save throws out of this method with no local catch, so
                        // onPerformSync skips all later steps; rows already saved in this loop
                        // stay in the table.
                        throw new Exception("Fallito salvataggio Prodotti");
                    }
                }

                // The acknowledgement is sent only after every product has been saved; if it
                // fails, it is only logged.
                AckSync ack = new AckSync(AckSync.AckService.PRODOTTI, null);
                RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                if (!respAck.isOk()) {
                    respAck.printCallData();
                }
            }
        } else {
            response.printCallData();
        }
    }

    /**
     * Replaces the whole family table with the backend list: delete all rows, insert each entry,
     * then acknowledge.
     */
    private void syncFamiglie() throws Exception {

        if (CommonMethods.isTableEmpty(mContext, Famiglia.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.FAMIGLIE, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
        }

        RESTResponse response = RestServices.httpPOST(mContext, "api/GerarchiaProdotto/GetFamiglie", null);
        if (response.isOk()) {
            List<Famiglia> famiglieList = JsonUtils.jsonToList(response.response, Famiglia.class);
            // The delete runs only when the list has entries, so an empty or unparsable response
            // leaves the old families in place.
            if (famiglieList != null && !famiglieList.isEmpty()) {

                //cancellazione completa delle famiglie
                Famiglia.deleteAllRows(mContext);

                for (Famiglia famiglia : famiglieList) {
                    Result resFami = famiglia.saveToDB(mContext);
                    if (!resFami.isOk()) {
                        // Thrown after the table was already cleared, so it can be left partly
                        // filled; the exception escapes to onPerformSync and stops the remaining
                        // steps.
                        throw new Exception("Fallito salvataggio Famiglia");
                    }
                }
                AckSync ack = new AckSync(AckSync.AckService.FAMIGLIE, null);
                RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                if (!respAck.isOk()) {
                    respAck.printCallData();
                }
            }
        } else {
            response.printCallData();
        }
    }

    /**
     * Same replace-all pattern as syncFamiglie, applied to brands, with the same ResetAck when the
     * local table is empty.
     */
    private void syncMarchi() throws Exception {

        if (CommonMethods.isTableEmpty(mContext, Marchio.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.MARCHI, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
        }

        RESTResponse response = RestServices.httpPOST(mContext, "api/GerarchiaProdotto/GetMarchi", null);
        if (response.isOk()) {
            List<Marchio> marchiList = JsonUtils.jsonToList(response.response, Marchio.class);
            if (marchiList != null && !marchiList.isEmpty()) {

                //cancellazione completa dei marchi
                Marchio.deleteAllRows(mContext);

                for (Marchio marchio : marchiList) {
                    Result resMarchio = marchio.saveToDB(mContext);
                    if (!resMarchio.isOk()) {
                        // A failed save leaves the brand table partly rebuilt and aborts the rest
                        // of the pass, because there is no catch in this method.
                        throw new Exception("Fallito salvataggio Marchio");
                    }
                }
                AckSync ack = new AckSync(AckSync.AckService.MARCHI, null);
                RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                if (!respAck.isOk()) {
                    respAck.printCallData();
                }
            }
        } else {
            response.printCallData();
        }
    }

    /**
     * Same replace-all pattern for business units; a failed save also propagates out and aborts
     * the pass.
     */
    private void syncBusinessUnit() throws Exception {

        if (CommonMethods.isTableEmpty(mContext, BusinessUnit.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.BUSINESS_UNIT, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
        }

        RESTResponse response = RestServices.httpPOST(mContext, "api/GerarchiaProdotto/GetBusinessUnit", null);
        if (response.isOk()) {
            List<BusinessUnit> buList = JsonUtils.jsonToList(response.response, BusinessUnit.class);
            if (buList != null && !buList.isEmpty()) {

                //cancellazione completa delle business unit
                BusinessUnit.deleteAllRows(mContext);

                for (BusinessUnit bu : buList) {
                    Result resBU = bu.saveToDB(mContext);
                    if (!resBU.isOk()) {
                        throw new Exception("Fallito salvataggio BusinessUnit");
                    }
                }
                AckSync ack = new AckSync(AckSync.AckService.BUSINESS_UNIT, null);
                RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                if (!respAck.isOk()) {
                    respAck.printCallData();
                }
            }
        } else {
            response.printCallData();
        }
    }

    /**
     * Returns how many received activities were fully stored and acknowledged; onPerformSync adds
     * this to its change count.
     */
    public int syncBackendToTablet() throws Exception {

        Log.d(TAG, "Iniziata sincronizzazione delle attività backend -> tablet");

        // The request has no body; the backend response is parsed as a list of MainDataSync
        // bundles, each holding an activity and its related records.
        RESTResponse respReceiveAtt = RestServices.httpPOST(mContext, "api/SyncActivities/GetActivities", null);

        int counter = 0;

        if (!respReceiveAtt.isOk()) {
            respReceiveAtt.printCallData();
        } else {
            List<MainDataSync> attList = JsonUtils.jsonToList(respReceiveAtt.response, MainDataSync.class);
            // A null list from the parser is not handled here; the resulting exception escapes to
            // onPerformSync.
            if (attList.isEmpty()) {
                Log.d(TAG, "Nessuna attività ricevuta dal server");
            } else {
                // Each bundle is written inside its own database transaction. Success is marked
                // only after the acknowledgement, and the transaction is finished in the finally
                // block, so a failure in one bundle does not stop the others.
                for (MainDataSync asd : attList) {
                    String tracingNumber = null;
                    try {
                        DatabaseHelper.getInstance(mContext).transactionBegin();

                        //Procedo al salvataggio dei dati ricevuti sul DB
                        tracingNumber = asd.attivita._id;

                        //Inserimento attività
                        Attivita att = asd.attivita;
                        Log.e("SyncAdapter", "Data acquisto : " + att.Prodotto_DataAcquisto + " e garanzia fine " + att.Prodotto_GaranziaFine);
                        Result resAtt = att.saveToDB(mContext);
                        if (!resAtt.isOk()) {
                            throw new Exception(TAG + " Fallito salvataggio dell'Attività");
                        }

                        //Abbonamento
                        Abbonamento abb = asd.abbonamento;
                        if (abb != null) {
                            // The subscription is stored under the activity id, whatever id came
                            // in the payload.
                            abb._id = tracingNumber;
                            Result resAbb = abb.saveToDB(mContext);
                            if (!resAbb.isOk()) {
                                throw new Exception(TAG + " Fallito salvataggio dell'Abbonamento");
                            }
                        }

                        //Eventuale prefattura
                        List<Preventivo> righePreFattura = asd.preFattura;
                        if (righePreFattura != null) {
                            for (Preventivo rigaPref : righePreFattura) {
                                Result preFatturaResult = rigaPref.saveToDB(mContext);
                                if (!preFatturaResult.isOk()) {
                                    throw new Exception(TAG + " Fallito salvataggio della prefattura");
                                }
                            }
                        }

                        //Inserimento informative
                        List<InformativaCliente> infClienteList = asd.informativeList;
                        if (infClienteList != null && !infClienteList.isEmpty()) {
                            // Removes the client's stored notices that are not waiting to be sent
                            // before the new ones are inserted; only the first entry's IdCliente
                            // is used, so every entry in the list is treated as belonging to that
                            // client.
                            InformativaCliente.deleteInfoOfClienteNotToSend(mContext, infClienteList.get(0).IdCliente);
                            for (InformativaCliente info : infClienteList) {
                                Result resInfo = info.saveToDB(mContext);
                                if (!resInfo.isOk()) {
                                    throw new Exception(TAG + " Fallito salvataggio dell'InformativaCliente");
                                }
                            }
                        }

                        //Inserimento attività eseguite
                        List<AttivitaEseguite> attEseguiteList = asd.attEseguiteList;
                        if (attEseguiteList != null) {
                            for (AttivitaEseguite attEse : attEseguiteList) {
                                // Child rows are linked to the activity by overwriting Attivita_ID
                                // with the tracing number before saving; the same is done for
                                // uncoded and recall activities below.
                                attEse.Attivita_ID = tracingNumber;
                                Result resEse = attEse.saveToDB(mContext);
                                if (!resEse.isOk()) {
                                    throw new Exception(TAG + " Fallito salvataggio delle AttivitaEseguite");
                                }

                            }
                        }

                        //Inserimento attività non codificate
                        List<AttivitaNonCodificate> attNonCodList = asd.attNonCodificateList;
                        if (attNonCodList != null) {
                            for (AttivitaNonCodificate attNc : attNonCodList) {
                                attNc.Attivita_ID = tracingNumber;
                                Result resNc = attNc.saveToDB(mContext);
                                if (!resNc.isOk()) {
                                    throw new Exception(TAG + " Fallito salvataggio delle AttivitaNonCodificate");
                                }
                            }
                        }

                        //Inserimento attività richiamo
                        List<AttivitaRichiamo> attRichList = asd.attRichiamoList;
                        if (attRichList != null) {
                            for (AttivitaRichiamo attRich : attRichList) {
                                attRich.Attivita_ID = tracingNumber;
                                Result resRich = attRich.saveToDB(mContext);
                                if (!resRich.isOk()) {
                                    throw new Exception(TAG + " Fallito salvataggio delle AttivitaRichiamo");
                                }
                            }
                        }

                        //Invio Ack al server che ha ricevuto tutti i dati
                        AckSync ack = new AckSync(AckSync.AckService.ACTIVITY_RECEIVED, tracingNumber);
                        // The acknowledgement is inside the transaction, so a failed ack throws,
                        // the success mark is skipped and the bundle is not counted.
                        RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                        if (!ackResp.isOk()) {
                            ackResp.printCallData();
                            throw new Exception(TAG + "Fallito invio/ricezione ackSync");
                        }

                        // Reached only when every save and the acknowledgement succeeded.
                        DatabaseHelper.getInstance(mContext).transactionSuccessfull();
                        Log.d(TAG, "Completato salvataggio dell'attività con Tracing Number : " + tracingNumber);

                    } catch (Exception e) {
                        Log.e(TAG, "Fallito inserimento attivita con tracingNumber :" + tracingNumber);
                        e.printStackTrace();
                        AppUtils.syncerror(mContext, e);
                        // continue skips the counter increment; the finally block still runs
                        // first, so the transaction is always finished. For example, with 3
                        // bundles where the second fails to save, the method returns 2.
                        continue;
                    } finally {
                        DatabaseHelper.getInstance(mContext).transactionFinished();
                    }
                    counter++;
                }
            }
        }

        return counter;
    }

    /**
     * Sends each locally pending activity bundle to the backend; the returned count of accepted
     * bundles is not used by onPerformSync.
     */
    private int syncTabletToBackend() throws Exception {
        List<MainDataSync> attSendList = MainDataSync.getListToSend(mContext);
        int counter = 0;
        if (attSendList.isEmpty()) {
            Log.d(TAG, "Nessun attivita da sincronizzare al backend");
        } else {

            Log.d(TAG, "Iniziata sincronizzazione delle attività tablet -> backend");

            // Activities are posted one at a time; an exception for one bundle is caught inside
            // the loop, so the others are still sent.
            for (MainDataSync att : attSendList) {
                String tracingNumber = att.attivita._id;
                Log.d(TAG, "Invio attivita con tracingNumber : " + tracingNumber);
                try {
                    RESTResponse respSendAtt = RestServices.httpPOST(mContext, "api/SyncActivities/SendActivities", att);
                    respSendAtt.printCallData();
                    if (!respSendAtt.isOk()) {
                        respSendAtt.printCallData();
                        // A non-OK response marks the activity as having failed its first sync
                        // instead of synced.
                        Attivita.setFirstSyncFailed(mContext, tracingNumber);
                    } else {
                        //setto l'attività come sincronizzata con successo
                        Attivita.setAttivitaSynced(mContext, tracingNumber);

                        //setto come sincronizzate le informative con successo
                        InformativaCliente.setInformativeSynced(mContext, att.attivita.Cliente_ID);

                        // Only the text before the first colon is compared; a body with no colon
                        // is compared whole. For example, "03:..." gives "03", which marks the
                        // activity as processed through setAttivitaProcessata, and any other
                        // prefix is only logged. A null body throws here after the synced flags
                        // were already written, and the catch below handles it.
                        String[] splittedResponse = respSendAtt.response.split(":");
                        String errResponse = splittedResponse[0];
                        switch (errResponse) {
                            case "03":
                                Attivita.setAttivitaProcessata(mContext, tracingNumber);
                                break;
                            default:
                                Log.d(TAG, "Attivita con tracingNumber : " + tracingNumber + " ricevuta correttamente dal server");
                        }
                        // Counted for any OK response, whatever its prefix.
                        counter++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.syncerror(mContext, e);
                }
            }
        }

        return counter;
    }

    /**
     * Refreshes subscription types at most once per day unless the local table is empty.
     */
    private void syncTipiAbbonamento() throws Exception {
        SharedPreferences abbTipoPrefs = mContext.getSharedPreferences("AbbTipoSharedPref", Context.MODE_PRIVATE);
        // -1 is the default when no refresh has ever been stored and always forces a fetch.
        long abbTipoLastSync = abbTipoPrefs.getLong("AbbTipoLastSync", -1);

        //prima sincronizzazione
        if (CommonMethods.isTableEmpty(mContext, AbbonamentoTipo.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.TIPO_ABBONAMENTO, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
            // An empty table forces a fetch even if the stored timestamp is recent.
            abbTipoLastSync = -1;
        }

        // For example, with the last refresh at T and now = T + 20 h, the gap is 72,000,000 ms,
        // below 86,400,000, so the step is skipped; at T + 25 h the gap is 90,000,000 ms and the
        // fetch runs.
        if (abbTipoLastSync == -1 || (now - abbTipoLastSync >= day)) {

            Log.d(TAG, "iniziata sincronizzazione tipi abbonamento");

            RESTResponse respAbbTipo = RestServices.httpPOST(mContext, "api/TipoAbbonamento/GetTipoAbbonamento", null);
            if (!respAbbTipo.isOk()) {
                respAbbTipo.printCallData();
            } else {
                List<AbbonamentoTipo> abbTipoList = JsonUtils.jsonToList(respAbbTipo.response, AbbonamentoTipo.class);
                if (abbTipoList != null && !abbTipoList.isEmpty()) {
                    // Save and ack errors are caught here, so this step never aborts the pass; the
                    // table may be left cleared or partly rebuilt, and because no timestamp is
                    // written, the next pass fetches again.
                    try {
                        AbbonamentoTipo.deleteAll(mContext);
                        for (AbbonamentoTipo abbTipo : abbTipoList) {
                            Result res = abbTipo.saveToDB(mContext);
                            if (!res.isOk()) {
                                throw new Exception("Fallito il salvataggio dell'abbonamento tipo : " + abbTipo.Nome);
                            }
                        }

                        AckSync ack = new AckSync(AckSync.AckService.TIPO_ABBONAMENTO, null);
                        RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                        if (!ackResp.isOk()) {
                            ackResp.printCallData();
                        } else {

                            // The timestamp is written only after a successful acknowledgement and
                            // uses the current clock rather than now. commit writes synchronously,
                            // so the value is on disk before the next step runs.
                            SharedPreferences.Editor editor = abbTipoPrefs.edit();
                            editor.putLong("AbbTipoLastSync", System.currentTimeMillis());
                            editor.commit();

                            Log.d(TAG, "Abbonamenti tipo sincronizzati correttamente");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.syncerror(mContext, e);
                    }
                }
            }
        }
    }

    /**
     * Same daily throttle and replace-all flow as syncTipiAbbonamento, applied to subscription
     * versions with their own preference file and key.
     */
    private void syncVersioniAbbonamento() throws Exception {
        SharedPreferences abbVerPrefs = mContext.getSharedPreferences("AbbVersioneSharedPref", Context.MODE_PRIVATE);
        long abbVerLastSync = abbVerPrefs.getLong("AbbVersioneLastSync", -1);

        //prima sincronizzazione
        if (CommonMethods.isTableEmpty(mContext, AbbonamentoVersione.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.VERSIONE_ABBONAMENTO, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
            abbVerLastSync = -1;
        }

        // Skipped while fewer than 86,400,000 ms have passed since the stored timestamp, unless
        // the table is empty or no refresh was ever stored.
        if (abbVerLastSync == -1 || (now - abbVerLastSync >= day)) {

            Log.d(TAG, "iniziata sincronizzazione versioni abbonamento");

            RESTResponse respAbbVer = RestServices.httpPOST(mContext, "api/VersioneContratto/GetVersioneContratto", null);
            if (!respAbbVer.isOk()) {
                respAbbVer.printCallData();
            } else {
                List<AbbonamentoVersione> abbVerList = JsonUtils.jsonToList(respAbbVer.response, AbbonamentoVersione.class);
                if (abbVerList != null && !abbVerList.isEmpty()) {
                    try {
                        AbbonamentoVersione.deleteAll(mContext);
                        for (AbbonamentoVersione abbVer : abbVerList) {
                            Result res = abbVer.saveToDB(mContext);
                            if (!res.isOk()) {
                                throw new Exception("Fallito il salvataggio della versione abbonamento : " + abbVer.Nome);
                            }
                        }

                        AckSync ack = new AckSync(AckSync.AckService.VERSIONE_ABBONAMENTO, null);
                        RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                        if (!ackResp.isOk()) {
                            ackResp.printCallData();
                        } else {

                            // Written only when the acknowledgement succeeds, so a failed ack
                            // makes the next pass fetch the versions again.
                            SharedPreferences.Editor editor = abbVerPrefs.edit();
                            editor.putLong("AbbVersioneLastSync", System.currentTimeMillis());
                            editor.commit();

                            Log.d(TAG, "Abbonamenti versioni sincronizzati correttamente");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.syncerror(mContext, e);
                    }
                }
            }
        }

    }

    /**
     * Runs on every pass with no throttle and no ResetAck; the response is parsed as one object,
     * not a list.
     */
    private void syncAttributiCat() throws Exception {
        RESTResponse respAttrCat = RestServices.httpPOST(mContext, "api/AttributiCat/GetAttributiCat", null);
        if (!respAttrCat.isOk()) {
            respAttrCat.printCallData();
        } else {
            try {
                AttributiCAT attCat = JsonUtils.jsonToObject(respAttrCat.response, AttributiCAT.class);
                // A null object leaves the stored attributes untouched; otherwise they are deleted
                // and replaced by this single object.
                if (attCat != null) {
                    AttributiCAT.deleteAll(mContext);
                    Result res = attCat.saveToDB(mContext);
                    if (!res.isOk()) {
                        throw new Exception("Fallito il salvataggio degli attributiCat");
                    }

                    AckSync ack = new AckSync(AckSync.AckService.ATTRIBUTI_CAT, null);
                    RESTResponse ackResp = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                    if (!ackResp.isOk()) {
                        ackResp.printCallData();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are logged and swallowed, so the pass continues.
                AppUtils.syncerror(mContext, e);
            }
        }
    }

    /**
     * Runs on every pass; the technician record is saved without deleting the old one first, and
     * no acknowledgement is sent.
     */
    private void syncDatiTecnico() throws Exception {
        Log.d(TAG, "iniziata sincronizzazione dati tecnico");

        RESTResponse respDatiTec = RestServices.httpPOST(mContext, "api/Technician/GetTechnician", null);
        if (!respDatiTec.isOk()) {
            respDatiTec.printCallData();
        } else {
            try {
                DatiTecnico datiTec = JsonUtils.jsonToObject(respDatiTec.response, DatiTecnico.class);
                if (datiTec != null) {
                    Result res = datiTec.saveToDB(mContext);
                    if (!res.isOk()) {
                        throw new Exception("Fallito il salvataggio dei dati del tecnico");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.syncerror(mContext, e);
            }
        }
    }

    /**
     * Deletes locally the activities the backend reports as cancelled and returns how many were
     * deleted.
     */
    private int syncCancellazioniAttivita() throws Exception {
        int counter = 0;

        Log.d(TAG, "iniziata sincronizzazione cancellazioni attività");

        RESTResponse respCancAtt = RestServices.httpPOST(mContext, "api/CancellazioniAttivita/GetCancellazioniAttivita", null);
        if (!respCancAtt.isOk()) {
            respCancAtt.printCallData();
        } else {
            try {
                List<AttivitaCancellazioni> attCancList = JsonUtils.jsonToList(respCancAtt.response, AttivitaCancellazioni.class);
                // A null list throws here and is caught by the outer catch, which then returns 0.
                if (!attCancList.isEmpty()) {
                    for (AttivitaCancellazioni attCanc : attCancList) {
                        // Each deletion has its own try block, so one failing item does not stop
                        // the rest.
                        try {
                            Result attCancRes = attCanc.deleteAttivita(mContext);
                            // The acknowledgement is sent only after a successful local delete;
                            // the activity is counted even if the acknowledgement fails.
                            if (attCancRes.isOk()) {

                                //Dopo la cancellazione va inviato ack sync
                                AckSync ack = new AckSync(AckSync.AckService.ACTIVITY_DELETE, attCanc.tracingNumber);
                                RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                                if (!respAck.isOk()) {
                                    respAck.printCallData();
                                }
                                Log.d(TAG, "Cancellata l'attivita con tracingNumber : " + attCanc.tracingNumber);
                                counter++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.syncerror(mContext, e);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.syncerror(mContext, e);
            }
        }

        return counter;
    }

    /**
     * Runs on every pass; replaces all technician holidays when the backend returns a non-empty
     * list, and sends no acknowledgement.
     */
    private void syncFestivitaTecnico() throws Exception {
        Log.d(TAG, "iniziata sincronizzazione festività tecnico");

        RESTResponse respFestTec = RestServices.httpPOST(mContext, "api/AgendaFestivitaTecnico/GetAgendaFestivitaTecnico", null);
        if (!respFestTec.isOk()) {
            respFestTec.printCallData();
        } else {
            try {
                List<FestivitaTecnico> festTecnicoList = JsonUtils.jsonToList(respFestTec.response, FestivitaTecnico.class);
                if (festTecnicoList != null && !festTecnicoList.isEmpty()) {
                    FestivitaTecnico.deleteAll(mContext);
                    for (FestivitaTecnico fest : festTecnicoList) {
                        Result res = fest.saveToDB(mContext);
                        if (!res.isOk()) {
                            throw new Exception("Fallito salvataggio Festivita Tecnico");
                        }
                    }
                }
            } catch (Exception e) {
                // A save failure after deleteAll is swallowed here, which can leave the holiday
                // table partly filled until the next pass.
                e.printStackTrace();
                AppUtils.syncerror(mContext, e);
            }
        }
    }

    /**
     * Daily-throttled refresh of cost items; an empty table sends a ResetAck and forces the fetch
     * by resetting the timestamp to -1.
     */
    private void syncVociDiCosto() throws Exception {
        SharedPreferences vociCostoPrefs = mContext.getSharedPreferences("voceCostoSharePred", Context.MODE_PRIVATE);
        long vociCostoLastSync = vociCostoPrefs.getLong("voceCostoLastSync", -1);

        if (CommonMethods.isTableEmpty(mContext, VoceDiCosto.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.VOCI_COSTO, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
            // per forzare la sincronizza delle voci di costo
            vociCostoLastSync = -1;
        }

        if (vociCostoLastSync == -1 || (now - vociCostoLastSync >= day)) {

            Log.d(TAG, "iniziata sincronizzazione voci di costo");

            RESTResponse respVociCosto = RestServices.httpPOST(mContext, "api/UpdateVociCostoCat/GetVociCosto", null);
            if (!respVociCosto.isOk()) {
                respVociCosto.printCallData();
            } else {
                try {
                    List<VoceDiCosto> vociCostoList = JsonUtils.jsonToList(respVociCosto.response, VoceDiCosto.class);
                    // Unlike the checks in the other steps, there is no null test; a null list
                    // throws here and is handled by the catch below.
                    if (vociCostoList.size() > 0) {

                        //Cancello le vecchie voci di costo
                        VoceDiCosto.deleteAll(mContext);

                        for (VoceDiCosto voceCosto : vociCostoList) {
                            Result res = voceCosto.saveToDB(mContext);
                            if (!res.isOk()) {
                                throw new Exception("Fallito salvataggio voci di costo");
                            }
                        }

                        //Invio l'ack sync delle voci di costo
                        AckSync ack = new AckSync(AckSync.AckService.VOCI_COSTO, null);
                        RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                        if (!respAck.isOk()) {
                            respAck.printCallData();
                        } else {
                            // The timestamp is stored only after the acknowledgement succeeds, so
                            // a failed ack means another fetch on the next pass.
                            SharedPreferences.Editor editor = vociCostoPrefs.edit();
                            editor.putLong("voceCostoLastSync", System.currentTimeMillis());
                            editor.commit();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.syncerror(mContext, e);
                }
            }

        }
    }

    /**
     * Runs on every pass with no timestamp throttle; an empty table only adds a ResetAck before
     * the fetch.
     */
    private void syncVersioniProdotto() throws Exception {

        if (CommonMethods.isTableEmpty(mContext, VersioneProdotto.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.VERSIONE_PRODOTTO, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
        }

        Log.d(TAG, "iniziata sincronizzazione VERSIONI PRODOTTO");

        RESTResponse respVersioni = RestServices.httpPOST(mContext, "api/VersioneProdotto/GetVersioneProdotto", null);
        if (!respVersioni.isOk()) {
            respVersioni.printCallData();
        } else {
            try {
                List<VersioneProdotto> versioniList = JsonUtils.jsonToList(respVersioni.response, VersioneProdotto.class);
                if (versioniList.size() > 0) {

                    //Cancello tutte le versioni attuali
                    VersioneProdotto.deleteAllRows(mContext);

                    for (VersioneProdotto ver : versioniList) {
                        Result res = ver.saveToDB(mContext);
                        if (!res.isOk()) {
                            throw new Exception("Fallito salvataggio VERSIONI");
                        }
                    }

                    AckSync ack = new AckSync(AckSync.AckService.VERSIONE_PRODOTTO, null);
                    RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                    if (!respAck.isOk()) {
                        respAck.printCallData();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.syncerror(mContext, e);
            }
        }

    }

    /**
     * Daily-throttled refresh of product typologies, following the same steps as syncVociDiCosto
     * with its own preference file and key.
     */
    private void syncTipologieProdotto() throws Exception {

        SharedPreferences tipProdPrefs = mContext.getSharedPreferences("tipProdSharePred", Context.MODE_PRIVATE);
        long tipProdLastSync = tipProdPrefs.getLong("tipProdLastSync", -1);

        if (CommonMethods.isTableEmpty(mContext, TipologiaProdotto.class)) {
            AckSync resetAck = new AckSync(AckSync.AckService.TIPOLOGIA_PRODOTTO, null);
            RestServices.httpPOST(mContext, "api/TabletAckSync/ResetAck", resetAck);
            // per forzare la sincronizza delle tipologie
            tipProdLastSync = -1;
        }

        // Example: stored timestamp T and now = T + 30 h gives 108,000,000 ms, which is at least
        // 86,400,000, so the typologies are fetched again.
        if (tipProdLastSync == -1 || (now - tipProdLastSync >= day)) {
            Log.d(TAG, "iniziata sincronizzazione TIPOLOGIE PRODOTTO");

            RESTResponse respTipologie = RestServices.httpPOST(mContext, "api/TipologiaProdotto/GetTipologiaProdotto", null);
            if (!respTipologie.isOk()) {
                respTipologie.printCallData();
            } else {
                try {
                    List<TipologiaProdotto> tiplogieList = JsonUtils.jsonToList(respTipologie.response, TipologiaProdotto.class);
                    if (tiplogieList.size() > 0) {

                        //Cancella tutte le tipologie precendenti
                        TipologiaProdotto.deleteAllRows(mContext);

                        for (TipologiaProdotto tip : tiplogieList) {
                            Result res = tip.saveToDB(mContext);
                            if (!res.isOk()) {
                                throw new Exception("Fallito salvataggio TIPOLOGIE");
                            }
                        }

                        AckSync ack = new AckSync(AckSync.AckService.TIPOLOGIA_PRODOTTO, null);
                        RESTResponse respAck = RestServices.httpPOST(mContext, "api/TabletAckSync/SendAckSync", ack);
                        if (!respAck.isOk()) {
                            respAck.printCallData();
                        } else {
                            SharedPreferences.Editor editor = tipProdPrefs.edit();
                            editor.putLong("tipProdLastSync", System.currentTimeMillis());
                            editor.commit();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.syncerror(mContext, e);
                }
            }

        }
    }

    /**
     * Uploads each queued file; every failure is caught per file, so this method never aborts the
     * pass.
     */
    private void syncPdfSigned() {

        List<UploadQueue> fileToSendList = UploadQueue.getListOfFileToSend(mContext);
        for (UploadQueue uq : fileToSendList) {
            try {

                File fileToUpload = new File(uq.FileName);
                // A missing file is marked as not found and skipped without a network call.
                if (!fileToUpload.exists()) {
                    uq.setPdfNotFound(mContext);
                    continue;
                }

                AuthData authParams = RestUtil.getAuthData(mContext);
                // The username and the file's MD5 checksum are URL-encoded because they are placed
                // in the request path.
                String username = URLEncoder.encode(authParams.username, "UTF-8");
                String password = authParams.password;
                String companycode = authParams.companyId + "";
                String encmd5 = URLEncoder.encode(MD5Checksum.getMD5Checksum(fileToUpload.getAbsolutePath()), "UTF-8");

                // Path segments joined by "-": activity tracing number, file type name, company
                // id, username, password, checksum, and the document origin name when it is set.
                String uri = "api/FileUpload/UploadStreamFile/" + uq.Attivita_TN + "-" + uq.FileTypes.name() + "-" + companycode + "-" + username + "-" + password + "-" + encmd5;
                if (uq.DocumentFrom != null) {
                    uri += "-" + uq.DocumentFrom.name();
                }
                RESTResponse response = RestServices.httpPOSTsendFile(mContext, uri, fileToUpload);
                if (!response.isOk()) {
                    response.printCallData();
                    uq.setFirstSyncFailed(mContext);

                    // Thrown after the queue entry has already been marked failed, only so that
                    // the catch below logs the error; the loop then moves on to the next file.
                    throw new Exception("Fallito invio file locato a :" + uq.FileName);
                } else {
                    uq.setPdfUploaded(mContext);

                    // For files of type V, the voucher of the activity's subscription is also
                    // marked as synced.
                    if (uq.FileTypes == UploadQueue.FileType.V) {
                        Abbonamento.setSyncedVoucher(mContext, uq.Attivita_TN);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.syncerror(mContext, e);
            }
        }
    }

    /**
     * Shows a notification that new data has arrived; tapping it opens Launcher.
     */
    private static void notifyUpdate() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(ns);
        CharSequence tickerText = mContext.getString(R.string.notification_updateavailable_title);
        CharSequence contentTitle = mContext.getString(R.string.notification_updateavailable_title);
        CharSequence contentText = mContext.getString(R.string.notification_updateavailable_text);
        Notification notification = new Notification(R.drawable.icon2, tickerText, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Context context = mContext.getApplicationContext();
        Intent notificationIntent = new Intent(context, Launcher.class);
        // FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 and replaces
        // its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // The fixed id 1 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(1, notification);
    }
}
