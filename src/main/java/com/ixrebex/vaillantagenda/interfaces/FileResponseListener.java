/*
 * Callback that receives a File once it is delivered.
 */
package com.ixrebex.vaillantagenda.interfaces;

import java.io.File;

public interface FileResponseListener {
    void onFileReceived(File file);
}
