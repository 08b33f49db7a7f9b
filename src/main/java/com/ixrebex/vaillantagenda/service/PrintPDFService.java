/*
 * IntentService that prints the PDF whose path arrives in the PAR_FILE extra on a printer reached
 * through the default Bluetooth adapter. Each intent gets a new Printer, whose current settings
 * are read, changed to model, A4 portrait, one copy and fit-to-page, then written back. printPDF
 * is then called with the path and 1, and the result's error code name is logged. Exceptions are
 * logged and swallowed.
 */
package com.ixrebex.vaillantagenda.service;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;

public class PrintPDFService extends IntentService {
	private static final String TAG = "com.ixrebex.vaillantagenda-" + PrintPDFService.class.getSimpleName();
	public static final String PAR_FILE = "file";
	
	public PrintPDFService() {
		super(PrintPDFService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Printer printer = new Printer();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		printer.setBluetooth(mBluetoothAdapter);
		String file = intent.getStringExtra(PAR_FILE);
		try {
			// Get printer settings
			PrinterInfo settings = printer.getPrinterInfo();
			// Only these fields are changed; any others keep the values returned by
			// getPrinterInfo.
			settings.printerModel = PrinterInfo.Model.PJ_662;
			settings.paperSize = PrinterInfo.PaperSize.A4;
			settings.orientation = PrinterInfo.Orientation.PORTRAIT;
			settings.numberOfCopies = 1;
			settings.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
			// Set the printer settings
			printer.setPrinterInfo(settings);
			// Print file
			PrinterStatus result = printer.printPDF(file, 1);
			Log.i(TAG, "Print Result:" + result.errorCode.name()); 
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
