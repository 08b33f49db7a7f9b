/*
 * Creates one Authenticator when the service starts and returns its binder on each bind, which is
 * how the account manager reaches the authenticator.
 */
package com.ixrebex.vaillantagenda.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands the account manager the app's Authenticator.
 */
public class AuthenticationService extends Service
    {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate()
        {
        mAuthenticator = new Authenticator(this);
        }

    @Override
    public IBinder onBind(Intent intent)
        {
        return mAuthenticator.getIBinder();
        }
    }
