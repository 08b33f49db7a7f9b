package com.obvovan.ptouch.sdk;

/**
 * Print data for the PJ models: the raster mode switch, one raster line command per line of the
 * page, and the end-of-data byte that prints the page.
 */
public class PrinterPocketJet extends PrinterModel {

	/** The same bytes lead Communication's status request. */
	private static final byte[] RASTER_MODE = { 0x1B, 0x69, 0x61, 0x01 };
	/** Raster line command; the two bytes after it give the line's length. */
	private static final byte RASTER_LINE = 'G';
	/** As in makeCopyData. */
	private static final byte END_DATA = 26;

	/**
	 * Places the drawn image on the paper by the alignment settings and turns every line of the
	 * paper into a raster line as wide as the print head. Null when the image does not fit.
	 */
	@Override
	protected byte[] createRasterData(byte[] oneBitBitmapData, int drawImageWidth, int drawImageHeight) {
		Paper paper = new Paper();
		int paperWidth = paper.getWidth(Parameter.mPaperSize);
		int paperHeight = paper.getHeight(Parameter.mPaperSize);
		int left = mPrintData.getLeftMargin(paperWidth, drawImageWidth);
		int top = mPrintData.getTopMargin(paperHeight, drawImageHeight);
		if (!mPrintData.marginCheck(drawImageWidth, drawImageHeight, left, top, paperWidth, paperHeight)) {
			return null;
		}
		int lineBytes = (paper.getImageArea() + 7) / 8;
		byte[] lineCommand = { RASTER_LINE, (byte) lineBytes, (byte) (lineBytes >> 8) };
		byte[] raster = oneBitBitmapToRasterPj(oneBitBitmapData, drawImageWidth, drawImageHeight,
				mPrintData.getPaperLeftMargin(paperWidth) + left, top, paper.getImageArea(), paperHeight,
				Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE, false, lineCommand, lineBytes,
				(drawImageWidth + 7) / 8, 0);
		if (raster == null) {
			return null;
		}
		byte[] data = new byte[RASTER_MODE.length + raster.length + 1];
		System.arraycopy(RASTER_MODE, 0, data, 0, RASTER_MODE.length);
		System.arraycopy(raster, 0, data, RASTER_MODE.length, raster.length);
		data[data.length - 1] = END_DATA;
		setWriteSize(data.length);
		return data;
	}
}
