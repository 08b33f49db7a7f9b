/*
 * Provides file helpers: copying a stream into a file, reading a text file into a string, and
 * creating and periodically deleting temporary PDF files in the PDF folder.
 */
package com.ixrebex.vaillantagenda.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixrebex.vaillantagenda.C;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FileUtils {

    public static final String TAG = FileUtils.class.getCanonicalName();

    /**
     * Copies the stream in 1024-byte chunks until read reports no more data. Only the output file
     * is closed here; closing the input stream is left to the caller.
     */
    public static void fileFromInputStream(File file, InputStream is) throws Exception {

        FileOutputStream fos = new FileOutputStream(file) ;
        try {
            byte[] bf = new byte[1024] ;
            int ct = 0 ;
            while ((ct = is.read(bf)) > 0) {
                fos.write(bf,0,ct) ;
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Reads the file from a vaillantagenda folder under external storage and appends a newline
     * after every line, so a file whose last line has no line ending still gains one. Any failure,
     * such as a missing file, prints the stack trace and returns null.
     */
    public static String stringFromFile(String fileName) {

        InputStream is = null;
        BufferedReader reader = null;
        String s = null;

        try {
            File file = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/" + fileName);
            is = new FileInputStream(file);

            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            is.close();
            s = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }
    
    /**
     * The name is temp_ plus the first 16 characters of a random UUID string, which are 8 hex
     * digits, a hyphen, 4 hex digits, a hyphen and 2 hex digits. PDF_FOLDER is joined by plain
     * concatenation, so it must end with a separator for the file to be placed inside that folder.
     */
    public static File newPdfTempFile() {
    	return new File(C.PDF_FOLDER + "temp_" 
    			+ UUID.randomUUID().toString().substring(0, 16) + ".pdf");
    }
    
    public static void removeTempFiles(Context context) {
    	SharedPreferences prefs = context.getApplicationContext()
    			.getSharedPreferences("vaillant_agenda_prefs", 0);
    	// A value of -1 means no cleanup has been recorded yet. The cleanup runs at most once
    	// every two hours: with a last run 90 minutes ago, 5,400,000 ms is below 7,200,000 ms, so
    	// nothing is deleted.
    	long lastDeleteDate = prefs.getLong("vaillant_agenda_temp_files_delete_date", -1);
    	if (lastDeleteDate == -1 || 
    			(System.currentTimeMillis() - lastDeleteDate) 
    					> TimeUnit.HOURS.toMillis(2L)) {
    		File path = new File(C.PDF_FOLDER);
    		File[] tempFiles = path.listFiles();
    		if (tempFiles != null) {
    			for (File file : tempFiles) {
    				// Any file whose name contains temp_ anywhere is deleted, not only files
    				// created by newPdfTempFile.
    				if (file.getName().contains("temp_")) {
    					file.delete();
    				}
    			}
    		}
    		// The time is saved even when the folder could not be listed, so the next attempt
    		// waits another two hours.
    		prefs.edit().putLong("vaillant_agenda_temp_files_delete_date", System.currentTimeMillis()).apply();
    	}
    }
}
