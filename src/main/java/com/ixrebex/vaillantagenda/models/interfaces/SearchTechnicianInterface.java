/*
 * Callback for showing the technicians found to be available. AvailableTechnician binds the JSON
 * keys "TechnicianId" and "Tecnico_Denominazione" to id and nome.
 */
package com.ixrebex.vaillantagenda.models.interfaces;

import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

public interface SearchTechnicianInterface {

    public void showListOfAvailableTech(RESTResponse resp);

    static class AvailableTechnician {

        @JsonProperty(value = "TechnicianId")
        public int id;
        @JsonProperty(value = "Tecnico_Denominazione")
        public String nome;
    }
}
