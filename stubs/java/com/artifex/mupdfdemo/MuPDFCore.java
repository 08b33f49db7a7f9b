/*
 * Stand-in for MuPDF's MuPDFCore, which MuPDFUtils uses to draw a PDF page into a Bitmap. Pages
 * are drawn with Apache PDFBox and their pixels copied into the Bitmap.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore {

	private final PDDocument mDocument;

	public MuPDFCore(Context context, String filename) throws IOException {
		mDocument = PDDocument.load(new File(filename));
	}

	public int countPages() {
		return mDocument.getNumberOfPages();
	}

	/** Size of the page in points, as it is shown. */
	public PointF getPageSize(int page) {
		PDPage pdPage = mDocument.getPage(page);
		PDRectangle box = pdPage.getCropBox();
		return pdPage.getRotation() % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
				: new PointF(box.getHeight(), box.getWidth());
	}

	/**
	 * Draws the page stretched to pageW x pageH pixels on white and returns the patch of
	 * patchW x patchH pixels at patchX, patchY.
	 */
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
			throws IOException {
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, patchW, patchH);
		PointF size = getPageSize(page);
		graphics.translate(-patchX, -patchY);
		graphics.scale(pageW / size.x, pageH / size.y);
		new PDFRenderer(mDocument).renderPageToGraphics(page, graphics);
		graphics.dispose();
		Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(image.getRGB(0, 0, patchW, patchH, null, 0, patchW), 0, patchW, 0, 0, patchW, patchH);
		return bitmap;
	}

	public void onDestroy() {
		try {
			mDocument.close();
		} catch (IOException e) {
			// The document is dropped either way.
		}
	}
}
