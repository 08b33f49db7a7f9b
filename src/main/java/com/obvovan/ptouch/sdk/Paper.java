package com.obvovan.ptouch.sdk;

/**
 * Paper sizes in printer pixels. Pages are printed at 200 dots per inch on a print head 8.5
 * inches wide, the image area that the paper position is measured in.
 */
public class Paper {

	private static final int DPI = 200;

	public int getWidth(PrinterInfo.PaperSize paperSize) {
		return toPixels(paperSize.width);
	}

	public int getHeight(PrinterInfo.PaperSize paperSize) {
		return toPixels(paperSize.height);
	}

	public int getImageArea() {
		return DPI * 17 / 2;
	}

	private int toPixels(int mm) {
		return (int) (mm * DPI / 25.4 + 0.5);
	}
}
