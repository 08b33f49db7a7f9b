/*
 * Hosts a signature pad: onSave reads the Signature view's SignatureData and returns it under
 * RES_SIGNATURE with RESULT_OK, while onClose returns RESULT_CANCELED with no data; either handler
 * finishes the activity.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.widget.Signature;
import com.ixrebex.vaillantagenda.widget.data.SignatureData;

public class Signing extends Activity {

	public static final String RES_SIGNATURE = "signature";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signing);
	}

	public void onClose(View v){
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onSave(View v){
		Signature s = (Signature) findViewById(R.id.signature);
		SignatureData sData = s.getSignature();
		Intent i = new Intent();
		i.putExtra(RES_SIGNATURE, sData);
		setResult(RESULT_OK,i);
		finish();
	}

}
