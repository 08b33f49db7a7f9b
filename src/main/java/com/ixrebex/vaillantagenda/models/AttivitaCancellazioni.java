package com.ixrebex.vaillantagenda.models;

import android.content.Context;

import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;

public class AttivitaCancellazioni {

    //TracingNumber attività da cancellare
    public String tracingNumber;

    public Result deleteAttivita(Context ctx) throws Exception
    {
        Result res = new Result();

        // A null tracingNumber returns res untouched, with no deleted mark.
        if(tracingNumber!= null)
        {
            Attivita att;

            // Only Cliente_ID is projected, so no other field of att is filled.
            att = CommonMethods.getObjectByRowId(ctx, Attivita.class, tracingNumber, new String[]{"Cliente_ID"});
            if(att == null) //CASO 1 : l'attività non è presente in locale
            {
                // A tracing number that is not stored locally still counts as deleted, but with no
                // id.
                res.setDeleted();
            }
            else //CASO 2 : l'attività è presente in locale
            {
                //Se l'attività fa riferimento ad un cliente, cancello le sue informazioni che non sono da inviare
                if(att.Cliente_ID != null)
                {
                    // Runs before the activity delete, so it happens even if that delete removes
                    // no row.
                    InformativaCliente.deleteInfoOfClienteNotToSend(ctx, att.Cliente_ID);
                }

                //Cancello l'attività
                int deleted = ctx.getContentResolver().delete(Attivita.AttivitaContract.uriById(tracingNumber),
                        null,
                        null);

                // When no row was removed, res stays unmarked.
                if(deleted > 0)
                {
                    res.setDeleted(tracingNumber);
                }
            }
        }

        return res;
    }

}
