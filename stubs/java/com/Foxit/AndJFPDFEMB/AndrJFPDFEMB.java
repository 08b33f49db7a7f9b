/*
 * Stand-in for the embedded PDF library's AndrJFPDFEMB, which the SDK's PrinterModel uses to
 * check and measure a PDF and to draw one page into the raw RGB file that the createdata library
 * reads: 3 bytes per pixel (red, green, blue), row after row, no header. Pages are drawn with
 * Apache PDFBox. Page numbers count from 0; 0 means success where an int is returned.
 */
package com.Foxit.AndJFPDFEMB;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AndrJFPDFEMB {

	private static PDDocument sDocument;
	private static PDPage sPage;

	/** 1 when the document opens and allows printing, else 0. */
	public static int CanPrint(String pdfPath) {
		try (PDDocument document = PDDocument.load(new File(pdfPath))) {
			return document.getCurrentAccessPermission().canPrint() ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	public static int GetPageCount(String pdfPath) {
		try (PDDocument document = PDDocument.load(new File(pdfPath))) {
			return document.getNumberOfPages();
		} catch (IOException e) {
			return 0;
		}
	}

	/** Draws the page stretched to width x height pixels on white into outFile. */
	public static int makeImage(String pdfPath, int page, int width, int height, String outFile) {
		try (PDDocument document = PDDocument.load(new File(pdfPath));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setBackground(Color.WHITE);
			graphics.clearRect(0, 0, width, height);
			PDPage pdPage = document.getPage(page);
			graphics.scale(width / pageWidth(pdPage), height / pageHeight(pdPage));
			new PDFRenderer(document).renderPageToGraphics(page, graphics);
			graphics.dispose();
			for (int pixel : image.getRGB(0, 0, width, height, null, 0, width)) {
				out.write(pixel >> 16);
				out.write(pixel >> 8);
				out.write(pixel);
			}
			return 0;
		} catch (IOException | IndexOutOfBoundsException e) {
			return 1;
		}
	}

	/** PDFBox needs no memory set aside. */
	public static int InitJFPDFEMBLib(int memorySize) {
		return 0;
	}

	public static int StartLoadDocument(String pdfPath, String password) {
		try {
			sDocument = PDDocument.load(new File(pdfPath), password);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	public static int LoadPage(int page) {
		if (page >= sDocument.getNumberOfPages()) {
			return 1;
		}
		sPage = sDocument.getPage(page);
		return 0;
	}

	/** Width of the loaded page in points, as it is shown. */
	public static int GetPageSizeW() {
		return (int) pageWidth(sPage);
	}

	public static int GetPageSizeH() {
		return (int) pageHeight(sPage);
	}

	public static void ClosePage() {
		sPage = null;
	}

	public static void CloseDocument() {
		try {
			sDocument.close();
		} catch (IOException e) {
			// The document is dropped either way.
		}
		sDocument = null;
	}

	public static void DestoryJFPDFEMBLib() {
	}

	private static float pageWidth(PDPage page) {
		PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
	}

	private static float pageHeight(PDPage page) {
		PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
	}
}
