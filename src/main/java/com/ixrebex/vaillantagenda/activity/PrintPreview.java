/*
 * Shows a bitmap for a form identified by the id extra and offers printing and sharing from the
 * menu. onCreate places mBmp in a scrolling ImageView. The print item passes the id to
 * PrintService, and the save item writes mBmp as a PNG and opens a share chooser. onDestroy
 * recycles the bitmap to release its memory.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.service.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrintPreview extends Activity {
	
    private static final String TAG = "com.ixrebex.vaillantagenda-" + PrintPreview.class.getSimpleName();
	private Bitmap mBmp;
	
	public static final String PAR_ID = "id";
    private String mId;


	ProgressDialog mPd;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        mId = getIntent().getStringExtra(PAR_ID);

        // A missing id shows a toast and finishes; the layout is built only when the id is
        // present.
        if (mId==null) {
            Toast.makeText(this,"Invalid ID",Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            ImageView img = new ImageView(this);
            img.setImageBitmap(mBmp);

            ScrollView sv = new ScrollView(this);
            setContentView(sv);
            sv.addView(img);
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.printpreview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.print) {

            Intent i = new Intent(PrintPreview.this,PrintService.class);
            // Only the id is passed, so PrintService receives no bitmap from here.
            i.putExtra("id",mId);
            startService(i);

		} else if (id == R.id.saveonfile) {
			try {
				onSaveOnFile();
			} catch (IOException ex) {
				showErrorDialog(ex.getMessage());
				Logger.getLogger(PrintPreview.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return true;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBmp != null) mBmp.recycle();
	}


	/**
	 * Writes mBmp to vaillantagenda/pdfs/<id>.png on external storage, replacing any earlier file,
	 * and offers it through ACTION_SEND. An IOException reaches onOptionsItemSelected, which shows
	 * it in a dialog.
	 */
	protected void onSaveOnFile() throws IOException {


		File file = new File(Environment.getExternalStorageDirectory(), "vaillantagenda/pdfs/"+mId+".png");

		if (!file.exists()) file.createNewFile();

		FileOutputStream fos = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 is ignored; the finally block closes the
			// stream even if compress throws.
			mBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		finally{
			fos.close();
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, "Modulo");
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		i.setType("binary/octet-stream");
		startActivity(Intent.createChooser(i, ""));

	}

	
	/**
	 * The error text is a format argument of the printpreview_printing_error string and is shown
	 * as the dialog title.
	 */
	private void showErrorDialog(String error){
	    new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.printpreview_printing_error, error))
        .create()
        .show();
	}
}
