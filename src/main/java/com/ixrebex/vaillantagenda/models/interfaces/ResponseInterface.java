/*
 * Callback that hands over a REST response together with the adapter position it belongs to.
 */
package com.ixrebex.vaillantagenda.models.interfaces;

import com.ixrebex.vaillantagenda.models.response.RESTResponse;

public interface ResponseInterface {
    public void getDataFromRestCall(RESTResponse resp, int positionForAdapter);
}
