package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Runs print jobs: setPrinterInfo hands the settings to Parameter, and each print picks the
 * Communication for the port, gives it the data and waits until its worker thread has ended.
 */
public class Printer {

	/** Scratch file for a page's RGB pixels, shared by PrintData, PrinterModel and the PDF path. */
	public static String byteFilePath = new File(System.getProperty("java.io.tmpdir"), "createdata.rgb").getPath();

	private PrinterInfo mPrinterInfo = new PrinterInfo();
	private BluetoothAdapter mBluetoothAdapter;

	public void setBluetooth(BluetoothAdapter adapter) {
		mBluetoothAdapter = adapter;
	}

	public PrinterInfo getPrinterInfo() {
		return mPrinterInfo;
	}

	public void setPrinterInfo(PrinterInfo info) {
		mPrinterInfo = info;
		Parameter.mPrinter = info.printerModel;
		Parameter.mPort = info.port;
		Parameter.mPaperSize = info.paperSize;
		Parameter.mOrientation = info.orientation;
		Parameter.mPrintMode = info.printMode;
		Parameter.mNumberOfCopies = info.numberOfCopies;
		Parameter.mIpAddress = info.ipAddress;
		Parameter.mMacAddress = info.macAddress;
	}

	/** Prints an image file (PNG, JPEG...) as one page. */
	public PrinterStatus printFile(String filePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			return status(new File(filePath).exists() ? PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED
					: PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
		}
		Communication com = createCommunication();
		com.mDataType = 0;
		com.mBitmap = bitmap;
		return print(com);
	}

	/** Prints one page of a PDF file; page counts from 1. */
	public PrinterStatus printPDF(String filePath, int page) {
		if (!new File(filePath).exists()) {
			return status(PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
		}
		Communication com = createCommunication();
		com.mDataType = 4;
		com.mFilePath = filePath;
		com.mPDFPageNum = page;
		return print(com);
	}

	private Communication createCommunication() {
		switch (mPrinterInfo.port) {
		case NET:
			return new ComNet();
		case USB:
			return new ComUsb();
		default:
			ComBluetooth com = new ComBluetooth();
			com.setBluetooth(mBluetoothAdapter);
			return com;
		}
	}

	private PrinterStatus print(Communication com) {
		com.startCommunication();
		while (!com.mIsThreadEnd) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return status(com.mError);
	}

	private PrinterStatus status(PrinterInfo.ErrorCode errorCode) {
		PrinterStatus status = new PrinterStatus();
		status.errorCode = errorCode;
		return status;
	}
}
