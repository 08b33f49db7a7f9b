/*
 * Plain mutable holder for one device operation's data. The constructor takes modello before
 * marchio, which is the reverse of the field order.
 */
package com.ixrebex.vaillantagenda;

/**
 * Operation Dialog attribute class
 */
public class OperationDialog {

    public String matricola;
    public String tracingNumber;
    public String marchio;
    public String modello;
    public String famigliaProdotto;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    public Boolean closed;

    public OperationDialog(String matricola, String tracingNumber, String modello, String marchio, String famigliaProdotto, Boolean closed){
        this.matricola = matricola;
        this.marchio = marchio;
        this.modello = modello;
        this.famigliaProdotto = famigliaProdotto;
        this.tracingNumber = tracingNumber;
        this.closed = closed;
    }

}
