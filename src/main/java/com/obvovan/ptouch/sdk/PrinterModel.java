package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Turns an image or PDF page into raster print data in mPrintData.buffer. Subclasses supply
 * createRasterData and may override the custom paper hooks.
 */
public abstract class PrinterModel {

	protected PrintData			mPrintData;
	
	protected byte[] mCustomInfo = null;
	
	// write size
	protected static int writeSize;
	
	// Size in bytes of each copy's page data
	public int pageSizeByte[] = null;

	/////////////////////////////////////////////////
	// JNI method
	/////////////////////////////////////////////////
	static {
		System.loadLibrary("createdata");
	}

    public PrinterModel()
    {

    }

    /**
     * <p>Execute create print data from image</p>
     * @param image bitmap
     * @param dithering_fs
     * @return 0:success 1:small size 2:createRasterData()_error 3:createRGBFile()_error 4:makeOneBitBitmap()_error 6:custom_paper_error 
     */
	protected int createPrnData(Bitmap bitmap, int dithering_fs){
		// Every call replaces mPrintData, dropping the previous buffer.
		mPrintData = new PrintData();
		
		return createPrnDataFromImage(mPrintData, bitmap, dithering_fs);
	}
	
	/**
	 * <p>Execute create print data from PDF</p>
	 * @param mCurrentFilePath  Current tempolary file path of PDF file
	 * @return 0:success 1:small size or image_error 2:createRasterData_error 4:makeOneBitBitmap_error 5:PDF_file_error 6:custom_paper_error 
	 */	
	protected int createPrnData(String mCurrentFilePath, String fileNamePath, int dithering_fs, int pagenum_pdf) {
		
		mPrintData = new PrintData();
		
		return createPrnDataFromPDF(mPrintData, mCurrentFilePath, fileNamePath, dithering_fs, pagenum_pdf);
	}
	
	protected byte[] createOneBitBitmap(int bitmapFileWidth, int bitmapFileHeight, int ditherMode, boolean isLandscape, double scaleWidth, int drawImageWidth, int drawImageHeight) {
		
		long tt = System.currentTimeMillis();
		// Passes the same Printer.byteFilePath that byteFileWriteRGB wrote, so createRGBFile must
		// run first. ditherOption and isTxt are fixed at 1.
		byte[] oneBitBitmapData = PrintData.makeOneBitBitmap(Printer.byteFilePath, bitmapFileWidth, bitmapFileHeight, ditherMode, 1, isLandscape, scaleWidth, drawImageWidth, drawImageHeight, 1);
		long endTime = System.currentTimeMillis();
		long nativeTime = endTime - tt;
		Log.d("BrotherAndroidSdk","native="+nativeTime);
		return oneBitBitmapData;

	}

	/**
	 * <p>get send size</p>
	 * @return send size
	 */	
	public int getWriteSize(){
		// writeSize is static, so every model instance shares it and the last setWriteSize wins.
		return writeSize;
	}
	/**
	 * <p>set send size</p>
	 * @param dataSize send size
	 */	
	protected void setWriteSize(int dataSize){
		writeSize = dataSize;
	}
	
	protected abstract byte[] createRasterData(byte[] oneBitBitmapData, int drawImageWidth, int drawImageHeight);
	
	protected static native byte[] oneBitBitmapToRaster(byte[] oneBitBitmapData, int drawImageWidth, int drawImageHeight, int wOffset, int hOffset, int pdfImageWidth, int pdfImageHeight, byte[] FlgData, int WriteSize, int colorType);
	
	protected static native byte[] oneBitBitmapToRasterPj(byte[] oneBitBitmapData, int drawImageWidth, int drawImageHeight, int xOffset, int yOffset, int printerImageWidth, int printerImageHeight, boolean landscape, boolean is4bit, byte[] FlgData, int WriteSize, int byteWidth, int colorType);
	
	/**
	 * <p>get print data</p>
	 * @return print data
	 */	
	public PrintData getPrintData(){
		return mPrintData;
	}
	
	protected int createPrnDataFromImage(PrintData printData, Bitmap bitmap, int ditherMode) {
		
		// Custom models must load their paper info before any file is written. Failure returns 6.
		if(isCustomModel()){
			if(!setCustomPaperInfo()){
				return 6; // custom paper information could not be set
			}
		}
	
		// create buffer
		int iRet = 2;
		
		try {
			
			// Create RGB Data from Bitmap and write it to a file
			if (createRGBFile(bitmap, printData) != true) {
				return 3; // RGB file could not be written
			}	
	
			// Save image size used when RGB Data was created into a variable
			int bitmapFileWidth = bitmap.getWidth();
			int bitmapFileHeight = bitmap.getHeight();
			
			// Get paper size
			Paper paper = new Paper();
			int paperImageWidth = paper.getWidth(Parameter.mPaperSize);
			int paperImageHeight = paper.getHeight(Parameter.mPaperSize);
			
			// Create landscape flag
			boolean isLandscape = false;
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				isLandscape = true;
			}
			
			// Create print size
			double scaleWidth = printData.getScale(bitmapFileWidth, bitmapFileHeight, paperImageWidth, paperImageHeight);

			int drawImageWidth = bitmapFileWidth;
			int drawImageHeight = bitmapFileHeight;
			// Rounds to nearest. Example: 1000 * 0.6963 + 0.5 = 696.8, which gives 696.
			if (scaleWidth != 1.0) {
				drawImageWidth = (int) (bitmapFileWidth  * scaleWidth  + 0.5);
				drawImageHeight = (int) (bitmapFileHeight * scaleWidth + 0.5);
			}
			
			//Create OneBit Data from RGB Data
			byte[] oneBitBitmapData = createOneBitBitmap(bitmapFileWidth, bitmapFileHeight, ditherMode, isLandscape, scaleWidth, drawImageWidth, drawImageHeight);
			if (oneBitBitmapData == null) {
				return 4;	// memory error in native methiod of createOneBitBitmap call
			}
			
			// The size is swapped after one-bit conversion so createRasterData gets the rotated
			// dimensions.
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				int temp = drawImageWidth;
				drawImageWidth = drawImageHeight;
				drawImageHeight = temp;
			}
		
			//Create Raster Data from OneBit Data
			printData.buffer = createRasterData(oneBitBitmapData, drawImageWidth, drawImageHeight);
			if (printData.buffer == null) {
				return iRet;	// memory error in native methiod of oneBitBitmapToRaster call
			}
		
			// Compare size that is created from image to size that can be sent. 
			
			if (printData.buffer.length < writeSize) {
				iRet = 1;	// small size
			}
			else {
				iRet = 0;	// success
			}
		
		} catch (OutOfMemoryError e) {
			iRet = 1;	// small size
		}
	
		return iRet;
	}
	
	protected int createPrnDataFromPDF(PrintData printData, String pdfFilePath, String fileNamePath, int ditherMode , int pagenum) {
	
		if(isCustomModel()){
			if(!setCustomPaperInfo()){
				return 6;	// custom paper information could not be set
			}
		}
		
		// create buffer
		int iRet = 2;
		
		try {
		
			// PDF create error check
			if(AndrJFPDFEMB.CanPrint(pdfFilePath) == 0) {
				// PDF file error
				return 5;
			}
		
			int pagecount = AndrJFPDFEMB.GetPageCount(pdfFilePath);
			if(pagecount == 0) return 5;	// PDF file error
			int pdfImageWidth;
			int pdfImageHeight;

			// Get paper size
			Paper paper = new Paper();
			pdfImageWidth = paper.getWidth(Parameter.mPaperSize);
			pdfImageHeight = paper.getHeight(Parameter.mPaperSize);
	
			// When one is specified as the length, retrieve the PDF size (in pixels) from library
			if (pdfImageHeight == 0) {
				PDFSize pdfSize = new PDFSize();
				// Page numbers come in 1-based; the library calls take them 0-based.
				pdfSize = getPDFSize(pdfFilePath, pagenum-1);	// PDF page specification -1
	
				// protects from pdfFile error and wrong value from getPDFSize
				if ((pdfSize.height == 0) || (pdfSize.width == 0)) {
					return 1;
				}
	
				double ratio = (double)pdfSize.height / (double)pdfSize.width;
				pdfImageHeight = (int)((double)pdfImageWidth * ratio);
			}
		
			// Create BitmapData
			int iret = 1;
			iret = AndrJFPDFEMB.makeImage(pdfFilePath, pagenum-1, pdfImageWidth, pdfImageHeight, fileNamePath);
			
			if(iret != 0) {
				return 1;
			}
			
			// Create landscape flag
			boolean isLandscape = false;
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				isLandscape = true;
			}
			int bitmapFileWidth = pdfImageWidth;
			int bitmapFileHeight = pdfImageHeight;
			int drawImageWidth = pdfImageWidth;
			int drawImageHeight = pdfImageHeight;

			//Create OneBit Data from RGB Data
			byte[] oneBitBitmapData = createOneBitBitmap(bitmapFileWidth, bitmapFileHeight, ditherMode, isLandscape, 1.0, drawImageWidth, drawImageHeight);
			if(oneBitBitmapData == null) return 4; //memory error in native methiod of createOneBitBitmap call

			if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE){
				int temp = drawImageWidth;
				drawImageWidth = drawImageHeight;
				drawImageHeight = temp;
			}
	
			//Create Raster Data from OneBit Data
			printData.buffer = createRasterData(oneBitBitmapData, drawImageWidth, drawImageHeight);
			if(printData.buffer == null) return 2; //memory error in native methiod of oneBitBitmapToRaster call
	
			// Compare size that is created from image to size that can be sent. 
			if(printData.buffer.length < writeSize) {
				iRet = 1;	// small size
			}
			else{
				iRet = 0;	// success
			}
		
		} catch(OutOfMemoryError e) {
			iRet = 1;	// small size
		}

		return iRet;
	}
	
	//create RGB file 
	protected boolean createRGBFile(Bitmap bitmap, PrintData printData) {
		//create RGB File
		
		boolean iRet = PrintData.byteFileWriteRGB(bitmap, bitmap.getWidth(), bitmap.getHeight());
		// The caller's bitmap is unusable after this, even when the write failed.
		bitmap.recycle();
		System.gc();
		return iRet;
	}

	protected boolean getCustomPaperInfo() {
		return false;
	}

	protected boolean setCustomPaperInfo(){
		return false;
	}
	
	protected boolean isCustomModel() {
		return false;
	}
	
	// Use when paper size is specified as length
	protected PDFSize getPDFSize( String PDFPath , int page ){
		
		// Returns 0x0 on any failure, which createPrnDataFromPDF treats as an error. Each exit
		// releases what was opened, in reverse order: page, document, library.
		PDFSize pdfSize = new PDFSize();
		
		// Input parameter check
		if( PDFPath.length() == 0 || page < 0 ){
			return pdfSize;
		}

		// 16 MiB, that is 16,777,216 bytes.
		int libMemSize = 16*1024*1024;
		
		//JFPDFEMB
		// Initialize Libraries 
		int error = AndrJFPDFEMB.InitJFPDFEMBLib(libMemSize);
		
		if(error != 0){
			return pdfSize;
		}

		// Library returns pdfInfo values
		error = AndrJFPDFEMB.StartLoadDocument(PDFPath, null);
		if(error != 0){
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
			return pdfSize;
		}
		//Select the specified page
		error = AndrJFPDFEMB.LoadPage(page);
		if(error != 0){
			AndrJFPDFEMB.CloseDocument();
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
			return pdfSize;
		}
	
		pdfSize.width = AndrJFPDFEMB.GetPageSizeW();  
		pdfSize.height = AndrJFPDFEMB.GetPageSizeH();
	
		AndrJFPDFEMB.ClosePage();
		AndrJFPDFEMB.CloseDocument();
		AndrJFPDFEMB.DestoryJFPDFEMBLib();
		
		return pdfSize;
	}
	
		
	/**
	 * <p>make copy data for Multipage Trinter</p>
	 * @param head, all data array
	 * @return data repeated for the number of copies
	 */		
	protected byte[] makeCopyData(byte[] head, byte[] allData){
		
		// Output is head followed by the body once per copy. The body runs from head.length
		// through the last 26 byte. Each copy ends in 12 except the last, which is set back to 26.
		// Example: head 10, last 26 at index 109, 3 copies gives 310 bytes and sizes
		// {110,100,100}.
		final byte MULTIPAGE_NEXT = 12;	//NEXT page command(FF)
		final byte END_DATA = 26;

		int number = Parameter.mNumberOfCopies;

		// Find the last end-of-data byte
		int printDataSize = 0;
		// If no 26 byte exists, printDataSize stays 0 and the array length below is negative for a
		// head longer than one byte, which throws.
		for(int i=allData.length -1; i >=0; i--){
			if (allData[i] == END_DATA){
				printDataSize = i;
				break;
			}
		}

		byte[] printArray = new byte[ printDataSize +1 - head.length
		                             ];

		System.arraycopy( allData, head.length, printArray, 0, printArray.length);

		byte[] outputArray = new byte[head.length + (printArray.length*number)];

		System.arraycopy( head, 0, outputArray, 0, head.length);

		// This changes only the copied body; allData is left as it was.
		printArray[printArray.length - 1] = MULTIPAGE_NEXT;
		// size of each copy
		pageSizeByte =new int[number];

		// The sizes add up to the output length, which SendThread relies on for its offsets. With
		// zero copies the output is head alone and its last byte is overwritten.
		for(int i = 0; i < number; i++){
			System.arraycopy(printArray, 0, outputArray, head.length + (printArray.length*i), printArray.length);
			if(i ==0){
			pageSizeByte[i] = printArray.length + head.length;
			}else{
				pageSizeByte[i] = printArray.length;
			}
		}
		outputArray[outputArray.length- 1] = END_DATA;
		return outputArray;
	}
	
	
	/**
	 * <p>make copy data for cut data Trinter</p>
	 * @param head, all data array, mid
	 * @return data repeated for the number of copies, or null when there are no copies
	 */
	protected byte[] makeCopyData(byte[] head, byte[] allData, byte[] mid){

	final byte END_DATA = 26;
		
		int number = Parameter.mNumberOfCopies;
		// Returns null for zero or negative copies. Layout is head, body, then (mid, body) for
		// each further copy. Example: head 10, body 100, mid 4, 3 copies gives 318 bytes and sizes
		// {110,104,104}, each copy after the first counted with its preceding mid.
		if(number > 0){

			// Repeat the print body once per copy, with mid between the copies

			// Find the last end-of-data byte
			int printDataSize = 0;
			for(int i=allData.length -1; i >=0; i--){
				if (allData[i] == END_DATA){
					printDataSize = i;
					break;
				}
			}

			byte[] printArray = new byte[ printDataSize +1 - head.length];
			System.arraycopy( allData, head.length, printArray, 0, printArray.length);

			byte[] outputArray = new byte[head.length + (printArray.length*number) + (mid.length*(number-1))];

			System.arraycopy(head, 0, outputArray, 0, head.length);

			// 12 is the next-page byte, as in the multipage variant.
			printArray[printArray.length - 1] = 12; 
			System.arraycopy(printArray, 0, outputArray, head.length , printArray.length);

			for(int i = 1; i < number; i++){
				System.arraycopy(mid, 0, outputArray, head.length + (printArray.length*i)+(mid.length*(i-1)), mid.length);
				System.arraycopy(printArray, 0, outputArray, head.length + (printArray.length*i)+(mid.length*i), printArray.length);
			}
			// size of each copy
			pageSizeByte =new int[number];

			for(int i =0; i < number; i++){
				if(i ==0){
				pageSizeByte[i] = printArray.length + head.length;
				}else{
				pageSizeByte[i] = printArray.length + mid.length;
				}
			}
			outputArray[outputArray.length - 1] = END_DATA;
			return outputArray;
		}
		else{
			return null;
		}

	}
	
	/**
	 * <p>make output data for Trinter</p>
	 * @param new byte array
	 * @return True: Succeeded to write / False: Failed to write
	 */
	protected boolean createPrnFile(byte [] byteBuffer){
		
		// Copies through a 512-byte block and overwrites prnDataForDebug.prn on every call.
		// Example: 1300 bytes go out as 512, 512 and 276.
		final int writeByte = 512;
		byte[] b_array = new byte[writeByte];
		int iWriteByte;
		int iWriteAllByte = 0;
		
		int bufferSize = byteBuffer.length;
		
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/prnDataForDebug.prn");

			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(file));

			try {

			while (iWriteAllByte < bufferSize) {
				iWriteByte = 0;
				while (((iWriteAllByte + iWriteByte) < bufferSize)
						&& (writeByte > iWriteByte)) {
					b_array[iWriteByte] = byteBuffer[iWriteAllByte + iWriteByte];
					iWriteByte++;
				}

				// Output Data
				out.write(b_array, 0, iWriteByte);

				iWriteAllByte += iWriteByte;
			}

			} finally {
				out.close();
			}

		} catch (IOException e) {

			// Log output
			Log.e("Brother Print SDK","IOException is catched in write method.");
			System.gc();
			return false;
		}
		System.gc();
		return true;
	}
	
	/**
	 * <p>
	 * Write data to log file for Debug
	 * </p>
	 * 
	 * @param Character string to be written to log file
	 * @return Always true
	 */
		
	protected static boolean writeLogFile(String str){
			
			// Appends str with CRLF to AndroidSdk.log. Write errors are ignored, so this always
			// returns true.
			try {
				// Create write file
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/AndroidSdk.log");
				
				// Create file writer instance
				FileWriter filewriter = new FileWriter(file,true);
				
				try {
					filewriter.write(str+"\r\n");
				} finally {
					filewriter.close();
				}
				
			} catch (IOException e) {

				}
			return true;
	}
	
	
	//PDF Size save class 
	public class PDFSize{
		/**
		 * Zero means the size is unknown; createPrnDataFromPDF returns 1 for it.
		 */
		public int width = 0;
		public int height = 0;
	}
	
}
