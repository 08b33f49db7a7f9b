/*
 * Holds one agenda activity, a scheduled visit or first ignition with its customer, installer,
 * product, location and history data, in a single flat object that Jackson fills from JSON and
 * that saveToDB writes to an Android content provider as one row. saveToDB checks whether a row
 * with the tracing number already exists, then inserts or updates it. The static helpers then
 * drive the sync cycle on that row: setAttivitaToSendFromTN raises ToSend, getAttivitaToSend
 * collects the flagged rows, and setAttivitaSynced or setFirstSyncFailed records the outcome.
 * AttivitaContract supplies every URI, column name and the read projection that all these calls
 * share.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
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
import java.util.List;

public class Attivita implements CommonInterface {
    /**
     * The tracing number is the row key in both forms: JSON calls it TracingNumber, and the table
     * stores it in BaseColumns._ID. saveToDB and every static helper build the row URI from it
     * with uriById.
     */
    @JsonProperty("TracingNumber")
    public String _id;
    /**
     * Stored unchanged in the IdBackendLibretto column and read back under the same name.
     */
    @JsonProperty("IdBackendLibretto")
    public String IdBackendLibretto;

    /**
     * Serializes the whole object, management fields included, through JsonUtils. Any mapper
     * failure surfaces as the declared Exception.
     */
    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Saved as FULL-format text in the Attivita_Data_ProgrammazioneVisita column.
     * getAttivitaListInDateRange filters on that text.
     */
    @JsonProperty("Data_ProgrammazioneVisita")
    public Date Attivita_Data_ProgrammazioneVisita;
    /**
     * The start and end times are plain strings. saveToDB stores them as given, with no date
     * formatting, so their layout is whatever the JSON carried.
     */
    @JsonProperty("Ora_ProgrammazioneVisitaInizio")
    public String Attivita_Ora_ProgrammazioneVisitaInizio;
    @JsonProperty("Ora_ProgrammazioneVisitaFine")
    public String Attivita_Ora_ProgrammazioneVisitaFine;
    @JsonProperty("Apertura")
    public Date Attivita_Apertura;
    @JsonProperty("DifettoLamentato")
    public String Attivita_DifettoLamentato;
    @JsonProperty("TipoAbbonamento")
    public String Attivita_TipoAbbonamentoCorrente;
    @JsonProperty("ScadenzaAbbonamento")
    public Date Attivita_ScadenzaAbbonamentoCorrente;
    @JsonProperty("DataProssimoRichiamo")
    public Date Attivita_DataProssimoRichiamo;
    @JsonProperty("Note_Cliente")
    public String Attivita_Note_Cliente;
    @JsonProperty("noteApertura")
    public String Attivita_Note_Apertura;
    @JsonProperty("noteAggiuntive")
    public String Attivita_Note_Aggiuntive;
    /**
     * Jackson maps this from the StatoAttivita text by constant name. saveToDB stores name(), so a
     * null state makes saveToDB fail without writing anything.
     */
    @JsonProperty("StatoAttivita")
    public AttivitaStato Attivita_Stato;
    @JsonProperty("TipoAttivita")
    public AttivitaTipo Attivita_Tipo;
    @JsonProperty("Processata")
    public Boolean Attivita_Processata;
    @JsonProperty("EseguitoRichiamo")
    public Boolean Attivita_EseguitoRichiamo;
    /**
     * This value is not written by saveToDB and has no column in ALL_SELECTION, so it exists only
     * in the JSON form of the object.
     */
    @JsonProperty("DataOra_UltimaModifica")
    public Date Attivita_DataOra_UltimaModifica;

    // ********** Dati cliente **********

    @JsonProperty("Cliente_ID")
    public Integer Cliente_ID;
    /**
     * The Cliente_ fields map one to one onto Cliente_ columns with identical names.
     */
    @JsonProperty("Cliente_Cellulare")
    public String Cliente_Cellulare;
    @JsonProperty("Cliente_Codice")
    public String Cliente_Codice;
    @JsonProperty("Cliente_CodiceFiscale")
    public String Cliente_CodiceFiscale;
    @JsonProperty("Cliente_IdComuneCap")
    public String Cliente_IdComuneCap;
    @JsonProperty("Cliente_Email")
    public String Cliente_Email;
    @JsonProperty("Cliente_Indirizzo")
    public String Cliente_Indirizzo;
    @JsonProperty("Cliente_InQualitaDi")
    public String Cliente_InQualitaDi;
    @JsonProperty("Cliente_Interno")
    public String Cliente_Interno;
    @JsonProperty("Cliente_Localita")
    public String Cliente_Localita;
    @JsonProperty("Cliente_Nome_Cognome")
    public String Cliente_Nome_Cognome;
    @JsonProperty("Cliente_Note")
    public String Cliente_Note;
    @JsonProperty("Cliente_NumeroCivico")
    public String Cliente_NumeroCivico;
    @JsonProperty("Cliente_Piano")
    public String Cliente_Piano;
    @JsonProperty("Cliente_Scala")
    public String Cliente_Scala;
    @JsonProperty("Cliente_Telefono")
    public String Cliente_Telefono;
    @JsonProperty("Cliente_Telefono1")
    public String Cliente_Telefono1;
    @JsonProperty("Cliente_Zona")
    public String Cliente_Zona;
    @JsonProperty("Cliente_ZonaColore")
    public String Cliente_ZonaColore;


    /**
     * Palazzo and PIVA come later in the JSON layout but are saved and read like the other
     * customer fields.
     */
    @JsonProperty("Cliente_Palazzo")
    public String Cliente_Palazzo;
    @JsonProperty("Cliente_PIVA")
    public String Cliente_PIVA;

    /**
     * The JSON keys say OwnerResponsible while the columns use the Prop_Resp_ prefix. Both are
     * tied to these fields only through the annotations and the puts in saveToDB.
     */
    @JsonProperty("OwnerResponsible_Nome")
    public String Prop_Resp_Nome;
    @JsonProperty("OwnerResponsible_Cognome")
    public String Prop_Resp_Cognome;
    @JsonProperty("OwnerResponsible_CodiceFiscale")
    public String Prop_Resp_CodiceFiscale;

    // ********** Dati installatore **********
    @JsonProperty("Installatore_ID")
    public Integer Installatore_ID;
    @JsonProperty("Installatore_IdComuneCap")
    public String Installatore_IdComuneCap;
    @JsonProperty("Installatore_Email")
    public String Installatore_Email;
    @JsonProperty("Installatore_Indirizzo")
    public String Installatore_Indirizzo;
    @JsonProperty("Installatore_Nome_Cognome")
    public String Installatore_Nome_Cognome;
    @JsonProperty("Installatore_NumeroCivico")
    public String Installatore_NumeroCivico;
    @JsonProperty("Installatore_Telefono")
    public String Installatore_Telefono;
    /**
     * The JSON key and the column are both Installatore_Telefono1. ALL_SELECTION aliases that
     * column back to this field's name on reads.
     */
    @JsonProperty("Installatore_Telefono1")
    public String Installatore_Cellulare;

    // ********** Dati prodotto **********
    @JsonProperty("Prodotto_GaranziaTipo")
    public String Prodotto_GaranziaTipo;
    /**
     * The JSON key is Prodotto_GaranziaDataFine, but the column is Prodotto_GaranziaFine.
     */
    @JsonProperty("Prodotto_GaranziaDataFine")
    public Date Prodotto_GaranziaFine;
    /**
     * Filled from the JSON key Prodotto_Codice_Articolo and stored in the Prodotto_Modello column.
     */
    @JsonProperty("Prodotto_Codice_Articolo")
    public String Prodotto_Modello;
    @JsonProperty("Prodotto_Matricola")
    public String Prodotto_Matricola;
    @JsonProperty("Prodotto_Famiglia")
    public String Prodotto_Famiglia;
    @JsonProperty("Prodotto_Marchio")
    public String Prodotto_Marchio;
    @JsonProperty("Prodotto_Tipologia")
    public String Prodotto_Tipologia;
    @JsonProperty("Prodotto_Combustibile")
    public String Prodotto_Combustibile;
    @JsonProperty("Prodotto_BusinessUnit")
    public String Prodotto_BusinessUnit;
    @JsonProperty("Prodotto_Tiraggio")
    public String Prodotto_Tiraggio;
    @JsonProperty("Prodotto_DataAcquisto")
    public Date Prodotto_DataAcquisto;
    @JsonProperty("Prodotto_Data_Installazione")
    public Date Prodotto_Installazione;
    @JsonProperty("Prodotto_DataPrimaAccensione")
    public Date Prodotto_DataPrimaAccensione;
    @JsonProperty("Prodotto_FuoriNorma")
    public Boolean Prodotto_FuoriNorma;
    @JsonProperty("Prodotto_Riscaldamento")
    public Boolean Prodotto_Riscaldamento;
    @JsonProperty("Prodotto_AcquaSanitaria")
    public Boolean Prodotto_AcquaSanitaria;
    @JsonProperty("Prodotto_Versione")
    public String Prodotto_Versione;
    /**
     * The power values are nullable Floats. A null goes into the row as SQL NULL, not as zero.
     */
    @JsonProperty("Prodotto_PotenzaTermicaNominale_Focolare")
    public Float Prodotto_PotenzaTermicaNominale_Focolare;
    @JsonProperty("Prodotto_PotenzaTermicaNominale_Utile")
    public Float Prodotto_PotenzaTermicaNominale_Utile;

    // ********** Dati ubicazione **********
    public Attivita()
    {
    }

    /**
     * The location fields are filled from JSON and saved like the customer address, each to its
     * own Ubicazione_ column.
     */
    @JsonProperty("Ubicazione_Indirizzo")
    public String Ubicazione_Indirizzo;
    @JsonProperty("Ubicazione_NumeroCivico")
    public String Ubicazione_NumeroCivico;
    @JsonProperty("Ubicazione_IdComuneCap")
    public String Ubicazione_IdComuneCap;

    // ********** Dati parte storico **********
    @JsonProperty("DataUltimaManutenzione")
    public Date Storico_DataUltimaManutenzione;
    /**
     * The history dates use unprefixed JSON keys, such as DataUltimaAnalisiFumi, but
     * Storico_-prefixed columns. saveToDB formats them like every other date.
     */
    @JsonProperty("DataUltimaAnalisiFumi")
    public Date Storico_DataUltimaAnalisiFumi;
    @JsonProperty("DataUltimoIntervento")
    public Date Storico_DataUltimoIntervento;

    // ********** Dati di gestione **********
    public Boolean ToSend;
    public Boolean Synced;
    public Date LastSyncDate;
    public Date LastSaveDate;
    public Date CreationDate;
    public Boolean FirstSyncFailed;
    public Boolean Closed;

    /**
     * Performs an upsert keyed on _id. A query on uriById decides whether to insert or update, and
     * the returned Result carries the id marked as inserted or as updated. Any exception,
     * including one from a null enum or a provider failure, is printed and leaves the Result
     * unset, so callers learn of a failure only from that.
     */
    @Override
    public Result saveToDB(Context context) {
        // Declared outside the try so that the finally block can close it on every path.
        Cursor cursor = null;
        Result res = new Result();

        try {
            ContentValues args = new ContentValues();
            // One formatter serves every date column, so all stored dates share the FULL text
            // layout that the range query also uses for its arguments.
            SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);

            // The key column receives the tracing number string, which also becomes the last path
            // segment of the row URI.
            args.put(AttivitaContract._ID, _id);
            args.put(AttivitaContract.COLUMN_NAME_LIBRETTO_BACKEND_ID, IdBackendLibretto);
            // Each nullable Date follows this pattern: null becomes SQL NULL, and any other value
            // becomes FULL-format text. Without the check, sdf.format would throw on null.
            args.put(AttivitaContract.COLUMN_NAME_ATT_APERTURA, Attivita_Apertura != null ? sdf.format(Attivita_Apertura) : null);
            // The end-time string goes to the DATA_FINE column and the start time to DATA_INIZIO
            // on the next line. Both are copied raw.
            args.put(AttivitaContract.COLUMN_NAME_ATT_DATA_FINE, Attivita_Ora_ProgrammazioneVisitaFine);
            args.put(AttivitaContract.COLUMN_NAME_ATT_DATA_INIZIO, Attivita_Ora_ProgrammazioneVisitaInizio);
            // Only this column takes part in getAttivitaListInDateRange, so it must stay in the
            // same FULL format.
            args.put(AttivitaContract.COLUMN_NAME_ATT_DATA_INTERVENTO, Attivita_Data_ProgrammazioneVisita != null? sdf.format(Attivita_Data_ProgrammazioneVisita): null);
            args.put(AttivitaContract.COLUMN_NAME_ATT_DATAPROSSIMORICHIAMO, Attivita_DataProssimoRichiamo != null? sdf.format(Attivita_DataProssimoRichiamo): null);
            args.put(AttivitaContract.COLUMN_NAME_ATT_DIFETTOLAMENTATO, Attivita_DifettoLamentato);
            args.put(AttivitaContract.COLUMN_NAME_ATT_NOTECLIENTE, Attivita_Note_Cliente);
            args.put(AttivitaContract.COLUMN_NAME_ATT_NOTEAPERTURA, Attivita_Note_Apertura);
            args.put(AttivitaContract.COLUMN_NAME_ATT_NOTEAGGIUNTIVE, Attivita_Note_Aggiuntive);
            // Boolean values are put as Boolean objects. A null Boolean becomes SQL NULL rather
            // than false.
            args.put(AttivitaContract.COLUMN_NAME_ATT_PROCESSATA, Attivita_Processata);
            args.put(AttivitaContract.COLUMN_NAME_ATT_ABB_SCADENZA_CORRENTE, Attivita_ScadenzaAbbonamentoCorrente != null? sdf.format(Attivita_ScadenzaAbbonamentoCorrente): null);
            // name() throws on a null state or type, which jumps to the catch before the query
            // runs, so nothing is inserted or updated.
            args.put(AttivitaContract.COLUMN_NAME_ATT_STATO, Attivita_Stato.name());
            args.put(AttivitaContract.COLUMN_NAME_ATT_TIPO, Attivita_Tipo.name());
            args.put(AttivitaContract.COLUMN_NAME_ATT_ABB_TIPO_CORRENTE, Attivita_TipoAbbonamentoCorrente);
            args.put(AttivitaContract.COLUMN_NAME_ATT_ESEGUITO_RICHIAMO, Attivita_EseguitoRichiamo);


            // Cliente_ID is a nullable Integer and is stored as given.
            args.put(AttivitaContract.COLUMN_NAME_CUST_ID, Cliente_ID);
            args.put(AttivitaContract.COLUMN_NAME_CUST_CELLULARE, Cliente_Cellulare);
            args.put(AttivitaContract.COLUMN_NAME_CUST_CODICE, Cliente_Codice);
            args.put(AttivitaContract.COLUMN_NAME_CUST_CODICEFISCALE, Cliente_CodiceFiscale);
            args.put(AttivitaContract.COLUMN_NAME_CUST_COMUNECAP_ID, Cliente_IdComuneCap);
            args.put(AttivitaContract.COLUMN_NAME_CUST_EMAIL, Cliente_Email);
            args.put(AttivitaContract.COLUMN_NAME_CUST_INDIRIZZO, Cliente_Indirizzo);
            args.put(AttivitaContract.COLUMN_NAME_CUST_INQUALITADI, Cliente_InQualitaDi);
            args.put(AttivitaContract.COLUMN_NAME_CUST_INTERNO, Cliente_Interno);
            args.put(AttivitaContract.COLUMN_NAME_CUST_LOCALITA, Cliente_Localita);
            args.put(AttivitaContract.COLUMN_NAME_CUST_NOMECOGNOME, Cliente_Nome_Cognome);
            args.put(AttivitaContract.COLUMN_NAME_CUST_NOTE, Cliente_Note);
            args.put(AttivitaContract.COLUMN_NAME_CUST_NUMEROCIVICO, Cliente_NumeroCivico);
            args.put(AttivitaContract.COLUMN_NAME_CUST_PIANO, Cliente_Piano);
            args.put(AttivitaContract.COLUMN_NAME_CUST_SCALA, Cliente_Scala);
            args.put(AttivitaContract.COLUMN_NAME_CUST_TELEFONO, Cliente_Telefono);
            args.put(AttivitaContract.COLUMN_NAME_CUST_TELEFONO1, Cliente_Telefono1);
            args.put(AttivitaContract.COLUMN_NAME_CUST_ZONA, Cliente_Zona);
            args.put(AttivitaContract.COLUMN_NAME_CUST_ZONACOLORE, Cliente_ZonaColore);

            args.put(AttivitaContract.COLUMN_NAME_CUST_PALAZZO, Cliente_Palazzo);
            args.put(AttivitaContract.COLUMN_NAME_CUST_PIVA, Cliente_PIVA);

            args.put(AttivitaContract.COLUMN_NAME_PROP_RESP_NOME, Prop_Resp_Nome);
            args.put(AttivitaContract.COLUMN_NAME_PROP_RESP_COGNOME, Prop_Resp_Cognome);
            args.put(AttivitaContract.COLUMN_NAME_PROP_RESP_CODICEFISCALE, Prop_Resp_CodiceFiscale);

            // The installer block writes the cellular field into the Installatore_Telefono1 column
            // through COLUMN_NAME_INST_CELLULARE.
            args.put(AttivitaContract.COLUMN_NAME_INST_ID, Installatore_ID);
            args.put(AttivitaContract.COLUMN_NAME_INST_COMUNECAP_ID, Installatore_IdComuneCap);
            args.put(AttivitaContract.COLUMN_NAME_INST_EMAIL, Installatore_Email);
            args.put(AttivitaContract.COLUMN_NAME_INST_INDIRIZZO, Installatore_Indirizzo);
            args.put(AttivitaContract.COLUMN_NAME_INST_NOMECOGNOME, Installatore_Nome_Cognome);
            args.put(AttivitaContract.COLUMN_NAME_INST_NUMEROCIVICO, Installatore_NumeroCivico);
            args.put(AttivitaContract.COLUMN_NAME_INST_TELEFONO, Installatore_Telefono);
            args.put(AttivitaContract.COLUMN_NAME_INST_CELLULARE, Installatore_Cellulare);

            // The product block follows the same rules: dates are formatted when present, and
            // strings, Booleans and Floats are put as they are.
            args.put(AttivitaContract.COLUMN_NAME_PROD_GARANZIA_TIPO, Prodotto_GaranziaTipo);
            args.put(AttivitaContract.COLUMN_NAME_PROD_GARANZIA_FINE, Prodotto_GaranziaFine != null? sdf.format(Prodotto_GaranziaFine): null);
            args.put(AttivitaContract.COLUMN_NAME_PROD_MODELLO, Prodotto_Modello);
            args.put(AttivitaContract.COLUMN_NAME_PROD_MATRICOLA, Prodotto_Matricola);
            args.put(AttivitaContract.COLUMN_NAME_PROD_FAMIGLIA, Prodotto_Famiglia);
            args.put(AttivitaContract.COLUMN_NAME_PROD_MARCHIO, Prodotto_Marchio);
            args.put(AttivitaContract.COLUMN_NAME_PROD_TIPOLOGIA, Prodotto_Tipologia);
            args.put(AttivitaContract.COLUMN_NAME_PROD_COMBUSTIBILE, Prodotto_Combustibile);
            args.put(AttivitaContract.COLUMN_NAME_PROD_BUSINESS_UNIT, Prodotto_BusinessUnit);
            args.put(AttivitaContract.COLUMN_NAME_PROD_TIRAGGIO, Prodotto_Tiraggio);
            args.put(AttivitaContract.COLUMN_NAME_PROD_DATAACQUISTO, Prodotto_DataAcquisto != null? sdf.format(Prodotto_DataAcquisto): null);
            args.put(AttivitaContract.COLUMN_NAME_PROD_INSTALLAZIONE, Prodotto_Installazione != null? sdf.format(Prodotto_Installazione): null);
            args.put(AttivitaContract.COLUMN_NAME_PROD_DATAPRIMAACCENSIONE, Prodotto_DataPrimaAccensione != null? sdf.format(Prodotto_DataPrimaAccensione): null);
            args.put(AttivitaContract.COLUMN_NAME_PROD_FUORINORMA, Prodotto_FuoriNorma);
            args.put(AttivitaContract.COLUMN_NAME_PROD_RISCALDAMENTO, Prodotto_Riscaldamento);
            args.put(AttivitaContract.COLUMN_NAME_PROD_ACQUASANITARIA, Prodotto_AcquaSanitaria);
            args.put(AttivitaContract.COLUMN_NAME_PROD_VERSIONE, Prodotto_Versione);
            args.put(AttivitaContract.COLUMN_NAME_PROD_PTN_FOCOLARE, Prodotto_PotenzaTermicaNominale_Focolare);
            args.put(AttivitaContract.COLUMN_NAME_PROD_PTN_UTILE, Prodotto_PotenzaTermicaNominale_Utile);

            args.put(AttivitaContract.COLUMN_NAME_UBIC_INDIRIZZO, Ubicazione_Indirizzo);
            args.put(AttivitaContract.COLUMN_NAME_UBIC_NUMEROCIVICO, Ubicazione_NumeroCivico);
            args.put(AttivitaContract.COLUMN_NAME_UBIC_COMUNECAP_ID, Ubicazione_IdComuneCap);

            args.put(AttivitaContract.COLUMN_NAME_HIST_DATAULTIMAMANUTENZIONE, Storico_DataUltimaManutenzione != null? sdf.format(Storico_DataUltimaManutenzione): null);
            args.put(AttivitaContract.COLUMN_NAME_HIST_DATAULTIMAANALISIFUMI, Storico_DataUltimaAnalisiFumi != null? sdf.format(Storico_DataUltimaAnalisiFumi): null);
            args.put(AttivitaContract.COLUMN_NAME_HIST_DATAULTIMOINTERVENTO, Storico_DataUltimoIntervento != null? sdf.format(Storico_DataUltimoIntervento): null);

            // The field value is written on both paths. An update therefore replaces the stored
            // LastSyncDate with this object's value, even when that value is null.
            args.put(AttivitaContract.COLUMN_NAME_LAST_SYNC_DATE, LastSyncDate != null ? sdf.format(LastSyncDate) : null);

            // Insert when no row with this id exists yet, otherwise update it
            cursor = context.getContentResolver().query(AttivitaContract.uriById(_id), new String[]{AttivitaContract._ID}, null, null, null);

            // An empty cursor means no row has this id yet. Only the _ID column is projected
            // because only existence matters.
            if (!cursor.moveToNext()) {
                // CreationDate is stamped only on the insert path. DateFormat.format accepts the
                // Long from currentTimeMillis as epoch milliseconds.
                args.put(AttivitaContract.COLUMN_NAME_CREATION_DATE, sdf.format(System.currentTimeMillis()));

                // Rows are inserted through the collection URI. The _ID value in args gives the
                // row its tracing-number key.
                Uri uri = context.getContentResolver().insert(AttivitaContract.CONTENT_URI, args);
                // _id keeps the tracing number; a failed insert throws and ends in the catch below,
                // leaving the Result without an inserted id.
                if (uri != null)
                    res.setInserted(_id);
            } else {
                // LastSaveDate is stamped only on updates, so this method leaves it unset on a
                // freshly inserted row.
                args.put(AttivitaContract.COLUMN_NAME_LAST_SAVE_DATE, sdf.format(System.currentTimeMillis()));
                // The update is addressed by the row URI alone, with no selection. Only the keys
                // present in args are sent, so ToSend, Synced, FirstSyncFailed and Closed are not
                // part of this update.
                int rowsUp = context.getContentResolver().update(AttivitaContract.uriById(_id), args, null, null);
                // Zero updated rows leaves the Result unset, which callers see the same as a
                // failure.
                if (rowsUp > 0)
                    res.setUpdated(_id);
            }
        } catch (Exception e) {
            // The exception is printed and then swallowed, so execution falls through to return
            // the Result in whatever state it reached.
            e.printStackTrace();
        } finally {
            // The cursor is closed whether the method succeeded or threw.
            if (cursor != null) cursor.close();
        }

        return res;
    }

    /**
     * Loads one activity by tracing number with the full projection. Any exception is printed and
     * null is returned, so callers must treat null as "not loaded".
     */
    public static Attivita getAttivitaFromTracingNumber(Context ctx, String tn) {
        Attivita instance = null;
        try {
            // CommonMethods performs the read with ALL_SELECTION, whose column names match this
            // class's fields.
            instance = CommonMethods.getObjectByRowId(ctx, Attivita.class, tn, AttivitaContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Returns the activities whose visit date falls in the half-open range from fromDate inclusive
     * to toDate exclusive. The method uses no instance state, and any exception, including a null
     * bound that makes sdf.format throw, yields null instead of a list.
     */
    public List<Attivita> getAttivitaListInDateRange(Context ctx, Date fromDate, Date toDate) {
        List<Attivita> attivitaList = null;
        // The bounds must use the same FULL format that saveToDB uses for the visit date, because
        // the condition compares the stored text with these strings.
        SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);

        try {
            Class<Attivita> cls = Attivita.class;
            String[] SELECTION = AttivitaContract.ALL_SELECTION;
            // For example, fromDate set to midnight of one day and toDate to midnight of the next
            // selects that day's visits. A visit stored exactly at toDate is excluded by the
            // strict less-than.
            String selCondition = AttivitaContract.COLUMN_NAME_ATT_DATA_INTERVENTO + " >= ? AND " +
                                    AttivitaContract.COLUMN_NAME_ATT_DATA_INTERVENTO + " < ? ";
            // The bounds are bound as selection arguments in the order of the two placeholders:
            // first the lower bound, then the upper bound.
            String[] selArgs = new String[]{
                    sdf.format(fromDate),
                    sdf.format(toDate)};

            // The condition and arguments go to CommonMethods unchanged, together with the full
            // projection.
            attivitaList = CommonMethods.getObjectsListByConditions(ctx, cls, SELECTION, selCondition, selArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attivitaList;
    }

    /**
     * Applies whatever ContentValues the caller supplies to the row with this tracing number and
     * returns true when at least one row changed. Unlike the other helpers it has no try, so
     * provider exceptions reach the caller.
     */
    public static boolean updateAttivitaFromTN(Context ctx, String tracingNumer, ContentValues cv) {

        int rowsUp = ctx.getContentResolver().update(AttivitaContract.uriById(tracingNumer), cv, null, null);
        if(rowsUp > 0) return true;

        return false;
    }

    /**
     * Marks the row so that getAttivitaToSend picks it up. The method returns true only when the
     * update touched a row, and it returns false when no row has this id or when an exception was
     * printed.
     */
    public static boolean setAttivitaToSendFromTN(Context ctx, String tracingNumer) {
        boolean success = true;
        try {
            ContentValues cv = new ContentValues();
            // Only ToSend is changed, and Synced is left as it was. A row can therefore be both
            // synced and flagged to send until setAttivitaSynced runs.
            cv.put(AttivitaContract.COLUMN_NAME_TO_SEND, true);

            int rowsUp = ctx.getContentResolver().update(AttivitaContract.uriById(tracingNumer), cv, null, null);
            if(rowsUp > 0) return success;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached both after a zero-row update and after a caught exception.
        return false;
    }

    /**
     * Returns every row with ToSend set, read with the full projection. Errors from CommonMethods
     * are thrown to the caller rather than swallowed.
     */
    public static List<Attivita> getAttivitaToSend(Context ctx) throws Exception {
        List<Attivita> attivitaList;

        // The condition compares with the literal 1, so it relies on a stored true reading as 1.
        // No selection arguments are needed.
        attivitaList = CommonMethods.getObjectsListByConditions(
                ctx,
                Attivita.class,
                AttivitaContract.ALL_SELECTION,
                AttivitaContract.COLUMN_NAME_TO_SEND + " = 1",
                null);

        return attivitaList;
    }

    /**
     * Records a successful send by clearing ToSend, setting Synced, clearing FirstSyncFailed and
     * stamping LastSyncDate in a single update, so the row drops out of getAttivitaToSend. The
     * method returns true only when a row was updated.
     */
    public static boolean setAttivitaSynced(Context ctx, String tracingNumer) {
        boolean success = true;
        try {
            SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);

            ContentValues cv = new ContentValues();
            cv.put(AttivitaContract.COLUMN_NAME_TO_SEND, false);
            cv.put(AttivitaContract.COLUMN_NAME_SYNCED, true);
            cv.put(AttivitaContract.COLUMN_NAME_FIRST_SYNC_FAILED, false);
            // The stamp is the current time in FULL format, not this object's LastSyncDate field.
            cv.put(AttivitaContract.COLUMN_NAME_LAST_SYNC_DATE, sdf.format(System.currentTimeMillis()));

            // All four columns change in one update call, so the provider never receives a partial
            // set from this method.
            int rowsUp = ctx.getContentResolver().update(AttivitaContract.uriById(tracingNumer), cv, null, null);
            if(rowsUp > 0) return success;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets FirstSyncFailed and leaves ToSend and Synced untouched, so the row stays in
     * getAttivitaToSend until setAttivitaSynced clears it.
     */
    public static void setFirstSyncFailed(Context ctx, String tracingNumer) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(AttivitaContract.COLUMN_NAME_FIRST_SYNC_FAILED, true);

            // The update count is ignored, so an unknown tracing number passes silently, as do
            // printed exceptions.
            ctx.getContentResolver().update(AttivitaContract.uriById(tracingNumer), cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the Processata column. ToSend is not raised here, so this change alone does not
     * queue the row for getAttivitaToSend.
     */
    public static void setAttivitaProcessata(Context ctx, String tracingNumer) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(AttivitaContract.COLUMN_NAME_ATT_PROCESSATA, true);

            // As in setFirstSyncFailed, the caller gets no signal of whether a row was changed.
            ctx.getContentResolver().update(AttivitaContract.uriById(tracingNumer), cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * saveToDB stores the constant's name() text in Attivita_Tipo, and Jackson reads JSON by
     * constant name by default. Renaming a constant therefore changes both the stored text and the
     * accepted JSON value.
     */
    public enum AttivitaTipo {
        ACCENSIONE,
        INTERVENTO
    }

    /**
     * This is stored the same way as AttivitaTipo, as name() text in the Attivita_Stato column.
     */
    public enum AttivitaStato {
        PIANIFICATO,
        APERTO,
        FATTURATO,
        CONCLUSO
    }

    /**
     * Defines the provider addresses, MIME types, column names and read projection for the
     * Attivita table. Every URI here shares the com.ixrebex.vaillantagenda.provider.attivita
     * authority.
     */
    public static final class AttivitaContract implements BaseColumns {

        public static final int PATH_POSITION_ATTIVITA_BYID = 1;
        /**
         * Sorts by the tracing number column. _ID holds strings here, so the order follows the
         * stored text.
         */
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        public static final String TABLE_NAME = "Attivita";
        /**
         * The path equals the table name, so CONTENT_URI ends in /Attivita.
         */
        public static final String PATH_ATTIVITA = TABLE_NAME;
        /**
         * The trailing slash lets uriById and CONTENT_ID_URI_BASE append the id directly.
         */
        public static final String PATH_ATTIVITA_BYID = PATH_ATTIVITA + "/";
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA);
        /**
         * This base is the same prefix that uriById builds before appending an id.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_BYID);
        /**
         * The # at the end is the wildcard for the id segment in this pattern.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_BYID + "#");
        /**
         * These use Android's directory and item cursor base types, with a vendor subtype built
         * from the authority and the table name.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;

        /**
         * Each column constant holds the exact column name, and it matches the corresponding Java
         * field name except where the projection adds an alias.
         */
        public static final String COLUMN_NAME_SYNCED = "Synced";

        public static final String COLUMN_NAME_LIBRETTO_BACKEND_ID = "IdBackendLibretto";
        public static final String COLUMN_NAME_ATT_DATA_INTERVENTO = "Attivita_Data_ProgrammazioneVisita";
        public static final String COLUMN_NAME_ATT_DATA_INIZIO = "Attivita_Ora_ProgrammazioneVisitaInizio";
        public static final String COLUMN_NAME_ATT_DATA_FINE = "Attivita_Ora_ProgrammazioneVisitaFine";
        public static final String COLUMN_NAME_ATT_APERTURA = "Attivita_Apertura";
        public static final String COLUMN_NAME_ATT_DIFETTOLAMENTATO = "Attivita_DifettoLamentato";
        public static final String COLUMN_NAME_ATT_ABB_TIPO_CORRENTE = "Attivita_TipoAbbonamentoCorrente";
        public static final String COLUMN_NAME_ATT_ABB_SCADENZA_CORRENTE = "Attivita_ScadenzaAbbonamentoCorrente";
        public static final String COLUMN_NAME_ATT_DATAPROSSIMORICHIAMO = "Attivita_DataProssimoRichiamo";
        public static final String COLUMN_NAME_ATT_NOTECLIENTE = "Attivita_Note_Cliente";
        public static final String COLUMN_NAME_ATT_NOTEAPERTURA = "Attivita_Note_Apertura";
        public static final String COLUMN_NAME_ATT_NOTEAGGIUNTIVE = "Attivita_Note_Aggiuntive";
        public static final String COLUMN_NAME_ATT_TIPO = "Attivita_Tipo";
        public static final String COLUMN_NAME_ATT_STATO = "Attivita_Stato";
        /**
         * Processata is written as a Boolean by saveToDB and set to true by setAttivitaProcessata.
         */
        public static final String COLUMN_NAME_ATT_PROCESSATA =  "Attivita_Processata";
        public static final String COLUMN_NAME_ATT_ESEGUITO_RICHIAMO = "Attivita_EseguitoRichiamo";

        public static final String COLUMN_NAME_CUST_ID = "Cliente_ID";
        public static final String COLUMN_NAME_CUST_CODICE = "Cliente_Codice";
        public static final String COLUMN_NAME_CUST_ZONA = "Cliente_Zona";
        public static final String COLUMN_NAME_CUST_ZONACOLORE = "Cliente_ZonaColore";
        public static final String COLUMN_NAME_CUST_TELEFONO = "Cliente_Telefono";
        public static final String COLUMN_NAME_CUST_NOMECOGNOME = "Cliente_Nome_Cognome";
        public static final String COLUMN_NAME_CUST_TELEFONO1 = "Cliente_Telefono1";
        public static final String COLUMN_NAME_CUST_CELLULARE = "Cliente_Cellulare";
        public static final String COLUMN_NAME_CUST_EMAIL = "Cliente_Email";
        public static final String COLUMN_NAME_CUST_CODICEFISCALE = "Cliente_CodiceFiscale";
        public static final String COLUMN_NAME_CUST_PIVA = "Cliente_PIVA";
        public static final String COLUMN_NAME_CUST_INDIRIZZO = "Cliente_Indirizzo";
        public static final String COLUMN_NAME_CUST_NUMEROCIVICO = "Cliente_NumeroCivico";
        public static final String COLUMN_NAME_CUST_COMUNECAP_ID = "Cliente_IdComuneCap";
        public static final String COLUMN_NAME_CUST_LOCALITA = "Cliente_Localita";
        public static final String COLUMN_NAME_CUST_INQUALITADI = "Cliente_InQualitaDi";
        public static final String COLUMN_NAME_CUST_NOTE = "Cliente_Note";
        public static final String COLUMN_NAME_CUST_PALAZZO = "Cliente_Palazzo";
        public static final String COLUMN_NAME_CUST_PIANO = "Cliente_Piano";
        public static final String COLUMN_NAME_CUST_SCALA = "Cliente_Scala";
        public static final String COLUMN_NAME_CUST_INTERNO = "Cliente_Interno";

        public static final String COLUMN_NAME_PROP_RESP_NOME = "Prop_Resp_Nome";
        public static final String COLUMN_NAME_PROP_RESP_COGNOME = "Prop_Resp_Cognome";
        public static final String COLUMN_NAME_PROP_RESP_CODICEFISCALE = "Prop_Resp_CodiceFiscale";

        public static final String COLUMN_NAME_INST_ID = "Installatore_ID";
        public static final String COLUMN_NAME_INST_NOMECOGNOME = "Installatore_Nome_Cognome";
        public static final String COLUMN_NAME_INST_COMUNECAP_ID = "Installatore_IdComuneCap";
        public static final String COLUMN_NAME_INST_INDIRIZZO = "Installatore_Indirizzo";
        public static final String COLUMN_NAME_INST_NUMEROCIVICO = "Installatore_NumeroCivico";
        /**
         * Unlike its neighbours, this constant's name differs from its column text: the cellular
         * field lives in Installatore_Telefono1, which ALL_SELECTION aliases back to
         * Installatore_Cellulare.
         */
        public static final String COLUMN_NAME_INST_CELLULARE = "Installatore_Telefono1";
        public static final String COLUMN_NAME_INST_TELEFONO = "Installatore_Telefono";
        public static final String COLUMN_NAME_INST_EMAIL = "Installatore_Email";

        public static final String COLUMN_NAME_PROD_GARANZIA_TIPO = "Prodotto_GaranziaTipo";
        public static final String COLUMN_NAME_PROD_GARANZIA_FINE = "Prodotto_GaranziaFine";
        public static final String COLUMN_NAME_PROD_MODELLO = "Prodotto_Modello";
        public static final String COLUMN_NAME_PROD_MATRICOLA = "Prodotto_Matricola";
        public static final String COLUMN_NAME_PROD_FAMIGLIA = "Prodotto_Famiglia";
        public static final String COLUMN_NAME_PROD_MARCHIO = "Prodotto_Marchio";
        public static final String COLUMN_NAME_PROD_TIPOLOGIA = "Prodotto_Tipologia";
        public static final String COLUMN_NAME_PROD_COMBUSTIBILE = "Prodotto_Combustibile";
        public static final String COLUMN_NAME_PROD_BUSINESS_UNIT = "Prodotto_BusinessUnit";
        public static final String COLUMN_NAME_PROD_TIRAGGIO = "Prodotto_Tiraggio";
        public static final String COLUMN_NAME_PROD_DATAACQUISTO = "Prodotto_DataAcquisto";
        public static final String COLUMN_NAME_PROD_INSTALLAZIONE = "Prodotto_Installazione";
        public static final String COLUMN_NAME_PROD_DATAPRIMAACCENSIONE = "Prodotto_DataPrimaAccensione";
        public static final String COLUMN_NAME_PROD_FUORINORMA = "Prodotto_FuoriNorma";
        public static final String COLUMN_NAME_PROD_RISCALDAMENTO = "Prodotto_Riscaldamento";
        public static final String COLUMN_NAME_PROD_ACQUASANITARIA = "Prodotto_AcquaSanitaria";
        public static final String COLUMN_NAME_PROD_VERSIONE = "Prodotto_Versione";
        public static final String COLUMN_NAME_PROD_PTN_FOCOLARE = "Prodotto_PotenzaTermicaNominale_Focolare";
        public static final String COLUMN_NAME_PROD_PTN_UTILE = "Prodotto_PotenzaTermicaNominale_Utile";

        public static final String COLUMN_NAME_UBIC_INDIRIZZO = "Ubicazione_Indirizzo";
        public static final String COLUMN_NAME_UBIC_NUMEROCIVICO = "Ubicazione_NumeroCivico";
        public static final String COLUMN_NAME_UBIC_COMUNECAP_ID = "Ubicazione_IdComuneCap";

        public static final String COLUMN_NAME_HIST_DATAULTIMAMANUTENZIONE = "Storico_DataUltimaManutenzione";
        public static final String COLUMN_NAME_HIST_DATAULTIMAANALISIFUMI = "Storico_DataUltimaAnalisiFumi";
        public static final String COLUMN_NAME_HIST_DATAULTIMOINTERVENTO = "Storico_DataUltimoIntervento";

        /**
         * ToSend is the flag that getAttivitaToSend filters on with = 1. setAttivitaToSendFromTN
         * sets it, and setAttivitaSynced clears it.
         */
        public static final String COLUMN_NAME_TO_SEND = "ToSend";
        public static final String COLUMN_NAME_LAST_SYNC_DATE = "LastSyncDate";
        public static final String COLUMN_NAME_LAST_SAVE_DATE = "LastSaveDate";
        /**
         * CreationDate is written only on insert and LastSaveDate only on update, both by
         * saveToDB.
         */
        public static final String COLUMN_NAME_CREATION_DATE = "CreationDate";
        /**
         * FirstSyncFailed is set by setFirstSyncFailed and cleared by setAttivitaSynced.
         */
        public static final String COLUMN_NAME_FIRST_SYNC_FAILED = "FirstSyncFailed";
        /**
         * Closed is listed in the projection, but no method in this class writes it.
         */
        public static final String COLUMN_NAME_CLOSED = "Closed";



        /**
         * Projection for reads of a full Attivita. Column names equal the Java field names; the
         * installer mobile column "Installatore_Telefono1" is read under its field's name. A column
         * added to saveToDB must also be listed here to be part of reads that use this projection.
         */
        public static final String[] ALL_SELECTION = {
                _ID,
                COLUMN_NAME_LIBRETTO_BACKEND_ID,
                COLUMN_NAME_ATT_DATA_INTERVENTO,
                COLUMN_NAME_ATT_DATA_INIZIO,
                COLUMN_NAME_ATT_DATA_FINE,
                COLUMN_NAME_ATT_APERTURA,
                COLUMN_NAME_ATT_DIFETTOLAMENTATO,
                COLUMN_NAME_ATT_ABB_TIPO_CORRENTE,
                COLUMN_NAME_ATT_ABB_SCADENZA_CORRENTE,
                COLUMN_NAME_ATT_DATAPROSSIMORICHIAMO,
                COLUMN_NAME_ATT_NOTECLIENTE,
                COLUMN_NAME_ATT_NOTEAPERTURA,
                COLUMN_NAME_ATT_NOTEAGGIUNTIVE,
                COLUMN_NAME_ATT_STATO,
                COLUMN_NAME_ATT_TIPO,
                COLUMN_NAME_ATT_PROCESSATA,
                COLUMN_NAME_ATT_ESEGUITO_RICHIAMO,

                COLUMN_NAME_CUST_ID,
                COLUMN_NAME_CUST_CODICE,
                COLUMN_NAME_CUST_NOMECOGNOME,
                COLUMN_NAME_CUST_INDIRIZZO,
                COLUMN_NAME_CUST_NUMEROCIVICO,
                COLUMN_NAME_CUST_COMUNECAP_ID,
                COLUMN_NAME_CUST_LOCALITA,
                COLUMN_NAME_CUST_CODICEFISCALE,
                COLUMN_NAME_CUST_TELEFONO,
                COLUMN_NAME_CUST_TELEFONO1,
                COLUMN_NAME_CUST_CELLULARE,
                COLUMN_NAME_CUST_ZONA,
                COLUMN_NAME_CUST_ZONACOLORE,
                COLUMN_NAME_CUST_NOTE,
                COLUMN_NAME_CUST_PIANO,
                COLUMN_NAME_CUST_SCALA,
                COLUMN_NAME_CUST_INTERNO,
                COLUMN_NAME_CUST_INQUALITADI,
                COLUMN_NAME_CUST_EMAIL,
                COLUMN_NAME_CUST_PALAZZO,
                COLUMN_NAME_CUST_PIVA,

                COLUMN_NAME_PROP_RESP_NOME,
                COLUMN_NAME_PROP_RESP_COGNOME,
                COLUMN_NAME_PROP_RESP_CODICEFISCALE,

                COLUMN_NAME_INST_ID,
                COLUMN_NAME_INST_NOMECOGNOME,
                COLUMN_NAME_INST_INDIRIZZO,
                COLUMN_NAME_INST_NUMEROCIVICO,
                COLUMN_NAME_INST_COMUNECAP_ID,
                COLUMN_NAME_INST_TELEFONO,
                COLUMN_NAME_INST_CELLULARE + " AS Installatore_Cellulare",
                COLUMN_NAME_INST_EMAIL,

                COLUMN_NAME_PROD_GARANZIA_TIPO,
                COLUMN_NAME_PROD_GARANZIA_FINE,
                COLUMN_NAME_PROD_MARCHIO,
                COLUMN_NAME_PROD_FAMIGLIA,
                COLUMN_NAME_PROD_MODELLO,
                COLUMN_NAME_PROD_MATRICOLA,
                COLUMN_NAME_PROD_VERSIONE,
                COLUMN_NAME_PROD_TIPOLOGIA,
                COLUMN_NAME_PROD_COMBUSTIBILE,
                COLUMN_NAME_PROD_DATAACQUISTO,
                COLUMN_NAME_PROD_INSTALLAZIONE,
                COLUMN_NAME_PROD_DATAPRIMAACCENSIONE,
                COLUMN_NAME_PROD_FUORINORMA,
                COLUMN_NAME_PROD_RISCALDAMENTO,
                COLUMN_NAME_PROD_ACQUASANITARIA,
                COLUMN_NAME_PROD_PTN_FOCOLARE,
                COLUMN_NAME_PROD_PTN_UTILE,
                COLUMN_NAME_PROD_TIRAGGIO,
                COLUMN_NAME_PROD_BUSINESS_UNIT,

                COLUMN_NAME_UBIC_INDIRIZZO,
                COLUMN_NAME_UBIC_NUMEROCIVICO,
                COLUMN_NAME_UBIC_COMUNECAP_ID,

                COLUMN_NAME_HIST_DATAULTIMAMANUTENZIONE,
                COLUMN_NAME_HIST_DATAULTIMAANALISIFUMI,
                COLUMN_NAME_HIST_DATAULTIMOINTERVENTO,

                COLUMN_NAME_TO_SEND,
                COLUMN_NAME_SYNCED,
                COLUMN_NAME_LAST_SYNC_DATE,
                COLUMN_NAME_LAST_SAVE_DATE,
                COLUMN_NAME_FIRST_SYNC_FAILED,
                COLUMN_NAME_CLOSED,
                COLUMN_NAME_CREATION_DATE,
        };

        public static Uri uriById(String id) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_BYID + id);
        }

    }
}
