/*
 * Opens a second SQLite file on external storage for master data, through one shared helper and
 * one cached writable handle, in the same way as DatabaseHelper. onCreate runs no statements, so
 * tables are added only by onUpgrade. onUpgrade applies the version-2 and version-3 statement sets
 * in order, starting from the first step after the file's stored version.
 */
package com.ixrebex.vaillantagenda.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MasterDataHelper extends SQLiteOpenHelper {
	
	private static final String TAG = MasterDataHelper.class.getCanonicalName();
	
	private static MasterDataHelper INSTANCE = null;
	private static SQLiteDatabase DB = null;
	private Context mContext;
	
	public static final int DATABASE_VERSION = 3;
	public static final File DATABASE_FILE = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/master.db");
	public static final String DATABASE_FILENAME = DATABASE_FILE.getAbsolutePath();
	/**
	 * The same path parsed as a Uri; the string has no scheme, so the Uri holds only a path.
	 */
	public static final Uri DATABASE_PATH = Uri.parse(DATABASE_FILENAME);
	
	/**
	 * Creates the product value table and the network structure table. The network structure table
	 * is keyed on the business unit and brand pair, so each pair can appear only once.
	 */
	private static final String[] ALTER_STATEMENTS_VER_2 = new String[]{
		"CREATE TABLE Product_Value_Management ("
				+ "_id 			TEXT PRIMARY KEY,"
				+ "CatTypology 	TEXT,"
				+ "Network 		TEXT,"
				+ "Brand 			TEXT,"
				+ "Family 		TEXT,"
				+ "ProductCode 	TEXT,"
				+ "PriceList 		TEXT)"
		
		,"CREATE TABLE Struttura_Rete ("
				+ "Network 			TEXT,"
				+ "CodBusinessUnit 	TEXT NOT NULL,"
				+ "CodMarchio 		TEXT NOT NULL,"
				+ "PRIMARY KEY (CodBusinessUnit, CodMarchio))"
	};
	
	/**
	 * Recreates operationtypes, which discards all of its rows. DROP TABLE has no IF EXISTS here,
	 * so this set fails unless the table is already in the file. The new key is the id and price
	 * list pair, so one id can appear once for each price list.
	 */
	private static final String[] ALTER_STATEMENTS_VER_3 = new String[]{
		"DROP TABLE operationtypes",
		"CREATE TABLE operationtypes ("
				+ "_id               TEXT,"
				+ "Name              TEXT,"
				+ "BusinessUnit      TEXT,"
				+ "PriceList         TEXT,"
				+ "UnitOfMeasurement TEXT,"
				+ "TypologyId        TEXT,"
				+ "TypologyDescr     TEXT,"
				+ "SalesUnit         REAL,"
				+ "MaxQuantity       REAL,"
				+ "UnitPrice         REAL,"
				+ "PRIMARY KEY (_id, PriceList))"
	};

	private MasterDataHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_FILENAME, null, DATABASE_VERSION);
		mContext = context;
	}

    /** Get the shared writable database **/
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if(DB == null)
			DB = super.getWritableDatabase();
		return DB;
	}

    /** Get the shared database, always opened writable **/
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        if(DB == null)
            DB = super.getWritableDatabase();
        return DB;
    }

    /**
     * Get an instance of the MasterDataHelper
     */
	public static MasterDataHelper getInstance(Context context) {
		// Creates the folder before the first open, as DatabaseHelper does, and keeps only the
		// application context in the singleton.
		DATABASE_FILE.getParentFile().mkdirs();
		if(INSTANCE == null)
			INSTANCE = new MasterDataHelper(context.getApplicationContext());
		return INSTANCE;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {

    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
    	if(newVersion > oldVersion) {
    		// The switch starts at the first missing step. For example, stored version 1 gives 2,
    		// which runs the version-2 set and falls into case 3; stored version 2 gives 3, which
    		// runs only the version-3 set.
    		int versionToUpgrade = oldVersion + 1;
    		// each step falls through to the following ones
    		switch(versionToUpgrade) {
	    		case 1:
	    		case 2:
	    			try {
	    				// If a statement here throws, the exception is passed on, the framework
	    				// rolls back the whole upgrade and the file keeps its old version.
	    				statementsExecutor(ALTER_STATEMENTS_VER_2, db);
	    			} catch (SQLException e) {
	    				throw e;
	    			}
	    		case 3:
	    			try {
	    				statementsExecutor(ALTER_STATEMENTS_VER_3, db);
	    			} catch (SQLException e) {
	    				throw e;
	    			}
    		}
    	}

	}
	
	private void statementsExecutor(final String[] statements, SQLiteDatabase db) {
		for(String statement : statements) {
			db.execSQL(statement);
		}
	}

}
