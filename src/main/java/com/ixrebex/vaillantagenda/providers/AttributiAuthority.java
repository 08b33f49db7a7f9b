/*
 * Holds this provider's authority and its content URI prefix, plus a spinner placeholder pair: the
 * key "-1" and its prompt text.
 */
package com.ixrebex.vaillantagenda.providers;

public class AttributiAuthority {

    public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.attributi";

    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    public static final String DEFAULT_NO_VALUE_SPINNER = "-1";
    public static final String DEFAULT_VALUE_SPINNER = "Seleziona un valore";
}
