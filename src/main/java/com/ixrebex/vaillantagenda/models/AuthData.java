/*
 * Holds a username, a password and a company id, with no behaviour of its own.
 */
package com.ixrebex.vaillantagenda.models;

public class AuthData {
    public String username;
    public String password;

    public Integer companyId;
}
