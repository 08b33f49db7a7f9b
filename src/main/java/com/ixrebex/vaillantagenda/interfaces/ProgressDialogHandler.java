/*
 * Lets a caller ask its host to show or hide a progress dialog.
 */
package com.ixrebex.vaillantagenda.interfaces;

public interface ProgressDialogHandler {
    void showProgressDialog();

    void hideProgressDialog();
}
