package com.artifex.mupdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import android.graphics.Bitmap;

/**
 * Stand-in for MuPDF's MuPDFCore (com.artifex.mupdf), not the real library: it opens a PDF
 * file and renders patches of its pages with Apache PDFBox. Only the members the app calls
 * are here: the page count, the current page's size in points, gotoPage, drawPage and
 * onDestroy.
 *
 * drawPage is static, as the app calls it, so it draws the current page of the core that was
 * last opened or moved with gotoPage.
 */
public class MuPDFCore
{
	private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

	static {
		// Rendering goes through java.awt; there is no display here.
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		// PDFBox logs each font it substitutes; the app has no use for that noise.
		PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
	}

	/** The core drawPage draws from: the last one opened or moved with gotoPage. */
	private static MuPDFCore current;

	public int numPages;
	public float pageWidth;
	public float pageHeight;

	private PDDocument document;
	private PDFRenderer renderer;
	private int page;

	/**
	 * Opens the PDF file at filename and goes to its first page; throws when it can't be read.
	 */
	public MuPDFCore(String filename) throws Exception
	{
		document = PDDocument.load(new File(filename));
		renderer = new PDFRenderer(document);
		numPages = document.getNumberOfPages();
		gotoPage(0);
	}

	/**
	 * Makes page i (from 0) the current page and sets pageWidth and pageHeight to its size in
	 * points (crop box, turned with the page's rotation).
	 */
	public void gotoPage(int i)
	{
		synchronized (MuPDFCore.class) {
			PDPage p = document.getPage(i);
			PDRectangle box = p.getCropBox();
			int rotation = p.getRotation();
			if (rotation == 90 || rotation == 270) {
				pageWidth = box.getHeight();
				pageHeight = box.getWidth();
			} else {
				pageWidth = box.getWidth();
				pageHeight = box.getHeight();
			}
			page = i;
			current = this;
		}
	}

	/**
	 * Draws the patch (patchX, patchY, patchW x patchH) of the current page, scaled to
	 * pageW x pageH pixels, into the top left of bitmap, on white.
	 */
	public static void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
	{
		synchronized (MuPDFCore.class) {
			MuPDFCore core = current;
			BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			try {
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, patchW, patchH);
				g.translate(-patchX, -patchY);
				core.renderer.renderPageToGraphics(core.page, g, pageW / core.pageWidth, pageH / core.pageHeight);
			} catch (java.io.IOException e) {
				throw new RuntimeException("Cannot draw page " + core.page, e);
			} finally {
				g.dispose();
			}
			int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
			bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
		}
	}

	/** Closes the document. */
	public void onDestroy()
	{
		synchronized (MuPDFCore.class) {
			if (current == this)
				current = null;
			try {
				document.close();
			} catch (java.io.IOException e) {
			}
			document = null;
			renderer = null;
		}
	}
}
