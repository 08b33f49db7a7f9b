/*
 * Sets the layout and adds a SyncStatusFragment built with this activity to the container only on
 * first creation; after recreation the fragment manager restores the existing fragment instead.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.fragments.SyncStatusFragment;

/**
 * Hosts the sync status list.
 */
public class PrefFragmentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref_fragment);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new SyncStatusFragment(this)).commit();
		}
	}
}
