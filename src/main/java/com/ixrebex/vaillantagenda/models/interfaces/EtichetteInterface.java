/*
 * Callback and request payload for sending labels. EtichetteToSend carries AuthData plus a list of
 * Etichetta entries, each a serial number with part, material, intervention and replacement-reason
 * strings.
 */
package com.ixrebex.vaillantagenda.models.interfaces;

import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public interface EtichetteInterface {
    public void updateEtichetteList(RESTResponse resp);

    class EtichetteToSend extends AuthData {
        /**
         * Jackson reads and writes this list under the JSON key "ListParts", not under the field's
         * name.
         */
        @JsonProperty("ListParts")
        public List<Etichetta> etichetteList;
    }

    static class Etichetta {
        public String serialNumber;
        public String idRicambio;
        public String materialSelezionato;
        public String idIntervento;
        public String motivoSostituzione;
    }
}
