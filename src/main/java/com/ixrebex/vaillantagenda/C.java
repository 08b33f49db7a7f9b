/*
 * Holds app-wide constants and reads configurable addresses and database version tags from a
 * properties file on external storage. Each getter passes its key and built-in default to
 * getProperty, which creates the file, or a missing entry, with the default and writes it back so
 * later reads find it. getProperty asks getDebugMode, which is backed by the same file, whether
 * values outside the built-in set are accepted. Every call reads the file afresh and nothing is
 * cached in memory.
 */
package com.ixrebex.vaillantagenda;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Costants file
 */
public class C {

    public static final boolean DEBUG = true;
    public static final String PACKAGE = "com.ixrebex.vaillantagenda";
    public static final String LAST_TEMP_FILES_DELETE_DATE="vaillant_agenda_temp_files_delete_date";
    /**
     * Location of the settings file; FileWriter does not create the vaillantagenda directory, so
     * every write here needs that directory to exist.
     */
    public static final File PROPERTIES_FILE = new File(Environment.getExternalStorageDirectory(),"/vaillantagenda/system.properties");

    public static final String PROP_DEBUG_OPTION="debug";
    public static final String PROP_BASE_REST_WS_URL="base_rest_wsurl";
    public static final String PROP_WS_URL="wsurl";
    public static final String PROP_WEB_ORDERS_URL="webordersurl";
    public static final String PROP_WEB_SPARES_URL="websparessurl";
    public static final String PROP_DB3_VERSION="db3_version";
    public static final String PROP_COMUNI_VERSION="db_comuni_version";
    public static final String PROP_MASTER_VERSION="db_master_version";

    /**
     * Options that can be set in the properties file
     */
    public static final String DEBUG_OPTION = "false";

    private static final String BASE_REST_WS_ADDRESS = "http://agenda-service.example/Prd_Tab2Rest/";
    private static final String WEB_ORDERS_ADDRESS = "http://agenda-service.example/tablet/tablet-ordini.asp";
    private static final String WEB_SPARES_ADDRESS = "http://agenda-service.example/tablet/tablet-posizione-articolo.asp";
    private static final String DB_3_VERSION = "TAB2";
    private static final String DB_COMUNI_VERSION = "TAB2";
    private static final String DB_MASTER_VERSION = "TAB2";

    /**
     * Every built-in default, addresses and version tags together; getProperty checks membership
     * against the whole list, not against the default of the key asked for, so base_rest_wsurl set
     * to TAB2 is accepted.
     */
    private static final String[] ALL_URLS = {
            BASE_REST_WS_ADDRESS,
            WEB_ORDERS_ADDRESS,
            WEB_SPARES_ADDRESS,

            DB_3_VERSION,
            DB_COMUNI_VERSION,
            DB_MASTER_VERSION
    };


    /**
     * Returns def when the file is missing, when the value is null or empty, or when debug mode is
     * exactly "false" and the value is not in ALL_URLS; in those cases def is stored and the file
     * is rewritten with def as its header comment. Otherwise it returns the stored value. Example:
     * db3_version=TAB3 with debug=false is replaced by TAB2, while with debug=true TAB3 is
     * returned. Throws IOException when the file cannot be read or written.
     */
    public static String getProperty(String key, String def) throws IOException {

        // A newly created file holds only this one key.
        if (!PROPERTIES_FILE.exists()) {
            Properties prop = new Properties();
            prop.setProperty(key, def);
            try (FileWriter w = new FileWriter(PROPERTIES_FILE)) { prop.store(w, def); }
            return def;
        } else {
            Properties prop = new Properties();
            try (FileReader r = new FileReader(PROPERTIES_FILE)) { prop.load(r); }

            String v = prop.getProperty(key);
            boolean valid = true;
            // Reads the file a second time, and may write the debug default into it before the
            // check runs.
            String debugMode = getDebugMode();
            if (!Arrays.asList(ALL_URLS).contains(v) && debugMode.equals("false")) valid = false;

            if (v==null || v.length()==0 || !valid) {
                prop.setProperty(key, def);
                try (FileWriter w = new FileWriter(PROPERTIES_FILE)) { prop.store(w, def); }
                return def;
            }
            else return v;
        }
    }

    public static String getWebOrdersAddress() throws IOException {
       return  getProperty(PROP_WEB_ORDERS_URL,WEB_ORDERS_ADDRESS);
    }

    public static String getWebSparesAddress() throws IOException {
        return getProperty(PROP_WEB_SPARES_URL,WEB_SPARES_ADDRESS);
    }

    public static String getBaseRestWSAddress() throws IOException {
        return getProperty(PROP_BASE_REST_WS_URL,BASE_REST_WS_ADDRESS);
    }

    public static String getDB3Version() throws IOException {
        return getProperty(PROP_DB3_VERSION,DB_3_VERSION);
    }

    public static String getMasterDBVersion() throws IOException {
        return getProperty(PROP_MASTER_VERSION,DB_MASTER_VERSION);
    }

    public static String getComuniDBVersion() throws IOException {
        return getProperty(PROP_COMUNI_VERSION,DB_COMUNI_VERSION);
    }


    /**
     * Returns the raw debug string as stored, any text included; stores "false" when the file or
     * the entry is missing or empty.
     */
    public static String getDebugMode() throws IOException {

        Properties prop = new Properties();
        String v = "";

        if (!PROPERTIES_FILE.exists()) {
            prop.setProperty(PROP_DEBUG_OPTION,DEBUG_OPTION);
            try (FileWriter w = new FileWriter(PROPERTIES_FILE)) { prop.store(w, DEBUG_OPTION); }
            v = DEBUG_OPTION;
        } else {
            try (FileReader r = new FileReader(PROPERTIES_FILE)) { prop.load(r); }
            v = prop.getProperty(PROP_DEBUG_OPTION);
            if (v==null || v.length()==0) {
                prop.setProperty(PROP_DEBUG_OPTION, DEBUG_OPTION);
                try (FileWriter w = new FileWriter(PROPERTIES_FILE)) { prop.store(w, DEBUG_OPTION); }

                v = DEBUG_OPTION;
            }
        }

        return v;
    }

    /**
     * Only the exact string true counts here, so a value such as yes turns off the URL check in
     * getProperty but still reports false.
     */
    public static boolean isDebugEnabled() throws IOException {
        return getDebugMode().equals("true");
    }

    /**
     * Absolute path ending in a slash, so a file name can be appended directly.
     */
    public static final String PDF_FOLDER = Environment.getExternalStorageDirectory().toString()+ "/vaillantagenda/pdfs/";

	/* *********************************************
	   config costants
	 ********************************************* */

    public static final String PREFS_COMPANY_CODE= "prefs_companycode";
    public static final String SHARED_PREF = "vaillant_agenda_prefs";
    public static final int NOTIFICATION_ID_UPDATES_AVAILABLE = 1;

    /**
     * CONSTANTS
     */

    public static final String BROADCAST_SYNCHRONIZED_DATA = "com.ixrebex.vaillantagenda.broadcast.SYNCHRONIZED_DATA";
    public static final String BROADCAST_SYNC_START = "com.ixrebex.vaillantagenda.broadcast.SYNC_START";
    public static final String BROADCAST_SYNC_END = "com.ixrebex.vaillantagenda.broadcast.SYNC_END";
    public static final String BROADCAST_SYNC_NO_NETWORK = "com.ixrebex.vaillantagenda.broadcast.SYNC_NO_NETWORK";


    public static final String BARCODEAPP_PACKAGE = "com.google.zxing.client.android";
    public static final String TYPE_CONST_SELECTION = "TypeConst";



}
