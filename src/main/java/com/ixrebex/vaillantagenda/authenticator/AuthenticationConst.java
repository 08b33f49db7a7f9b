/*
 * Holds the account type and auth-token type strings that identify this app's accounts.
 */
package com.ixrebex.vaillantagenda.authenticator;

public class AuthenticationConst
    {
    public static final String ACCOUNT_TYPE = "com.ixrebex.vaillantagenda.account";
    public static final String AUTHTOKEN_TYPE = "com.ixrebex.vaillantagenda.authtoken";
    }
