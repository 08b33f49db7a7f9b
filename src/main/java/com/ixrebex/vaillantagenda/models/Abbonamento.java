/*
 * Model of a subscription record, filled from JSON through Jackson property names and stored
 * through the attivita content provider. saveToDB copies every field into ContentValues and
 * formats the dates as FULL-pattern text. It then updates the row if its id already exists or
 * inserts it otherwise, and reports which one happened in a Result. getAbbonamentoFromTN loads a
 * row using an Attivita tracing number as its row id. setSyncedVoucher uses that lookup to mark a
 * signed voucher as synced. AbbonamentoContract supplies the URIs, MIME types, column names and
 * full projection these calls use.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Abbonamento implements CommonInterface {

    /**
     * Row key, which must be set before saveToDB. Lookups by Attivita tracing number use this same
     * key.
     */
    public String _id;

    @JsonProperty("ServiziAggiuntivi")
    public String ServiziAggiuntivi;
    @JsonProperty("TipoAbbonamento")
    public String Tipo;
    @JsonProperty("VersioneContratto")
    public Integer Versione;
    @JsonProperty("DataInizio")
    public Date DataInizio;
    @JsonProperty("DataFine")
    public Date DataFine;
    @JsonProperty("StatoAbbonamento")
    public Integer Stato;
    public Integer DurataMesi;
    @JsonProperty("Importo")
    public Float Importo;
    @JsonProperty("NumeroRichiami")
    public Integer NumeroRichiami;
    @JsonProperty("FrequenzaRichiami")
    public Integer FrequenzaRichiami;
    @JsonProperty("PrimoRichiamo")
    public Integer PrimoRichiamo;
    @JsonProperty("MesiEstensioneGaranzia")
    public Integer MesiEstensioneGaranzia;
    @JsonProperty("TipoAttivita")
    public String Attivita_Tipo;

    /**
     * Id classe voucher direttamente collegata all'abbonamento
     */
    public Integer Voucher_ID;
    /**
     * Id di sistema del cliente a cui appartiene l'abbonamento
     */
    public Integer ClienteProprietario;
    /**
     * True se l'abbonamento e' stato sincronizzato con il server
     */
    public Boolean VoucherSynced;
    /**
     * True se l'abbonamento ha il voucher firmato, False altrimenti
     */
    public Boolean VoucherSigned;
    /**
     * True se l'abbonamento e' stipulato come contratto
     */
    public Boolean ConctractSigned;

    public Integer PagamentoForma;
    public Integer NumeroRate;

    public Integer PagamentoLuogo;
    public Integer PagamentoModalita;
    public String Intestato_A;
    public String Stipulato_A;
    public String QuotaRate;
    public String CCBancario;
    public String CCPostale;
    public Integer AutorizzazionePrivacy;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();

        Cursor found = null;

        // Checked before the try, so a missing id reaches the caller as an IllegalStateException
        // instead of being swallowed by the catch below.
        if (this._id == null)
            throw new IllegalStateException("l'id dell'abbonamento non può essere nullo");

        try {
            ContentValues cv = new ContentValues();
            // Dates are stored as text in the DateUtils FULL format; a null date is stored as
            // null.
            SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);

            cv.put(AbbonamentoContract._ID, _id);
            cv.put(AbbonamentoContract.COLUMN_NAME_ATTIVITA_TIPO, Attivita_Tipo);
            cv.put(AbbonamentoContract.COLUMN_NAME_VOUCHER_ASSOCIATO_FK, Voucher_ID);
            cv.put(AbbonamentoContract.COLUMN_NAME_TIPO, Tipo);
            cv.put(AbbonamentoContract.COLUMN_NAME_VERSIONE, Versione);
            cv.put(AbbonamentoContract.COLUMN_NAME_STATO, Stato);
            cv.put(AbbonamentoContract.COLUMN_NAME_DATA_INIZIO, DataInizio != null ? sdf.format(DataInizio) : null);
            cv.put(AbbonamentoContract.COLUMN_NAME_DATA_FINE, DataFine != null ? sdf.format(DataFine) : null);
            cv.put(AbbonamentoContract.COLUMN_NAME_DURATA_MESI, DurataMesi);
            cv.put(AbbonamentoContract.COLUMN_NAME_NUMERO_RICHIAMI, NumeroRichiami);
            cv.put(AbbonamentoContract.COLUMN_NAME_FREQUENZA_RICHIAMI, FrequenzaRichiami);
            cv.put(AbbonamentoContract.COLUMN_NAME_PRIMO_RICHIAMO, PrimoRichiamo);
            cv.put(AbbonamentoContract.COLUMN_NAME_SERVIZI_AGGIUNTIVI, ServiziAggiuntivi);
            cv.put(AbbonamentoContract.COLUMN_NAME_IMPORTO, Importo);
            cv.put(AbbonamentoContract.COLUMN_NAME_MESI_ESTENS_GARANZIA, MesiEstensioneGaranzia);
            cv.put(AbbonamentoContract.COLUMN_NAME_PAGAMENTO_FORMA, PagamentoForma);
            cv.put(AbbonamentoContract.COLUMN_NAME_PAGAMENTO_LUOGO, PagamentoLuogo);
            cv.put(AbbonamentoContract.COLUMN_NAME_PAGAMENTO_MODALITA, PagamentoModalita);
            cv.put(AbbonamentoContract.COLUMN_NAME_INTESTATO_A, Intestato_A);
            cv.put(AbbonamentoContract.COLUMN_NAME_STIPULATO_A, Stipulato_A);
            cv.put(AbbonamentoContract.COLUMN_NAME_NUMERO_RATE, NumeroRate);
            cv.put(AbbonamentoContract.COLUMN_NAME_QUOTA_RATE, QuotaRate);
            cv.put(AbbonamentoContract.COLUMN_NAME_CLIENTE_PROPRIETARIO, ClienteProprietario);
            cv.put(AbbonamentoContract.COLUMN_NAME_CC_BANCARIO, CCBancario);
            cv.put(AbbonamentoContract.COLUMN_NAME_CC_POSTE, CCPostale);
            cv.put(AbbonamentoContract.COLUMN_NAME_PRIVACY, AutorizzazionePrivacy);
            // The three flags are written only when non-null. An update with a null flag therefore
            // leaves the stored value unchanged instead of clearing it.
            if (VoucherSynced != null)
                cv.put(AbbonamentoContract.COLUMN_NAME_VOUCHERSYNCED, VoucherSynced);
            if (ConctractSigned != null)
                cv.put(AbbonamentoContract.COLUMN_NAME_CONTRACTSIGNED, ConctractSigned);
            if (VoucherSigned != null)
                cv.put(AbbonamentoContract.COLUMN_NAME_VOUCHERSIGNED, VoucherSigned);

            // Only _ID is fetched; the existence of the row decides between update and insert.
            found = context.getContentResolver().query(AbbonamentoContract.uriById(_id),
                    new String[]{AbbonamentoContract._ID}, null, null, null);

            // The update goes through the by-id URI; the Result marks the id as updated only if at
            // least one row changed.
            if (found.moveToNext()) {
                int updatedRow = context.getContentResolver().update(AbbonamentoContract.uriById(_id), cv, null, null);
                if (updatedRow > 0)
                    res.setUpdated(_id);
            } else {
                // The Result marks the id as inserted only when the provider returns a non-null
                // URI.
                Uri lastInsertedRow = context.getContentResolver().insert(AbbonamentoContract.CONTENT_URI, cv);
                if (lastInsertedRow != null)
                    res.setInserted(_id);
            }
        } catch (Exception e) {
            // Failures are only logged. The Result is returned as built, with no setUpdated or
            // setInserted call from this run.
            e.printStackTrace();
        } finally {
            if (found != null)
                found.close();
        }

        return res;
    }

    /**
     * Uses attivita_TN as the row id with the full projection. An exception from the lookup is
     * logged, and null is returned.
     */
    public static Abbonamento getAbbonamentoFromTN(Context context, String attivita_TN) {
        Abbonamento abb = null;
        try {
            abb = CommonMethods.getObjectByRowId(context, Abbonamento.class, attivita_TN, AbbonamentoContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return abb;
    }

    /**
     * Boolean.TRUE.equals treats a null VoucherSigned as unsigned. When any check fails, nothing
     * is written.
     */
    public static void setSyncedVoucher(Context mContext, String attivita_TN) {
        Abbonamento abb = getAbbonamentoFromTN(mContext, attivita_TN);
        if (abb != null                     //Se l'abbonamento e' stato trovato
                && abb.Voucher_ID != null   //Se l'abbonamento era associato a un voucher
                && Boolean.TRUE.equals(abb.VoucherSigned)        //Se il voucher ha la firma
                ) {
            ContentValues cv = new ContentValues();
            cv.put(AbbonamentoContract.COLUMN_NAME_VOUCHERSYNCED, true);
            // Only VoucherSynced is in cv, so the update leaves every other column as it was.
            mContext.getContentResolver().update(AbbonamentoContract.uriById(attivita_TN), cv, null, null);
        }
    }

    /**
     * Provider paths, URIs, MIME types and column names for the Abbonamento table, shared by
     * saveToDB, the lookups and the provider.
     */
    public static final class AbbonamentoContract implements BaseColumns {
        public static final String PATH_ABBONAMENTO = "Abbonamento";

        /**
         * The trailing slash lets uriById append the id directly, e.g. uriById("42") gives the
         * base URI followed by "Abbonamento/42".
         */
        public static final String PATH_ABBONAMENTO_BYID = PATH_ABBONAMENTO + "/";
        /**
         * Position of the id among the path segments of a by-id URI: segment 0 is Abbonamento,
         * segment 1 is the id.
         */
        public static final int PATH_POSITION_ABBONAMENTO_BYID = 1;

        /**
         * Android cursor MIME types: "dir" for the whole table, "item" for a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Abbonamento]";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Abbonamento]";

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ABBONAMENTO);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ABBONAMENTO_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ABBONAMENTO_BYID + "#");

        /**
         * Plain concatenation with no encoding, so the id goes into the path exactly as given.
         */
        public static Uri uriById(String id) {
            return Uri.parse(CONTENT_ID_URI_BASE + id);
        }

        /**
         * The square brackets quote the identifier in SQLite.
         */
        public static final String TABLE_NAME = "[Abbonamento]";

        public static final String COLUMN_NAME_TIPO = "Tipo";
        public static final String COLUMN_NAME_VERSIONE = "Versione";
        public static final String COLUMN_NAME_STATO = "Stato";
        public static final String COLUMN_NAME_DATA_INIZIO = "DataInizio";
        public static final String COLUMN_NAME_DATA_FINE = "DataFine";
        public static final String COLUMN_NAME_DURATA_MESI = "DurataMesi";
        public static final String COLUMN_NAME_NUMERO_RICHIAMI = "NumeroRichiami";
        public static final String COLUMN_NAME_FREQUENZA_RICHIAMI = "FrequenzaRichiami";
        public static final String COLUMN_NAME_PRIMO_RICHIAMO = "PrimoRichiamo";
        public static final String COLUMN_NAME_MESI_ESTENS_GARANZIA = "MesiEstensioneGaranzia";
        public static final String COLUMN_NAME_SERVIZI_AGGIUNTIVI = "ServiziAggiuntivi";
        public static final String COLUMN_NAME_IMPORTO = "Importo";
        public static final String COLUMN_NAME_PAGAMENTO_FORMA = "PagamentoForma";
        public static final String COLUMN_NAME_PAGAMENTO_LUOGO = "PagamentoLuogo";
        public static final String COLUMN_NAME_PAGAMENTO_MODALITA = "PagamentoModalita";
        public static final String COLUMN_NAME_INTESTATO_A = "Intestato_A";
        public static final String COLUMN_NAME_STIPULATO_A = "Stipulato_A";
        public static final String COLUMN_NAME_NUMERO_RATE = "NumeroRate";
        public static final String COLUMN_NAME_QUOTA_RATE = "QuotaRate";
        public static final String COLUMN_NAME_CC_BANCARIO = "CCBancario";
        public static final String COLUMN_NAME_CC_POSTE = "CCPostale";
        public static final String COLUMN_NAME_VOUCHER_ASSOCIATO_FK = "Voucher_ID";
        public static final String COLUMN_NAME_CLIENTE_PROPRIETARIO = "ClienteProprietario";
        public static final String COLUMN_NAME_VOUCHERSYNCED = "VoucherSynced";
        public static final String COLUMN_NAME_CONTRACTSIGNED = "ConctractSigned";
        public static final String COLUMN_NAME_VOUCHERSIGNED = " VoucherSigned";
        public static final String COLUMN_NAME_PRIVACY = "AutorizzazionePrivacy";
        public static final String COLUMN_NAME_ATTIVITA_TIPO = "Attivita_Tipo";

        /**
         * Projection with the same 29 columns saveToDB writes, used by getAbbonamentoFromTN to
         * read a full object back.
         */
        public static final String[] ALL_SELECTION = {
                AbbonamentoContract._ID,
                AbbonamentoContract.COLUMN_NAME_ATTIVITA_TIPO,
                AbbonamentoContract.COLUMN_NAME_VOUCHER_ASSOCIATO_FK,
                AbbonamentoContract.COLUMN_NAME_TIPO,
                AbbonamentoContract.COLUMN_NAME_VERSIONE,
                AbbonamentoContract.COLUMN_NAME_STATO,
                AbbonamentoContract.COLUMN_NAME_DATA_INIZIO,
                AbbonamentoContract.COLUMN_NAME_DATA_FINE,
                AbbonamentoContract.COLUMN_NAME_DURATA_MESI,
                AbbonamentoContract.COLUMN_NAME_NUMERO_RICHIAMI,
                AbbonamentoContract.COLUMN_NAME_FREQUENZA_RICHIAMI,
                AbbonamentoContract.COLUMN_NAME_PRIMO_RICHIAMO,
                AbbonamentoContract.COLUMN_NAME_SERVIZI_AGGIUNTIVI,
                AbbonamentoContract.COLUMN_NAME_IMPORTO,
                AbbonamentoContract.COLUMN_NAME_MESI_ESTENS_GARANZIA,
                AbbonamentoContract.COLUMN_NAME_PAGAMENTO_FORMA,
                AbbonamentoContract.COLUMN_NAME_PAGAMENTO_LUOGO,
                AbbonamentoContract.COLUMN_NAME_PAGAMENTO_MODALITA,
                AbbonamentoContract.COLUMN_NAME_INTESTATO_A,
                AbbonamentoContract.COLUMN_NAME_STIPULATO_A,
                AbbonamentoContract.COLUMN_NAME_NUMERO_RATE,
                AbbonamentoContract.COLUMN_NAME_QUOTA_RATE,
                AbbonamentoContract.COLUMN_NAME_CLIENTE_PROPRIETARIO,
                AbbonamentoContract.COLUMN_NAME_CC_BANCARIO,
                AbbonamentoContract.COLUMN_NAME_CC_POSTE,
                AbbonamentoContract.COLUMN_NAME_PRIVACY,
                AbbonamentoContract.COLUMN_NAME_VOUCHERSYNCED,
                AbbonamentoContract.COLUMN_NAME_CONTRACTSIGNED,
                AbbonamentoContract.COLUMN_NAME_VOUCHERSIGNED,
        };

        /**
         * Default sort: ascending by row id.
         */
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";


    }
}
