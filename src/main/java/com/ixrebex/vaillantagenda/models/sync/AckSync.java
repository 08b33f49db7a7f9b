/*
 * Builds the sync acknowledgement payload that names a server service and its parameter. A static
 * table maps each AckService value to the service name sent as "SyncedService", and the
 * constructor refuses any value without an entry. The acknowledgement inherits the authentication
 * fields of AuthData.
 */
package com.ixrebex.vaillantagenda.models.sync;

import com.ixrebex.vaillantagenda.models.AuthData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

public class AckSync extends AuthData {

    public enum AckService {
        RESET_ALL,
        ACTIVITY_RECEIVED,
        ACTIVITY_DELETE,
        COMUNI_CAP,
        VOCI_COSTO,
        PRODOTTI,
        FAMIGLIE,
        MARCHI,
        BUSINESS_UNIT,
        OPERATION_TYPES,
        REPLACE_REASONS,
        SPARE_PARTS,
        TIPO_ABBONAMENTO,
        VERSIONE_ABBONAMENTO,
        TIPOLOGIA_PRODOTTO,
        VERSIONE_PRODOTTO,
        PRODUCT_ACTIVITY_VALUE,
        STRUTTURA_RETE,
        ATTRIBUTI_CAT,
    }

    /**
     * Filled with the mapped service name, not the enum name; for example, ACTIVITY_RECEIVED is
     * sent as "GetActivities".
     */
    @JsonProperty("SyncedService")
    public String service;

    /**
     * Holds the uuids string exactly as the caller passed it.
     */
    @JsonProperty("param")
    public String param;

    /**
     * Every one of the 19 AckService values has one entry here. A new enum value needs an entry
     * too, or the constructor will throw.
     */
    public static final HashMap<AckService, String> map = new HashMap<>();

    static {
        map.put(AckService.RESET_ALL, "All");
        map.put(AckService.ACTIVITY_RECEIVED, "GetActivities");
        map.put(AckService.ACTIVITY_DELETE, "GetCancellazioniAttivita");
        map.put(AckService.COMUNI_CAP, "GetTerritorialData");
        map.put(AckService.VOCI_COSTO, "GetVociCosto");
        map.put(AckService.PRODOTTI, "GetProdotti");
        map.put(AckService.FAMIGLIE, "GetFamiglie");
        map.put(AckService.MARCHI, "GetMarchi");
        map.put(AckService.BUSINESS_UNIT, "GetBusinessUnit");
        map.put(AckService.OPERATION_TYPES, "GetOperationTypes");
        map.put(AckService.REPLACE_REASONS, "GetReplaceReasons");
        map.put(AckService.SPARE_PARTS, "GetSpareParts");
        map.put(AckService.TIPO_ABBONAMENTO, "GetTipoAbbonamento");
        map.put(AckService.VERSIONE_ABBONAMENTO, "GetVersioneContratto");
        map.put(AckService.TIPOLOGIA_PRODOTTO, "GetTipologiaProdotto");
        map.put(AckService.VERSIONE_PRODOTTO, "GetVersioneProdotto");
        map.put(AckService.PRODUCT_ACTIVITY_VALUE, "GetProductActivityValueManagement");
        map.put(AckService.STRUTTURA_RETE, "GetStrutturaRete");
        map.put(AckService.ATTRIBUTI_CAT, "GetAttributiCat");
    }

    public AckSync(AckService ackService, String uuids) {
        String serviceName = map.get(ackService);
        // A missing entry, or a null ackService (HashMap.get(null) gives null here), ends in
        // IllegalArgumentException before any field is set.
        if (serviceName == null) {
            throw new IllegalArgumentException("aggiungere la mappatura nell'HashMap map");
        }
        this.service = serviceName;
        this.param = uuids;
    }
}
