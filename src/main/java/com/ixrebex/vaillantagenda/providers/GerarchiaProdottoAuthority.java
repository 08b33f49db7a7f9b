/*
 * Holds this provider's authority and content URI prefix, names for a shared-preferences file and
 * its last-sync key, and spinner placeholder constants: the key "-1" and two prompt texts.
 */
package com.ixrebex.vaillantagenda.providers;

public class GerarchiaProdottoAuthority {

    public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.prodotto";

    public static final String SHARED_PREFS_LAST_SYNC = "gerarchiaProdottoLastSync";

    public static final String SHARED_PREFS = "gerarchiaProdottoSharedPref";

    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    public static final String DEFAULT_NO_VALUE_SPINNER = "-1";
    public static final String DEFAULT_VALUE_SPINNER = "Seleziona un valore";
    public static final String DEFAULT_FAMIGLIA_VALUE_SPINNER = "Seleziona prima BusinessUnit e Marchio";

}
