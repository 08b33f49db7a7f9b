/*
 * Holds the relative endpoint paths of the REST web service as string constants, grouped by
 * controller. Nested classes cover customer and installer search, the product hierarchy and
 * vouchers; top-level constants cover authentication, sync, uploads, technicians and lookup
 * tables. Every path starts with "api/" and has no leading slash. RestServices appends these paths
 * to C.getBaseRestWSAddress() by plain concatenation, so any separating slash must come from the
 * base address.
 */
package com.ixrebex.vaillantagenda.restws;

public final class RestUri {
    // URI comune a tutte le chiamate WebService
    private static final String API = "api/";

    public static class ClientiInstallatori {
        /**
         * URI_BASE is private, so only the full endpoint paths are visible outside; for example,
         * URI_GET_CLIENTI resolves to "api/SearchData/CustomerAndProducts".
         */
        private static final String URI_BASE = API + "SearchData/";

        /**
         * RestTask.GetCustomerDataTask posts to this path, and GetInstallatoreDataTask posts to
         * the one below, both through httpPOST.
         */
        public static final String URI_GET_CLIENTI = URI_BASE + "CustomerAndProducts";
        public static final String URI_GET_INSTALLATORI = URI_BASE + "Installatore";
    }

    public static class Prodotto {
        private static final String URI_BASE = API + "GerarchiaProdotto/";

        /**
         * The four product-hierarchy endpoints share the GerarchiaProdotto prefix, so a change of
         * that controller name touches only URI_BASE.
         */
        public static final String URI_GET_BUSINESS_UNITS = URI_BASE + "GetBusinessUnit";
        public static final String URI_GET_FAMIGLIE = URI_BASE + "GetFamiglie";
        public static final String URI_GET_MARCHI = URI_BASE + "GetMarchi";
        public static final String URI_GET_PRODOTTI = URI_BASE + "GetProdotti";
    }

    public static class Voucher {
        private static final String URI_BASE = API + "Voucher/";

        /**
         * The URI_GET prefix on these names does not fix the HTTP method; that depends on which
         * RestServices method the caller passes the path to.
         */
        public static final String URI_GET_VOUCHER_DISPONIBILI = URI_BASE + "GetVoucherDisponibili";
        public static final String URI_GET_ASSOCIAVOUCHER = URI_BASE + "AssociaVoucher";
        public static final String URI_GET_DISASSOCIAVOUCHER = URI_BASE + "DisAssociaVoucher";
    }

    // uri generici ( non appartenenti ad un webservice specifico )
    public static final String URI_AUTHENTICATION = API + "Authentication/CheckAuthentication";
    /**
     * The send and reset endpoints share the TabletAckSync controller and differ only in the
     * action segment.
     */
    public static final String URI_ACK = API + "TabletAckSync/SendAckSync";
    public static final String URI_RESET_ACK = API + "TabletAckSync/ResetAck";
    public static final String URI_PDF_PRINTER = API + "PdfPrinter/GetPdfDocumentByType";

	public static final String URI_POST_GET_ACTIVITIES = API + "SyncActivities/GetActivities";
	public static final String URI_POST_SEND_ACTIVITIES = API + "SyncActivities/SendActivities";
	public static final String URI_POST_SEND_ACTIVITIES_FOR_OTHER = API + "SyncActivities/SendActivitiesForOthers";
	public static final String URI_POST_GET_ROTTAMAZIONE_DATA = API + "ScrappedProduct/GetInfoForScrapping";
	public static final String URI_POST_VERIFY_ROTTAMAZIONE = API + "ScrappedProduct/CheckFirstIgnitionAndProductScrapping";
	/**
	 * Unlike the paths around it, this one is only the controller path with a trailing slash and
	 * no action name.
	 */
	public static final String URI_POST_SAVE_ROTTAMAZIONE = API + "ScrappedProduct/";

	public static final String URI_POST_UPLOAD_FILE = API + "FileUpload/UploadStreamFile";

    // tecnici
    public static final String URI_GET_TECH_DATA = API + "Technician/GetTechnician";
    public static final String URI_GET_TECH_LIST = API + "Technician/GetActiveTechnicians";

	public static final String URI_GET_SERIALNUMBER_HISTORY = API + "SerialNumberHistory/SendSerialNumberHistory";
	
	public static final String URI_GET_REPLACEREASONS = API + "ReplaceReasons/GetReplaceReasons";
	public static final String URI_GET_OPERATIONTYPES = API + "OperationTypes/GetOperationTypes";
	public static final String URI_GET_PRODUCT_ACTIVITY_VALUE = API + "OperationTypes/GetProductActivityValueManagement";
	public static final String URI_GET_STRUTTURA_RETE = API + "OperationTypes/GetStrutturaRete";
	public static final String URI_GET_TERRITORIALDATA = API + "TerritorialData/GetTerritorialData";
	public static final String URI_GET_SPAREPARTS = API + "SpareParts/GetSpareParts";
	/**
	 * RestTask.EditAttivitaTask posts to this path through httpPOST.
	 */
	public static final String URI_POST_MODIFICA_APPUNTAMENTO = API + "ModificaAppuntamento/ModificaAppuntamento";
	public static final String URI_GET_CHECKAVAILABILITY = API + "PlanNewActivity/CheckSlotAvailability";
	public static final String URI_GET_CANCELLAZIONI = API + "CancellazioniAttivita/GetCancellazioniAttivita";
	public static final String URI_GET_FESTIVITATECNICO = API + "AgendaFestivitaTecnico/GetAgendaFestivitaTecnico";
	public static final String URI_GET_TIPOLOGIA_PRODOTTO = API + "TipologiaProdotto/GetTipologiaProdotto";
	public static final String URI_GET_VERSIONE_PRODOTTO = API + "VersioneProdotto/GetVersioneProdotto";
	public static final String URI_GET_ABBONAMENTO_TIPO = API + "TipoAbbonamento/GetTipoAbbonamento";
	public static final String URI_GET_ABBONAMENTO_VERSIONE=API + "VersioneContratto/GetVersioneContratto";
	/**
	 * RestTask.GetEtichettePdfTask uses this path through httpPOSTreadFile, so its reply may be a
	 * PDF stream rather than text.
	 */
	public static final String URI_PRINTSPARES= API + "PrintSparePartTags/Print";

	public static final String URI_GET_ATTRIBUTITECNICO = API + "AttributiCat/GetAttributiCat";

	public static final String URI_GET_VOCI_DI_COSTO = API + "UpdateVociCostoCat/GetVociCosto";
};
