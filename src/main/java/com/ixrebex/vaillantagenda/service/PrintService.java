/*
 * IntentService that, for each intent, creates a Printer bound to the default Bluetooth adapter.
 * It reads the printer's current settings and sets model, A4 portrait, one copy and fit-to-page.
 * It then writes those settings back with setPrinterInfo. Any exception from these printer calls
 * is logged and swallowed.
 */
package com.ixrebex.vaillantagenda.service;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;

public class PrintService extends IntentService {
	private static final String TAG = "com.ixrebex.vaillantagenda-" + PrintService.class.getSimpleName();
	public static final String PAR_ID = "id";

	public PrintService() {
		super(PrintService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Printer printer = new Printer();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		printer.setBluetooth(mBluetoothAdapter);
		intent.getStringExtra(PAR_ID);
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
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
