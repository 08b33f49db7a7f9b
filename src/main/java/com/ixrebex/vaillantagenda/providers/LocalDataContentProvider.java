/*
 * Gives TableContentProvider the DatabaseHelper singleton and three table registrations; the base
 * handles every query and write. Registration order fixes the URI codes: SyncErrors gets 0 and 1,
 * FestivitaTecnico 2 and 3, InformativaCliente 4 and 5, so reordering these calls renumbers them.
 */
package com.ixrebex.vaillantagenda.providers;

import com.ixrebex.vaillantagenda.db.DatabaseHelper;
import com.ixrebex.vaillantagenda.models.FestivitaTecnico.FestivitaTecnicoContract;
import com.ixrebex.vaillantagenda.models.InformativaCliente.InformativaClienteContract;
import com.ixrebex.vaillantagenda.models.SyncErrors.SyncErrorsContract;

/**
 * Content provider over the sync_errors, off_days and Clienti_Informative tables of the
 * DatabaseHelper database, one authority each.
 */
public class LocalDataContentProvider extends TableContentProvider {

    @Override
    public boolean onCreate() {
        // Assigned before any request can arrive, since the base reads it in every query and
        // write.
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        addTable(SyncErrorsContract.CONTENT_URI, SyncErrorsContract.CONTENT_ID_URI_BASE, SyncErrorsContract.TABLE_NAME,
                SyncErrorsContract.CONTENT_TYPE, SyncErrorsContract.CONTENT_ITEM_TYPE, SyncErrorsContract.DEFAULT_ORDER_BY);
        addTable(FestivitaTecnicoContract.CONTENT_URI, FestivitaTecnicoContract.CONTENT_ID_URI_BASE, FestivitaTecnicoContract.TABLE_NAME,
                FestivitaTecnicoContract.CONTENT_TYPE, FestivitaTecnicoContract.CONTENT_ITEM_TYPE, FestivitaTecnicoContract.DEFAULT_ORDER_BY);
        addTable(InformativaClienteContract.CONTENT_URI, InformativaClienteContract.CONTENT_ID_URI_BASE, InformativaClienteContract.TABLE_NAME,
                InformativaClienteContract.CONTENT_TYPE, InformativaClienteContract.CONTENT_ITEM_TYPE, InformativaClienteContract.DEFAULT_ORDER_BY);
        return true;
    }
}
