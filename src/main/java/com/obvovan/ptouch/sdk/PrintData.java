package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds one print job as a byte buffer and sends it to an OutputStream on a SendThread, watched by
 * a timeout loop.
 */
public class PrintData {
	
	PrinterModel printerModel;
	
	byte[] buffer;
	
	private volatile boolean	sendCountReset = false;// Reset
	
	volatile boolean mIsSend;	// flag of send
	volatile boolean mSendSucceed;	// flag of send succeed
	int		mCopy = 0;
    int     mWriteSize;
    int     mWait;
	OutputStream	mOutStream;
	SendThread		mSendStatus;
	
	int bitmapHeight;
	int bitmapWidth;
	int paperWidth;		// paper size width
	int paperHeight;	// paper size height
	int sampleSize;

	public PrintData() {
		// Do Nothing
	}
		
	/**
	 * Copies the bytes in list order. An empty list gives an empty buffer.
	 */
	public PrintData(ArrayList<Byte> command) {
		buffer = new byte[command.size()];
		int i = 0;
		for (Byte b : command) {
			buffer[i++] = b.byteValue();
		}
	}
	
	/**
	 * @return byte[] print data buffer
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	static {
		// byteFileWrite and makeOneBitBitmap are native, so the "createdata" library is loaded
		// once when the class initializes.
		System.loadLibrary("createdata");
	}
	
	/**
	 * <p>Read "PrnData" from a file</p>
	 * @param filePath  Path of the file to read
	 * @return byte[] Array of data read from the file
	 */	
	public byte[] createPrnData(String filePath) {
		FileInputStream fis = null;
		try {
			// Open the file as stream
			fis = new FileInputStream(filePath);
			// Create a buffer for binary data
			buffer = new byte[fis.available()];
			// The counter for array
			int i = 0;
			// Read until the buffer is full
			try {
				// This loop has no exit test. It ends when i runs past the buffer sized from
				// available(), and the index exception is caught below.
				for (;;) {
					buffer[i++] = (byte) fis.read();
				}
			} catch (Exception e) {
				// No process
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		// If the file cannot be opened, buffer keeps whatever it held before this call.
		return buffer;
	}
	
	/**
	 * Returns 1.0 unless the mode is FIT_TO_PAGE. Otherwise it returns the smaller axis ratio so
	 * the image fits both ways; landscape pairs the image axes with the opposite paper axes.
	 * Example: portrait, paper 696x1000, image 1392x1000 gives hScale 0.5 and vScale 1.0, so 0.5.
	 */
	public double getScale(int pdfWidth, int pdfHeight, int paperWidth, int paperHeight) {
		// Calculate print size
		double scale = 1.0d;
		
		if(Parameter.mPrintMode == PrinterInfo.PrintMode.FIT_TO_PAGE) {
			double vScale;
			double hScale;
			
			if(Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT){
				// In case where image is portrate
				hScale = (double)paperWidth / (double)pdfWidth;
				vScale = (double)paperHeight / (double)pdfHeight; 
			}
			else{
				// In case where image is landscape
				hScale = (double)paperWidth / (double)pdfHeight;
				vScale = (double)paperHeight / (double)pdfWidth; 			
			}
				
			scale = Math.min(hScale, vScale);
			
			// A paper height of 0 makes vScale 0, so only the width limits the scale.
			if(vScale == 0.0d){
				scale = hScale;
			}
		}
		
		return scale;	
	}
		
	/**
	 * SendThread uses mCopy as the index into pm.pageSizeByte to send only that copy's slice of
	 * buffer.
	 */
	public boolean flushBuffer( OutputStream _dout, int iWriteSize, int copy, PrinterModel pm ){
		
		mCopy = copy;
		printerModel = pm;
		
		return flushBuffer(_dout, iWriteSize);
	}
	
	/**
	 * <p>
	 * Send data to printer
	 * </p>
	 * 
	 * @param _dout
	 * 
	 * @param iWriteSize
	 * 
	 * @return True: Succeeded to send data / False: Failed to send data
	 */
	public boolean flushBuffer(OutputStream _dout, int iWriteSize) {

		// This value becomes mWait, the milliseconds SendThread sleeps between chunks: 100 for the
		// listed PJ models, 1 for the rest.
		int bunkatuSize = 1;

		if ((Parameter.mPrinter == PrinterInfo.Model.PJ_522)
				|| (Parameter.mPrinter == PrinterInfo.Model.PJ_523)
				|| (Parameter.mPrinter == PrinterInfo.Model.PJ_520)
				|| (Parameter.mPrinter == PrinterInfo.Model.PJ_560)
				|| (Parameter.mPrinter == PrinterInfo.Model.PJ_562)
				|| (Parameter.mPrinter == PrinterInfo.Model.PJ_563)) {
			bunkatuSize = 100;
		} else {
			bunkatuSize = 1;
		}
	
        // Wait 3 Minutes	
		int count = 180;
		boolean ret = false;

		mWriteSize = iWriteSize;
		mWait = bunkatuSize;
		mOutStream = _dout;
		mSendStatus = new SendThread();
		mSendStatus.start();

		// Polls once per second. Each chunk SendThread flushes sets sendCountReset, so the 180 s
		// limit measures time without progress, not total send time.
		while (count-- > 0) {		
			// Restart the wait while the sending thread makes progress
			if(sendCountReset){
				// 179 because the current pass already counts as one second.
				count = 179;
				sendCountReset = false;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			
			// Read only after the first sleep, so SendThread has had a second to set mIsSend.
			if(!mIsSend){
				// Waits for run() to end fully so mSendSucceed holds its final value.
				while(mSendStatus.isAlive()){
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException e) {
					}
				}
				mSendStatus = null;
				if(mSendSucceed){
					ret = true;
				}
				return ret;
			}
		}
		// Timed out. Closing the stream can make a blocked write fail; the thread then gets 5 s
		// before it is interrupted.
		try {
			mOutStream.close();
		} catch (IOException e2) {
		}
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		
		if(mSendStatus.isAlive()){
			mSendStatus.interrupt();
		}
		mSendStatus = null;

		// Always false on timeout, whatever mSendSucceed says.
		return ret;
	}

	private native static boolean byteFileWrite(int[] dataInt, int maxPos, String FilePathStr, boolean isAdd);
	
	public native static byte[] makeOneBitBitmap(String bitmapFilePath, int bitmapFileWidth, int bitmapFileHeight, int ditherMode, int ditherOption, boolean isLandscape, double scaleWidth, int drawImageWidth, int drawImageHeight, int isTxt);
	 
	/**
	 * Writes the pixels to Printer.byteFilePath in horizontal strips, so only one strip's int
	 * array is held at a time. The first strip overwrites the file and later strips append.
	 */
	public static boolean byteFileWriteRGB(Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
		
		int len = bitmapHeight;
		int bunkatu_su = 10;
		int disp = 0;
		boolean isAdd = false;

		// Estimates 2 bytes per pixel in MiB. Example: 2000x3000 = 6,000,000 px, which gives
		// 12,000,000 bytes, or 11 MiB, so 100 strips.
		int canvasNagasa = bitmapWidth * bitmapHeight;
		int canvasHikisu = canvasNagasa * 16;
		int memory = (canvasHikisu / 8) / (1024*1024);
	 
		if (10 < memory && memory <= 30) {
			bunkatu_su = 100;
		} 
		else if (30 < memory) {
			bunkatu_su = 1000;
		}

		try {
			// Bunkatu Size
			len = bitmapHeight / bunkatu_su;
			disp = bitmapHeight % bunkatu_su;

			int i = 0;
			for (; i < bunkatu_su; i++) {
				int[] txtInt = new int[bitmapWidth * len];
				bitmap.getPixels(txtInt, 0, bitmapWidth, 0, i * len,
						bitmapWidth, len);
				byteFileWrite(txtInt, bitmapWidth * len,
						Printer.byteFilePath, isAdd);

				isAdd = true;
			}
			if (disp > 0) {
				int[] txtInt = new int[bitmapWidth * disp];
				// Here i equals bunkatu_su, so i * len is the first row after the full strips.
				bitmap.getPixels(txtInt, 0, bitmapWidth, 0, i * len,
						bitmapWidth, disp);
				byteFileWrite(txtInt, bitmapWidth * disp,
						Printer.byteFilePath, isAdd);
			}
		} catch (Exception e) {
			// Only Exceptions end up here. OutOfMemoryError passes to the caller.
			return false;
		}

		return true;
	}
	
	/**
	 * In landscape the horizontal alignment sets this offset. MIDDLE and BOTTOM go negative when
	 * the drawn image is taller than the area.
	 */
	public int getTopMargin(int pdfImageHeight, int drawImageHeight){
		int topMargin = 0;
		if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
			switch (Parameter.mVAlign) {
			case TOP:
				topMargin += Parameter.mMargin.top;
				break;
			case MIDDLE:
				// Integer division: (1000 - 995) / 2 = 2.
				topMargin += (pdfImageHeight - drawImageHeight) / 2;
				break;
			case BOTTOM:
				topMargin += pdfImageHeight - drawImageHeight;
				break;
			}
		} else {
			switch (Parameter.mAlign) {
			case LEFT:
				topMargin += Parameter.mMargin.left;
				break;
			case CENTER:
				topMargin += (pdfImageHeight - drawImageHeight) / 2;
				break;
			case RIGHT:
				topMargin += pdfImageHeight - drawImageHeight;
				break;
			}
		}
		
		return topMargin;
	}
	
	/**
	 * Offset of the image inside Paper's image area. It is negative when the image is wider than
	 * that area.
	 */
	public int getPaperLeftMargin(int paperImageWidth) {
		
		// Set left margin
		int leftMargin = 0;
		Paper paper = new Paper();
		switch (Parameter.mPaperPosition) {
		
		case LEFT:
			leftMargin += 0;
			break;
		
		case CENTER: 
			leftMargin += (paper.getImageArea()-paperImageWidth) / 2;
			break;
		
		case RIGHT:
			leftMargin += (paper.getImageArea()-paperImageWidth);
			break;
		
		default:
			break;
		}
		
		return leftMargin;
	}
	
	
	/**
	 * In landscape the vertical alignment is mirrored: TOP puts the image at the far end and
	 * BOTTOM at 0. Example: width 1000, top margin 10, draw 500 gives 490.
	 */
	public int getLeftMargin(int pdfImageWidth, int drawImageWidth) {
		
		// Set left margin
		int leftMargin = 0;
		if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
			switch (Parameter.mAlign) {
			case LEFT:
				leftMargin += Parameter.mMargin.left;
				break;
			case CENTER:
				leftMargin += (pdfImageWidth - drawImageWidth) / 2;
				break;
			case RIGHT:
				leftMargin += pdfImageWidth - drawImageWidth;
				break;
			}
		} else {
			switch (Parameter.mVAlign) {
			case TOP:
				leftMargin += pdfImageWidth
						- (Parameter.mMargin.top + drawImageWidth);
				break;
			case MIDDLE:
				leftMargin += (pdfImageWidth - drawImageWidth) / 2;
				break;
			case BOTTOM:
				leftMargin += 0;
				break;
			}
		}
		return leftMargin;
	}

	
	/**
	 * <p>Margin Check</p>
	 * @param drawImageWidth  Image Width to draw			
	 * @param drawImageHeight  Image Height to draw
	 * @param leftMargin  Left Margin
	 * @param topMargin  Top Margin
	 * @param pdfImageWidth  Paper Image Width
	 * @param pdfImageHeight  Paper Image Height
	 * @return True: no error / False: error	 
	 */
	public boolean marginCheck(int drawImageWidth, int drawImageHeight, int leftMargin, int topMargin, int pdfImageWidth, int pdfImageHeight) {
		
		// Example: left 10, width 990, area 1000 gives true; width 991 gives false.
		if (leftMargin >= 0 && topMargin >= 0
				&& (leftMargin + drawImageWidth <= pdfImageWidth)
				&& (topMargin + drawImageHeight <= pdfImageHeight)) {
			return true;
		} else {
			return false;
		}
	}
	
	// Thread that sends the data
     public class SendThread extends Thread{

        /**
         * Sends in chunks of Parameter.mWriteSizeMax with a pause of mWait ms after each, waits 1
         * s, then writes the rest.
         */
        @Override
        public void run(){
            // set sendingFlag
            mIsSend = true;
            mSendSucceed = true;
            int cnt = Parameter.mWriteSizeMax;
            int writeSize = mWriteSize;
            int startPosition = 0;

            // With per-copy sizes it sends only copy mCopy, starting after the earlier copies.
            // Example: {110,104,104} with mCopy 2 starts at 214 and sends 104.
            if (printerModel != null && printerModel.pageSizeByte != null
                    && printerModel.pageSizeByte.length > mCopy) {
                writeSize = printerModel.pageSizeByte[mCopy];
                for (int i=0; i<mCopy; ++i) {
                    startPosition += printerModel.pageSizeByte[i];
                }
            }

            try {
                // Strictly greater, so a remainder equal to cnt goes out in the final write.
                // Example: 2500 with cnt 1000 sends 1000, 1000, then 500.
                while (writeSize > cnt) {
                    // sent data
                    mOutStream.write(buffer, startPosition, cnt);
                    // flush
                    mOutStream.flush();

                    // sendCount reset!
                    sendCountReset = true;
                    // reset sendSize
                    writeSize -= cnt;
                    // reset startPosition
                    startPosition +=cnt;

                    try {
                        //waiting
                        Thread.sleep(mWait);
                    } catch (InterruptedException e) {
                        //catched exception
                        e.printStackTrace();
                    }
                }

                //before end sending thread is waiting..
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //catched exception
                    e.printStackTrace();
                }

                mOutStream.write(buffer,startPosition,writeSize);
                mOutStream.flush();

            } catch (IOException e) {
                // Log output
                Log.e("Brother Print SDK", "IOException is catched in flushBuffer method.");
                //setting sending Result
                mSendSucceed = false;
            }
            //Starting Garbage Collection
            System.gc();

            // clear sendingFlag
            mIsSend = false;
        }
    }
}
