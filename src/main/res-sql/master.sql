-- Makes src/main/res/raw/master.db (R.raw.master), copied to Ext/vaillantagenda/master.db by AppUtils.checkMasterDB.
-- From src/main: rm -f res/raw/master.db && sqlite3 res/raw/master.db < res-sql/master.sql
-- user_version 3 = MasterDataHelper.DATABASE_VERSION, so opening it runs no upgrade.
-- Only MotiviRipianificazione ships rows (nothing writes it); the other tables are filled by the syncs.

CREATE TABLE versions (_id TEXT, versione TEXT);

CREATE TABLE tipologies (_id TEXT PRIMARY KEY, description TEXT);

-- Same DDL as MasterDataHelper.ALTER_STATEMENTS_VER_2 / VER_3
CREATE TABLE Product_Value_Management (_id 			TEXT PRIMARY KEY,CatTypology 	TEXT,Network 		TEXT,Brand 			TEXT,Family 		TEXT,ProductCode 	TEXT,PriceList 		TEXT);

CREATE TABLE Struttura_Rete (Network 			TEXT,CodBusinessUnit 	TEXT NOT NULL,CodMarchio 		TEXT NOT NULL,PRIMARY KEY (CodBusinessUnit, CodMarchio));

CREATE TABLE operationtypes (_id               TEXT,Name              TEXT,BusinessUnit      TEXT,PriceList         TEXT,UnitOfMeasurement TEXT,TypologyId        TEXT,TypologyDescr     TEXT,SalesUnit         REAL,MaxQuantity       REAL,UnitPrice         REAL,PRIMARY KEY (_id, PriceList));

CREATE TABLE spareparts (_id TEXT PRIMARY KEY, Name TEXT, Price TEXT);

CREATE TABLE replacereasons (_id TEXT PRIMARY KEY, Name TEXT);

CREATE TABLE MotiviRipianificazione (_id TEXT PRIMARY KEY, "desc" TEXT);

CREATE TABLE Voci_Costo_Cat (_id TEXT PRIMARY KEY, Codice TEXT, Descrizione TEXT, Importo REAL, TipoImporto TEXT, BusinessUnit TEXT, UnitaMinima INTEGER);

-- Pre-invoice suggestions: spare parts (SP, code = part _id) and cost items (VC)
CREATE VIEW SpareAndVoci AS
    SELECT _id, 'SP' AS tbl_ID, _id AS Codice, Name AS Descrizione, Price AS Prezzo,
           NULL AS TipoImporto, NULL AS UnitaMinima, NULL AS BusinessUnit FROM spareparts
    UNION ALL
    SELECT _id, 'VC', Codice, Descrizione, Importo, TipoImporto, UnitaMinima, BusinessUnit FROM Voci_Costo_Cat;

INSERT INTO MotiviRipianificazione (_id, "desc") VALUES
    ('01', 'Richiesta del cliente'),
    ('02', 'Cliente assente'),
    ('03', 'Ricambio non disponibile'),
    ('04', 'Intervento precedente prolungato'),
    ('05', 'Riorganizzazione agenda tecnico');

PRAGMA user_version = 3;
