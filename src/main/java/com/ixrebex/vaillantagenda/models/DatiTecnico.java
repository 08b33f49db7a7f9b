/*
 * Holds the technician record with its permission flags, mapped from JSON through Jackson names
 * and stored in the Dati_Tecnico table behind the attivita content provider. saveToDB updates the
 * row with the same _id if one exists; otherwise it deletes every row and inserts this one, so
 * after an insert the table holds only this technician. Each static can… or isAbilitato… check
 * reads the record afresh through getDatiTecnico and treats a missing record or a null flag as
 * false. getPermissionsMap and getPermissionsCopyMap build on those checks to list granted
 * permissions with their string resource ids, in a fixed order.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DatiTecnico implements CommonInterface {

    /**
     * The JSON key TechnicianId is stored as the row _ID unchanged, and saveToDB uses it both to
     * look up and to address the existing row.
     */
    @JsonProperty("TechnicianId")
    public String _id;

    @JsonProperty("Tecnico_Denominazione")
    public String denominazione;

    /**
     * The flags are Boolean objects, so a flag absent from the data stays null; the static checks
     * turn null into false.
     */
    @JsonProperty("Tecnico_AbilitatoOrdini")
    public Boolean abilitatoOrdini;

    @JsonProperty("Tecnico_AbilitatoTablet")
    public Boolean abilitatoTablet;

    @JsonProperty("Tecnico_CanMoveAttivita")
    public Boolean canMoveAttivita;

    @JsonProperty("Tecnico_CanCopyAttivita")
    public Boolean canCopyAttivita;

    @JsonProperty("Tecnico_CanDeleteAttivita")
    public Boolean canDeleteAttivita;

    @JsonProperty("Tecnico_CanShrinkAttivita")
    public Boolean canShrinkAttivita;

    @JsonProperty("Tecnico_CanSeeAgendaWeekly")
    public Boolean canSeeWeeklyAgenda;

    @JsonProperty("Tecnico_CanSyncPreFatture")
    public Boolean canSyncPreFatture;

    @JsonProperty("Tecnico_CanPlanForOthers")
    public Boolean canPlanForOthers;

    public static final String SHARED_PREFS = "techPermissionsSharedPref";

    public static final String SHARED_PREFS_TECH_NAME = "techPermissionsLastNameTechnician";

    public static final String SHARED_PREFS_LAST_SYNC = "techPermissionsLastSync";

    /**
     * Keyed by Permissions with an Integer value; the shown code never puts entries into it.
     */
    public static final HashMap<Permissions,Integer> authoritazionMap = new HashMap<>();

    public static final class DatiTecnicoContract implements BaseColumns {

        /**
         * Same provider authority that DescrizioneProdottoAttivita uses, so the two tables are
         * served by one provider.
         */
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.attivita/";

        public static final String TABLE_NAME = "Dati_Tecnico";

        /**
         * string datitecnico
         */
        public static final String PATH_DATI_TECNICO = "datitecnico";

        /**
         * string datitecnico/ (used to build the uri to get one tecnico by id)
         */
        public static final String PATH_DATI_TECNICO_BYID = PATH_DATI_TECNICO+"/";

        /**
         * position of the tecnico id in the path
         */
        public static final int PATH_POSITION_DATI_TECNICO_BYID = 1;

        /**
         * Dati_Tecnico table column names
         */

        public static final String COLUMN_NAME_DENOMINAZIONE = "denominazione";
        /**
         * Each column name matches the spelling of the field whose value saveToDB stores in it,
         * for example canMoveAttivita.
         */
        public static final String COLUMN_NAME_ABILITATO_ORDINI = "abilitatoOrdini";
        public static final String COLUMN_NAME_ABILITATO_TABLET = "abilitatoTablet";
        public static final String COLUMN_NAME_MOVE_ATTIVITA = "canMoveAttivita";
        public static final String COLUMN_NAME_COPY_ATTIVITA = "canCopyAttivita";
        public static final String COLUMN_NAME_SHRINK_ATTIVITA = "canShrinkAttivita";
        public static final String COLUMN_NAME_SEE_WEEKLY_AGENDA = "canSeeWeeklyAgenda";
        public static final String COLUMN_NAME_DELETE_ATTIVITA = "canDeleteAttivita";
        public static final String COLUMN_NAME_SYNC_PRE_FATTURE = "canSyncPreFatture";
        public static final String COLUMN_NAME_PLAN_FOR_OTHERS = "canPlanForOthers";

        /**
         * Projection used by getDatiTecnico and getDatiTenico to load every flag of the stored
         * row.
         */
        public static final String [] ALL_SELECTIONS = { _ID
                ,COLUMN_NAME_DENOMINAZIONE
                ,COLUMN_NAME_ABILITATO_TABLET
                ,COLUMN_NAME_ABILITATO_ORDINI
                ,COLUMN_NAME_MOVE_ATTIVITA
                ,COLUMN_NAME_COPY_ATTIVITA
                ,COLUMN_NAME_SHRINK_ATTIVITA
                ,COLUMN_NAME_SEE_WEEKLY_AGENDA
                ,COLUMN_NAME_DELETE_ATTIVITA
                ,COLUMN_NAME_SYNC_PRE_FATTURE
                ,COLUMN_NAME_PLAN_FOR_OTHERS
        };

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        /**
         * Uri for content provider and table
         */
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI+PATH_DATI_TECNICO);

        /**
         * Base uri for a single tecnico
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI+PATH_DATI_TECNICO_BYID);

        /**
         * uri pattern for a single tecnico
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI+PATH_DATI_TECNICO_BYID+"#");

        /**
         * mime type for a collection of tecnici
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd.com.ixrebex.vaillantagenda.provider.attivita."+TABLE_NAME;

        /**
         * mime type for a single tecnico
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.com.ixrebex.vaillantagenda.provider.attivita."+TABLE_NAME;

        /**
         * Builds the single-row URI ending in datitecnico/<id>; the id is path segment 1, matching
         * PATH_POSITION_DATI_TECNICO_BYID.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI+PATH_DATI_TECNICO_BYID+id);
        }

    }

    /**
     * Nine permission keys; only COPIA_ATTIVITA, SPOSTA_ATTIVITA, CANCELLA_ATTIVITA and
     * RIDUCI_ATTIVITA are placed into maps by the methods below.
     */
    public enum Permissions {
        ABILITATO_ORDINI,
        ABILITATO_TABLET,
        SPOSTA_ATTIVITA,
        COPIA_ATTIVITA,
        CANCELLA_ATTIVITA,
        RIDUCI_ATTIVITA,
        VEDI_AGENDA_SETTIMANALE,
        SYNC_PRE_FATTURE,
        PLAN_ATTIVITA_FOR_OTHERS
    }

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {

        final Result res = new Result();

        Cursor found = null;
        try {
            ContentValues cv = new ContentValues();
            // The values are built once and used by whichever branch runs below, update or insert.
            cv.put(DatiTecnicoContract._ID, _id);
            cv.put(DatiTecnicoContract.COLUMN_NAME_ABILITATO_ORDINI, abilitatoOrdini);
            cv.put(DatiTecnicoContract.COLUMN_NAME_ABILITATO_TABLET, abilitatoTablet);
            cv.put(DatiTecnicoContract.COLUMN_NAME_COPY_ATTIVITA, canCopyAttivita);
            cv.put(DatiTecnicoContract.COLUMN_NAME_DELETE_ATTIVITA, canDeleteAttivita);
            cv.put(DatiTecnicoContract.COLUMN_NAME_DENOMINAZIONE, denominazione);
            cv.put(DatiTecnicoContract.COLUMN_NAME_MOVE_ATTIVITA, canMoveAttivita);
            cv.put(DatiTecnicoContract.COLUMN_NAME_SEE_WEEKLY_AGENDA, canSeeWeeklyAgenda);
            cv.put(DatiTecnicoContract.COLUMN_NAME_SHRINK_ATTIVITA, canShrinkAttivita);
            cv.put(DatiTecnicoContract.COLUMN_NAME_SYNC_PRE_FATTURE, canSyncPreFatture);
            cv.put(DatiTecnicoContract.COLUMN_NAME_PLAN_FOR_OTHERS, canPlanForOthers);

            // update the existing row, otherwise replace the table content with this tecnico
            found = context.getContentResolver().query(DatiTecnicoContract.uriById(_id),
                    new String[]{DatiTecnicoContract._ID}, null, null, null);

            // A row with this _id means the technician is already stored, so only its values are
            // rewritten and the Result is marked updated when at least one row changed.
            if (found.moveToNext()){
                int updated = context.getContentResolver().update(DatiTecnicoContract.uriById(_id),cv,null,null);
                if (updated > 0)
                    res.setUpdated(_id);
            }
            else {
                // Deleting first means an insert leaves a single row; for example, switching from
                // technician A to technician B removes A's row before B's is added.
                deleteDatiTecnico(context);
                Uri lastInsertedRow = context.getContentResolver().insert(DatiTecnicoContract.CONTENT_URI, cv);
                if (lastInsertedRow != null)
                    res.setInserted(_id);
            }
        }catch (Exception e){
            // Any exception, including one from a query that returned no cursor, is only printed;
            // the Result is returned with whatever was marked before the failure.
            e.printStackTrace();
        }finally {
            // The cursor is closed on every path, including after an exception.
            if (found != null)
                found.close();
        }
        return res;
    }

    /**
     * Deletes every row, not only the row of this instance's _id.
     */
    public void deleteDatiTecnico(Context context) {
        context.getContentResolver().delete(DatiTecnicoContract.CONTENT_URI,null,null);
    }
    private static DatiTecnico getDatiTecnico(Context context) {
        DatiTecnico dt = null;
        try {
            // No selection is given, so the read is not filtered by id; it depends on saveToDB
            // having left a single technician row.
            dt = CommonMethods.getObjectByConditions(context,DatiTecnico.class
                    ,DatiTecnicoContract.ALL_SELECTIONS,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dt;
    }

    public static boolean isAbilitatoOrdini(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        // Returns false when no record can be read or when the flag is null; only a stored true
        // gives true. The checks below follow the same rule.
        return dt != null && dt.abilitatoOrdini != null ? dt.abilitatoOrdini.booleanValue() : false;
    }

    public static boolean isAbilitatoTablet(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.abilitatoTablet != null ? dt.abilitatoTablet.booleanValue() : false;
    }

    public static boolean canMoveAttivita(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canMoveAttivita != null ? dt.canMoveAttivita.booleanValue() : false;
    }

    public static boolean canCopyAttivita(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canCopyAttivita != null ? dt.canCopyAttivita.booleanValue() : false;
    }

    public static boolean canDeleteAttivita(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canDeleteAttivita != null ? dt.canDeleteAttivita.booleanValue() : false;
    }

    public static boolean canSeeWeeklyAgenda(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canSeeWeeklyAgenda != null ? dt.canSeeWeeklyAgenda.booleanValue() : false;
    }

    public static boolean canShrinkAttivita(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canShrinkAttivita != null ? dt.canShrinkAttivita.booleanValue() : false;
    }

    public static boolean canSyncPreFatture(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canSyncPreFatture != null ? dt.canSyncPreFatture.booleanValue() : false;
    }

    public static boolean canPlanForOthers(Context context) {
        DatiTecnico dt = getDatiTecnico(context);
        return dt != null && dt.canPlanForOthers != null ? dt.canPlanForOthers.booleanValue() : false;
    }

    /**
     * Each check queries the database again, so this builds from four separate reads.
     * LinkedHashMap keeps the insertion order copy, move, delete, shrink: with copy and delete
     * granted, the map holds COPIA_ATTIVITA then CANCELLA_ATTIVITA, each mapped to its string
     * resource id.
     */
    public static LinkedHashMap<Permissions,Integer> getPermissionsMap(Context ctx) {
        LinkedHashMap<Permissions,Integer> map = new LinkedHashMap<>();
        if (canCopyAttivita(ctx))
            map.put(Permissions.COPIA_ATTIVITA, R.string.tecnico_permission_copy_attivita);
        if (canMoveAttivita(ctx))
            map.put(Permissions.SPOSTA_ATTIVITA, R.string.tecnico_permission_move_attivita);
        if (canDeleteAttivita(ctx))
            map.put(Permissions.CANCELLA_ATTIVITA, R.string.tecnico_permission_delete_attivita);
        if (canShrinkAttivita(ctx))
            map.put(Permissions.RIDUCI_ATTIVITA, R.string.tecnico_permission_shrink_attivita);
        return map;
    }

    /**
     * Holds at most one entry, SPOSTA_ATTIVITA, and only when the move permission is granted;
     * otherwise it is empty.
     */
    public static LinkedHashMap<Permissions,Integer> getPermissionsCopyMap(Context ctx) {
        LinkedHashMap<Permissions,Integer> map = new LinkedHashMap<>();

        if (canMoveAttivita(ctx))
            map.put(Permissions.SPOSTA_ATTIVITA, R.string.tecnico_permission_move_attivita);

        return map;
    }

    /**
     * Public form of the same read that getDatiTecnico does, giving callers the whole record; null
     * when the read fails.
     */
    public static DatiTecnico getDatiTenico(Context context) {
        DatiTecnico dt = null;
        try {
            dt = CommonMethods.getObjectByConditions(context,DatiTecnico.class
                    ,DatiTecnicoContract.ALL_SELECTIONS,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dt;
    }

}
