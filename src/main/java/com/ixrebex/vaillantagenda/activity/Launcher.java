/*
 * Entry activity that prepares storage and then hands over to Agenda. It reads the three database
 * version tags, copies the databases through AppUtils when needed and creates the pdfs folder. It
 * then starts Agenda and finishes itself, so it does not stay in the back stack.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.util.AppUtils;

import java.io.File;
import java.io.IOException;

public class Launcher extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// reading the versions creates missing entries in the properties file
		try {
				C.getDB3Version();
				C.getComuniDBVersion();
				C.getMasterDBVersion();
			} catch (IOException e) {
				e.printStackTrace();
			}

		AppUtils.copyDBsIfNecessary(getApplicationContext());

		File pdfFolder = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs");
		// The return value is ignored, so an already existing folder is fine.
		pdfFolder.mkdirs();

		Intent i = new Intent(Launcher.this,Agenda.class);
		Launcher.this.startActivity(i);
		finish();


	}
}
