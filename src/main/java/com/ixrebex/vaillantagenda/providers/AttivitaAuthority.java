/*
 * Holds the content provider authority string and the content URI prefix built from it.
 */
package com.ixrebex.vaillantagenda.providers;

public class AttivitaAuthority {

    public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.attivita";

    public static final String BASE_URI = "content://" + AUTHORITY + "/";

}
