/*
 * Collects the local data to upload for activities and sends it as one JSON object per activity.
 * getListToSend asks Attivita for the activities pending upload and, for each one, adds its
 * subscription, executed, non-coded and recall activities by tracing number, plus the client
 * notices by client id. Pre-invoice rows are added only when DatiTecnico allows it.
 * buildActivityToSend fills just the activity and its subscription for one tracing number.
 */
package com.ixrebex.vaillantagenda.models.sync;

import android.content.Context;

import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class MainDataSync extends AuthData {

    @JsonProperty("activity")
    public Attivita attivita;

    @JsonProperty("abbonamento")
    public Abbonamento abbonamento;

    @JsonProperty("informative")
    public List<InformativaCliente> informativeList;

    @JsonProperty("attivitaEseguite")
    public List<AttivitaEseguite> attEseguiteList;

    @JsonProperty("attivitaNonCodificate")
    public List<AttivitaNonCodificate> attNonCodificateList;

    @JsonProperty("attivitaRichiamo")
    public List<AttivitaRichiamo> attRichiamoList;

    @JsonProperty("preFatture")
    public List<Preventivo> preFattura;

    /**
     * Each activity triggers five or six separate lookups, and any exception from a lookup stops
     * the whole build and reaches the caller. If no activity is pending, an empty list is
     * returned.
     */
    public static List<MainDataSync> getListToSend(Context ctx) throws Exception {
        List<MainDataSync> asdList = new ArrayList<>();
        List<Attivita> attToSyncList = Attivita.getAttivitaToSend(ctx);

        for (Attivita att : attToSyncList) {
            MainDataSync asd = new MainDataSync();

            // The activity's _id is used as the tracing number for every per-activity lookup
            // below.
            String tracingNumber = att._id;
            Integer idCliente = att.Cliente_ID;

            Abbonamento abb = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);

            // Notices are looked up by client id, so two pending activities for the same client
            // get the same notices.
            List<InformativaCliente> infoList = InformativaCliente.getInformativeForIdClienteToSync(ctx, idCliente);

            List<AttivitaEseguite> attEseList = AttivitaEseguite.getAttivitaEseguiteFromTN(ctx, tracingNumber);

            List<AttivitaNonCodificate> attNcList = AttivitaNonCodificate.getAttivitaNonCodFromTN(ctx, tracingNumber);

            List<AttivitaRichiamo> attRichList = AttivitaRichiamo.getAttivitaRichiamoFromTN(ctx, tracingNumber);

            // Stays null when pre-invoice sync is not allowed, so the "preFatture" property is
            // then sent without rows.
            List<Preventivo> preFattList = null;
            if (DatiTecnico.canSyncPreFatture(ctx)) {
                preFattList = Preventivo.getPrefatturaRigheForTN(ctx, tracingNumber);
            }
            asd.attivita = att;
            asd.abbonamento = abb;
            asd.informativeList = infoList;
            asd.attEseguiteList = attEseList;
            asd.attNonCodificateList = attNcList;
            asd.attRichiamoList = attRichList;
            asd.preFattura = preFattList;

            asdList.add(asd);
        }
        return asdList;
    }


    /**
     * Always returns an object, never null. When no activity matches the tracing number, attivita
     * and abbonamento stay null, and the list fields are null in every case.
     */
    public static MainDataSync buildActivityToSend(Context ctx, String tracingNumber) throws Exception {
        MainDataSync mds = new MainDataSync();
        Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, tracingNumber);

        if (att != null) {
            Abbonamento abb = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);
            mds.attivita = att;
            mds.abbonamento = abb;
        }
        return mds;
    }
}
