/*
 * Callback and data shapes for searching customers and installers. The query classes extend
 * AuthData with filter fields and are sent out. The result classes receive the JSON answers, and
 * the implementer updates the UI from each REST response. Fields without JsonProperty use their
 * own names as JSON keys under Jackson's default mapping.
 */
package com.ixrebex.vaillantagenda.models.interfaces;

import com.ixrebex.vaillantagenda.models.AttivitaCliente;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public interface SearchUsersInterface {

    public void updateUiWithInstallatoreResult(RESTResponse resp);
    public void updateUiWithCustomerResult(RESTResponse resp);


    static class SearchDataCustomerResult {

        public int idCliente;
        public String codiceCliente;
        public String ragioneSociale;
        public String cellulare;
        public String telefono;
        public String telefono1;
        public String codiceFiscale;
        public String PIVA;
        public String indirizzo;
        /**
         * The JSON key is "numero" here, while the installer result reads the same field from
         * "civico".
         */
        @JsonProperty(value = "numero")
        public String numeroCivico;
        public String note;
        public String idComune;
        public String localita;
        public String interno;
        public String piano;
        public String palazzo;
        public String zona;
        public String zonaColore;
        public String email;
        public String inQualitaDi;
        public String scala;

    }

    /**
     * A customer result that also carries the customer's activity entries, read from the JSON key
     * "attivitaCliente".
     */
    static class SearchDataCustomerWithProd extends SearchDataCustomerResult {

        @JsonProperty("attivitaCliente")
        public List<AttivitaCliente> attClienteList;

    }


    /**
     * Every filter is a nullable reference type, including the Integer paging, so any filter left
     * unset stays null rather than taking a default value.
     */
    static class SearchDataCustomerQuery extends AuthData {
        public String codiceCliente;
        public String ragioneSociale;
        public String telefono;
        public String codiceFiscale;
        public String indirizzo;
        public String idComune;
        public String email;
        public String matricolaProdotto;
        public String modelloProdotto;
        public String numeroImpianto;
        public Integer paging;
    }


    static class SearchDataInstallatoreResult {

        public int idInstallatore;
        public String codiceInstallatore;
        public String ragioneSociale;
        public String telefono;
        public String cellulare;
        public String indirizzo;
        @JsonProperty(value = "civico")
        public String numeroCivico;
        public String idComune;
        public String email;
    }

    /**
     * Installer search filters. paging is an Integer, so it can stay null where an int would be 0.
     */
    static class SearchDataInstallatoreQuery extends AuthData {
        public String phoneNumber;
        public String emailAddress;
        public String ragioneSociale;
        public String idComune;
        public Integer paging;
    }
}
