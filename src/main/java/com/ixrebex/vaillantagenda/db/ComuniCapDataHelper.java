/*
 * Opens a SQLite database file for municipalities and postal codes that lives in a vaillantagenda
 * folder on external storage. getInstance makes that folder and returns a new helper on each call.
 * onCreate and onUpgrade are empty, so the helper creates no tables and runs no migrations.
 */
package com.ixrebex.vaillantagenda.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Helper to the database, manages versions and creation
 * 
 */
public class ComuniCapDataHelper extends SQLiteOpenHelper
    {
    /**
     * 
     * DATABASE DI APPOGGIO AI COMUNI E CAP
     * 
     */
    
    
    public static final File DATABASE_FILE = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/comunicap.db");
    /**
     * The absolute path is passed to SQLiteOpenHelper as the database name, so the file is opened
     * at this external path instead of the app's private database folder.
     */
    public static final String DATABASE_FILENAME = DATABASE_FILE.getAbsolutePath();
    public static final Uri DATABASE_PATH = Uri.parse(DATABASE_FILENAME);
    public static final int DATABASE_VERSION = 1;

    private ComuniCapDataHelper(Context context)
        {
        super(context.getApplicationContext(), DATABASE_FILENAME, null, DATABASE_VERSION);
        }

    public static ComuniCapDataHelper getInstance(Context context)
        {
        // Creates the parent folder first, since SQLite cannot create the file in a missing
        // directory.
        DATABASE_FILE.getParentFile().mkdirs();
        return new ComuniCapDataHelper(context.getApplicationContext());
        }

    @Override
    public void onCreate(SQLiteDatabase db)
        {
        // no update on create
        }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        // no update on upgrade
        }

    }
