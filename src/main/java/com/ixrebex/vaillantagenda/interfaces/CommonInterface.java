package com.ixrebex.vaillantagenda.interfaces;

import android.content.Context;

import com.ixrebex.vaillantagenda.models.response.Result;

/**
 * Interfaccia che prevede la conversione di un oggetto in json e il salvataggio del json su db
 */
public interface CommonInterface {
    /**
     * Implementations serialize themselves to a JSON string.
     */
    String toJsonString() throws Exception;

    /**
     * Implementations return a Result telling whether a row was inserted or updated.
     */
    Result saveToDB(Context mContext);
}
