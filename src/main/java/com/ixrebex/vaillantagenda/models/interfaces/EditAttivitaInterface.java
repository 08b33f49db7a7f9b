/*
 * Callback and request payload for editing an activity. EditAttivita adds the activity id,
 * operation type, reason and start and end times to the AuthData fields. The implementer receives
 * the REST response together with the operation type.
 */
package com.ixrebex.vaillantagenda.models.interfaces;

import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;

import java.util.Date;

public interface EditAttivitaInterface {

    static enum TipoOperazione {D, M, S}

    public void updateStatusAttivita(RESTResponse resp, TipoOperazione tp);


    static class EditAttivita extends AuthData {
        public String tnAttivita;
        public TipoOperazione TipoAzione;
        public String Motivo;
        public Date OrarioInizio;
        public Date OrarioFine;
    }
}
