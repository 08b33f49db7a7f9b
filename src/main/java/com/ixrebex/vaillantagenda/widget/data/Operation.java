/*
 * Plain serializable record of one scheduled activity, held in public fields that callers read and
 * write directly. The full constructor fills the scheduling, customer, type, status, colour, flag
 * and tracing-number fields, and leaves the dates, address, phone and note fields after them null
 * until assigned. The no-argument constructor leaves every field at its Java default.
 */
package com.ixrebex.vaillantagenda.widget.data;

import com.ixrebex.vaillantagenda.models.Attivita;

import java.io.Serializable;
import java.util.Date;

public class Operation implements Serializable {

        public Date programmedDate;
        public String oraInizio;
        public String oraFine;
        public String customerName;
        public Attivita.AttivitaTipo type;
        public Attivita.AttivitaStato status;
        public int backgroundColor;
        public boolean tosend;
        public boolean processed;
        public boolean closed;
        public String tracingNumber;
        /**
         * Neither constructor sets this field, so it stays null unless a caller assigns it; the
         * same holds for the address, phone and note fields below.
         */
        public Date ultimoIntervento;
        public Date ultimaManutenzione;
        public Date ultimaAnalisiFumi;
        public String indirizzo;
        public String numero_civ;
        public String telefono;
        public String idComuneCap;
        public String note;
        public String noteCliente;
        public Operation(Date programmedDate, String oraInizio, String oraFine, String customerName, Attivita.AttivitaTipo type, Attivita.AttivitaStato status, int backgroundColor,boolean tosend,boolean processed,boolean closed,String tracingNumber) {
            this.programmedDate = programmedDate;
            this.oraInizio =oraInizio;
            this.oraFine = oraFine;
            this.customerName = customerName;
            this.type = type;
            this.status = status;
            this.backgroundColor = backgroundColor;
            this.tosend = tosend;
            this.processed = processed;
            this.closed = closed;
            this.tracingNumber = tracingNumber;

        }

        public Operation() {}
    }
