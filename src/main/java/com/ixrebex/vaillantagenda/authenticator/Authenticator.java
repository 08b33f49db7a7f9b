/*
 * Adding an account and confirming credentials both answer with a bundle holding an intent for
 * AuthenticatorActivity, for the account manager to start, instead of a direct result. The pending
 * response object travels inside that intent so the activity can report the outcome. Token,
 * property-editing and credential-update requests throw UnsupportedOperationException, and feature
 * checks always report false.
 */
package com.ixrebex.vaillantagenda.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator for the app's account type: adding an account or confirming its
 * credentials opens AuthenticatorActivity.
 */
public class Authenticator extends AbstractAccountAuthenticator
    {
    private final Context mContext;

    public Authenticator(Context context)
        {
        super(context);
        mContext = context;
        }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options)
        {
        return loginBundle(response, new Intent(mContext, AuthenticatorActivity.class));
        }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // Only this path gives the activity an existing account's name and a true confirm flag;
        // addAccount passes neither.
        intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
        intent.putExtra(AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, true);
        return loginBundle(response, intent);
        }

    private Bundle loginBundle(AccountAuthenticatorResponse response, Intent intent)
        {
        // Putting the response under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE lets the activity answer
        // the pending request once the user finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
        }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public String getAuthTokenLabel(String authTokenType)
        {
        return null;
        }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
        {
        final Bundle result = new Bundle();
        // Reports that the account has none of the requested features, whatever they are.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
        }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle loginOptions)
        {
        throw new UnsupportedOperationException();
        }
    }
