package com.ixrebex.vaillantagenda.models;

import java.util.Date;

/**
 * A plain data holder with no table or JSON mapping in this class. Boxed types and Date fields let
 * null stand for a missing value.
 */
public class AttivitaCliente {

    //ID Installatore
    public Integer Installatore_ID;

    //Nome e cognome installartore
    public String Installatore_Nome_Cognome;

    //Cellulare Installatore
    public String Installatore_Cellulare;

    //Telefono Installatore
    public String Installatore_Telefono;

    //Indirizzo Installatore
    public String Installatore_Indirizzo;

    //Civico Indirizzo Installatore
    public String Installatore_NumeroCivico;

    //IdComune+CAP Installatore
    public String Installatore_IdComuneCap;

    //Email Installatore
    public String Installatore_Email;

    //NOTE APERTURA
    public String Attivita_Note_Apertura;

    //NOTE CLIENTE
    public String Attivita_Note_Cliente;


    //NOTE AGGIUNTIVE
    public String Attivita_Note_Aggiuntive;

    //INFORMAZIONI PRODOTTO //----------------------------------

    //Marchio prodotto
    public String Prodotto_Marchio;

    public String Prodotto_Marchio_Desc;

    //Versione  prodotto
    public String Prodotto_Versione;

    //Modello  prodotto
    public String Prodotto_Modello;

    public String Prodotto_Modello_Desc;

    //Business Unit Prodotto
    public String Prodotto_BusinessUnit;

    //Tipologia Prodotto
    public String Prodotto_Tipologia;

    //Famiglia Prodotto
    public String Prodotto_Famiglia;

    //Fuori Norma
    public Boolean Prodotto_FuoriNorma;

    //Matricola Prodotto
    public String Prodotto_Matricola;

    //Data di acquisto
    public Date Prodotto_DataAcquisto;

    //Data di installazione
    public Date Prodotto_Installazione;

    //Data di prima accensione
    public Date Prodotto_DataPrimaAccensione;

    //Fine garanzia
    public Date Prodotto_GaranziaFine;

}
