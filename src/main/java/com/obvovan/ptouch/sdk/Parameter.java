package com.obvovan.ptouch.sdk;

/**
 * Settings of the current job. Printer.setPrinterInfo fills the static fields; each job makes a
 * new Parameter, and its getters read those fields.
 */
public class Parameter {

	public static PrinterInfo.Model mPrinter;
	public static PrinterInfo.Port mPort;
	public static PrinterInfo.PaperSize mPaperSize;
	public static PrinterInfo.Orientation mOrientation;
	public static PrinterInfo.PrintMode mPrintMode;
	public static int mNumberOfCopies;
	public static PrinterInfo.Align mAlign = PrinterInfo.Align.CENTER;
	public static PrinterInfo.VAlign mVAlign = PrinterInfo.VAlign.MIDDLE;
	public static PrinterInfo.Align mPaperPosition = PrinterInfo.Align.CENTER;
	public static PrinterInfo.Margin mMargin = new PrinterInfo.Margin();
	/** Label size and type the PT and QL checks compare with; no setting chooses a label. */
	public static int mLabelWidth;
	public static int mLabelLength;
	public static int mLabelType;
	/** Bytes PrintData.SendThread writes at a time. */
	public static int mWriteSizeMax = 4096;

	static String mIpAddress = "";
	static String mMacAddress = "";
	/** The last Bluetooth address ComBluetooth tried, kept for the next job. */
	private static String mMacAddressBySDK = "";

	public PrinterInfo.Model getModel() {
		return mPrinter;
	}

	public int getNumberOfCopies() {
		return mNumberOfCopies;
	}

	public PrinterInfo.Halftone getHalftone() {
		return PrinterInfo.Halftone.THRESHOLD;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getMacAddressBySDK() {
		return mMacAddressBySDK;
	}

	public void setMacAddressBySDK(String macAddress) {
		mMacAddressBySDK = macAddress;
	}

	/** No setting turns the peeler on. */
	public boolean isPeelMode() {
		return false;
	}
}
