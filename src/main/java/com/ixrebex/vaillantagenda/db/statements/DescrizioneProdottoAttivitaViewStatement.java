/*
 * Holds the SQLite statement that creates the DescrizioneProdottoAttivita view, which joins each
 * Attivita row with the model, brand and family descriptions of its product.
 */
package com.ixrebex.vaillantagenda.db.statements;

/**
 * Statement SQLite per la creazione della view che serve a visualizzare una descrizione completa di un attivita'
 */
public class DescrizioneProdottoAttivitaViewStatement {

    /**
     * The LEFT OUTER JOINs keep every Attivita row even when no product, brand or family matches;
     * those columns are then null. DISTINCT removes identical rows the joins would produce if a
     * lookup table held repeated keys.
     */
    public static final String CREATE_STATEMENT = "CREATE VIEW [DescrizioneProdottoAttivita] AS " +
            "SELECT DISTINCT Attivita._id AS _id, Attivita.Attivita_Data_ProgrammazioneVisita AS dataProgrammazioneVisita, " +
            "Attivita.Attivita_Ora_ProgrammazioneVisitaInizio AS oraProgrammazioneVisitaInizio, " +
            "Attivita.Attivita_Ora_ProgrammazioneVisitaFine AS oraProgrammazioneVisitaFine, " +
            "Attivita.Prodotto_Matricola AS matricola, Attivita.Closed AS closed," +
            "Prodotti.description AS modello, Marchi.description AS marchio, " +
            "Famiglie.description AS famiglia FROM Attivita LEFT OUTER JOIN Prodotti " +
            "ON Prodotti.codProdotto = Attivita.Prodotto_Modello LEFT OUTER JOIN Marchi " +
            "ON Marchi._id = Attivita.Prodotto_Marchio LEFT OUTER JOIN Famiglie " +
            "ON Famiglie.codFamiglia = Attivita.Prodotto_Famiglia ";

}
