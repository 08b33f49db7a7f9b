/*
 * Requests a labels PDF from the REST service for one intervention and passes it on for viewing
 * and printing. onCreate turns the intent extras into a list of Etichetta entries and runs a
 * GetEtichettePdfTask. The task is given this activity, which implements EtichetteInterface and so
 * offers updateEtichetteList for the result. That method either shows an error dialog that closes
 * the activity, or starts FileToPdfTask to save the returned stream as etichette.pdf and then
 * finishes. FileToPdfTask opens the PDF in a viewer, renders it to a PNG and starts
 * PrintFileService on that image.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.ixrebex.vaillantagenda.models.interfaces.EtichetteInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Etichette extends Activity implements EtichetteInterface {


	/**
	 * Extra keys: tracingNumber and matricola are single strings, while ricambi and motivi are
	 * parallel string arrays.
	 */
	public static final String PAR_TRACING = "tracingNumber";
	public static final String PAR_MATRICOLA = "matricola";
	public static final String PAR_RICAMBI = "ricambi";
	public static final String PAR_MOTIVI = "motivi";

	private static final String TAG = AppUtils.tag(Etichette.class);

	Context context;
	File file =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// Without an intent or extras there is nothing to request, so the activity closes at once.
		if (i==null) finish();
		else {
			Bundle b = i.getExtras();
			if (b==null) finish();
			else {

				context = this;

				/**
				 * Get parameters
					 tracingNumber	idIntervento
					 matricola		serialNumber
					 ricambi		idRicambio
					 motivi			motivoSostituzione
				 */
				String tracingNumber = b.getString(PAR_TRACING);
				String matricola = b.getString(PAR_MATRICOLA);
				String[] ricambi = b.getStringArray(PAR_RICAMBI);
				String[] motivi = b.getStringArray(PAR_MOTIVI);

				EtichettePars e = new EtichettePars();
				e.id=tracingNumber;
				e.mat=matricola;
				e.rics=ricambi;
				e.motivi=motivi;


				List<Etichetta> list = new ArrayList<>();

				// Pairs each spare with its reason by index and stops at the shorter array; for
				// example, three ricambi and two motivi give two labels and the third spare is
				// dropped.
				for (int x=0; x<e.rics.length && x<e.motivi.length ; x++) {

					Etichetta tmp = new Etichetta();

					tmp.serialNumber = e.mat;
					tmp.idIntervento = e.id;
					tmp.motivoSostituzione=e.motivi[x];
					tmp.idRicambio=e.rics[x];


					list.add(tmp);
				}

				RestTask t = new RestTask();
				RestTask.GetEtichettePdfTask task = t.new GetEtichettePdfTask(this);
				task.execute(list);
			}
		}

	}

	@Override
	public void updateEtichetteList(RESTResponse res) {



		// Failed call: shows the response code and finishes when the user taps Ok.
		if (!res.isOk()) {
			res.printCallData();
			new AlertDialog.Builder(context).
					setMessage("C'è stato un errore : "+res.code).
					setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Etichette.this.finish();
						}
					}).create().show();
		}
		else if (res.is==null) {
			// The call succeeded but carried no stream, so the response text is shown as the
			// message instead of a PDF.
			res.printCallData();

			new AlertDialog.Builder(context).
					setMessage(res.response).
					setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Etichette.this.finish();
						}
					}).create().show();
		}
		else {


			try {

				// Fixed file name, so each run overwrites the previous labels PDF.
				file = new File(Environment.getExternalStorageDirectory(),"/vaillantagenda/pdfs/etichette.pdf");

				FileToPdfTask task = new FileToPdfTask(context,file,res.is);
				task.execute();


			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,e.getMessage(),e);
			}


			// Finishes without waiting for FileToPdfTask; the save, viewer and print steps carry
			// on from the task's callbacks.
			finish();
		}
	}

	private class FileToPdfTask extends AsyncTask<Void,Void,Boolean> {

		File file;
		InputStream is;

		public FileToPdfTask(Context context, File file, InputStream is) {
			this.file=file;
			this.is=is;
		}

		@Override
		protected Boolean doInBackground(Void... params) {


			try {
				// Runs off the main thread; any exception yields false, and onPostExecute then
				// does nothing.
				FileUtils.fileFromInputStream(file,is);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {


				// Runs on the main thread after a successful save and opens the PDF with any app
				// that handles application/pdf.
				Uri path = Uri.fromFile(file);
				Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
				pdfOpenintent.setDataAndType(path, "application/pdf");
				pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Etichette.this.startActivity(pdfOpenintent);


				File pngFileTo = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/etichette_print.png");

				// A failed PNG conversion or service start is only logged, because the PDF viewer
				// has already been launched.
				try {

					AppUtils.pdfToPNG(Etichette.this.context, file, pngFileTo);

					Intent i = new Intent(Etichette.this, PrintFileService.class);
					i.putExtra("file", pngFileTo.getAbsolutePath());
					Etichette.this.startService(i);

				} catch (Exception e) {
					Log.e(TAG,e.getMessage(),e);
				}


			}

		}
	}


	/**
	 * Raw intent values, held before they are split into one Etichetta per spare.
	 */
	class EtichettePars {
		public String[] rics;
		public String[] motivi;
		public String mat;
		public String id;
	}

}
