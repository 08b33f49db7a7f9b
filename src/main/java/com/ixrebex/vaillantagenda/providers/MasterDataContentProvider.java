/*
 * Gives TableContentProvider the MasterDataHelper singleton and registers eight tables, whose
 * order fixes their URI codes: OperationTypes 0/1, StrutturaRete 2, ProductActivityValueManagement
 * 4/5, SpareParts 6/7, ReplaceReasons 8/9, MotiviRipianificazione 10/11, VoceDiCosto 12/13,
 * SpareAndVoci 14. Odd codes exist only for tables given a by-id base, so the skipped 3 and 15
 * never match. Inserting, moving or removing a call renumbers every table after it.
 */
package com.ixrebex.vaillantagenda.providers;

import com.ixrebex.vaillantagenda.db.MasterDataHelper;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione.MotiviRipianificazioneContract;
import com.ixrebex.vaillantagenda.models.OperationTypes.OperationTypesContract;
import com.ixrebex.vaillantagenda.models.ProductActivityValueManagement.ProductActivityValueManagementContract;
import com.ixrebex.vaillantagenda.models.ReplaceReasons.ReplaceReasonsContract;
import com.ixrebex.vaillantagenda.models.SpareAndVoci.SpareAndVociContract;
import com.ixrebex.vaillantagenda.models.SpareParts.SparePartsContract;
import com.ixrebex.vaillantagenda.models.StrutturaRete.StrutturaReteContract;
import com.ixrebex.vaillantagenda.models.VoceDiCosto.VoceDiCostoContract;

/**
 * Content provider over the master data tables of the MasterDataHelper database, one authority
 * each. Struttura_Rete has no _id, so it has only its list URI; SpareAndVoci is a read-only view
 * over spareparts and Voci_Costo_Cat.
 */
public class MasterDataContentProvider extends TableContentProvider {

    @Override
    public boolean onCreate() {
        mDatabaseHelper = MasterDataHelper.getInstance(getContext());
        addTable(OperationTypesContract.CONTENT_URI, OperationTypesContract.CONTENT_ID_URI_BASE, OperationTypesContract.TABLE_NAME,
                OperationTypesContract.CONTENT_TYPE, OperationTypesContract.CONTENT_ITEM_TYPE, OperationTypesContract.DEFAULT_ORDER_BY);
        // With no by-id base only code 2 is registered, and an insert's returned URI is the list
        // URI with the row id appended; writes are allowed only if
        // StrutturaReteContract.CONTENT_ITEM_TYPE is non-null.
        addTable(StrutturaReteContract.CONTENT_URI, null, StrutturaReteContract.TABLE_NAME,
                StrutturaReteContract.CONTENT_TYPE, StrutturaReteContract.CONTENT_ITEM_TYPE, StrutturaReteContract.DEFAULT_ORDER_BY);
        addTable(ProductActivityValueManagementContract.CONTENT_URI, ProductActivityValueManagementContract.CONTENT_ID_URI_BASE,
                ProductActivityValueManagementContract.TABLE_NAME, ProductActivityValueManagementContract.CONTENT_TYPE,
                ProductActivityValueManagementContract.CONTENT_ITEM_TYPE, ProductActivityValueManagementContract.DEFAULT_ORDER_BY);
        addTable(SparePartsContract.CONTENT_URI, SparePartsContract.CONTENT_ID_URI_BASE, SparePartsContract.TABLE_NAME,
                SparePartsContract.CONTENT_TYPE, SparePartsContract.CONTENT_ITEM_TYPE, SparePartsContract.DEFAULT_ORDER_BY);
        addTable(ReplaceReasonsContract.CONTENT_URI, ReplaceReasonsContract.CONTENT_ID_URI_BASE, ReplaceReasonsContract.TABLE_NAME,
                ReplaceReasonsContract.CONTENT_TYPE, ReplaceReasonsContract.CONTENT_ITEM_TYPE, ReplaceReasonsContract.DEFAULT_ORDER_BY);
        addTable(MotiviRipianificazioneContract.CONTENT_URI, MotiviRipianificazioneContract.CONTENT_ID_URI_BASE, MotiviRipianificazioneContract.TABLE_NAME,
                MotiviRipianificazioneContract.CONTENT_TYPE, MotiviRipianificazioneContract.CONTENT_ITEM_TYPE, MotiviRipianificazioneContract.DEFAULT_ORDER_BY);
        addTable(VoceDiCostoContract.CONTENT_URI, VoceDiCostoContract.CONTENT_ID_URI_BASE, VoceDiCostoContract.TABLE_NAME,
                VoceDiCostoContract.CONTENT_TYPE, VoceDiCostoContract.CONTENT_ITEM_TYPE, VoceDiCostoContract.DEFAULT_ORDER_BY);
        // The null item type makes writable reject every insert, update and delete here, and the
        // null order means a query without sortOrder gets no ORDER BY.
        addTable(SpareAndVociContract.CONTENT_URI, null, SpareAndVociContract.TABLE_NAME,
                SpareAndVociContract.CONTENT_TYPE, null, null);
        return true;
    }
}
