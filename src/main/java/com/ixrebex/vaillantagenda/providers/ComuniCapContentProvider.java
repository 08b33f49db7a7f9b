/*
 * Only wiring: it sets the shared database helper and registers the one table with both URI forms
 * and its MIME types, while matching, queries and writes all come from TableContentProvider. The
 * helper is assigned here because the base uses it on every request.
 */
package com.ixrebex.vaillantagenda.providers;

import com.ixrebex.vaillantagenda.db.ComuniCapDataHelper;
import com.ixrebex.vaillantagenda.models.ComuniCap.ComuniCapContract;

/**
 * Content provider over the comuni table of the ComuniCapDataHelper database.
 */
public class ComuniCapContentProvider extends TableContentProvider {

    @Override
    public boolean onCreate() {
        mDatabaseHelper = ComuniCapDataHelper.getInstance(getContext());
        addTable(ComuniCapContract.CONTENT_URI, ComuniCapContract.CONTENT_ID_URI_BASE, ComuniCapContract.TABLE_NAME,
                ComuniCapContract.CONTENT_TYPE, ComuniCapContract.CONTENT_ITEM_TYPE, ComuniCapContract.DEFAULT_ORDER_BY);
        return true;
    }
}
