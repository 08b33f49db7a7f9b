/*
 * Serves the agenda's SQLite tables to content resolvers. A static UriMatcher turns each path into
 * an integer code, and query, insert, delete, update and getType switch on that code to choose a
 * table name. Table names are written either plain or in SQLite square-bracket quoting. Reads go
 * through SQLiteQueryBuilder with a column map per table, while writes go straight to the database
 * from the DatabaseHelper kept in mDatabaseHelper, which onCreate sets before the platform routes
 * any other call. Inserts notify observers of the new row's URI, deletes and updates notify the
 * URI they were given, and query registers its cursor on its own URI so it hears those changes.
 * The product-description table is matched and typed, but only query serves it.
 */
package com.ixrebex.vaillantagenda.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrebex.vaillantagenda.db.DatabaseHelper;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AbbonamentoTipo;
import com.ixrebex.vaillantagenda.models.AbbonamentoVersione;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.VoucherAssociazione;

import java.util.HashMap;

/**
 * Content provider for the agenda tables. Each table has a list URI and a by-id URI, both under
 * the authority "com.ixrebex.vaillantagenda.provider.attivita". Every CRUD method rejects a URI
 * that does not match by throwing IllegalArgumentException.
 */
public class AttivitaContentProvider extends ContentProvider {

	/**
	 * Match codes come in pairs, a list code and a by-id code for each table. The values only need
	 * to be distinct from each other and from UriMatcher.NO_MATCH (-1); their numeric order
	 * carries no meaning, as the 15/16 pair placed between 6 and 7 shows.
	 */
	private static final int URIMATCH_ATTIVITA = 1;
	private static final int URIMATCH_ATTIVITA_BYID = 2;
	private static final int URIMATCH_ATTIVITA_RICHIAMO = 3;
	private static final int URIMATCH_ATTIVITA_RICHIAMO_BYID = 4;
	private static final int URIMATCH_ATTIVITA_ESEGUITE = 5;
	private static final int URIMATCH_ATTIVITA_ESEGUITE_BYID = 6;
    private static final int URIMATCH_ATTIVITA_RICAMBI = 15;
    private static final int URIMATCH_ATTIVITA_RICAMBI_BYID = 16;
	/**
	 * Note that codes 15 and 16 sit above this pair in the source, so a new table must take a
	 * value not used by any constant, not the next one after the previous line.
	 */
	private static final int URIMATCH_ATTIVITA_NON_CODIFICATE = 7;
	private static final int URIMATCH_ATTIVITA_NON_CODIFICATE_BYID = 8;
	private static final int URIMATCH_UPLOAD_QUEUE = 9;
	private static final int URIMATCH_UPLOAD_QUEUE_BYID = 10;
	private static final int URIMATCH_ABBONAMENTO = 11;
	private static final int URIMATCH_ABBONAMENTO_BYID = 12;
	private static final int URIMATCH_VOUCHER_ASSOCIAZIONE = 13;
	private static final int URIMATCH_VOUCHER_ASSOCIAZIONE_BYID = 14;
    /**
     * Codes 17 to 26 extend the same pairing; a new table needs a fresh pair here plus a branch in
     * every switch below, or its URIs fall into a default branch and throw.
     */
    private static final int URIMATCH_ABBONAMENTO_TIPO = 17;
    private static final int URIMATCH_ABBONAMENTO_TIPO_BYID = 18;
    private static final int URIMATCH_ABBONAMENTO_VERSIONE = 19;
    private static final int URIMATCH_ABBONAMENTO_VERSIONE_BYID = 20;
    private static final int URIMATCH_DATI_TECNICO = 21;
    private static final int URIMATCH_DATI_TECNICO_BYID = 22;
    private static final int URIMATCH_PRE_FATTURA = 23;
    private static final int URIMATCH_PRE_FATTURA_BYID = 24;
    /**
     * The product-description pair is registered and given MIME types, but insert, delete and
     * update throw for both codes, so these URIs are read-only.
     */
    private static final int URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA = 25;
    private static final int URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID = 26;
	
	/**
	 * Projection maps, one per table, map each column name a caller may ask for to the SQL
	 * expression that is selected. Every entry put below is an identity pair, so each map works as
	 * the list of allowed column names. With a map set, SQLiteQueryBuilder builds the column list
	 * from it: a null projection selects all of the map's values, and a requested name that is not
	 * a key is rejected rather than passed through.
	 */
	private static final HashMap<String, String> sAttivitaMap;
	private static final HashMap<String, String> sAttivitaRichiamoMap;
	private static final HashMap<String, String> sAttivitaEseguiteMap;
	private static final HashMap<String, String> sAttivitaNonCodificateMap;
	private static final HashMap<String, String> sUploadQueueMap;
	private static final HashMap<String, String> sAbbonamentoMap;
	private static final HashMap<String, String> sVoucherMap;
    /**
     * Used only by the Attivita_Ricambi branch of query; the other CRUD methods do not consult any
     * map.
     */
    private static final HashMap<String, String> sAttivitaRicambiMap;
    private static final HashMap<String, String> sAbbonamentoTipoMap;
    private static final HashMap<String, String> sAbbonamentoVerMap;
    private static final HashMap<String, String> sDatiTecnicoMap;
    /**
     * Column map for the [Pre_Fatture] table, applied on both the list and by-id query paths.
     */
    private static final HashMap<String, String> sPreFattureMap;
    /**
     * Column map for the read-only [DescrizioneProdottoAttivita] table; its lower-case keys must
     * be matched exactly by callers.
     */
    private static final HashMap<String, String> sDescrizioneProdottoAttivitaMap;

	/**
	 * Built once in the static block and only read afterwards, so every provider call shares the
	 * same path table.
	 */
	private static final UriMatcher sUriMatcher;
	
	/**
	 * Assigned in onCreate; every CRUD method dereferences it without a null check and opens its
	 * readable or writable database per call.
	 */
	private DatabaseHelper mDatabaseHelper;
	
	/**
	 * The maps are all created first, then the matcher is filled, then each map; the maps must
	 * exist before their put calls run, while the matcher and maps do not depend on each other.
	 */
	static
	{
		sAttivitaMap = new HashMap<String, String>();
		sAttivitaRichiamoMap = new HashMap<String, String>();
		sAttivitaEseguiteMap = new HashMap<String, String>();
		sAttivitaNonCodificateMap = new HashMap<String, String>();
		sUploadQueueMap = new HashMap<String, String>();
		sAbbonamentoMap = new HashMap<String,String>();
		sVoucherMap = new HashMap<String, String>();
        sAttivitaRicambiMap = new HashMap<String, String>();
        sAbbonamentoTipoMap = new HashMap<String, String>();
        sAbbonamentoVerMap = new HashMap<String, String>();
        sDatiTecnicoMap = new HashMap<String, String>();
        sPreFattureMap = new HashMap<String, String>();
        sDescrizioneProdottoAttivitaMap = new HashMap<String, String>();

		// NO_MATCH is the root code, so any path not added below makes match return -1, which no
		// case handles and which therefore reaches a default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita", URIMATCH_ATTIVITA);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita/*", URIMATCH_ATTIVITA_BYID);
		
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita_Richiamo", URIMATCH_ATTIVITA_RICHIAMO);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita_Richiamo/*", URIMATCH_ATTIVITA_RICHIAMO_BYID);
		
		// The by-id path starts with "AttivitaEseguita" while the list path is "AttivitaEseguite";
		// callers must use each spelling exactly as registered, e.g. .../AttivitaEseguita/7 to
		// reach one row.
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "AttivitaEseguite", URIMATCH_ATTIVITA_ESEGUITE);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "AttivitaEseguita/*", URIMATCH_ATTIVITA_ESEGUITE_BYID);

        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita_Ricambi", URIMATCH_ATTIVITA_RICAMBI);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Attivita_Ricambi/*", URIMATCH_ATTIVITA_RICAMBI_BYID);
		
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "AttivitaNonCodificate", URIMATCH_ATTIVITA_NON_CODIFICATE);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "AttivitaNonCodificata/*", URIMATCH_ATTIVITA_NON_CODIFICATE_BYID);	
		
		// Paths are matched case-sensitively as written; the table behind "Abbonamento" is the
		// bracketed [Abbonamento] in the CRUD methods.
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Abbonamento", URIMATCH_ABBONAMENTO);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "Abbonamento/*", URIMATCH_ABBONAMENTO_BYID);
			
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "UploadQueue", URIMATCH_UPLOAD_QUEUE);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "UploadQueue/*", URIMATCH_UPLOAD_QUEUE_BYID);
		
		// The path equals the table name used in the CRUD methods, "associazioni_voucher", with no
		// bracket quoting.
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "associazioni_voucher", URIMATCH_VOUCHER_ASSOCIAZIONE);
		sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "associazioni_voucher/*", URIMATCH_VOUCHER_ASSOCIAZIONE_BYID);

        // These lower-case paths map to differently named tables: "tipiabbonamento" to
        // [Tipi_Abbonamento], "versioniabbonamento" to [Versioni_Abbonamento], "datitecnico" to
        // Dati_Tecnico.
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "tipiabbonamento", URIMATCH_ABBONAMENTO_TIPO);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "tipiabbonamento/*", URIMATCH_ABBONAMENTO_TIPO_BYID);

        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "versioniabbonamento", URIMATCH_ABBONAMENTO_VERSIONE);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "versioniabbonamento/*", URIMATCH_ABBONAMENTO_VERSIONE_BYID);

        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "datitecnico", URIMATCH_DATI_TECNICO);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "datitecnico/*", URIMATCH_DATI_TECNICO_BYID);

        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "PreFatture", URIMATCH_PRE_FATTURA);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "PreFattura/*", URIMATCH_PRE_FATTURA_BYID);

        // The path is spelled "DescrioneProdottoAttivita" for both patterns, and a caller's URI
        // must use that spelling to match.
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "DescrioneProdottoAttivita", URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attivita", "DescrioneProdottoAttivita/*", URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID);


		// Only these keys may appear in a projection on Attivita URIs; a column added to the table
		// must also be added here before a query can name it, and a null projection picks up
		// everything listed.
		sAttivitaMap.put("_id", "_id");
		sAttivitaMap.put("IdBackendLibretto", "IdBackendLibretto");
		sAttivitaMap.put("Attivita_Data_ProgrammazioneVisita", "Attivita_Data_ProgrammazioneVisita");
		sAttivitaMap.put("Attivita_Ora_ProgrammazioneVisitaInizio", "Attivita_Ora_ProgrammazioneVisitaInizio");
		sAttivitaMap.put("Attivita_Ora_ProgrammazioneVisitaFine", "Attivita_Ora_ProgrammazioneVisitaFine");
		sAttivitaMap.put("Attivita_Apertura", "Attivita_Apertura");
		sAttivitaMap.put("Attivita_DifettoLamentato", "Attivita_DifettoLamentato");
		sAttivitaMap.put("Attivita_TipoAbbonamentoCorrente", "Attivita_TipoAbbonamentoCorrente");
		sAttivitaMap.put("Attivita_ScadenzaAbbonamentoCorrente", "Attivita_ScadenzaAbbonamentoCorrente");
		sAttivitaMap.put("Attivita_DataProssimoRichiamo", "Attivita_DataProssimoRichiamo");
		sAttivitaMap.put("Attivita_Note_Cliente", "Attivita_Note_Cliente");
		sAttivitaMap.put("Attivita_Note_Apertura", "Attivita_Note_Apertura");
		sAttivitaMap.put("Attivita_Note_Aggiuntive", "Attivita_Note_Aggiuntive");
		sAttivitaMap.put("Attivita_Stato", "Attivita_Stato");
		sAttivitaMap.put("Attivita_Tipo", "Attivita_Tipo");
		sAttivitaMap.put("Attivita_Processata", "Attivita_Processata");
		sAttivitaMap.put("Attivita_EseguitoRichiamo", "Attivita_EseguitoRichiamo");
		sAttivitaMap.put("Cliente_ID", "Cliente_ID");
		sAttivitaMap.put("Cliente_Codice", "Cliente_Codice");
		sAttivitaMap.put("Cliente_Nome_Cognome", "Cliente_Nome_Cognome");
		sAttivitaMap.put("Cliente_Indirizzo", "Cliente_Indirizzo");
		sAttivitaMap.put("Cliente_NumeroCivico", "Cliente_NumeroCivico");
		sAttivitaMap.put("Cliente_IdComuneCap", "Cliente_IdComuneCap");
		sAttivitaMap.put("Cliente_Localita", "Cliente_Localita");
		sAttivitaMap.put("Cliente_CodiceFiscale", "Cliente_CodiceFiscale");
		sAttivitaMap.put("Cliente_Telefono", "Cliente_Telefono");
		sAttivitaMap.put("Cliente_Telefono1", "Cliente_Telefono1");
		sAttivitaMap.put("Cliente_Cellulare", "Cliente_Cellulare");
		sAttivitaMap.put("Cliente_Zona", "Cliente_Zona");
		sAttivitaMap.put("Cliente_ZonaColore", "Cliente_ZonaColore");
		sAttivitaMap.put("Cliente_Note", "Cliente_Note");
        sAttivitaMap.put("Cliente_Piano", "Cliente_Piano");
        sAttivitaMap.put("Cliente_Scala", "Cliente_Scala");
        sAttivitaMap.put("Cliente_Interno", "Cliente_Interno");
        sAttivitaMap.put("Cliente_InQualitaDi", "Cliente_InQualitaDi");
        sAttivitaMap.put("Cliente_Email", "Cliente_Email");
        sAttivitaMap.put("Cliente_Palazzo", "Cliente_Palazzo");
        sAttivitaMap.put("Cliente_PIVA", "Cliente_PIVA");
		sAttivitaMap.put("Prop_Resp_Nome", "Prop_Resp_Nome");
		sAttivitaMap.put("Prop_Resp_Cognome", "Prop_Resp_Cognome");
		sAttivitaMap.put("Prop_Resp_CodiceFiscale", "Prop_Resp_CodiceFiscale");
		sAttivitaMap.put("Installatore_ID", "Installatore_ID");
        sAttivitaMap.put("Installatore_Nome_Cognome", "Installatore_Nome_Cognome");
		sAttivitaMap.put("Installatore_Indirizzo", "Installatore_Indirizzo");
		sAttivitaMap.put("Installatore_NumeroCivico", "Installatore_NumeroCivico");
		sAttivitaMap.put("Installatore_IdComuneCap", "Installatore_IdComuneCap");
		sAttivitaMap.put("Installatore_Telefono", "Installatore_Telefono");
		sAttivitaMap.put("Installatore_Telefono1", "Installatore_Telefono1");
		sAttivitaMap.put("Installatore_Email", "Installatore_Email");
		sAttivitaMap.put("Ubicazione_NumeroCivico", "Ubicazione_NumeroCivico");
		sAttivitaMap.put("Ubicazione_Indirizzo", "Ubicazione_Indirizzo");
		sAttivitaMap.put("Ubicazione_IdComuneCap", "Ubicazione_IdComuneCap");
		sAttivitaMap.put("Prodotto_GaranziaFine", "Prodotto_GaranziaFine");
		sAttivitaMap.put("Prodotto_GaranziaTipo", "Prodotto_GaranziaTipo");
		sAttivitaMap.put("Prodotto_Marchio", "Prodotto_Marchio");
		sAttivitaMap.put("Prodotto_Famiglia", "Prodotto_Famiglia");
		sAttivitaMap.put("Prodotto_Modello", "Prodotto_Modello");
		sAttivitaMap.put("Prodotto_Matricola", "Prodotto_Matricola");
		sAttivitaMap.put("Prodotto_Versione", "Prodotto_Versione");
		sAttivitaMap.put("Prodotto_Tipologia", "Prodotto_Tipologia");
		sAttivitaMap.put("Prodotto_Combustibile", "Prodotto_Combustibile");
		sAttivitaMap.put("Prodotto_DataAcquisto", "Prodotto_DataAcquisto");
		sAttivitaMap.put("Prodotto_Installazione", "Prodotto_Installazione");
		sAttivitaMap.put("Prodotto_DataPrimaAccensione", "Prodotto_DataPrimaAccensione");
		sAttivitaMap.put("Prodotto_FuoriNorma", "Prodotto_FuoriNorma");
		sAttivitaMap.put("Prodotto_Riscaldamento", "Prodotto_Riscaldamento");
		sAttivitaMap.put("Prodotto_AcquaSanitaria", "Prodotto_AcquaSanitaria");
		sAttivitaMap.put("Prodotto_PotenzaTermicaNominale_Focolare", "Prodotto_PotenzaTermicaNominale_Focolare");
		sAttivitaMap.put("Prodotto_PotenzaTermicaNominale_Utile", "Prodotto_PotenzaTermicaNominale_Utile");
		sAttivitaMap.put("Prodotto_Tiraggio", "Prodotto_Tiraggio");
		sAttivitaMap.put("Prodotto_BusinessUnit", "Prodotto_BusinessUnit");
		sAttivitaMap.put("Storico_DataUltimaManutenzione", "Storico_DataUltimaManutenzione");
		sAttivitaMap.put("Storico_DataUltimaAnalisiFumi", "Storico_DataUltimaAnalisiFumi");
		sAttivitaMap.put("Storico_DataUltimoIntervento", "Storico_DataUltimoIntervento");
		sAttivitaMap.put("ToSend", "ToSend");
		sAttivitaMap.put("Synced", "Synced");
		sAttivitaMap.put("LastSyncDate", "LastSyncDate");
		sAttivitaMap.put("LastSaveDate", "LastSaveDate");
		sAttivitaMap.put("FirstSyncFailed", "FirstSyncFailed");
		sAttivitaMap.put("Closed", "Closed");
        sAttivitaMap.put("CreationDate", "CreationDate");
		
		// Columns reachable for [Attivita_Richiamo]; Attivita_ID is the column callers can filter
		// on to get the rows of one activity through a selection.
		sAttivitaRichiamoMap.put("_id", "_id");
		sAttivitaRichiamoMap.put("DescrizioneAttivita", "DescrizioneAttivita");
		sAttivitaRichiamoMap.put("TipoAttivita", "TipoAttivita");
		sAttivitaRichiamoMap.put("Attivita_ID", "Attivita_ID");
		
		// Columns for [Attivita_Eseguite]; this map and the two that follow share names such as
		// DescrizioneAttivita and Quantita, but each map applies only to its own table's query.
		sAttivitaEseguiteMap.put("_id", "_id");
		sAttivitaEseguiteMap.put("CodiceAttivita", "CodiceAttivita");
		sAttivitaEseguiteMap.put("DescrizioneAttivita", "DescrizioneAttivita");
		sAttivitaEseguiteMap.put("Attivita_ID", "Attivita_ID");
		sAttivitaEseguiteMap.put("Quantita", "Quantita");
		sAttivitaEseguiteMap.put("TipoListino", "TipoListino");
		
		// Columns for [Attivita_Ricambi]; rows here carry AttivitaEseguita_ID rather than
		// Attivita_ID, so filtering by activity takes a selection on that column.
		sAttivitaRicambiMap.put("_id", "_id");
        sAttivitaRicambiMap.put("AttivitaEseguita_ID", "AttivitaEseguita_ID");
        sAttivitaRicambiMap.put("MotivoSostituzione", "MotivoSostituzione");
        sAttivitaRicambiMap.put("Quantita", "Quantita");
        sAttivitaRicambiMap.put("CodiceRicambio", "CodiceRicambio");
        sAttivitaRicambiMap.put("DescrizioneRicambio", "DescrizioneRicambio");
        sAttivitaRicambiMap.put("IdMotivoSostituzione", "IdMotivoSostituzione");
		
		// Columns for [Attivita_Non_Codificate].
		sAttivitaNonCodificateMap.put("_id", "_id");
		sAttivitaNonCodificateMap.put("DescrizioneAttivita", "DescrizioneAttivita");
		sAttivitaNonCodificateMap.put("Attivita_ID", "Attivita_ID");
		sAttivitaNonCodificateMap.put("Quantita", "Quantita");
				
		// Columns for the UploadQueue table; its date column is keyed "CreateDate", unlike
		// "CreationDate" in the Attivita map, and projections must use the exact key.
		sUploadQueueMap.put("_id", "_id");
		sUploadQueueMap.put("Attivita_TN", "Attivita_TN");
		sUploadQueueMap.put("FileName", "FileName");
		sUploadQueueMap.put("FileTypes", "FileTypes");
		sUploadQueueMap.put("ToSend", "ToSend");
		sUploadQueueMap.put("Uploaded", "Uploaded");
		sUploadQueueMap.put("UploadDate", "UploadDate");
		sUploadQueueMap.put("FirstSyncFailed", "FirstSyncFailed");
		sUploadQueueMap.put("FileNotFound", "FileNotFound");
		sUploadQueueMap.put("DocumentFrom", "DocumentFrom");
        sUploadQueueMap.put("CreateDate", "CreateDate");

		
		// Columns for [Abbonamento]; keys are matched as exact strings, so a projection must
		// repeat each key character for character.
		sAbbonamentoMap.put("_id", "_id");
		sAbbonamentoMap.put("Voucher_ID", "Voucher_ID");
		sAbbonamentoMap.put("Attivita_Tipo", "Attivita_Tipo");
		sAbbonamentoMap.put("Tipo", "Tipo");
		sAbbonamentoMap.put("Versione", "Versione");
		sAbbonamentoMap.put("Stato", "Stato");
        sAbbonamentoMap.put("DataInizio", "DataInizio");
        sAbbonamentoMap.put("DataFine", "DataFine");
		sAbbonamentoMap.put("DurataMesi", "DurataMesi");
		sAbbonamentoMap.put("NumeroRichiami", "NumeroRichiami");
		sAbbonamentoMap.put("FrequenzaRichiami", "FrequenzaRichiami");
		sAbbonamentoMap.put("PrimoRichiamo", "PrimoRichiamo");
		sAbbonamentoMap.put("ServiziAggiuntivi", "ServiziAggiuntivi");
		sAbbonamentoMap.put("Importo", "Importo");
		sAbbonamentoMap.put("MesiEstensioneGaranzia", "MesiEstensioneGaranzia");
		sAbbonamentoMap.put("PagamentoForma", "PagamentoForma");
		sAbbonamentoMap.put("PagamentoLuogo", "PagamentoLuogo");
		sAbbonamentoMap.put("PagamentoModalita", "PagamentoModalita");
		sAbbonamentoMap.put("Intestato_A", "Intestato_A");
		sAbbonamentoMap.put("Stipulato_A", "Stipulato_A");
		sAbbonamentoMap.put("NumeroRate", "NumeroRate");
		sAbbonamentoMap.put("QuotaRate", "QuotaRate");
		sAbbonamentoMap.put("ClienteProprietario", "ClienteProprietario");
		sAbbonamentoMap.put("CCBancario", "CCBancario");
		sAbbonamentoMap.put("CCPostale", "CCPostale");
		sAbbonamentoMap.put("AutorizzazionePrivacy", "AutorizzazionePrivacy");
		sAbbonamentoMap.put("VoucherSynced", "VoucherSynced");
        sAbbonamentoMap.put("ConctractSigned", "ConctractSigned");
        // This key begins with a space, so a projection naming "VoucherSigned" without it is not
        // found in the map; a null projection still selects the value as stored here.
        sAbbonamentoMap.put(" VoucherSigned", " VoucherSigned");
		
		// Columns for associazioni_voucher, all lower-case apart from _id.
		sVoucherMap.put("_id", "_id");
		sVoucherMap.put("matricola", "matricola");
		sVoucherMap.put("voucher", "voucher");
		sVoucherMap.put("mesiEst", "mesiEst");
		sVoucherMap.put("seriale", "seriale");

        // The two subscription lookup tables expose only _id plus their name columns (and Marchio
        // for types).
        sAbbonamentoTipoMap.put("_id", "_id");
        sAbbonamentoTipoMap.put("Marchio", "Marchio");
        sAbbonamentoTipoMap.put("Nome", "Nome");

        sAbbonamentoVerMap.put("_id", "_id");
        sAbbonamentoVerMap.put("Nome", "Nome");

        // Columns for Dati_Tecnico; each is selected as stored, with no conversion applied by the
        // provider.
        sDatiTecnicoMap.put("_id", "_id");
        sDatiTecnicoMap.put("denominazione", "denominazione");
        sDatiTecnicoMap.put("abilitatoTablet", "abilitatoTablet");
        sDatiTecnicoMap.put("abilitatoOrdini", "abilitatoOrdini");
        sDatiTecnicoMap.put("canMoveAttivita", "canMoveAttivita");
        sDatiTecnicoMap.put("canCopyAttivita", "canCopyAttivita");
        sDatiTecnicoMap.put("canShrinkAttivita", "canShrinkAttivita");
        sDatiTecnicoMap.put("canSeeWeeklyAgenda", "canSeeWeeklyAgenda");
        sDatiTecnicoMap.put("canDeleteAttivita", "canDeleteAttivita");
        sDatiTecnicoMap.put("canSyncPreFatture", "canSyncPreFatture");
        sDatiTecnicoMap.put("canPlanForOthers", "canPlanForOthers");

        // Columns for [Pre_Fatture]; Attivita_ID is the column to filter on when reading the lines
        // of one activity.
        sPreFattureMap.put("_id", "_id");
        sPreFattureMap.put("Attivita_ID", "Attivita_ID");
        sPreFattureMap.put("Iva", "Iva");
        sPreFattureMap.put("PrezzoUnitario", "PrezzoUnitario");
        sPreFattureMap.put("Quantita", "Quantita");
        sPreFattureMap.put("Codice", "Codice");
        sPreFattureMap.put("Descrizione", "Descrizione");
        sPreFattureMap.put("Data", "Data");
        sPreFattureMap.put("CodiceTipo", "CodiceTipo");
        sPreFattureMap.put("QuantitaMin", "QuantitaMin");
        sPreFattureMap.put("TipoImporto", "TipoImporto");

        // Columns for [DescrizioneProdottoAttivita]; famiglia doubles as the default sort column
        // in query.
        sDescrizioneProdottoAttivitaMap.put("_id", "_id");
        sDescrizioneProdottoAttivitaMap.put("dataProgrammazioneVisita", "dataProgrammazioneVisita");
        sDescrizioneProdottoAttivitaMap.put("oraProgrammazioneVisitaInizio", "oraProgrammazioneVisitaInizio");
        sDescrizioneProdottoAttivitaMap.put("oraProgrammazioneVisitaFine", "oraProgrammazioneVisitaFine");
        sDescrizioneProdottoAttivitaMap.put("matricola", "matricola");
        sDescrizioneProdottoAttivitaMap.put("modello", "modello");
        sDescrizioneProdottoAttivitaMap.put("marchio", "marchio");
        sDescrizioneProdottoAttivitaMap.put("famiglia", "famiglia");
        sDescrizioneProdottoAttivitaMap.put("closed", "closed");
	}
	
	/**
	 * Returns true to tell the platform the provider loaded; no database is opened here, since the
	 * CRUD methods open one lazily through the helper on each call.
	 */
	@Override
	public boolean onCreate() {
		mDatabaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Returns a directory MIME type for list URIs and an item type for by-id URIs, each built from
	 * the authority plus a table tag that sometimes keeps the square brackets of the SQL name.
	 */
	@Override
	public String getType(Uri uri) {
		// Only the match code decides the type; the id text after the slash is not inspected, so
		// .../Attivita/abc still gets the item type.
		switch (sUriMatcher.match(uri)) {
		case URIMATCH_ATTIVITA:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.Attivita";
			
		case URIMATCH_ATTIVITA_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.Attivita";
			
		case URIMATCH_ATTIVITA_RICHIAMO:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Richiamo]";
			
		case URIMATCH_ATTIVITA_RICHIAMO_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Richiamo]";
			
		case URIMATCH_ATTIVITA_ESEGUITE:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Eseguite]";
			
		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Eseguite]";
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Non_Codificate]";
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Non_Codificate]";
			
		case URIMATCH_UPLOAD_QUEUE:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.UploadQueue";
			
		case URIMATCH_UPLOAD_QUEUE_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.UploadQueue";
			
		case URIMATCH_ABBONAMENTO:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Abbonamento]";
			
		case URIMATCH_ABBONAMENTO_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Abbonamento]";
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
			return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.associazioni_voucher";
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.associazioni_voucher";

        case URIMATCH_ATTIVITA_RICAMBI:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Ricambi]";

        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Ricambi]";

        case URIMATCH_ABBONAMENTO_TIPO:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Tipi_Abbonamento]";

        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Tipi_Abbonamento]";

        case URIMATCH_ABBONAMENTO_VERSIONE:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Versioni_Abbonamento]";

        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Versioni_Abbonamento]";

        case URIMATCH_DATI_TECNICO:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.Dati_Tecnico";

        case URIMATCH_DATI_TECNICO_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.Dati_Tecnico";

        case URIMATCH_PRE_FATTURA:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Pre_Fatture]";

        case URIMATCH_PRE_FATTURA_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Pre_Fatture]";

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
            return "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[DescrizioneProdottoAttivita]";

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            return "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita.[DescrizioneProdottoAttivita]";

		// Unregistered paths (match result -1) are rejected, in line with the CRUD methods.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Builds a SELECT in two passes over the same match code: the first picks the table, the
	 * second adds the id filter for by-id URIs, sets the column map and picks the sort order. The
	 * cursor it returns is left open for the caller to close.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Assigned in every non-throwing branch of the second switch and never read otherwise,
		// which gives it the definite assignment the compiler needs at the final query call.
		String orderBy;
		
		// This switch has no default; an unmatched URI leaves the builder without a table and is
		// rejected by the default of the next switch before any database work.
		switch (sUriMatcher.match(uri)) {
		case URIMATCH_ATTIVITA:
		case URIMATCH_ATTIVITA_BYID:
			qb.setTables("Attivita");
			break;

		case URIMATCH_ATTIVITA_RICHIAMO:
		case URIMATCH_ATTIVITA_RICHIAMO_BYID:
			// Square brackets are SQLite identifier quoting, so "[Attivita_Richiamo]" names the
			// table Attivita_Richiamo.
			qb.setTables("[Attivita_Richiamo]");
			break;
			
		case URIMATCH_ATTIVITA_ESEGUITE:
		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			qb.setTables("[Attivita_Eseguite]");
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			qb.setTables("[Attivita_Non_Codificate]");
			break;
			
		case URIMATCH_UPLOAD_QUEUE:
		case URIMATCH_UPLOAD_QUEUE_BYID:
			qb.setTables("UploadQueue");
			break;
			
		case URIMATCH_ABBONAMENTO:
		case URIMATCH_ABBONAMENTO_BYID:
			qb.setTables("[Abbonamento]");
			break;
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			qb.setTables("associazioni_voucher");
			break;
            
        case URIMATCH_ATTIVITA_RICAMBI:
        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            qb.setTables("[Attivita_Ricambi]");
            break;
            
        case URIMATCH_ABBONAMENTO_TIPO:
        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            qb.setTables("[Tipi_Abbonamento]");
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE:
        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            qb.setTables("[Versioni_Abbonamento]");
            break;
            
        case URIMATCH_DATI_TECNICO:
        case URIMATCH_DATI_TECNICO_BYID:
            qb.setTables("Dati_Tecnico");
            break;
            
        case URIMATCH_PRE_FATTURA:
        case URIMATCH_PRE_FATTURA_BYID:
            qb.setTables("[Pre_Fatture]");
            break;

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            qb.setTables("[DescrizioneProdottoAttivita]");
            break;
		}
		
		// BYID cases add the id filter, then fall through to their list case
		switch (sUriMatcher.match(uri)) {
		// The id segment is quoted with sqlEscapeString, which doubles any single quote and wraps
		// the text in quotes, so "42" becomes _id='42'. The builder then combines this with the
		// caller's selection as (where) AND (selection).
		case URIMATCH_ATTIVITA_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		// Shared by the by-id case above and plain list URIs; only the by-id path has the extra
		// where clause.
		case URIMATCH_ATTIVITA:
			qb.setProjectionMap(sAttivitaMap);
			// isEmpty is true for both null and "", so either falls back to ascending _id.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
			
        // Same two-step pattern: by-id adds the quoted id filter, then runs on into the list case
        // for map and sort.
        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            
        case URIMATCH_ATTIVITA_RICAMBI:
            qb.setProjectionMap(sAttivitaRicambiMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
            
        // The richiamo branches come after the ricambi ones here, unlike in the first switch; the
        // order of cases does not matter as each pair ends with break.
        case URIMATCH_ATTIVITA_RICHIAMO_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            
        case URIMATCH_ATTIVITA_RICHIAMO:
            qb.setProjectionMap(sAttivitaRichiamoMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
			
		// By-id URIs for this table use the "AttivitaEseguita/<id>" path registered in the static
		// block.
		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		case URIMATCH_ATTIVITA_ESEGUITE:
			qb.setProjectionMap(sAttivitaEseguiteMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
			qb.setProjectionMap(sAttivitaNonCodificateMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
			
		case URIMATCH_UPLOAD_QUEUE_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		case URIMATCH_UPLOAD_QUEUE:
			qb.setProjectionMap(sUploadQueueMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
			
		// Abbonamento queries use sAbbonamentoMap, so a projection must use its exact keys,
		// including the one with a leading space.
		case URIMATCH_ABBONAMENTO_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		case URIMATCH_ABBONAMENTO:
			qb.setProjectionMap(sAbbonamentoMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;
			
			
		// Filters associazioni_voucher by its _id column on by-id URIs.
		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
			qb.setProjectionMap(sVoucherMap);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			} else {
				orderBy = sortOrder;
			}
			break;

        // The two subscription lookup tables follow the same pattern with their own small maps.
        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));

        case URIMATCH_ABBONAMENTO_TIPO:
            qb.setProjectionMap(sAbbonamentoTipoMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;

        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));

        case URIMATCH_ABBONAMENTO_VERSIONE:
            qb.setProjectionMap(sAbbonamentoVerMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
            
        // Dati_Tecnico rows are read through the same pattern; the id filter works on any text
        // segment, not only digits.
        case URIMATCH_DATI_TECNICO_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));

        case URIMATCH_DATI_TECNICO:
            qb.setProjectionMap(sDatiTecnicoMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
            
        // Pre-invoice rows: by-id filter, then the [Pre_Fatture] map and default id sort.
        case URIMATCH_PRE_FATTURA_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));

        case URIMATCH_PRE_FATTURA:
            qb.setProjectionMap(sPreFattureMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            } else {
                orderBy = sortOrder;
            }
            break;

        // The product-description table is the one case with a different default order.
        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
            qb.setProjectionMap(sDescrizioneProdottoAttivitaMap);
            if (TextUtils.isEmpty(sortOrder)) {
                // Default sort is by famiglia rather than _id; rows with equal famiglia have no
                // defined relative order.
                orderBy = "famiglia ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
            
		// Reached for any URI not registered, and the only way out of this method besides
		// returning a cursor.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Reads need only the readable database; the helper may return the same writable instance
		// when one is open.
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		
		// groupBy and having are null, so rows come back ungrouped; projection, selection and
		// selectionArgs pass through the builder, which checks projection names against the map
		// set above.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		
		// Registers the cursor on the request URI so a notifyChange on it, or on a descendant such
		// as a row URI when the list URI was queried, can mark it for reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Inserts one row into the list URI's table and returns that row's URI built from the table's
	 * contract base. By-id URIs and the product-description table are rejected, since a row cannot
	 * be inserted at an id chosen through the path.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		// Filled with a copy of the caller's values so the insert works on its own object.
		ContentValues values;
		Uri toReturn;
		
		switch (sUriMatcher.match(uri)) {
		
		// Inserting at a by-id URI is rejected with the same message as an unknown URI.
		case URIMATCH_ATTIVITA_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		case URIMATCH_ATTIVITA:
			// Null initialValues become an empty set; whether such an insert succeeds is decided
			// by SQLiteDatabase.insert, whose -1 result is handled below.
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			// rowId is declared in this case and reused by every later case, because all cases
			// share one switch block scope; moving this case below the others would break
			// compilation.
			long rowId = mDatabaseHelper.getWritableDatabase().insert("Attivita", null, values);

	        // SQLiteDatabase.insert reports a failure, such as a constraint violation, as -1
	        // instead of throwing, so it is turned into an exception here and no URI is returned.
	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        // Appends the new row id to the contract's base URI; for rowId 17 the result is that
	        // base followed by "/17".
	        toReturn = ContentUris.withAppendedId(Attivita.AttivitaContract.CONTENT_ID_URI_BASE, rowId);
	        // Notifies observers of the new row's URI without requesting a network sync; cursors
	        // registered on the list URI hear it when they observe descendants.
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

		case URIMATCH_ATTIVITA_RICHIAMO_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		// Same copy, insert, check and notify sequence for [Attivita_Richiamo], with the returned
		// URI based on its own contract.
		case URIMATCH_ATTIVITA_RICHIAMO:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("[Attivita_Richiamo]", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        toReturn = ContentUris.withAppendedId(AttivitaRichiamo.AttivitaRichiamoContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);
            
        // The returned URI comes from AttivitaRicambi.AttivitaRicambiContract, matching the table
        // written.
        case URIMATCH_ATTIVITA_RICAMBI:
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = mDatabaseHelper.getWritableDatabase().insert("[Attivita_Ricambi]", null, values);

            if (rowId == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            toReturn = ContentUris.withAppendedId(AttivitaRicambi.AttivitaRicambiContract.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(toReturn, null, false);
            break;

		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		// Rows go to [Attivita_Eseguite]; the returned URI is built from its contract base, not
		// from the matched path.
		case URIMATCH_ATTIVITA_ESEGUITE:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("[Attivita_Eseguite]", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        toReturn = ContentUris.withAppendedId(AttivitaEseguite.AttivitaEseguiteContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("[Attivita_Non_Codificate]", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        toReturn = ContentUris.withAppendedId(AttivitaNonCodificate.AttivitaNonCodificateContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

		case URIMATCH_UPLOAD_QUEUE_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		// Upload queue rows: same sequence, URI based on UploadQueue.UploadQueueContract.
		case URIMATCH_UPLOAD_QUEUE:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("UploadQueue", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        toReturn = ContentUris.withAppendedId(UploadQueue.UploadQueueContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

		case URIMATCH_ABBONAMENTO_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		// Subscription rows go to the bracketed [Abbonamento] table.
		case URIMATCH_ABBONAMENTO:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("[Abbonamento]", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        toReturn = ContentUris.withAppendedId(Abbonamento.AbbonamentoContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;

		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			throw new IllegalArgumentException("Unknown URI " + uri);
			
		// Voucher association rows go to the unbracketed associazioni_voucher table.
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			rowId = mDatabaseHelper.getWritableDatabase().insert("associazioni_voucher", null, values);

	        if (rowId == -1) {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	        
	        toReturn = ContentUris.withAppendedId(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_ID_URI_BASE, rowId);
	        getContext().getContentResolver().notifyChange(toReturn, null, false);
	        break;
	        
        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);
            
        // Lookup rows for subscription types, returning a URI from
        // AbbonamentoTipo.AbbonamentoTipoContract.
        case URIMATCH_ABBONAMENTO_TIPO:
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = mDatabaseHelper.getWritableDatabase().insert("[Tipi_Abbonamento]", null, values);

            if (rowId == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            toReturn = ContentUris.withAppendedId(AbbonamentoTipo.AbbonamentoTipoContract.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(toReturn, null, false);
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);
            
        case URIMATCH_ABBONAMENTO_VERSIONE:
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = mDatabaseHelper.getWritableDatabase().insert("[Versioni_Abbonamento]", null, values);

            if (rowId == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            toReturn = ContentUris.withAppendedId(AbbonamentoVersione.AbbonamentoVersioneContract.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(toReturn, null, false);
            break;
            
        case URIMATCH_DATI_TECNICO_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);
            
        // Dati_Tecnico rows, returning a URI from DatiTecnico.DatiTecnicoContract.
        case URIMATCH_DATI_TECNICO:
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = mDatabaseHelper.getWritableDatabase().insert("Dati_Tecnico", null, values);

            if (rowId == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            
            toReturn = ContentUris.withAppendedId(DatiTecnico.DatiTecnicoContract.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(toReturn, null, false);
            break;

        case URIMATCH_PRE_FATTURA_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Rows go to [Pre_Fatture], and the returned URI is built from
        // Preventivo.PreventivoContract.CONTENT_ID_URI_BASE.
        case URIMATCH_PRE_FATTURA:
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = mDatabaseHelper.getWritableDatabase().insert("[Pre_Fatture]", null, values);

            if (rowId == -1) {
                throw new SQLException("Failed to insert row into " + uri);
            }

            toReturn = ContentUris.withAppendedId(Preventivo.PreventivoContract.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(toReturn, null, false);
            break;

        // Both product-description codes refuse inserts, keeping that table read-only through this
        // provider.
        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
            throw new IllegalArgumentException("Unknown URI " + uri);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

        // Every non-throwing case assigns toReturn before break, so it is always set when reached.
        return toReturn;
	}

	/**
	 * Deletes from the table chosen by the match code and returns the number of rows removed. List
	 * URIs pass the caller's selection through unchanged, and by-id URIs restrict to the quoted id
	 * first.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		// The writable database is opened before the URI is checked, so even a rejected URI opens
		// it.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		// A null selection on a list URI deletes every row of the table, as SQLiteDatabase.delete
		// treats a null where clause.
		case URIMATCH_ATTIVITA:
			count = db.delete(
					"Attivita",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_BYID:
			// itemId is declared in this case and reused by the later by-id cases, which share the
			// switch scope.
			String itemId = uri.getPathSegments().get(1);
			// The id is written into the SQL as a quoted literal, not as a "?" placeholder. As a
			// result, selectionArgs bind only the placeholders in the caller's selection. The
			// selection is appended in parentheses after " AND ", so the delete stays limited to
			// this id.
			count = db.delete(
					"Attivita",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_RICHIAMO:
			count = db.delete(
					"[Attivita_Richiamo]",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_RICHIAMO_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"[Attivita_Richiamo]",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_ESEGUITE:
			count = db.delete(
					"[Attivita_Eseguite]",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"[Attivita_Eseguite]",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
			count = db.delete(
					"[Attivita_Non_Codificate]",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"[Attivita_Non_Codificate]",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		// Example: a delete on .../UploadQueue/5 with selection "Uploaded=?" and args {"1"} runs
		// WHERE _id='5' AND (Uploaded=?) with "1" bound, removing 0 or 1 row.
		case URIMATCH_UPLOAD_QUEUE:
			count = db.delete(
					"UploadQueue",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_UPLOAD_QUEUE_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"UploadQueue",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ABBONAMENTO:
			count = db.delete(
					"[Abbonamento]",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_ABBONAMENTO_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"[Abbonamento]",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
			count = db.delete(
					"associazioni_voucher",
					selection,
					selectionArgs);
			break;
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			itemId = uri.getPathSegments().get(1);
			count = db.delete(
					"associazioni_voucher",
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
            
        case URIMATCH_ATTIVITA_RICAMBI:
            count = db.delete(
                    "[Attivita_Ricambi]",
                    selection,
                    selectionArgs);
            break;
            
        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            itemId = uri.getPathSegments().get(1);
            count = db.delete(
                    "[Attivita_Ricambi]",
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_TIPO:
            count = db.delete(
                    "[Tipi_Abbonamento]",
                    selection,
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            itemId = uri.getPathSegments().get(1);
            count = db.delete(
                    "[Tipi_Abbonamento]",
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE:
            count = db.delete(
                    "[Versioni_Abbonamento]",
                    selection,
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            itemId = uri.getPathSegments().get(1);
            count = db.delete(
                    "[Versioni_Abbonamento]",
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_DATI_TECNICO:
            count = db.delete(
                    "Dati_Tecnico",
                    selection,
                    selectionArgs);
            break;
            
        case URIMATCH_DATI_TECNICO_BYID:
            itemId = uri.getPathSegments().get(1);
            count = db.delete(
                    "Dati_Tecnico",
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        case URIMATCH_PRE_FATTURA:
            count = db.delete(
                    "[Pre_Fatture]",
                    selection,
                    selectionArgs);
            break;

        case URIMATCH_PRE_FATTURA_BYID:
            itemId = uri.getPathSegments().get(1);
            count = db.delete(
                    "[Pre_Fatture]",
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId)
                            + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        // Deletes on the product-description table are refused for both list and by-id URIs.
        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Notifies the URI as given after every successful delete, even when count is 0; observers
		// of a list URI also hear a by-id delete when they observe descendants.
		getContext().getContentResolver().notifyChange(uri, null, false);
		// The count is what SQLiteDatabase.delete reported, which is the number of rows matching
		// the final where clause.
		return count;
	}

	/**
	 * Updates rows of the matched table with the given values and returns how many changed. The
	 * by-id path is combined with the caller's selection the same way delete does it, and the
	 * product-description table is refused.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		// Opened before the match, as in delete, so an unknown URI still opens the database.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		// A null selection on a list URI updates every row of the table with the given values.
		case URIMATCH_ATTIVITA:
			count = db.update(
					"Attivita", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_BYID:
			// As in delete, the id is inlined as a quoted literal and the caller's selection
			// follows " AND " in parentheses. selectionArgs apply to the caller's
			// placeholders only.
			String itemId = uri.getPathSegments().get(1);
			count = db.update(
					"Attivita", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_RICHIAMO:
			count = db.update(
					"[Attivita_Richiamo]", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_RICHIAMO_BYID:
			// Each by-id case here declares its own name (itemId1, itemId2 and so on) because all
			// cases share one switch scope and a second declaration of itemId would not compile.
			String itemId1 = uri.getPathSegments().get(1);
			count = db.update(
					"[Attivita_Richiamo]", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId1)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
			
		case URIMATCH_ATTIVITA_ESEGUITE:
			count = db.update(
					"[Attivita_Eseguite]", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_ESEGUITE_BYID:
			String itemId2 = uri.getPathSegments().get(1);
			count = db.update(
					"[Attivita_Eseguite]", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId2)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE:
			count = db.update(
					"[Attivita_Non_Codificate]", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_ATTIVITA_NON_CODIFICATE_BYID:
			String itemId3 = uri.getPathSegments().get(1);
			count = db.update(
					"[Attivita_Non_Codificate]", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId3)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_UPLOAD_QUEUE:
			count = db.update(
					"UploadQueue", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		// Example: an update on .../UploadQueue/9 with no selection runs WHERE _id='9', changing
		// at most that one row.
		case URIMATCH_UPLOAD_QUEUE_BYID:
			String itemId4 = uri.getPathSegments().get(1);
			count = db.update(
					"UploadQueue", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId4)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_ABBONAMENTO:
			count = db.update(
					"[Abbonamento]", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_ABBONAMENTO_BYID:
			String itemId5 = uri.getPathSegments().get(1);
			count = db.update(
					"[Abbonamento]", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId5)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE:
			count = db.update(
					"associazioni_voucher", 
					values, 
					selection, 
					selectionArgs);
			break;
			
		case URIMATCH_VOUCHER_ASSOCIAZIONE_BYID:
			String itemId6 = uri.getPathSegments().get(1);
			count = db.update(
					"associazioni_voucher", 
					values,
					"_id=" + DatabaseUtils.sqlEscapeString(itemId6)
						+ (selection != null ? " AND (" + selection + ")" : ""),
					selectionArgs);
			break;
            
        case URIMATCH_ATTIVITA_RICAMBI:
            count = db.update(
                    "[Attivita_Ricambi]", 
                    values, 
                    selection, 
                    selectionArgs);
            break;
            
        case URIMATCH_ATTIVITA_RICAMBI_BYID:
            String itemId7 = uri.getPathSegments().get(1);
            count = db.update(
                    "[Attivita_Ricambi]", 
                    values,
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId7)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_TIPO:
            count = db.update(
                    "[Tipi_Abbonamento]", 
                    values, 
                    selection, 
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_TIPO_BYID:
            String itemId8 = uri.getPathSegments().get(1);
            count = db.update(
                    "[Tipi_Abbonamento]", 
                    values,
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId8)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE:
            count = db.update(
                    "[Versioni_Abbonamento]", 
                    values, 
                    selection, 
                    selectionArgs);
            break;
            
        case URIMATCH_ABBONAMENTO_VERSIONE_BYID:
            String itemId9 = uri.getPathSegments().get(1);
            count = db.update(
                    "[Versioni_Abbonamento]", 
                    values,
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId9)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
            
        case URIMATCH_DATI_TECNICO:
            count = db.update(
                    "Dati_Tecnico", 
                    values, 
                    selection, 
                    selectionArgs);
            break;
            
        case URIMATCH_DATI_TECNICO_BYID:
            String itemId10 = uri.getPathSegments().get(1);
            count = db.update(
                    "Dati_Tecnico", 
                    values,
                    "_id=" + DatabaseUtils.sqlEscapeString(itemId10)
                        + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        case URIMATCH_PRE_FATTURA:
            count = db.update(
                    "[Pre_Fatture]",
                    values,
                    selection,
                    selectionArgs);
            break;

        case URIMATCH_PRE_FATTURA_BYID:
            // Named pfId instead of continuing the numbered series; any distinct name works here.
            String pfId = uri.getPathSegments().get(1);
            count = db.update(
                    "[Pre_Fatture]",
                    values,
                    "_id=" + DatabaseUtils.sqlEscapeString(pfId)
                            + (selection != null ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;

        // Updates on the product-description table are refused for both codes.
        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case URIMATCH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID:
            throw new IllegalArgumentException("Unknown URI " + uri);
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Notification goes to the URI as given after every successful update, including updates
		// that changed no row.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}

}
