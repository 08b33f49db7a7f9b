-- Makes src/main/res/raw/comunicap.db (R.raw.comunicap), copied to Ext/vaillantagenda/comunicap.db by AppUtils.checkComuniCapDB.
-- From src/main: rm -f res/raw/comunicap.db && sqlite3 res/raw/comunicap.db < res-sql/comunicap.sql
-- user_version 1 = ComuniCapDataHelper.DATABASE_VERSION. The table is filled by the comunicap sync.

CREATE TABLE comuni (_id TEXT PRIMARY KEY, description TEXT, name TEXT, zipcode TEXT, regione TEXT, provincia TEXT);

PRAGMA user_version = 1;
