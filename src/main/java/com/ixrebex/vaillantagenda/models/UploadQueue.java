/*
 * Keeps a queue of files tied to an activity tracing number in a content-provider table, and
 * tracks each file's upload state through the ToSend, Uploaded, FirstSyncFailed and FileNotFound
 * flags. saveToDB inserts a row when _id is null and stores the generated id back; otherwise it
 * updates the existing row and clears both error flags. Static helpers mark rows for sending,
 * either all unuploaded rows of one tracing number or a single row by id. getListOfFileToSend
 * returns rows flagged to send whose file was not reported missing. The instance setters record
 * the outcome of each attempt on the row named by _id, so they need a saved or loaded _id.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UploadQueue implements CommonInterface {

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Null until the row is inserted; saveToDB uses it to choose between insert and update, and
     * every by-id call builds its URI from it.
     */
    public Integer _id;
    public String Attivita_TN;
    public String FileName;
    public Date UploadDate;
    public Date CreateDate;
    public FileType FileTypes;
    public DocumentFrom DocumentFrom;
    public Boolean ToSend;
    public Boolean Uploaded;
    public Boolean FirstSyncFailed;
    public Boolean FileNotFound;

    public enum FileType {
        A,
        P,
        F,
        V,
        C
    }

    public enum DocumentFrom {
        A,
        P,
        V,
        C
    }

    @Override
    public Result saveToDB(Context context)  {
        Result res = new Result();
        // One formatter from DateUtils serves both the upload date and the creation date, so both
        // columns share the FULL format.
        SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);
        try {
            ContentValues cv = new ContentValues();
            cv.put(UploadQueueContract.COLUMN_NAME_ATTIVITA_TN_FK, this.Attivita_TN);
            cv.put(UploadQueueContract.COLUMN_NAME_FILE, this.FileName);
            // FileTypes is stored by enum name, for example FileType.P as "P", which is the same
            // text the queries below compare against; it must be set before saving.
            cv.put(UploadQueueContract.COLUMN_NAME_FILETYPE, this.FileTypes.name());
            cv.put(UploadQueueContract.COLUMN_NAME_TOSEND, this.ToSend);
            cv.put(UploadQueueContract.COLUMN_NAME_UPLOADED, this.Uploaded);
            // A null UploadDate is written as an explicit SQL null instead of being left out of
            // the values.
            cv.put(UploadQueueContract.COLUMN_NAME_UPLOADED_DATE,
                   this.UploadDate == null ? null : sdf.format(this.UploadDate));
            // The creation date is stamped only on insert, so later updates keep the original
            // value.
            if(this._id == null){
                cv.put(UploadQueueContract.COLUMN_NAME_CREATE_DATE,
                        sdf.format(System.currentTimeMillis()));
            }
            // Left out when null, so an update keeps whatever DocumentFrom the row already holds.
            if(this.DocumentFrom != null){
                cv.put(UploadQueueContract.COLUMN_NAME_DOCUMENTFROM, this.DocumentFrom.name());
            }
            if(this._id == null){
                // Inserts the new row, returning the primary key value of the new row
                Uri lastInsertedRow = context.getContentResolver()
                                             .insert(UploadQueueContract.CONTENT_URI, cv);
                // The provider returns the new row's URI, whose last segment is the generated key:
                // ".../UploadQueue/42" becomes 42. Storing it in _id makes the next saveToDB on
                // this object an update.
                this._id = Integer.valueOf(lastInsertedRow.getLastPathSegment());
                res.setInserted(Integer.toString(this._id));

            } else {
                //azzero i flag di errore
                cv.put(UploadQueueContract.COLUMN_NAME_FILE_NOT_FOUND, false);
                // Clearing FileNotFound lets getListOfFileToSend return the row again after it was
                // reported missing.
                cv.put(UploadQueueContract.COLUMN_NAME_FIRST_SYNC_FAILED, false);
                //Save Data
                int updatedRow = context.getContentResolver().update(
                                            UploadQueueContract.uriById(Integer.toString(this._id)),
                                                                        cv, null, null);
                // The Result gets the id only when the provider reports at least one changed row;
                // an id with no matching row leaves it empty.
                if(updatedRow > 0){
                    res.setUpdated(Integer.toString(this._id));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @return true if upload queue has been updated, false otherwise
     */
    public static boolean setFileToSendFromTN( Context ctx, String mTracingNumber) {
        try {
            boolean retVal = false;
            ContentValues cv = new ContentValues();
            cv.put(UploadQueueContract.COLUMN_NAME_TOSEND, true);
            //solo se non è ancora stato caricato
            String whereClause = UploadQueueContract.COLUMN_NAME_UPLOADED + " = 0 AND " +
                                 UploadQueueContract.COLUMN_NAME_ATTIVITA_TN_FK + " = ? ";
            //se il tecnico non puo' sincronizzare le prefatture, i file di tipo P sono esclusi
            if(!DatiTecnico.canSyncPreFatture(ctx)){
                // The type filter goes after the tracing-number placeholder, so whereParams still
                // holds one value. For example, with TN "T1" and no permission, T1 rows of type P
                // keep their ToSend value while the other unuploaded T1 rows become ToSend 1.
                whereClause += " AND " + UploadQueueContract.COLUMN_NAME_FILETYPE + " <> '" +
                               FileType.P.name() + "'";
            }
            String[] whereParams = {mTracingNumber};
            int updated = ctx.getContentResolver().update(UploadQueueContract.CONTENT_URI,
                                                          cv, whereClause, whereParams);
            if(updated > 0){
                retVal = true;
            }
            return retVal;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    final public static class UploadQueueContract implements BaseColumns{

        // Table contents
        public static final String TABLE_NAME = "UploadQueue";

        public static final String COLUMN_NAME_ATTIVITA_TN_FK = "Attivita_TN";

        public static final String COLUMN_NAME_FILE = "FileName";

        public static final String COLUMN_NAME_UPLOADED_DATE = "UploadDate";

        public static final String COLUMN_NAME_CREATE_DATE = "CreateDate";

        public static final String COLUMN_NAME_FILETYPE ="FileTypes";

        public static final String COLUMN_NAME_DOCUMENTFROM ="DocumentFrom";

        public static final String COLUMN_NAME_TOSEND = "ToSend";

        public static final String COLUMN_NAME_UPLOADED = "Uploaded";

        public static final String COLUMN_NAME_FIRST_SYNC_FAILED = "FirstSyncFailed";

        public static final String COLUMN_NAME_FILE_NOT_FOUND = "FileNotFound";


        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        /**
         * Full projection, used where whole rows are needed, as in getListOfFileToSend.
         */
        public static final String[] ALL_SELECTION = {_ID, COLUMN_NAME_ATTIVITA_TN_FK, COLUMN_NAME_FILE,
                                                      COLUMN_NAME_FILETYPE, COLUMN_NAME_TOSEND,
                                                      COLUMN_NAME_UPLOADED, COLUMN_NAME_UPLOADED_DATE,
                                                      COLUMN_NAME_FIRST_SYNC_FAILED,
                                                      COLUMN_NAME_FILE_NOT_FOUND,
                                                      COLUMN_NAME_DOCUMENTFROM,
                                                      COLUMN_NAME_CREATE_DATE
                                                     };

        //path in URI to identify operation with all records of the database
        public static final String PATH_UPLOAD_QUEUE = "UploadQueue";
        //path in URI to identify operation with one record of the database
        public static final String PATH_UPLOAD_QUEUE_BYID = PATH_UPLOAD_QUEUE + "/";
        //path position to get record id in the matcher uri
        public static final int PATH_POSITION_UPLOAD_QUEUE_BYID = 1;

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_UPLOAD_QUEUE);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_UPLOAD_QUEUE_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_UPLOAD_QUEUE_BYID + "#");

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita." + PATH_UPLOAD_QUEUE;

        //single row
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita." + PATH_UPLOAD_QUEUE;


        /**
         * uriById("42") gives ".../UploadQueue/42", the same form that insert returns, so ids
         * parsed in saveToDB round-trip through this method.
         */
        public static Uri uriById(String id){
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_UPLOAD_QUEUE_BYID + id);
        }
    }

    public static File getFileForTypeAndTN(Context context, String tracingNumber, FileType type){
        try {
            // Only FileName is projected because the path is all that is needed to build the File.
            UploadQueue uq = CommonMethods.getObjectByConditions(context, UploadQueue.class,
                                new String[]{UploadQueueContract.COLUMN_NAME_FILE},
                                UploadQueueContract.COLUMN_NAME_ATTIVITA_TN_FK + " = ? AND " +
                                UploadQueueContract.COLUMN_NAME_FILETYPE + " = ?",
                                new String[]{tracingNumber, type.name()});
            //la riga potrebbe non esserci
            if(uq == null){
                return null;
            }
            File file = new File(uq.FileName);
            // A row whose file is gone from storage yields null, the same as no row or a thrown
            // query, so callers cannot tell these cases apart.
            if(file.exists()) {
                return file;
            } else {
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Integer getIdForTypeAndTNDocumentFrom(Context context, String tracingNumber,
                                                        FileType type, DocumentFrom documentFrom){
        try {
            Integer id = null;
            UploadQueue uq = null;
            // A null documentFrom drops that condition, so rows with any DocumentFrom value,
            // including none, can match; otherwise its enum name is compared as well.
            if(documentFrom == null) {
                uq = CommonMethods.getObjectByConditions(context, UploadQueue.class,
                        new String[]{UploadQueueContract._ID},
                        UploadQueueContract.COLUMN_NAME_ATTIVITA_TN_FK + " = ? AND " +
                                UploadQueueContract.COLUMN_NAME_FILETYPE + " = ?",
                        new String[]{tracingNumber, type.name()});
            } else {
                uq = CommonMethods.getObjectByConditions(context, UploadQueue.class,
                                                         new String[]{UploadQueueContract._ID},
                                                         UploadQueueContract.COLUMN_NAME_ATTIVITA_TN_FK + " = ? AND " +
                                                         UploadQueueContract.COLUMN_NAME_FILETYPE + " = ? AND " +
                                                         UploadQueueContract.COLUMN_NAME_DOCUMENTFROM + " = ?",
                                                         new String[]{tracingNumber, type.name(), documentFrom.name()});
            }
            if(uq != null){
                id = uq._id;
            }
            return id;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static List<UploadQueue> getListOfFileToSend(Context ctx){
        List<UploadQueue> fileList = null;
        try{
            // Rows with FirstSyncFailed set still qualify, so a failed upload is picked up again
            // on the next pass; only FileNotFound removes a row until a saveToDB update clears it.
            // Returns null if the query throws.
            fileList = CommonMethods.getObjectsListByConditions(ctx, UploadQueue.class,
                                                                UploadQueue.UploadQueueContract.ALL_SELECTION,
                                                                UploadQueue.UploadQueueContract.COLUMN_NAME_TOSEND +
                                                                " = 1 AND " +
                                                                UploadQueue.UploadQueueContract.COLUMN_NAME_FILE_NOT_FOUND +
                                                                " = 0", null);
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Marks a finished upload: it clears ToSend so the row leaves getListOfFileToSend, clears both
     * error flags and stamps the upload time. Exceptions from the provider are not caught here and
     * reach the caller.
     */
    public void setPdfUploaded(Context context){
        SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);
        ContentValues cv = new ContentValues();
        cv.put(UploadQueueContract.COLUMN_NAME_TOSEND, false);
        cv.put(UploadQueueContract.COLUMN_NAME_UPLOADED, true);
        cv.put(UploadQueueContract.COLUMN_NAME_FIRST_SYNC_FAILED, false);
        cv.put(UploadQueueContract.COLUMN_NAME_FILE_NOT_FOUND, false);
        cv.put(UploadQueueContract.COLUMN_NAME_UPLOADED_DATE, sdf.format(System.currentTimeMillis()));

        context.getContentResolver().update(UploadQueueContract.uriById(Integer.toString(this._id)),
                cv, null, null);
    }

    /**
     * Sets only the failure flag and leaves ToSend on, so the row stays in the send list.
     */
    public void setFirstSyncFailed(Context context){
        ContentValues cv = new ContentValues();
        cv.put(UploadQueueContract.COLUMN_NAME_FIRST_SYNC_FAILED, true);
        context.getContentResolver().update(UploadQueueContract.uriById(Integer.toString(this._id)),
                cv, null, null);
    }

    /**
     * Unlike setFileToSendFromTN, this sets ToSend on the given row without checking Uploaded or
     * file type, so an already uploaded row can be queued again.
     */
    public static void setSinglePdfToSend(Context context, Integer idUploadQueue){
        ContentValues cv = new ContentValues();
        cv.put(UploadQueueContract.COLUMN_NAME_TOSEND, true);
        context.getContentResolver().update(UploadQueueContract.uriById(Integer.toString(idUploadQueue)),
                cv, null, null);
    }

    /**
     * Setting FileNotFound drops the row from getListOfFileToSend; a later saveToDB update resets
     * it to false.
     */
    public void setPdfNotFound(Context context){
        ContentValues cv = new ContentValues();
        cv.put(UploadQueueContract.COLUMN_NAME_FILE_NOT_FOUND, true);
        context.getContentResolver().update(UploadQueueContract.uriById(Integer.toString(this._id)),
                cv, null, null);
    }
}
