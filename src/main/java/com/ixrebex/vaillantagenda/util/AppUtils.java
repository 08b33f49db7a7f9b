/*
 * Static helpers that the app's screens and sync code share. Most read the device account of type
 * com.ixrebex.vaillantagenda.account (always the first one found), query the activity,
 * upload-queue, sync-error and comune/CAP content providers, and turn those rows into status
 * icons, queue entries or error logs. Several methods build files under the external storage
 * folder vaillantagenda: seed databases copied from raw resources, signed consent PDFs,
 * page-by-page rasterised PDFs and text dumps. Signing is handed off to an external SignActivity
 * through startActivityForResult, and a returned consent document is saved and queued with
 * saveInformativaAndAddToUploadQueue and addToUploadQueue.
 */
package com.ixrebex.vaillantagenda.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.InformativeClientiAdapter;
import com.ixrebex.vaillantagenda.db.ComuniCapDataHelper;
import com.ixrebex.vaillantagenda.db.DatabaseHelper;
import com.ixrebex.vaillantagenda.db.MasterDataHelper;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.models.SyncErrors;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.dalnedor.mupdf.render.MuPDFUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

public class AppUtils {

    /**
     * Algorithm names passed straight to MessageDigest.getInstance by digest().
     */
    public static final String DIGEST_MD5 = "MD5";
    public static final String DIGEST_SHA1 = "SHA1";

    public static final String SHARED_PREF_PLAN_FOR_OTHERS = "Planned_for_others";
    public static final String SHARED_PREF_PLAN_FOR_OTHERS_TECH_ID = "techIdToPlan";

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the next
     * line proves it is installed; the exception is the "not installed" path and leaves the flag
     * false.
     */
    public static boolean isAppInstalled(String packageName, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    // If is detected SdCard use it, otherwise use interal mem
    public static File getFileFromCorrectDir(Context ctx, String fileName) {
        // getExternalFilesDir(null) is the app-specific root on external storage; no subfolder is
        // created, so fileName may contain one only if it already exists.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            return new File(ctx.getExternalFilesDir(null), fileName);

        } else {
            return new File(ctx.getFilesDir(), fileName);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, blank, decimal or out-of-range text,
     * so "12" gives true while "1.5", "" and "2147483648" give false.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when at least one account of the app's own type exists on the device; the other account
     * helpers here all read the first such account.
     */
    public static boolean isAccountConfigured(Context ctx) {
        AccountManager accountmanager = AccountManager.get(ctx);
        Account[] accounts = accountmanager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        return accounts.length != 0;
    }

    /**
     * Returns the name of the first app account, or null when none is configured.
     */
    public static String getTecnicoUsername(Context ctx) {

        AccountManager accountManager = AccountManager.get(ctx);
        Account[] ac = accountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        if (ac.length > 0)
            return ac[0].name;

        return null;

    }

    /**
     * Reads the stored password of the first app account and returns md5(), which already yields
     * upper-case hex; the caller must make sure an account exists, as the array is indexed without
     * a length check.
     */
    @SuppressLint("DefaultLocale")
    public static String getTecnicoPasswordMD5(Context ctx) {

        AccountManager accountManager = AccountManager.get(ctx);
        Account[] ac = accountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        String password = accountManager.getPassword(ac[0]);
        return md5(password).toUpperCase();
    }

    /**
     * Same lookup as getTecnicoPassword MD5 but returns the plain stored password, or null when no
     * account is configured.
     */
    public static String getTecnicoPassword(Context ctx) {

        AccountManager accountManager = AccountManager.get(ctx);
        Account[] ac = accountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        if (ac.length > 0)
            return accountManager.getPassword(ac[0]);

        return null;

    }

    /**
     * The company code is kept as a string preference under prefs_companycode and parsed here, so
     * the stored value must be decimal digits for this to return.
     */
    public static Integer getCompanyCode(Context ctx) {
        Integer priv = 0;

        String value = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("prefs_companycode", null);

        priv = Integer.parseInt(value);

        return priv;
    }

    /**
     * Requests an immediate sync of the activity provider for the first app account; when offline
     * it only shows a toast, and with no account it does nothing.
     */
    public static void forceOperationSync(Context ctx){


        if (!isNetworkAvailable(ctx)) {
            Toast.makeText(ctx, "In questo momento non c'\u00e8 connessione", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.ixrebex.vaillantagenda.account");
            if (accounts.length > 0) {

                Bundle extras = new Bundle();
                // The Bundle is empty, so the request carries no options and the sync adapter for
                // this authority decides what to send.
                ContentResolver.requestSync(accounts[0], "com.ixrebex.vaillantagenda.provider.attivita", extras);
            }
        }

    }

    /**
     * Chooses the upload icon for one activity by combining the activity's own sync flags with the
     * flags of every upload-queue row tied to the same tracing number; if the activity row is
     * missing the icon is left unchanged.
     */
    public static void setProperSyncAgendaIconStatus(Context ctx, String tracingNumber, ImageView uploadIcon) throws Exception {

        Cursor c = ctx.getContentResolver().query(Attivita.AttivitaContract.uriById(tracingNumber),
                new String[]{
                        "ToSend",
                        "Synced",
                        "FirstSyncFailed"
                }, null, null, null);

        try {
            if (c.moveToNext()) {

                boolean
                        atLeastOneFileNotFound = false;

                // Flags from the activity row: ToSend means pending upload, Synced means already
                // sent, FirstSyncFailed means the first attempt failed.
                boolean
                        atLeastOneNotAlreadySent = false,
                        atLeastOneUploadFailed = false,
                        Synced = c.getInt(c.getColumnIndex("Synced")) > 0,
                        ToSend = c.getInt(c.getColumnIndex("ToSend")) > 0,
                        FirstSyncFailed = c.getInt(c.getColumnIndex("FirstSyncFailed")) > 0;

                // Each queue row for this tracing number only ever sets the three "at least one"
                // flags to true, so one bad document marks the whole activity; with no rows they
                // stay false.
                Cursor cPdf = ctx.getContentResolver().query(UploadQueue.UploadQueueContract.CONTENT_URI, new String[]{
                        "ToSend",
                        "Uploaded",
                        "FirstSyncFailed",
                        "FileNotFound"
                }, "Attivita_TN = ?", new String[]{tracingNumber}, null);

                try {
                    while (cPdf.moveToNext()) {

                        if (cPdf.getInt(cPdf.getColumnIndex("ToSend")) > 0) {
                            atLeastOneNotAlreadySent = true;
                        }

                        if (cPdf.getInt(cPdf.getColumnIndex("FirstSyncFailed")) > 0) {
                            atLeastOneUploadFailed = true;
                        }

                        if (cPdf.getInt(cPdf.getColumnIndex("FileNotFound")) > 0) {
                            atLeastOneFileNotFound = true;
                        }
                    }

                } finally {
                    cPdf.close();
                }


                // Branches are checked in order. Example: Synced=1 with all documents clean gives
                // ok; ToSend=1 or one unsent document, with no failure anywhere, gives tosend;
                // ToSend=1 with FirstSyncFailed=1, or Synced=1 with one failed document, or any
                // missing file, gives failed; any other mix clears the icon.
                if (Synced && !atLeastOneNotAlreadySent && !atLeastOneUploadFailed && !atLeastOneFileNotFound) {

                    uploadIcon.setImageResource(R.drawable.status_upload_icon_ok);

                } else if ((ToSend || atLeastOneNotAlreadySent) && !FirstSyncFailed && !atLeastOneUploadFailed && !atLeastOneFileNotFound) {

                    uploadIcon.setImageResource(R.drawable.status_upload_icon_tosend);

                } else if ((ToSend && (FirstSyncFailed || atLeastOneUploadFailed)) || (Synced && atLeastOneUploadFailed) || atLeastOneFileNotFound) {

                    uploadIcon.setImageResource(R.drawable.status_upload_icon_failed);

                } else {
                    // Resource id 0 clears the image rather than showing a default icon.
                    uploadIcon.setImageResource(0);
                }

            }
        } finally {
            c.close();
        }

    }

    /**
     * Sets the icon for a single upload-queue row by its _id; no matching row leaves the icon as
     * it was.
     */
    public static void setProperSyncPdfIconStatus(Context mContext, Integer id, ImageView uploadImage) throws Exception {

        Cursor cUpload = mContext.getContentResolver().query(UploadQueue.UploadQueueContract.uriById(Integer.toString(id)),
                new String[]{"ToSend", "Uploaded",
                        "FirstSyncFailed", "FileNotFound"}, null, null, null);
        try {
            if (cUpload.moveToNext()) {
                boolean ToSend = cUpload.getInt(cUpload.getColumnIndex("ToSend")) > 0,
                        Uploaded = cUpload.getInt(cUpload.getColumnIndex("Uploaded")) > 0,
                        fileNotFound = cUpload.getInt(cUpload.getColumnIndex("FileNotFound")) > 0,
                        FirstSyncFailed = cUpload.getInt(cUpload.getColumnIndex("FirstSyncFailed")) > 0;

                // A missing file wins over every other flag, so a row with Uploaded=1 and
                // FileNotFound=1 still shows the not-found icon. A row with Uploaded=1 and
                // ToSend=1 is treated as pending again, not as done.
                if (fileNotFound) { //file not found

                    uploadImage.setImageResource(R.drawable.status_upload_icon_not_found);

                } else if (Uploaded && !ToSend) { //successfull upload

                    uploadImage.setImageResource(R.drawable.status_upload_icon_ok);

                } else if (ToSend && !FirstSyncFailed) { //file to upload but not yet sent

                    uploadImage.setImageResource(R.drawable.status_upload_icon_tosend);

                } else if (FirstSyncFailed) { //invalid file upload failed

                    uploadImage.setImageResource(R.drawable.status_upload_icon_failed);

                } else { //not yet uploaded and not marked to send

                    uploadImage.setImageResource(0);

                }
            }
        } finally {
            cUpload.close();
        }

    }

    /**
     * Only the files on disk are removed; the queue rows for this tracing number stay in the
     * provider, and paths that no longer exist are skipped.
     */
    public static void deleteOperationFiles(Context ctx, String tracingNumber) {

        //delete the files referenced by the matching upload queue entries
        Cursor c = ctx.getContentResolver().query(UploadQueue.UploadQueueContract.CONTENT_URI, new String[]{
                "_id",
                "FileName"
        }, "Attivita_TN = ?", new String[]{tracingNumber}, null);

        try {
            while (c.moveToNext()) {
                File file = new File(c.getString(c.getColumnIndex("FileName")));
                if (file.exists()) {
                    file.delete();
                }
            }
        } finally {
            c.close();
        }

    }

    /**
     * Stores one sync-error row with the current time in milliseconds, the message of the deepest
     * cause and that cause's full stack trace; any failure while logging is printed and swallowed
     * so the caller's flow goes on.
     */
    public static void syncerror(Context mContext, Exception e) {

        try {
            Throwable t = getRootCause(e);

            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));

            // t already has no cause, so this yields t's own message, which may be null and is
            // then stored as null.
            String errorMessage = getRootCause(t).getMessage();

            String throwableMessage = sw.toString();


            ContentValues cv = new ContentValues();
            cv.put("stamp", new Date().getTime());
            cv.put("shortmessage", errorMessage);
            cv.put("longmessage", throwableMessage);
            mContext.getContentResolver().insert(SyncErrors.SyncErrorsContract.CONTENT_URI, cv);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Logs the short message at error level when present and persists both texts through
     * SyncErrors.addCustomLog; a failed save is logged under the same TAG and not rethrown.
     */
    public static void syncerror(String TAG, String shortmessage, String longMessage, Context ctx) {

        try {

            if (shortmessage != null) {
                Log.e(TAG, shortmessage);
            }

            SyncErrors syncErrors = new SyncErrors();
            syncErrors.shortmessage = shortmessage;
            syncErrors.longmessage = longMessage;

            syncErrors.addCustomLog(ctx);

        } catch (Exception e) {

            Log.e(TAG, "Non \u00e8 stato possibile salvare il messaggio di errore nel DB");
            e.printStackTrace();

        }

    }

    /**
     * Returns constant names in declaration order, e.g. an enum with A and B gives {"A", "B"}.
     */
    public static String[] enumToStringArray(Class<? extends Enum<?>> e) {
        Enum<?>[] states = e.getEnumConstants();
        String[] ret = new String[states.length];

        for (int i = 0; i < states.length; i++) {
            ret[i] = states[i].name();
        }

        return ret;
    }

    /**
     * Shows the consent documents already on file for the activity's client, then lets the user
     * either sign pdfToSign directly or sign it together with a new consent form; the external
     * activity's result comes back to act's onActivityResult with SIGN_MARKER as request code.
     */
    public static void showInformatiBeforeSign(final File pdfToSign, final Activity act, final String tracingNumber, final int SIGN_MARKER) {
        Attivita att = Attivita.getAttivitaFromTracingNumber(act, tracingNumber);
        // Without a client id no consent list can be loaded, so the method returns without showing
        // anything.
        if (att.Cliente_ID != null) { //only if client id is known we can proceed

            List<InformativaCliente> infoList = null;
            try {
                // A failed lookup leaves infoList null, which the branch below treats like an
                // empty list and shows the "no consent" text.
                infoList = InformativaCliente.getInformativeForIdCliente(act, att.Cliente_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Current informative for client
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("Informative acquisite");

            // Outer vertical container holding the reminder banner on top and, below it, either
            // the list or the empty-state text.
            LinearLayout llContainer = new LinearLayout(act);
            llContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams llContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            llContainer.setLayoutParams(llContainerParams);
            llContainer.setGravity(Gravity.CENTER);

            LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);
            // The colour string is ARGB, so the banner is a semi-transparent red behind white
            // text.
            ll.setBackgroundColor(Color.parseColor("#AAE74C3C"));
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(llparams);
            ll.setGravity(Gravity.CENTER);

            TextView tipTxt = new TextView(act);
            tipTxt.setText(R.string.informativa_message_remember_tip);
            tipTxt.setTextColor(Color.WHITE);
            tipTxt.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, act.getResources().getDisplayMetrics()));
            LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tipTxt.setLayoutParams(tvparams);

            ll.addView(tipTxt);

            llContainer.addView(ll);


            if (infoList != null && infoList.size() > 0) { //At least one information is present so show the list

                InformativeClientiAdapter adapter = new InformativeClientiAdapter(act, R.layout.dialog_informativa_clienti_row_layout, infoList);
                ListView listView = new ListView(act);
                listView.setAdapter(adapter);

                llContainer.addView(listView);

            } else {
                TextView noMessage = new TextView(act);
                noMessage.setText(R.string.informativa_message_no_informative);
                noMessage.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, act.getResources().getDisplayMetrics()));
                LinearLayout.LayoutParams tvparams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                noMessage.setLayoutParams(tvparams2);
                noMessage.setPadding(30, 40, 30, 40);

                llContainer.addView(noMessage);

            }


            builder.setView(llContainer);
            builder.setPositiveButton("Avanti", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //Yeah we know the customer so we can start sign the document
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(
                            "com.dalnedor.appfirmagrafocerta.vaillant",
                            "com.dalnedor.appfirmagrafocerta.vaillant.activities.SignActivity"));
                    // The parameters go out as one string extra; for a file at /x/a.pdf it reads
                    // {pdfs:[{fileName:"/x/a.pdf",handleSignatureFields: true}]}.
                    String json = "{" + "pdfs:[{fileName:\""
                            + pdfToSign.getPath()
                            + "\"" + ",handleSignatureFields: true" + "}]" + "}";
                    intent.putExtra("jsonFields", json);
                    act.startActivityForResult(intent, SIGN_MARKER);
                }
            });

            builder.setNeutralButton("Nuova informativa", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(
                            "com.dalnedor.appfirmagrafocerta.vaillant",
                            "com.dalnedor.appfirmagrafocerta.vaillant.activities.SignActivity"));
                    // Same launch as the Avanti button but with informative:true added in front,
                    // asking the signing activity to collect a new consent form alongside the
                    // document.
                    String json = "{" + "informative:true," + "pdfs:[{fileName:\""
                            + pdfToSign.getPath()
                            + "\"" + ",handleSignatureFields: true" + "}]" + "}";
                    intent.putExtra("jsonFields", json);
                    act.startActivityForResult(intent, SIGN_MARKER);

                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Dialog dialog = builder.create();
            dialog.show();

            // The width is set after show() because the dialog window only takes layout changes
            // once it has been created; at 1080 px wide the dialog becomes 864 px wide and as tall
            // as its content.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            int width = metrics.widthPixels;

            dialog.getWindow().setLayout((int) (width * 0.80f), WindowManager.LayoutParams.WRAP_CONTENT);

        }
    }

    public static Intent openPdfViewer(File pdfToOpen) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.fromFile(pdfToOpen), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        return Intent.createChooser(intent, "Apri pdf con:");
    }

    /**
     * Log tag helper: null gives the package name alone, AppUtils.class gives
     * "com.ixrebex.vaillantagenda: AppUtils".
     */
    public static String tag(Class<?> c) {
        return c == null ? "com.ixrebex.vaillantagenda" : "com.ixrebex.vaillantagenda: " + c.getSimpleName();
    }

    /**
     * True only when an active network exists and reports connected; no request is made to check
     * that the internet is reachable.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Upper-case hex MD5 of the UTF-8 bytes; sha1 below keeps digest's lower-case output.
     */
    public static String md5(String source) {
        return digest(source, DIGEST_MD5).toUpperCase();
    }

    public static String sha1(String source) {
        return digest(source, DIGEST_SHA1);
    }

    /**
     * Returns null or empty input unchanged, and null when the algorithm or encoding is
     * unavailable; otherwise the lower-case hex of the hash, two characters per byte.
     */
    public static String digest(String source, String algorythm) {
        if (source != null && source.length() != 0) {
            try {
                StringBuilder result = new StringBuilder();
                MessageDigest md = MessageDigest.getInstance(algorythm);
                byte[] bytes = md.digest(source.getBytes("UTF-8"));

                for (byte b : bytes) {
                    // toHexString of a negative byte sign-extends, e.g. -1 gives "ffffffff";
                    // prefixing "0" and keeping the last two characters turns that into "ff" and
                    // turns 10 ("a") into "0a".
                    String bb = "0" + Integer.toHexString(b);
                    result.append(bb.substring(bb.length() - 2));
                }
                source = result.toString();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                source = null;
            }
        }

        return source;
    }

    /**
     * Copies a raw resource to toFile in 10 KB chunks, replacing any existing content; IO errors
     * propagate to the caller after both streams are closed.
     */
    public static void rawToFile(
            final Context ctx,
            final int fromId,
            final File toFile
    ) throws IOException {
        OutputStream os = new FileOutputStream(toFile);
        InputStream is = ctx.getResources().openRawResource(fromId);

        try {
            byte[] buffer = new byte[10 * 1024];
            int ct = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((ct = is.read(buffer)) > 0) {
                os.write(buffer, 0, ct);
            }

        } finally {
            os.close();
            is.close();
        }
    }

    /**
     * Copies the stream into file and returns it, or null on any IOException; the input stream is
     * closed on every path, including when the output file cannot be opened, but a partly written
     * file is not removed.
     */
    public static File createFileFromInputStream(InputStream inputStream, File file) {

        try {
            try {
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int length = 0;

                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

            return file;
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Two lookups: the activity row gives the client's comune/CAP id, and that id selects the
     * region from the comune/CAP provider; null if either row or value is missing.
     */
    public static String getRegione(Context ctx, String id) {

        String regione = null;

        String comuneCAPId = null;
        Cursor c = ctx.getContentResolver().query(Attivita.AttivitaContract.uriById(id), new String[]{
                "Cliente_IdComuneCap",
        }, null, null, null);

        try {

            if (c.moveToNext()) {

                comuneCAPId = c.getString(c.getColumnIndex("Cliente_IdComuneCap"));

            }

        } finally {

            c.close();

        }

        if (comuneCAPId != null) {

            c = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(comuneCAPId), new String[]{
                    "regione",
            }, null, null, null);

            try {

                if (c.moveToNext()) {

                    regione = c.getString(c.getColumnIndex("regione"));

                }

            } finally {

                c.close();

            }

        }

        return regione;

    }

    /**
     * Handles the result of a "new consent" signing: only when the extras contain the informative
     * key is a consent record saved and the signed file moved into the pdfs folder and queued.
     */
    public static void saveInformativaAndAddToUploadQueue(Context context, String tracingNumber, Intent data, UploadQueue.DocumentFrom docFrom) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("informative")) {

                // Target name is F, the source name, underscore and tracing number, e.g. source X
                // and tracing number 123 give vaillantagenda/pdfs/FX_123.pdf.
                File informativeToUpload = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/F" + docFrom.name() + "_" + tracingNumber + ".pdf");

                Attivita att = Attivita.getAttivitaFromTracingNumber(context, tracingNumber);

                InformativaCliente infoCliente = new InformativaCliente();
                infoCliente.codiceFiscale = extras.getString("socialNumber");
                infoCliente.comuneNascita = extras.getString("birthPlace");
                try {
                    // A missing or badly formed birth date is only printed, so the record is still
                    // saved with no birth date.
                    infoCliente.dataNascita = DateUtils.getSdf(DateUtils.Format.DMY).parse(extras.getString("birthDate"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                infoCliente.titolareFirma = extras.getString("surnameName");

                infoCliente.IdCliente = att.Cliente_ID;
                infoCliente.tipoDocumento = InformativaCliente.InformativeClienteDocumentType.P;
                infoCliente.dataFirma = new Date();
                infoCliente.toSend = 1;

                // The database record is written before any file is touched, so a failed save
                // leaves the signed file where the signing app put it and queues nothing.
                Result resInfo = infoCliente.saveToDB(context);
                if (!resInfo.isOk()) { //something went wrong
                    Toast.makeText(context, "Errore nel salvataggio dei dati relativi all'informativa, informativa non salvata", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String informativaFilePath = extras.getString("informative");
                    File informativaFile = new File(informativaFilePath);

                    // An earlier file with the same name is removed first so the rename can take
                    // its place.
                    if (informativeToUpload.exists()) {
                        informativeToUpload.delete();
                    }

                    if (informativaFile.exists()) {
                        // The file is queued only when the move succeeds; if the rename fails the
                        // record is saved but no upload entry is created.
                        if (informativaFile.renameTo(informativeToUpload)) {
                            //Add to upload queue informative signed
                            AppUtils.addToUploadQueue(context, tracingNumber, UploadQueue.FileType.F, informativeToUpload, docFrom);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a queue entry for file with ToSend and Uploaded false and no upload date, pointing at
     * its absolute path.
     */
    public static void addToUploadQueue(Context ctx, String tracingNumber, UploadQueue.FileType fileType, File file, UploadQueue.DocumentFrom documentFrom) {

        // Reuses the id of an entry already stored for this tracing number, file type and source,
        // when one is found, so saving replaces that entry's fields instead of adding a second
        // row.
        Integer id = UploadQueue.getIdForTypeAndTNDocumentFrom(ctx, tracingNumber, fileType, documentFrom);

        UploadQueue uQ = new UploadQueue();

        uQ._id = id;
        uQ.Attivita_TN = tracingNumber;
        uQ.DocumentFrom = documentFrom;
        uQ.FileName = file.getAbsolutePath();
        uQ.FileTypes = fileType;
        uQ.ToSend = false;
        uQ.Uploaded = false;
        uQ.UploadDate = null;

        uQ.saveToDB(ctx);
    }

    /**
     * Deletes the queue row with this _id only after a query confirms it exists; an unknown id
     * does nothing.
     */
    public static void removeFromUploadQueue(Context ctx, String id) {
        Cursor cexists = ctx.getContentResolver().query(UploadQueue.UploadQueueContract.uriById(id),
                new String[]{"_id"},
                null, null, null);

        try {
            if (cexists.moveToNext()) {
                ctx.getContentResolver().delete(UploadQueue.UploadQueueContract.uriById(id), null, null);
            }

        } finally {
            cexists.close();
        }
    }

    /**
     * Renders only the first page (index 0) of an existing PDF at high quality and writes it as a
     * PNG to the target, overwriting it; a missing source does nothing.
     */
    public static void pdfToPNG(Context ctx, File from, File to) throws Exception {

        if (from.exists()) { //file exists

            Bitmap bmp = MuPDFUtils.getImageFromPDF(ctx, from.getPath(), 0, MuPDFUtils.Quality.HIGH);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(to);
            fos.write(bitmapdata);

            fos.flush();
            fos.close();

        }

    }

    /**
     * Rasterises every page of an existing PDF and writes a new A4 PDF whose pages are those
     * images, so the output keeps the look but no text or form fields.
     */
    public static void pdfToPngInPdf(Context ctx, File from, File to) throws Exception {

        if (from.exists()) { //file exists

            Document document = new Document(
                    PageSize.A4);

            PdfWriter.getInstance(document, new FileOutputStream(to));
            PdfReader reader = new PdfReader(new FileInputStream(from));

            document.open();

            // PdfReader only supplies the page count; each page is rendered by MuPDFUtils with
            // zero-based index i.
            for (int i = 0; i < reader.getNumberOfPages(); i++) {

                // The same temporary PNG path is reused for every page and deleted after the image
                // is added, so it never holds more than one page.
                File tmpPng = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/tmpImage.png");

                Bitmap bmp = MuPDFUtils.getImageFromPDF(ctx, from.getPath(), i, MuPDFUtils.Quality.HIGH);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(tmpPng);
                fos.write(bitmapdata);

                fos.flush();
                fos.close();

                Image pdfImage = Image.getInstance(tmpPng.getAbsolutePath());
                pdfImage.setAbsolutePosition(0, 0);
                // Scales the image to the page width, e.g. an A4 page 595 points wide and a
                // 1190-pixel render give 50 percent; the image is placed at the bottom-left
                // corner.
                float scaler = ((document.getPageSize().getWidth()
                        / pdfImage.getWidth()) * 100);
                pdfImage.scalePercent(scaler);

                document.newPage();
                document.add(pdfImage);

                if (tmpPng.exists()) {
                    tmpPng.delete();
                }

                // Each page bitmap is recycled at once so only one full render is in memory at a
                // time.
                bmp.recycle();

            }

            document.close();

        }

    }

    /**
     * Writes the string with the platform default charset to vaillantagenda/<filename>.txt on
     * external storage, replacing earlier content; errors are only printed.
     */
    public static void writeInFile(String stringToWrite, String filename) {

        File jsonReceived = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/" + filename + ".txt");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(jsonReceived);
            stream.write(stringToWrite.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows getCause until a throwable has none and returns it; an exception with no cause is
     * returned as is.
     */
    public static Throwable getRootCause(Throwable throwable) {
        if (throwable.getCause() != null)
            return getRootCause(throwable.getCause());
        return throwable;
    }

    /**
     * Run order: create the main database folder and open the main database, write the master seed
     * file if absent, open the master database, then write the comune/CAP seed file if absent.
     */
    public static void copyDBsIfNecessary(Context ctx){

        DatabaseHelper.DATABASE_FILE.getParentFile().mkdirs();
        DatabaseHelper.getInstance(ctx).getWritableDatabase();
        checkMasterDB(ctx);
        MasterDataHelper.getInstance(ctx).getWritableDatabase();
        checkComuniCapDB(ctx);

    }

    /**
     * Copies the bundled master database to vaillantagenda/master.db only when no file is there,
     * so existing data is never overwritten.
     */
    private static void checkMasterDB(final Context ctx) {

        MasterDataHelper.DATABASE_FILE.getParentFile().mkdirs();

        File dirs = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda");
        dirs.mkdirs();
        File masterFile = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/master.db");
        if (!masterFile.exists()) {
            try {
                rawToFile(ctx, R.raw.master, masterFile);
            } catch (IOException e) {
                // A copy that fails halfway is deleted so the next call sees no file and copies
                // again instead of keeping a broken database.
                masterFile.delete();
            }
        }

    }

    /**
     * Same pattern as checkMasterDB for the comune/CAP database in vaillantagenda/comunicap.db,
     * including deletion of a partly copied file.
     */
    private static void checkComuniCapDB(final Context ctx) {

        ComuniCapDataHelper.DATABASE_FILE.getParentFile().mkdirs();

        File dirs = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda");
        dirs.mkdirs();
        File masterFile = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/comunicap.db");
        if (!masterFile.exists()) {
            try {
                rawToFile(ctx, R.raw.comunicap, masterFile);
            } catch (IOException e) {
                masterFile.delete();
            }
        }

    }

    /**
     * True only when a sync currently running belongs to the first app account and to the given
     * authority; with no account it returns false without asking the system.
     */
    public static boolean isSyncOperationActive(Context context, String ACCOUNT_AUTHORITY) {

        boolean isSyncActive = false;

        if (AppUtils.isAccountConfigured(context)) {

            Account[] accounts = AccountManager.get(context).getAccountsByType("com.ixrebex.vaillantagenda.account");
            Account elem = accounts[0];

            List<SyncInfo> infoList = ContentResolver.getCurrentSyncs();

            for(SyncInfo syncInfo : infoList) {
                if(syncInfo.account.equals(elem) && syncInfo.authority.equals(ACCOUNT_AUTHORITY)){
                    isSyncActive = true;
                    break;
                }
            }

        }

        return isSyncActive;
    }
}
