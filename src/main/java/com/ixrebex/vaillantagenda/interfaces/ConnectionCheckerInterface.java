/*
 * Callbacks that report an active or failed connection, tagged by id.
 */
package com.ixrebex.vaillantagenda.interfaces;

public interface ConnectionCheckerInterface {

    void onConnectionActive(Integer id);

    void onConnectionFailed(Integer id);
}
