/*
 * Renders one PDF page into a bitmap by opening the file with MuPDFCore, scaling the page size by
 * a quality factor, drawing the whole page, then releasing the core.
 */
package com.dalnedor.mupdf.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

public class MuPDFUtils
{
	public enum Quality
	{
		LOW, MEDIUM, HIGH;
		
		/**
		 * LOW halves the page size, HIGH doubles it, and MEDIUM keeps it.
		 */
		public float getValue()
		{
			float ret;
			switch (this) 
			{
				case LOW:
					ret = 0.5f;
					break;
					
				case MEDIUM:
					ret = 1.0f;
					break;
					
				case HIGH:
					ret = 2.0f;
					break;

				default:
					ret = 1.0f;
					break;
			}
			
			return ret;
		}
	}
	
	public static Bitmap getImageFromPDF( Context context, String pdffilename, int page, Quality quality ) throws Exception
	{
		MuPDFCore core = new MuPDFCore( context, pdffilename );
		core.countPages();
	
		PointF size = core.getPageSize(page);

		// A 600 by 800 page at HIGH gives 1200 by 1600; the cast drops any fraction.
		int width = (int)(size.x * quality.getValue());
		int height = (int)(size.y * quality.getValue());

		Bitmap bmp = core.drawPage( page, width, height, 0, 0, width, height );
		
		core.onDestroy();
		
		return bmp;
	}
}
