/*
 * Keeps one process-wide SQLite database file on external storage for the agenda: activities with
 * their performed work, spare parts, subscriptions and pre-invoices, plus lookup tables, off days,
 * sync errors and an upload queue. getInstance builds the single helper, and the overridden
 * getters open and cache one writable handle that every caller shares, including the transaction
 * methods. An empty file gets its schema from CREATE_STATEMENTS run in order, while a version-10
 * file is brought to version 11 by ALTER_STATEMENTS_VER_11. Foreign keys are switched on for each
 * connection so the cascading deletes declared in the tables take effect.
 */
package com.ixrebex.vaillantagenda.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Extends SQLiteOpenHelper so the framework decides on first open whether to call onCreate or
 * onUpgrade, by comparing the version stored in the file with DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getCanonicalName();
	
	/**
	 * Set once by getInstance; the transaction methods go through it rather than through this.
	 */
	private static DatabaseHelper INSTANCE = null;
	/**
	 * Static handle shared by every caller; filled by the first getWritableDatabase or
	 * getReadableDatabase and then returned as is on later calls.
	 */
	private static SQLiteDatabase DB = null;
    /**
     * A file stamped with a lower number triggers onUpgrade with that number as oldVersion; a new
     * file is created and stamped with this value.
     */
    public static final int DATABASE_VERSION = 11;

	/**
	 * Built under the external storage root, so that storage must be mounted and writable;
	 * getInstance creates the parent folder before the first open.
	 */
	public static final File DATABASE_FILE = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/db.db3");
	/**
	 * The absolute path is passed as the helper's database name, so the framework opens the file
	 * at this location instead of in the app's private databases folder.
	 */
	public static final String DATABASE_FILENAME = DATABASE_FILE.getAbsolutePath();
	
	/**
	 * Run in array order by onCreate on an empty file. The two ALTER TABLE entries near the end
	 * must stay after CREATE TABLE Attivita_Eseguite, because ALTER TABLE fails on a table that
	 * does not exist yet. The last three entries match ALTER_STATEMENTS_VER_11, so a new install
	 * and a file upgraded from version 10 both end up with TipoListino, Quantita and
	 * Tipologia_Cat. The view uses left outer joins, so an activity with no matching product,
	 * brand or family row still appears, with null modello, marchio or famiglia.
	 */
	private static final String[] CREATE_STATEMENTS = new String[]{
           "CREATE TABLE off_days("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "data_ferie integer,"
            + "ora_inizio text,"
            + "ora_fine text,"
            + "motivazione text,"
            + "tecnico_id text)"
	
		/* Tabella degli Attributi CAT */
		,"CREATE TABLE attributi_cat("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "cap text,"
				+ "cellulare text,"
				+ "codice text,"
				+ "codice_fiscale text,"
				+ "comune text,"
				+ "denominazione text,"
				+ "email text,"
				+ "iban text,"
				+ "indirizzo text,"
				+ "LetDM372008 text,"
				+ "partita_iva text,"
				+ "provincia text,"
				+ "sped_cap text,"
				+ "sped_comune text,"
				+ "sped_denominazione text,"
				+ "sped_indirizzo text,"
				+ "sped_provincia text,"
				+ "telefono text,"
				+ "tipologia_cat text,"
				+ "CCIAA text)"
		
		/* Tabella delle Associazioni Voucher */
		,"CREATE TABLE associazioni_voucher("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "matricola text,"
				+ "voucher text,"
				+ "seriale text,"
				+ "mesiEst integer)"
		
		/* Tabella degli errori DURANTE LA SYNCRONIZZAZIONE */
		,"CREATE TABLE sync_errors("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "stamp integer,"
				+ "shortmessage text,"
				+ "longmessage text)"
					
		/* Tabella delle unità BusinessUnit*/
		,"CREATE TABLE BusinessUnit("
				+ "_id 				TEXT PRIMARY KEY,"
				+ "description 		TEXT)"
				
		/* Tabella delle unità Marchi*/
		,"CREATE TABLE Marchi("
				+ "_id 				TEXT PRIMARY KEY,"
				+ "proprio			INTEGER,"
				+ "description 		TEXT)"
				
		/* Tabella delle unità Famiglie*/
		,"CREATE TABLE Famiglie("
				+ "_id 				TEXT PRIMARY KEY,"
				+ "codFamiglia		TEXT,"
				+ "codBusinessUnit 	TEXT,"
				+ "codMarchio 		TEXT,"
				+ "description 		TEXT)"
				
		/* Tabella delle unità Prodotti*/
		,"CREATE TABLE Prodotti("
				+ "_id 				TEXT PRIMARY KEY,"
				+ "codProdotto      TEXT,"
				+ "description 		TEXT,"
				+ "codFamiglia 		TEXT,"
				+ "codMarchio 		TEXT,"
				+ "codBusinessUnit  TEXT," 
				+ "flag				TEXT)"				
				
		/* Tabella dei Clienti_Informative   */
		
		,"CREATE TABLE Clienti_Informative ("
				+ "    _id               INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "   IdCliente			INTEGER NOT NULL,"
				+ "   tipoDocumento     TEXT COLLATE NOCASE,"
				+ "   titolareFirma     TEXT COLLATE NOCASE,"
				+ "   codiceFiscale   	TEXT COLLATE NOCASE,"
				+ "   comuneNascita     TEXT COLLATE NOCASE,"
				+ "   dataNascita     	TEXT,"
				+ "   dataFirma 		TEXT,"
				+ "   toSend            INT     DEFAULT ( -1 ))"
		
		/* Tabella delle Attività da Libretto */
		,"CREATE TABLE Attivita ("
				+ "_id 			TEXT PRIMARY KEY,"
				+ "IdBackendLibretto TEXT,"
				+ "Attivita_Data_Programmazione text,"   /* data di programmazione manutenzione */
				+ "Attivita_Data_ProgrammazioneVisita text,"
				+ "Attivita_Ora_ProgrammazioneVisitaInizio text,"
				+ "Attivita_Ora_ProgrammazioneVisitaFine text,"
				+ "Attivita_Apertura text,"
				+ "Attivita_DifettoLamentato text,"
				+ "Attivita_TipoAbbonamentoCorrente text,"
				+ "Attivita_ScadenzaAbbonamentoCorrente text,"
				+ "Attivita_DataProssimoRichiamo text,"
				+ "Attivita_Note_Cliente text,"
                + "Attivita_Note_Apertura TEXT,"
                + "Attivita_Note_Aggiuntive TEXT,"
				+ "Attivita_Stato text,"
				+ "Attivita_Tipo text,"
				+ "Attivita_Processata boolean,"
				+ "Attivita_EseguitoRichiamo boolean,"
				+ "Attivita_DataOra_UltimaModifica text,"
				+ "Cliente_ID integer,"
				+ "Cliente_PIVA text,"
				+ "Cliente_Codice text,"
				+ "Cliente_Nome_Cognome text,"
				+ "Cliente_Indirizzo text,"
				+ "Cliente_NumeroCivico text,"
				+ "Cliente_IdComuneCap text,"
				+ "Cliente_Localita text,"
				+ "Cliente_CodiceFiscale text,"
				+ "Cliente_Telefono text,"
				+ "Cliente_Telefono1 text,"
				+ "Cliente_Cellulare text,"
				+ "Cliente_Zona text,"
				+ "Cliente_Palazzo text,"
				+ "Cliente_ZonaColore text,"
				+ "Cliente_Note text,"
				+ "Cliente_Piano text,"
				+ "Cliente_Scala text,"
				+ "Cliente_Interno text,"
				+ "Cliente_InQualitaDi text,"
				+ "Cliente_Email text,"
				+ "Prop_Resp_Nome text,"
				+ "Prop_Resp_Cognome text,"
				+ "Prop_Resp_CodiceFiscale text,"
				+ "Installatore_ID integer,"
				+ "Installatore_Nome_Cognome text,"
				+ "Installatore_Indirizzo text,"
				+ "Installatore_NumeroCivico text,"
				+ "Installatore_IdComuneCap text,"
				+ "Installatore_Telefono text,"
				+ "Installatore_Telefono1 text,"
				+ "Installatore_Email text,"
				+ "Ubicazione_Indirizzo text,"
				+ "Ubicazione_NumeroCivico text,"
				+ "Ubicazione_IdComuneCap text,"
				+ "Prodotto_GaranziaTipo text,"
				+ "Prodotto_GaranziaFine text,"
				+ "Prodotto_Marchio text,"
				+ "Prodotto_Famiglia text,"
				+ "Prodotto_Modello text,"
				+ "Prodotto_Matricola text,"
				+ "Prodotto_Versione text,"
				+ "Prodotto_Tipologia text,"
				+ "Prodotto_Combustibile text,"
				+ "Prodotto_DataAcquisto integer,"
				+ "Prodotto_Installazione integer,"
				+ "Prodotto_DataPrimaAccensione integer,"
				+ "Prodotto_FuoriNorma integer,"
				+ "Prodotto_Riscaldamento integer,"
				+ "Prodotto_AcquaSanitaria integer,"
				+ "Prodotto_PotenzaTermicaNominale_Focolare float,"
				+ "Prodotto_PotenzaTermicaNominale_Utile float,"
				+ "Prodotto_Tiraggio text,"
				+ "Prodotto_BusinessUnit text,"
				+ "Storico_DataUltimaManutenzione integer,"
				+ "Storico_DataUltimaAnalisiFumi integer,"
				+ "Storico_DataUltimoIntervento integer,"
				+ "ToSend integer default 0,"
				+ "Synced integer default 0,"
				+ "FirstSyncFailed integer default 0,"
				+ "LastSyncDate text,"
				+ "LastSaveDate text,"
				+ "Closed integer default 0,"
				+ "CreationDate text)"
		
		/*    Tabella delle attività eseguite */
		,"CREATE TABLE Attivita_Eseguite("
				+ "_id 					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Attivita_ID 			TEXT NOT NULL,"
				+ "DescrizioneAttivita  TEXT,"
				+ "CodiceAttivita 		TEXT,"
				+ "FOREIGN KEY (Attivita_ID) REFERENCES Attivita (_id) ON DELETE CASCADE)"
				
				/* Tabella delle Attività Non Codificate    */
		,"CREATE TABLE Attivita_Non_Codificate("
				+ "_id					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Attivita_ID  		TEXT NOT NULL,"
				+ "DescrizioneAttivita 	TEXT,"
				+ "Quantita				INTEGER,"
				+ "FOREIGN KEY (Attivita_ID) REFERENCES Attivita (_id) ON DELETE CASCADE)"
		
				/* Tabella delle Attività a richiamo     */                              
		,"CREATE TABLE Attivita_Richiamo("
    			+ "_id					INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ "Attivita_ID  		TEXT NOT NULL,"
    			+ "DescrizioneAttivita 	TEXT,"
    			+ "TipoAttivita 		TEXT,"
    			+ "FOREIGN KEY (Attivita_ID) REFERENCES Attivita (_id) ON DELETE CASCADE)"

    			/*    Tabella dei Ricambi   */
		,"CREATE TABLE Attivita_Ricambi("
				+ "_id					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "AttivitaEseguita_ID	INTEGER NOT NULL,"
				+ "DescrizioneRicambio 	TEXT,"
				+ "CodiceRicambio 		TEXT,"
				+ "Quantita 			INTEGER,"
				+ "MotivoSostituzione  	TEXT,"
				+ "IdMotivoSostituzione TEXT,"
				+ "FOREIGN KEY (AttivitaEseguita_ID) REFERENCES Attivita_Eseguite (_id) ON DELETE CASCADE)"

				/*    Tabella degli Abbonamenti   */
		,"CREATE TABLE Abbonamento("
				+ "_id							TEXT PRIMARY KEY,"
				+ "Voucher_ID					INTEGER,"
				+ "Attivita_Tipo				TEXT,"
				+ "Tipo							TEXT,"
				+ "Versione						INTEGER,"
				+ "Stato						INTEGER,"
				+ "DataInizio					TEXT,"
				+ "DataFine						TEXT,"
				+ "DurataMesi					INTEGER,"
				+ "NumeroRichiami				INTEGER,"
				+ "FrequenzaRichiami			INTEGER,"
				+ "PrimoRichiamo				INTEGER,"
				+ "ServiziAggiuntivi			TEXT,"
				+ "Importo						REAL,"
				+ "MesiEstensioneGaranzia		INTEGER,"
				+ "PagamentoForma				INTEGER,"
				+ "PagamentoLuogo 				INTEGER,"
				+ "PagamentoModalita 			INTEGER,"
				+ "Intestato_A					TEXT,"
				+ "Stipulato_A					TEXT,"
				+ "NumeroRate					INTEGER,"
				+ "QuotaRate					TEXT,"
				+ "ClienteProprietario			INTEGER DEFAULT 0,"
				+ "CCBancario					TEXT,"
				+ "CCPostale					TEXT,"
				+ "AutorizzazionePrivacy		INTEGER DEFAULT 0,"
				+ "VoucherSynced	        	INT DEFAULT 0," //// 0 UNSYNCED - 1 SYNCED
				+ "ConctractSigned	        	INT DEFAULT 0," //// 0 FALSE - 1 TRUE
				+ "VoucherSigned	        	INT DEFAULT 0," //// 0 FALSE - 1 TRUE
				+ "FOREIGN KEY (_id) REFERENCES Attivita (_id) ON DELETE CASCADE)"
                
		/*    Tabella della Coda di upload   */
				
		,"CREATE TABLE UploadQueue("
				+ "_id					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Attivita_TN  		TEXT NOT NULL,"
				+ "FileName				TEXT,"
				+ "FileTypes 			TEXT,"
				+ "ToSend				INTEGER DEFAULT 0,"
				+ "Uploaded				INTEGER DEFAULT 0,"
				+ "UploadDate   		TEXT,"
				+ "FirstSyncFailed	INTEGER DEFAULT 0,"
				+ "FileNotFound		INTEGER DEFAULT 0,"
				+ "DocumentFrom     	TEXT,"
				+ "CreateDate			TEXT)"
			
		/*    Tabella dei Tipi di Abbonamento   */
		,"CREATE TABLE Tipi_Abbonamento("
			+ "_id 		TEXT PRIMARY KEY,"
			+ "Nome 	TEXT,"
			+ "Marchio 	TEXT)"
			
		/*    Tabella delle Versioni dell'abbonamento   */
		,"CREATE TABLE Versioni_Abbonamento("
			+ "_id 		TEXT PRIMARY KEY,"
			+ "Nome 	TEXT)"

		/*    Tabella dati tecnico corrente   */
		,"CREATE TABLE Dati_Tecnico("
				+ "_id 					TEXT PRIMARY KEY,"
				+ "denominazione 		TEXT,"
				+ "abilitatoTablet 		INTEGER,"
				+ "abilitatoOrdini 		INTEGER,"
				+ "canMoveAttivita 		INTEGER,"
				+ "canCopyAttivita 		INTEGER,"
				+ "canShrinkAttivita 	INTEGER,"
				+ "canSeeWeeklyAgenda 	INTEGER,"
				+ "canDeleteAttivita 	INTEGER,"
				+ "canSyncPreFatture 	INTEGER,"
				+ "canPlanForOthers		INTEGER)"

		/*    Tabella delle PreFatture */
		,"CREATE TABLE Pre_Fatture("
				+ "_id					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Attivita_ID			TEXT NOT NULL,"
				+ "CodiceTipo 			TEXT,"
				+ "Codice				TEXT,"
				+ "Descrizione      	TEXT,"
				+ "Quantita				INTEGER,"
				+ "QuantitaMin      	INTEGER,"
				+ "TipoImporto      	TEXT,"
				+ "PrezzoUnitario		FLOAT,"
				+ "Iva					FLOAT,"
				+ "Data					TEXT,"

				+ "FOREIGN KEY (Attivita_ID) REFERENCES Attivita (_id) ON DELETE CASCADE)"

		,         "CREATE VIEW [DescrizioneProdottoAttivita] AS"
				+ " SELECT DISTINCT Attivita._id AS _id, Attivita.Attivita_Data_ProgrammazioneVisita AS dataProgrammazioneVisita, Attivita.Attivita_Ora_ProgrammazioneVisitaInizio AS oraProgrammazioneVisitaInizio, Attivita.Attivita_Ora_ProgrammazioneVisitaFine AS oraProgrammazioneVisitaFine, Attivita.Prodotto_Matricola AS matricola, Attivita.Closed AS closed,"
				+ "Prodotti.description AS modello, Marchi.description AS marchio, Famiglie.description AS famiglia"
				+ " FROM Attivita LEFT OUTER JOIN Prodotti ON Prodotti.codProdotto = Attivita.Prodotto_Modello"
				+ " LEFT OUTER JOIN Marchi ON Marchi._id = Attivita.Prodotto_Marchio"
				+ " LEFT OUTER JOIN Famiglie ON Famiglie.codFamiglia = Attivita.Prodotto_Famiglia ",

            "ALTER TABLE [Attivita_Eseguite] ADD COLUMN TipoListino TEXT",
            "ALTER TABLE [Attivita_Eseguite] ADD COLUMN Quantita REAL",
            "CREATE TABLE Tipologia_Cat (AttributiCat_ID \tINTEGER NOT NULL,"
                    + "IdTipologia\t \tINTEGER NOT NULL,"
                    + "FOREIGN KEY (AttributiCat_ID) REFERENCES attributi_cat (_id) ON DELETE CASCADE)"
	};
	
	
	/**
	 * Private so instances come only from getInstance; the null factory makes the framework use
	 * its default cursor factory.
	 */
	private DatabaseHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_FILENAME, null, DATABASE_VERSION);
	}

    /**
     * Get the singleton instance of this helper class
     */
	public static DatabaseHelper getInstance(Context context) {
		// Runs on every call, before the first open, so the folder exists when the framework
		// creates the file; mkdirs simply returns false when the folder is already there.
		DATABASE_FILE.getParentFile().mkdirs();
		// Only the application context is kept, so the singleton does not hold an activity alive.
		if(INSTANCE == null)
			INSTANCE = new DatabaseHelper(context.getApplicationContext());
		return INSTANCE;
	}

    /** Get the shared writable database **/
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// The first call opens through the framework, which runs onConfigure and then onCreate or
		// onUpgrade when needed; every later call returns the cached handle.
		if(DB == null)
			DB = super.getWritableDatabase();
		return DB;
	}

    /** Get the shared database, always opened writable **/
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Opens writable as well and fills the same DB field, so reads and writes always go
        // through one connection.
        if(DB == null)
            DB = super.getWritableDatabase();
        return DB;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The framework runs onCreate inside its own transaction, so if any statement throws, the
		// tables already created are rolled back and the file is not stamped with a version.
		statementsExecutor(CREATE_STATEMENTS, db);
	}

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Called for each connection before onCreate, onUpgrade or onOpen. SQLite leaves foreign
        // keys off by default, so without this call deleting an Attivita or Attivita_Eseguite row
        // would not remove the child rows declared with ON DELETE CASCADE.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /** Start the database transaction **/
    public void transactionBegin() {
        // Call in this order: transactionBegin, then transactionSuccessfull only if all work
        // succeeded, then transactionFinished. All three act on the shared handle obtained through
        // INSTANCE.
        INSTANCE.getWritableDatabase().beginTransaction();
    }

    /** Set the transaction successful **/
    public void transactionSuccessfull() {
        // Marks the open transaction for commit; no further database work should come between this
        // and transactionFinished.
        INSTANCE.getWritableDatabase().setTransactionSuccessful();
    }

    /** Completely end the database transaction **/
    public void transactionFinished() {
        // Commits if the transaction was marked successful and rolls back otherwise. It must run
        // once for each transactionBegin, typically from a finally block so a thrown exception
        // still ends the transaction.
        INSTANCE.getWritableDatabase().endTransaction();
    }

    /**
     * Takes a version-10 file to version 11: it adds two columns to Attivita_Eseguite and creates
     * Tipologia_Cat, whose rows are removed when their attributi_cat row is deleted.
     */
    public static final String[] ALTER_STATEMENTS_VER_11 = new String[]{
        "ALTER TABLE [Attivita_Eseguite] ADD COLUMN TipoListino TEXT",
        "ALTER TABLE [Attivita_Eseguite] ADD COLUMN Quantita REAL",
        "CREATE TABLE Tipologia_Cat (AttributiCat_ID \tINTEGER NOT NULL,"
                + "IdTipologia\t \tINTEGER NOT NULL,"
                + "FOREIGN KEY (AttributiCat_ID) REFERENCES attributi_cat (_id) ON DELETE CASCADE)"

	};

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
    	if(newVersion > oldVersion) {
    		// Chooses the steps by the stored version. For example, oldVersion 10 falls through
    		// into case 11 and runs the version-11 statements. Any other old version matches no
    		// case, so nothing runs and the framework still stamps the file with newVersion.
    		switch(oldVersion) {
                case 10:
    			case 11:
    				try {
    					// A failing statement propagates out of onUpgrade, so the framework's
    					// transaction rolls back the statements already run and the file keeps its
    					// old version.
    					statementsExecutor(ALTER_STATEMENTS_VER_11, db);
    				} catch (SQLException e) {
    					throw e;
    				}
    			
    		}
    	}

	}
	
	/**
	 * Executes the statements one by one in array order and stops at the first one that throws.
	 * execSQL takes a single statement per call, which is why the schema is kept as an array
	 * rather than one script.
	 */
	private void statementsExecutor(final String[] statements, SQLiteDatabase db) {
		for(String statement : statements) {
			db.execSQL(statement);
		}
	}

}
