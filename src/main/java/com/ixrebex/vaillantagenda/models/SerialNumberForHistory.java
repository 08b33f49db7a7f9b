/*
 * Adds a serial number, under the JSON key serialNumber, to the fields inherited from AuthData.
 */
package com.ixrebex.vaillantagenda.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SerialNumberForHistory extends AuthData {

    @JsonProperty("serialNumber")
    public String serialNumber;

}
