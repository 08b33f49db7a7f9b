/*
 * Settings screen built from the preferences resource; its account entry opens either the
 * add-account flow or the system sync settings.
 */
package com.ixrebex.vaillantagenda.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.authenticator.AuthenticatorActivity;

public class Preferences extends PreferenceActivity {

	/**
	 * With no account of the app's type, opens AuthenticatorActivity to create one; otherwise
	 * opens the system sync settings, where existing accounts are managed. Returning true marks
	 * the click as handled.
	 */
	Preference.OnPreferenceClickListener onAccountClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final AccountManager manager = AccountManager.get(Preferences.this);
			final Account[] accounts = manager.getAccountsByType("com.ixrebex.vaillantagenda.account");

			boolean accountCheck = accounts.length == 0;

			if (accountCheck) {
				// show add account activity
				startActivity(new Intent(Preferences.this, AuthenticatorActivity.class));
			} else {
				// show an android account activity
				startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.preferences);
		Preference accountPreference = findPreference("accountPrefs");
		// Relies on the resource defining the accountPrefs key, because findPreference returns
		// null otherwise.
		accountPreference.setOnPreferenceClickListener(onAccountClick);



	}
}
