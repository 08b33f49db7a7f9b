/*
 * Runs one printer job over a pair of streams: process() picks printing, template work or a
 * Bluetooth setting update from mDataType, and printing builds printer data with creatData, then
 * sends it copy by copy in sendDataToPrinter and checks 32-byte status replies. Blocking reads run
 * on helper threads (ReadThread, ReadBinaryDataThread, ReadResposeThread), which share the mIsRead
 * and mReadSucceed flags with polling loops in readPrinterStatus, readData and readResponse. Those
 * loops check every 100 ms until the flag drops, a cancel is seen or the wait runs out. Outcomes
 * come back through the shared mError field and through progress messages posted to mHandler.
 * createPrinterModel must run before any status parsing, since it supplies mpStatus and mpModel.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply startCommunication, printStart and cancel, and may override hooks that succeed
 * by default here (transferSendCheck, sendTemplateHeader, templateFileStatusCmd, sendTemplate,
 * closeConnection, firmVersionCmd), plus updateBleutoothSettingStart, which fails by default.
 */
public abstract class Communication {
	/**
	 * Every command, print buffer and template request is written and flushed here.
	 */
	public OutputStream mOutStream;
	public int mDataType;
	/**
	 * Read only by the helper threads; the polling loops close it on timeout so that a blocked
	 * read throws and its thread can end.
	 */
	public InputStream mInStream;
	public volatile boolean mIsThreadEnd;
	public String mFilePath;
	/**
	 * Status parser chosen by createPrinterModel; fed from mStatusData32 before each checkStatus
	 * call.
	 */
	public Status mpStatus;
	public Handler mHandler;
	/**
	 * Used as Message.what for every progress message, so a receiver can tell this job's messages
	 * apart.
	 */
	public int mMsgType;
	public Bitmap mBitmap;
	/**
	 * Page number passed to createPrnData when a file is rendered for data type 4.
	 */
	public int mPDFPageNum = 1;
    public Parameter mPrinterParam;
	/**
	 * Template keys that removeTemplate deletes; keys the printer does not hold are skipped.
	 */
	public List<Integer> keys;
	public boolean mIsGetStatus;
    
	public abstract void startCommunication();

	// COMMAND VARIABLES
	public ArrayList<Byte> mByteCommand = new ArrayList<Byte>();
	/**
	 * Shared job result. Most paths set it only while it is still ERROR_NONE, so the first
	 * specific error is kept, but writeData resets it to ERROR_NONE on success.
	 */
	public PrinterInfo.ErrorCode mError;
	/**
	 * Thread of the status read in progress; set to null once readPrinterStatus has seen it end.
	 */
	ReadThread mReadStatus;
	/**
	 * True while a reader thread is busy; the polling loops treat its drop to false as "the read
	 * is done".
	 */
	public boolean mIsRead;
	public PrinterModel mpModel;
	/**
	 * Result of the last helper-thread read, read by the poller only after the thread has ended.
	 */
	public boolean mReadSucceed;
    
	
    /**
     * Data types 2, 5 and 8 go to template transfer, 6 and 7 to the Bluetooth setting update, and
     * every other value to printStart.
     */
    protected boolean process() {
        boolean bRet;
        
        if (mDataType == 2 || mDataType == 5  || mDataType == 8) {
            bRet = transferStart();
        } else if (mDataType == 6 ||mDataType == 7)  {
            bRet = updateBleutoothSettingStart();
        } else {
            bRet = printStart();
        }
        return bRet;
    }
	
	abstract boolean printStart();

	/**
	 * Sends the job once per copy and waits for printer status between copies. copy counts down
	 * from the requested number; a status error stops all copies, except a paper-empty error on a
	 * PJ6xx model, which re-queues the same copy. It ends by posting either a complete or an error
	 * message, depending only on mError.
	 */
	public void sendDataToPrinter() {
		Status.ProcessStatus status;
		boolean bTransfered;

		int copy = mPrinterParam.getNumberOfCopies();

		outer:
		do {

			// Cancel is checked again before every copy, so a cancel stops the job between copies
			// rather than in the middle of one.
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				break;
			}

			// Models without page size bytes, network ports and models without the cut option get
			// the whole buffer each time. The others get the copy index: with 3 copies, copy goes
			// 3, 2, 1 and the index is 0, 1, 2.
			if (mpModel.pageSizeByte == null ||
				Parameter.mPort == PrinterInfo.Port.NET ||
				isSupportedCutOption() == false) {
				bTransfered = dataTransfer();
			} else {
				// Models supporting the cut option also get the index of the current copy.
				bTransfered = dataTransfer(
                    mPrinterParam.getNumberOfCopies() - copy);
			}
			// A failed send keeps any more specific error already set and stops the loop.
			if (bTransfered == false) {
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				break;
			}

			copy--;

			// Models without status replies move straight on to the next copy.
			if (statusRequestCheck() == false) {
				// In a do-while, continue jumps to the copy > 0 test, so the next copy is sent
				// without reading status.
				continue;
			}

			// Each status reply may take up to 120000 ms; the loop keeps reading replies until one
			// settles the copy or a read fails.
			while (readPrinterStatus(120000)) {
				mpStatus.setStatusData(mStatusData32);

				status = mpStatus.checkStatus();
				mError = mpStatus.getError();

				// Cooling and peel states only post a message; the inner loop then waits for the
				// next reply.
				if (status == Status.ProcessStatus.PROCESS_COOLING_START) {
					sendMessage(PrinterInfo.Msg.MESSAGE_START_COOLING);
				}
				if (status == Status.ProcessStatus.PROCESS_COOLING_END) {
					sendMessage(PrinterInfo.Msg.MESSAGE_END_COOLING);
				}
				if (status == Status.ProcessStatus.PROCESS_WAIT_PEEL) {
					sendMessage(PrinterInfo.Msg.MESSAGE_WAIT_PEEL);
				}

				if (status == Status.ProcessStatus.PROCESS_ERROR_OCCURED) {
					// Any error other than paper empty on a PJ6xx sets copy to 0, and continue
					// outer then fails the copy > 0 test and leaves with mError set.
					if (mError != PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY || isPJ600() == false) {
						copy = 0;
						continue outer;
					}
					// For these data types, paper empty is ignored: the error is cleared and the
					// loop moves to its end test.
					if (mDataType == 3 || mDataType == 6 || mDataType == 7 || mDataType == 8
						|| mDataType == 5 || mDataType == 9) {
						mError = PrinterInfo.ErrorCode.ERROR_NONE;
						continue outer;
					}
					// Undoes the decrement above. When a later reply is OK or EDIT, the same copy
					// is sent again; e.g. with 2 copies, a paper-empty error on the first leaves
					// copy at 2 and the first copy is resent.
					copy++;
				}

				// A settled reply ends this copy's wait and goes on to the next copy, if any.
				if (status == Status.ProcessStatus.PROCESS_REPLY_OK
					|| status == Status.ProcessStatus.PROCESS_REPLY_EDIT) {
					continue outer;
				}
			}
			// Reaching here means a status read failed or timed out, so the remaining copies are
			// dropped.
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			copy = 0;
		} while (copy > 0);
		if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
			sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
		} else {
			sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
		}
		System.gc();
	}

	/**
	 * Sends the data chosen by mDataType. Types 0 and 4 send the model's prepared data in chunks
	 * of getWriteSize, types 1 and 2 build data from mFilePath first, and types 3 and 5 to 9 send
	 * mByteCommand. Only types 0, 1, 3 and 4 post send messages. Any other type sends nothing and
	 * returns false.
	 */
	public boolean dataTransfer() {
		boolean bRet = false;
		if (mDataType == 0) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			PrintData pd = mpModel.getPrintData();
			bRet = pd.flushBuffer(mOutStream, mpModel.getWriteSize());
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 1) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
			PrintData pd = new PrintData();
			pd.createPrnData(mFilePath);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			// A buffer built from a file is sent in a single chunk of its full length.
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 3) {
			PrintData pd = new PrintData(mByteCommand);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 6 || mDataType == 7 || mDataType == 8 || mDataType == 5 || mDataType == 9) {
			PrintData pd = new PrintData(mByteCommand);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
		} else if (mDataType == 4) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			PrintData pd = mpModel.getPrintData();
			bRet = pd.flushBuffer(mOutStream, mpModel.getWriteSize());
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 2) {
			PrintData pd = new PrintData();
			pd.createPrnData(mFilePath);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
		}
		return bRet;
	}

	/**
	 * Same dispatch as dataTransfer(), except that types 0, 1 and 4 also pass the copy index and
	 * the model to flushBuffer; the command-only and template types ignore copy.
	 */
	public boolean dataTransfer(int copy) {
		boolean bRet = false;
		if (mDataType == 0) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			PrintData pd = mpModel.getPrintData();
			bRet = pd.flushBuffer(mOutStream, mpModel.getWriteSize(), copy, mpModel);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 1) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
			PrintData pd = new PrintData();
			pd.createPrnData(mFilePath);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length, copy, mpModel);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 3) {
			PrintData pd = new PrintData(mByteCommand);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 6 || mDataType == 7 || mDataType == 8 || mDataType == 5 || mDataType == 9) {
			PrintData pd = new PrintData(mByteCommand);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
		} else if (mDataType == 4) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			PrintData pd = mpModel.getPrintData();
			bRet = pd.flushBuffer(mOutStream, mpModel.getWriteSize(), copy, mpModel);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 2) {
			PrintData pd = new PrintData();
			pd.createPrnData(mFilePath);
			bRet = pd.flushBuffer(mOutStream, pd.buffer.length);
		}
		return bRet;
	}

    /**
     * Renders print data for data types 0 (mBitmap) and 4 (mFilePath with mPDFPageNum) through the
     * model, using the halftone mode from getDitheringModeInt. For any other type it returns true
     * without doing anything. A non-zero code from createPrnData is mapped to an mError value, and
     * the result becomes false.
     */
    public boolean creatData() {
        int ditheringMode ;
        int iRet;
        boolean bRet = true;

        if (mIsCancel == true) {
            mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
            return false;
        }
        if (mDataType == 0 ||
            mDataType == 4) {
            ditheringMode = getDitheringModeInt();
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
			iRet = 0;
			if (mDataType == 0) {
				iRet = mpModel.createPrnData(mBitmap, ditheringMode);				
			} else if (mDataType == 4) {
				iRet = mpModel.createPrnData(mFilePath, Printer.byteFilePath, ditheringMode, mPDFPageNum);
			} 
            // Codes 1, 4 and any unlisted non-zero value all become ERROR_OUT_OF_MEMORY; 2, 3, 5
            // and 6 have their own errors.
            switch (iRet) {
                case 0:
                    break;
                case 1:
                    mError = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    bRet = false;
                    break;
                case 2:
                    mError = PrinterInfo.ErrorCode.ERROR_SET_OVER_MARGIN;
                    bRet = false;
                    break;
                case 3:
                    mError = PrinterInfo.ErrorCode.ERROR_NO_SD_CARD;
                    bRet = false;
                    break;
                case 4:
                    mError = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    bRet = false;
                    break;
                case 5:
                    mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                    bRet = false;
                    break;
                case 6:
                    mError = PrinterInfo.ErrorCode.ERROR_WRONG_CUSTOM_INFO;
                    bRet = false;
                    break;
                default:
                    if (iRet != 0) {
                        mError = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                        bRet = false;
                    }
            }
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
        }
        return bRet;
    }

    /**
     * Sends the current data with dataTransfer. A cancel returns true with mError set to
     * ERROR_CANCEL, so callers must check mError as well as the result. On success mError is reset
     * to ERROR_NONE.
     */
    public boolean writeData() {
        boolean bTransfered;

        if (mIsCancel == true) {
            mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
            return true;
        }
        bTransfered = dataTransfer();
        if (bTransfered == false) {
            if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return false;
        }
        System.gc();
        mError = PrinterInfo.ErrorCode.ERROR_NONE;
        return true;
    }

	public abstract void cancel();

	/**
	 * The PJ52x and PJ56x models listed give false, so sendDataToPrinter moves to the next copy
	 * without waiting for a status reply.
	 */
	public boolean statusRequestCheck() {
		switch (mPrinterParam.getModel()) {
			case PJ_522:
			case PJ_523:
			case PJ_520:
			case PJ_560:
			case PJ_562:
			case PJ_563:
				return false;
			default:
				return true;
		}
	}

	/**
	 * True only for the seven models listed; for these, sendDataToPrinter uses dataTransfer(int)
	 * so each copy carries its index.
	 */
	public boolean isSupportedCutOption() {
		switch (mPrinterParam.getModel()) {
			case QL_580N:
			case QL_710W:
			case QL_720NW:
			case PT_E550W:
			case PT_P750W:
			case TD_4100N:
			case TD_4000:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True for the four models listed.
	 */
	public boolean isSupportPeeler() {
		switch (mPrinterParam.getModel()) {
			case RJ_3150:
			case TD_2020:
			case TD_2120N:
			case TD_2130N:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Picks out the PJ62x and PJ66x models, the only ones for which sendDataToPrinter retries a
	 * copy after paper empty.
	 */
	public boolean isPJ600() {
		switch (mPrinterParam.getModel()) {
			case PJ_622:
			case PJ_623:
			case PJ_662:
			case PJ_663:
				return true;
			default:
				return false;
		}
	}

	
	/**
	 * Maps the halftone setting to the integer createPrnData expects: PATTERNDITHER gives 1,
	 * ERRORDIFFUSION gives 2, and any other setting gives 0.
	 */
	public int getDitheringModeInt() {
        int iRet = 0;
		switch (mPrinterParam.getHalftone()) {
			default:
				iRet = 0;
				break;
			case PATTERNDITHER:
				iRet = 1;
			    break;
			case ERRORDIFFUSION:
				iRet = 2;
				break;
		}
        return iRet;
	}
    
	/**
	 * Returns a new boxed copy of input rather than adding to mByteCommand, so callers either
	 * assign the result or addAll it.
	 */
	protected ArrayList<Byte> addByteCommand(byte[] input) {
		ArrayList<Byte> output = new ArrayList<Byte>();
		for (byte b : input) {
			output.add(b);
		}
		return output;
	}

	/**
	 * Reads exactly readByte bytes into readBuffer on a ReadBinaryDataThread and polls it every
	 * 100 ms; e.g. maxWaitTime 30000 allows 300 polls, about 30 s. When the thread clears mIsRead,
	 * this waits for the thread to end and returns mReadSucceed. A cancel returns true with mError
	 * set. On timeout it closes mInStream, waits for the thread to end and returns false, so later
	 * reads on that stream cannot succeed.
	 */
	public boolean readData(int readByte, byte[] readBuffer, int maxWaitTime) {
		ReadBinaryDataThread readTh = new ReadBinaryDataThread(readByte, readBuffer);
		readTh.start();
		for (int i = 0; i < maxWaitTime / 100; ++i) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (mIsRead == false) {
				while (readTh.isAlive() == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				if (mReadSucceed == false) {
					return false;
				} else {
					return true;
				}
			}
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				return true;
			}
		}
		try {
			mInStream.close();
		} catch (IOException e) {
			Log.e("Brother Print SDK", "IOException is caught in close method. e = " + e.getMessage());
		}
		while (readTh.isAlive() == true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
			}
		}
		return false;
	}

	/**
	 * Reader thread for readData; it reports through the outer object's mIsRead, mReadSucceed and
	 * mError fields.
	 */
	public class ReadBinaryDataThread extends Thread {
		int readByte = 0;
		byte[] readBuffer;

		public ReadBinaryDataThread(int readSize, byte[] buf) {
			readByte = readSize;
			readBuffer = buf;
		}

		public void run() {

			// A missing or too-short buffer fails at once with ERROR_INTERNAL_ERROR, before
			// mIsRead is ever set.
			if (readBuffer == null || readBuffer.length < readByte) {
				mReadSucceed = false;
				mIsRead = false;
				mError = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
				return;
			}

			mIsRead = true;
			mReadSucceed = true;

			int iReadByte;
			int iReadAllByte = 0;
			try {
				while (iReadAllByte < readByte) {
					// Offset and remaining length advance together; only positive counts are
					// added, so a partial read loops for the rest.
					iReadByte = mInStream.read(readBuffer, iReadAllByte, readByte - iReadAllByte);
					if (iReadByte > 0) {
						iReadAllByte += iReadByte;
					}
				}
			} catch (IOException ioe) {
				Log.e("Brother Print SDK", "IOException is caught in ReadBinaryDataThread. e = " + ioe.getMessage());
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				mReadSucceed = false;
			}
			try {
				// mIsRead stays true for one more second, so the poller sees completion no sooner
				// than a second after the last byte.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Log.e("Brother Print SDK", "InterruptedException is catched in sleep method." + ie.getMessage());
			}
			mIsRead = false;

			return;
		}
	}

	/**
	 * Shared 32-byte status buffer filled by ReadThread and handed to mpStatus or template parsers
	 * through setStatusData.
	 */
	public byte[] mStatusData32 = new byte[32];
	/**
	 * -1 until a ReadThread read that follows statusRequest fetches a level.
	 */
	public int mBattery = -1;

    /**
     * Pairs a status parser with a model object for each printer family. A model outside the
     * listed families leaves mpStatus and mpModel as they were, and the parser is told the exact
     * model either way.
     */
    public void createPrinterModel(PrinterInfo.Model model) {
        switch (model) {
			case PJ_522:
			case PJ_523:
			case PJ_520:
			case PJ_560:
			case PJ_562:
			case PJ_563:
			case PJ_622:
			case PJ_623:
			case PJ_662:
			case PJ_663:
				mpStatus = new PjStatus();
				mpModel = new PrinterPocketJet();
				break;
			case MW_140BT:
			case MW_145BT:
			case MW_260:
				mpStatus = new MwStatus();
				mpModel = new PrinterMPrint();
				break;
			case RJ_4030:
			case RJ_4040:
			case RJ_3050:
			case RJ_3150:
				mpStatus = new RjStatus();
				mpModel = new PrinterRJ();
				break;
			case QL_580N:
			case QL_710W:
			case QL_720NW:
				mpStatus = new QlStatus();
				mpModel = new PrinterQL();
				break;
			case PT_E550W:
			case PT_P750W:
				mpStatus = new PTStatus();
				mpModel = new PrinterPT();
				break;
			case TD_2020:
			case TD_2120N:
			case TD_2130N:
			case TD_4100N:
			case TD_4000:
				mpStatus = new TdStatus();
				mpModel = new PrinterTD();
			default:
				break;
		}
		mpStatus.setModel(model);
    }
    
    
	/**
	 * Does nothing without a handler; otherwise posts the message name as a String in obj.
	 */
	public void sendMessage(PrinterInfo.Msg msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.what = mMsgType;
			message.obj = msg.toString();
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Reader thread for readResponse. Its constructor sets mIsRead and mReadSucceed on the
	 * creating thread before start(), so the first poll cannot see a stale false flag.
	 */
	public class ReadResposeThread extends Thread {
		int readSize = 0;
		byte[] rev;

		public ReadResposeThread(byte[] revData, int count) {
			mIsRead = true;
			mReadSucceed = true;
			rev = revData;
			readSize = count;
		}

		public void run() {

			// Reads only when 0 < readSize <= rev.length; otherwise it reports failure at once.
			if (rev != null && readSize <= rev.length && readSize > 0) {
				int iReadByte;
				int iReadAllByte = 0;
				try {
					while (iReadAllByte < readSize) {
						iReadByte = mInStream.read(rev, iReadAllByte, readSize - iReadAllByte);
						if (iReadByte > 0) {
							iReadAllByte += iReadByte;
						}
					}
				} catch (IOException e) {
					Log.e("Brother Print SDK", "IOException is catched in read method.");
					if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					mReadSucceed = false;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
				}
				mIsRead = false;
			} else {
				mReadSucceed = false;
				mIsRead = false;
			}
			return;
		}
	}

	/**
	 * Reads readSize bytes through a ReadResposeThread. It returns the filled array, or null on
	 * read failure, cancel, timeout or a non-positive readSize. Polling and timeout handling match
	 * readData.
	 */
	protected byte[] readResponse(int maxWaitTime, int readSize) {
		byte[] rev = null;
		if (readSize > 0) {
			rev = new byte[readSize];
			ReadResposeThread readTh = new ReadResposeThread(rev, readSize);
			readTh.start();
			for (int i = 0; i < (maxWaitTime / 100); ++i) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
				}
				if (mIsRead == false) {
					while (readTh.isAlive() == true) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
						}
					}
					if (mReadSucceed == false) {
						rev = null;
					}
					return rev;
				}
				if (mIsCancel == true) {
					mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
					return null;
				}
			}
			try {
				mInStream.close();
			} catch (IOException ie) {
				Log.e("Brother Print SDK", "InterruptedException is catched in close method.");
			}
			while (readTh.isAlive() == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
				}
			}
		}
		return null;
	}

	/**
	 * Reads one 32-byte status reply into mStatusData32, posting start and end messages around the
	 * read. After a statusRequest it also parses the reply and asks mpStatus for the battery
	 * level, once per request.
	 */
	public class ReadThread extends Thread {

		public ReadThread() {}

		public void run() {

			mIsRead = true;
			mReadSucceed = true;

			int iReadByte;

			sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
			int iReadAllByte = 0;
			try {
				// Fills the whole 32-byte buffer even when replies arrive in pieces.
				while (iReadAllByte < 32) {
					iReadByte = mInStream.read(mStatusData32, iReadAllByte, mStatusData32.length - iReadAllByte);
					if (iReadByte > 0) {
						iReadAllByte += iReadByte;
					}
				}

				// Battery
				if (mCanReadBattery) {
					// The battery query needs the reply just read to be parsed first; mError then
					// takes the parser's error.
					mpStatus.setStatusData(mStatusData32);
					mpStatus.checkStatus();
					mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
					mError = mpStatus.getError();

					// Disarms the battery query so later status reads do not repeat it.
					mCanReadBattery = false;
				}
			} catch (IOException e) {
				Log.e("Brother Print SDK", "IOException is catched in read method.");
				mReadSucceed = false;
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
			}
			// As in the other readers, completion is signalled at least one second after the data
			// arrives.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
			}
			sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);

			mIsRead = false;
			return;
		}
	}

	boolean mIsMultiPrint = false;
	boolean mIsConnected = false;
	/**
	 * Cancel flag polled by the loops and by the steps of each operation; each of them turns it
	 * into ERROR_CANCEL.
	 */
	boolean mIsCancel = false;

	/**
	 * Starts a ReadThread and polls every 100 ms for up to maxWaitTime / 100 polls; e.g. 120000
	 * allows 1200 polls. It returns mReadSucceed once the thread is done, true with ERROR_CANCEL
	 * on cancel, and false after a timeout. On timeout it closes mInStream so that the blocked
	 * read ends.
	 */
	public boolean readPrinterStatus(int maxWaitTime) {
		mReadStatus = new ReadThread();
		mReadStatus.start();
		for (int i = 0; i < maxWaitTime / 100; ++i) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (mIsRead == false) {
				while (mReadStatus.isAlive() == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				mReadStatus = null;
				if (mReadSucceed == false) {
					return false;
				} else {
					return true;
				}
			}
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				return true;
			}
		}
		try {
			mInStream.close();
		} catch (IOException e) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}
		while (mReadStatus.isAlive() == true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
			}
		}
		mReadStatus = null;

		return false;
	}

	/**
	 * Set by statusRequest and consumed by the next ReadThread run, which then also reads the
	 * battery level.
	 */
	boolean mCanReadBattery = false;

	/**
	 * Writes the fixed status request and flushes it, posting start and end messages. It returns
	 * false if either the write or the flush throws.
	 */
	public boolean statusRequest() {
		sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);

		byte[] tmp = { 0x1B, 0x69, 0x61, 0x01, 0x1B, 0x69, 0x53 };

		try {
			mOutStream.write(tmp);
		} catch (IOException e) {
			Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
			return false;
		}
		try {
			mOutStream.flush();
		} catch (IOException e) {
			Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
			return false;
		}

		// Arms the one-time battery query for the ReadThread that reads this request's reply.
		mCanReadBattery = true;
		sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);

		return true;
	}

    /**
     * Sleeps for duration ms; being interrupted during the sleep cancels the job through cancel().
     */
    public void wait(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
			cancel();
		}
	}

    /**
     * Parses whatever is already in mStatusData32 first, so a fresh status must have been read. On
     * paper or feed empty it asks for status up to 10 times, about a second apart, posting
     * MESSAGE_PAPER_EMPTY each round. It stops on REPLY_OK, a failed request or read, or a cancel.
     */
    public void waitForPaper() {
		Status.ProcessStatus status;
		mpStatus.checkStatus();
		mError = mpStatus.getError();

		if (mError == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY
			|| mError == PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY) {
			for (int counter = 0; counter < 10; counter++) {
				sendMessage(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
				if (statusRequest() == false) {
					if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					break;
				}
				// Each round waits up to 5000 ms for the reply; a timeout ends the wait with a
				// communication error.
				if (readPrinterStatus(5000) == false) {
					if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					break;
				}
				mpStatus.setStatusData(mStatusData32);
				status = mpStatus.checkStatus();
				if (status == Status.ProcessStatus.PROCESS_REPLY_OK) {
					mError = mpStatus.getError();
					break;
				}

				mError = mpStatus.getError();

				if (mIsCancel == true) {
					mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
					break;
				}
				wait(1000);
			}
		}
	}

	/**
	 * Polls status up to 20 times, about one second apart, and returns true only when a reply is
	 * REPLY_OK. Paper or feed empty posts MESSAGE_PAPER_EMPTY and keeps polling; any other state
	 * stops with false and the parser's error in mError.
	 */
	public boolean waitForPaperPrinting() {
		boolean bRet = false;
		Status.ProcessStatus status;
		for (int counter = 0; counter < 20; counter++) {
			if (statusRequest() == false) {
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				break;
			}
			if (readPrinterStatus(5000) == false) {
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				break;
			}
			mpStatus.setStatusData(mStatusData32);
			status = mpStatus.checkStatus();
			mError = mpStatus.getError();
			if (status == Status.ProcessStatus.PROCESS_REPLY_OK) {
				bRet = true;
				break;
			}

			if (mError == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY
				|| mError == PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY) {
				sendMessage(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
			} else {
				break;
			}
			wait(1000);
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Bytes of the current template file sent so far; reset per file. templateTransfer repeats
	 * sendTemplate until this reaches the file's data size, so an override must advance it.
	 */
	int templateSendSize = 0;

	protected boolean transferSendCheck() {
		return true;
	}

	protected boolean sendTemplateHeader() { return true;}

	/**
	 * Sends every pd3 file from the zip at mFilePath. For each file, in order: open it, send its
	 * header, read a status within 10 s, check it, then send data chunks, each followed by a
	 * status read within 60 s and a check. The first failed step stops all files.
	 */
	protected boolean templateTransfer() {
		boolean bRet = true;

		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return false;
		}

		bRet = true;

		templateInitCmd();
		templateFileStatusCmd();
		// The first status reply is given to template before unzipping, so the later checks have a
		// baseline.
		if (readPrinterStatus(10000) == true) {
			template.setStatusData(mStatusData32);
			if (template.unzipFile(mFilePath) == true) {
				for (int i = 0; i < template.pd3FileList.size(); i++) {
					bRet = template.fileOpen(template.pd3FileList.get(i));
					if (bRet == false) {
						break;
					}
					bRet = sendTemplateHeader();
					if (bRet == false) {
						break;
					}
					bRet = readPrinterStatus(10000);
					if (bRet == false) {
						break;
					}
					template.setStatusData(mStatusData32);
					bRet = template.checkTrans();
					if (bRet == false) {
						break;
					}
					int templateDataSize = template.getDataSize();
					templateSendSize = 0;
					while (true) {
						if (templateSendSize >= templateDataSize) {
							break;
						}
						bRet = sendTemplate(templateDataSize);
						if (bRet == false) {
							break;
						}
						bRet = readPrinterStatus(60000);
						if (bRet == false) {
							break;
						}
						template.setStatusData(mStatusData32);
						bRet = template.checkTrans();
						if (bRet == false) {
							break;
						}
					}
					if (bRet == false) {
						break;
					}
				}
			}
		}
		// A failure the template did not explain is reported as a communication error; otherwise
		// transferStart picks up the template's own error.
		if (bRet == false && template.getError() == PrinterInfo.ErrorCode.ERROR_NONE) {
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
		return bRet;
	}

	/**
	 * Created fresh by each transferStart; the template list, removal and status helpers use it,
	 * so they must run from within transferStart.
	 */
	Template template;
	public List<TemplateInfo> tmplList;

	/**
	 * Runs template transfer (type 2), template listing (type 5) or template removal (type 8)
	 * between start and end messages. closeConnection is called whether or not transferSendCheck
	 * passed. The template's error is used only if mError is still ERROR_NONE, and the result is
	 * true only when no error is left.
	 */
	protected boolean transferStart() {
		template = new Template();

		if (transferSendCheck() == true) {
			if (mDataType == 2) {
				sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE);
				templateTransfer();
				sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE);
			} else if (mDataType == 5) {
				sendMessage(PrinterInfo.Msg.MESSAGE_START_GET_TEMPLATE_LIST);
				getTemplateInfoList();
				sendMessage(PrinterInfo.Msg.MESSAGE_END_GET_TEMPLATE_LIST);
			} else if (mDataType == 8) {
				sendMessage(PrinterInfo.Msg.MESSAGE_START_REMOVE_TEMPLATE_LIST);
				removeTemplate();
				sendMessage(PrinterInfo.Msg.MESSAGE_END_REMOVE_TEMPLATE_LIST);
			}
		}
		closeConnection();

		if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
			mError = template.getError();
		}
		return (mError == PrinterInfo.ErrorCode.ERROR_NONE) ? true : false;
	}

	protected boolean changeTransferMode() { return true;}
	protected boolean templateFileStatusCmd() { return true;}
	/**
	 * Writes the template init command and flushes it; an IOException leaves a communication error
	 * unless an error is already set.
	 */
	protected boolean templateInitCmd() {
		boolean bRet = true;

		try {
			mOutStream.write(Template.INIT_COMMAND, 0, Template.INIT_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;
	}

	protected boolean sendTemplate(int size) { return true;}
	protected boolean closeConnection() { return true;}

	/**
	 * Writes the template mode command; templates are listed only after this step.
	 */
	protected boolean changePTouchTemplateMode() {
		boolean bRet = true;

		try {
			mOutStream.write(Template.P_TOUCH_TEMPLATE_MODE, 0, Template.P_TOUCH_TEMPLATE_MODE.length);
			mOutStream.flush();
		} catch (IOException e) {
			Log.e("Brother Print SDK", "IOException is caught in changePTouchTemplateMode. " + e.getMessage());
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Fails unless a subclass overrides it, so data types 6 and 7 fail in this class.
	 */
	protected boolean updateBleutoothSettingStart() { return false; }

	/**
	 * Sends resCommand through writeData and reads a resSize-byte reply within 30 s. Sending works
	 * only while mDataType is one that dataTransfer sends mByteCommand for. A resSize of 0 returns
	 * null after a successful send, so null alone does not mean failure; mError tells the cases
	 * apart.
	 */
	protected byte[] responseFromPrinter(byte[] resCommand, int resSize) {
		if (resCommand == null || resSize < 0) {
			mError = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
			return null;
		}

		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return null;
		}

		mByteCommand = addByteCommand(resCommand);

		if (writeData() == false) {
			return null;
		}

		if (resSize == 0) {
			return null;
		}

		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return null;
		}

		byte[] rev = new byte[resSize];
		boolean readSucceed = readData(resSize, rev, 30000);
		if (readSucceed == false) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return null;
		}
		return rev;
	}

	/**
	 * Asks for the file status and reads it within 10 s. It then checks the reply's transfer
	 * status, failing with the template's error, and its template header, failing with
	 * ERROR_BROTHER_PRINTER_NOT_FOUND.
	 */
	protected boolean checkStatusInPTouchTemplateMode() {
		boolean bRet = false;

		templateFileStatusCmd();

		bRet = readPrinterStatus(10000);
		if (bRet == false) {
            return bRet;
        }
        template.setStatusData(mStatusData32);
        bRet = template.checkTransStatus();
		if (bRet == false) {
			mError = template.getError();
			return bRet;
		}

		bRet = template.checkTemplateHeader();
		if (bRet == false) {
			mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		return bRet;
	}

	/**
	 * Only for MW_145BT: asks for the version, decodes the reply as Shift_JIS and returns true if
	 * it contains "1.00". Other models, or a missing reply, give false; callers must check mError
	 * to tell a failed query from a plain false.
	 */
	protected boolean needBluetoothAuthChange() {
		boolean isNeedBluetoothAuthChange = false;
		if (Parameter.mPrinter == PrinterInfo.Model.MW_145BT) {
			Bluetooth_21 bt21 = new Bluetooth_21();
			// 1. get version
			Bluetooth_21.ResponseCommand rev = bt21.createGetVersionCommand();
			byte[] revData = responseFromPrinter(rev.resCommand, rev.resSize);
			if (revData != null) {
				String revDataStr;
				try {
					revDataStr = new String(revData, "Shift_JIS");
				} catch (UnsupportedEncodingException e) {
					Log.e("Brother Print SDK", "UnsupportedEncodingException is caught in ResponseCommand class. " + e.getMessage());
					if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					return isNeedBluetoothAuthChange;
				}
				if (revDataStr.indexOf("1.00") > -1) {
					isNeedBluetoothAuthChange = true;
				}
			}
		}
		return isNeedBluetoothAuthChange;
	}

	/**
	 * Requested Bluetooth settings; it must be set before updatePrinterBluetoothSetting, which
	 * reads it without a null check.
	 */
	public BluetoothPreference btPre = null;

	/**
	 * Builds the printer's current settings, one query per setting. A setting that preBt marks
	 * NOCHANGE is copied as NOCHANGE with no query. A queried value is the reply's last byte, at
	 * index resSize - 1. A failed query or a cancel returns null.
	 */
	protected BluetoothPreference getBluetoothSettingFromPrinter(Bluetooth_21 bt21, BluetoothPreference preBt) {

		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return null;
		}
		BluetoothPreference pre = new BluetoothPreference();

		// 2. get enable ssp setting
		if (preBt != null && preBt.enableSsp == BluetoothPreference.SSP.NOCHANGE) {
			pre.enableSsp = preBt.enableSsp;
		} else {
			Bluetooth_21.ResponseCommand rev = bt21.createResponseEnabelSspCommand();
			byte[] revData = responseFromPrinter(rev.resCommand, rev.resSize);
			if (revData == null) {
				return null;
			}
			pre.enableSsp = BluetoothPreference.SSP.getSsp(revData[rev.resSize - 1]);
		}

		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return null;
		}		

		// 3. get power Settings
		if (preBt != null && preBt.powerMode == BluetoothPreference.PowerSaveMode.NOCHANGE) {
			pre.powerMode = preBt.powerMode;
		} else {
			Bluetooth_21.ResponseCommand rev = bt21.createResponsePowerSaveModeCommand();
			byte[] revData = responseFromPrinter(rev.resCommand, rev.resSize);
			if (revData == null) {
				return null;
			} else {
				pre.powerMode = BluetoothPreference.PowerSaveMode.getPowerSaveMode(revData[rev.resSize - 1]);
			}
		}

		return pre;
	}

	/**
	 * Does nothing and returns true when both requested settings are NOCHANGE. Otherwise it checks
	 * whether authentication must change, reads the current settings, builds the change command
	 * and sends it. It then waits 6 s on USB or 3 s on other ports; a null command also returns
	 * true.
	 */
	protected boolean updatePrinterBluetoothSetting(Bluetooth_21 bt21) {
		boolean bRet = true;

		if (btPre.enableSsp == BluetoothPreference.SSP.NOCHANGE &&
			btPre.powerMode == BluetoothPreference.PowerSaveMode.NOCHANGE) {
			return bRet;
		}

		boolean isNeedAuthChange = needBluetoothAuthChange();
		// The version query reports failure only through mError, so any error left after it stops
		// the update.
		if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
			return false;
		}

		BluetoothPreference pre = getBluetoothSettingFromPrinter(bt21, btPre);
		if (pre == null) {
			return false;
		}

		byte[] revCommand = bt21.createSettingChangeCommand(btPre, pre, isNeedAuthChange);

		if (revCommand != null) {
			mByteCommand = addByteCommand(revCommand);
			bRet = writeData();
			if (bRet == false) {
				return bRet;
			}
			if (Parameter.mPort == PrinterInfo.Port.USB) {
				wait(6000);
			} else {
				wait(3000);
			}
			return true;
		}
		return bRet;
	}

	protected boolean firmVersionCmd() { return true; }

	/**
	 * Puts the printer in template mode, sends init and checks status, then asks for the template
	 * list. It returns a map from registration key to each valid 64-byte header. It returns null
	 * on failure or cancel, and an empty map with ERROR_TEMPLATE_NOT_EXIST when the printer holds
	 * none.
	 */
	protected SparseArray<byte[]> getTemplateList() {
		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
			return null;
		}

		boolean bRet = changePTouchTemplateMode();
		if (bRet == false) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return null;
		}

		bRet = templateInitCmd();
		if (bRet == false) {
			return null;
        }

		bRet = checkStatusInPTouchTemplateMode();
		if (bRet == false) {
			return null;
        }

		byte[] command = template.getTemplateListCommand();
		mByteCommand = addByteCommand(command);
		bRet = writeData();
		if (bRet == false) {
			return null;
		}

		byte[] headerNo = new byte[2];
		bRet = readData(headerNo.length, headerNo, 30000);
		if (bRet == false) {
			return null;
		}

		SparseArray<byte[]> map = new SparseArray<byte[]>();
		// The count is two bytes, low byte first; e.g. bytes 0x03, 0x01 give 3 + 1 * 256 = 259
		// headers.
		int mHeaderNo = (headerNo[0] & (0xff)) + (headerNo[1] & (0xff)) * 256;
		if (mHeaderNo == 0) {
			mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST;
			return map;
		}
		if (mHeaderNo < 0) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return null;
		}
		// Each header gets its own read of up to 60 s; a cancel between headers drops the whole
		// list.
		for (int i = 0; i < mHeaderNo; i++) {
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				return null;
			}
			byte[] recvAll = new byte[64];
			bRet = readData(recvAll.length, recvAll, 60000);
			if (bRet == false) {
				return null;
			}
			// Headers that fail the check without setting an error are skipped; a header with an
			// error stops the listing.
			if (checkTempalteHeaderInfo(recvAll) == true) {
				int key = TemplateHeader.REGISTRATION.getValue(recvAll);
				map.put(key, recvAll);
			} else if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
				return null;
			}
		}
		return map;
	}

	/**
	 * Accepts a header whose FILE_HEADER_MARK is 0x90 and DATA_TYPE is 0x100, whose length is 64
	 * or 128, and whose REGISTRATION is not negative. A wrong mark or type returns false without
	 * touching mError, so callers can skip that entry.
	 */
	protected boolean checkTempalteHeaderInfo(byte[] recvAll) {
		boolean ret = false;
		if (TemplateHeader.FILE_HEADER_MARK.getValue(recvAll) == 0x90 &&
			TemplateHeader.DATA_TYPE.getValue(recvAll) == 0x100) {
			if (recvAll.length == 128 || recvAll.length == 64) {
				int headerNo = TemplateHeader.REGISTRATION.getValue(recvAll);
				if (headerNo < 0) {
					if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
				} else {
					ret = true;
				}
			} else {
				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
			}
		}
		return ret;
	}

	/**
	 * Turns each header into a TemplateInfo in ascending key order, as SparseArray keeps its keys.
	 * fileSize is DATA_SZIE plus FILE_HEADER_SIZE; e.g. 1000 and 64 give 1064. An encoding failure
	 * returns null with a communication error.
	 */
	protected List<TemplateInfo> convertToTemplateInfo(SparseArray<byte[]> map) {
		List<TemplateInfo> array = new ArrayList<TemplateInfo>();

		try {
			for (int i = 0; i < map.size(); i++) {
				int key = map.keyAt(i);
				TemplateInfo info = new TemplateInfo();
				info.key = key;
				int dataSize = TemplateHeader.DATA_SZIE.getValue(map.get(key));
				int headerSize = TemplateHeader.FILE_HEADER_SIZE.getValue(map.get(key));
				info.fileSize = dataSize + headerSize;
				info.checksum = TemplateHeader.CHECKSUM.getValue(map.get(key));
				info.modifiedDate = TemplateHeader.REFIX.getDate(map.get(key));
				info.fileName = TemplateHeader.NAME.getText(map.get(key));
				array.add(info);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("Brother Print SDK", "UnsupportedEncodingException is caught in convertToTemplateInfo class. e =" + e.getMessage());
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return null;
		}

		return array;
	}

	/**
	 * Sends init, then the remove command followed by the stored header. Byte 1 of that header is
	 * first set to its own length, 0x40 for 64 or 0x80 for 128, which changes the array held in
	 * the caller's map. It then waits up to 120 s for a status reply.
	 */
	protected boolean removeTemplateInPrinter(byte[] recvAll) {
		boolean bRet = false;

		if (recvAll == null || recvAll.length <= 0) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return bRet;
		}

		templateInitCmd();
		mByteCommand.clear();
		mByteCommand = addByteCommand(template.getRemoveCommand());
		if (recvAll.length == 64) {
			recvAll[1] = 0x40;
		} else if (recvAll.length == 128) {
			recvAll[1] = (byte) 0x80;
		} else {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return bRet;
		}
		mByteCommand.addAll(addByteCommand(recvAll));

		bRet = writeData();
		if (bRet == false) {
			return bRet;
		}
		bRet = readPrinterStatus(120000);
		if (bRet == false) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return bRet;
		}
		return true;
	}

	/**
	 * Removes each key in keys that the printer holds, then lists the templates again. Any
	 * requested key still present becomes a communication error; otherwise tmplList holds the
	 * remaining templates. If nothing is left, the second listing leaves ERROR_TEMPLATE_NOT_EXIST
	 * in mError and tmplList is not updated.
	 */
	protected void removeTemplate() {
		SparseArray<byte[]> map = getTemplateList();
		if (map == null || mError != PrinterInfo.ErrorCode.ERROR_NONE) {
			return;
		}
		for (int k : keys) {
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				return;
			}

			byte[] recvAll = map.get(k);
			if (recvAll == null) {
				continue;
			}
			if (removeTemplateInPrinter(recvAll) == false) {
				return;
			}
		}
		map = getTemplateList();
		if (map == null || mError != PrinterInfo.ErrorCode.ERROR_NONE) {
			return;
		}

		// Any requested template still present means the removal failed.
		for (int k : keys) {
			if (mIsCancel == true) {
				mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
				return;
			}

			byte[] recvAll = map.get(k);
			if (recvAll == null) {
				continue;
			}
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			return;
		}
		tmplList = convertToTemplateInfo(map);
	}

	/**
	 * A printer with no templates yields an empty tmplList while mError stays
	 * ERROR_TEMPLATE_NOT_EXIST. tmplList is otherwise filled only when the listing succeeded with
	 * no error and no cancel.
	 */
	protected void getTemplateInfoList() {
		SparseArray<byte[]> map = getTemplateList();
		if (mError == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
			tmplList = new ArrayList<TemplateInfo>();
		}
		if (mIsCancel == true) {
			mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
		} else if (map == null) {
            /* Empty */
		} else if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
            /* Empty */
		}else {
			tmplList = convertToTemplateInfo(map);
		}
	}

    /**
     * Passes without checking for any model other than MW_260. For MW_260 it sends the version
     * request, waits up to 30 s for the status and asks a local Template whether that version is
     * accepted; a failed request or read gives false.
     */
    protected boolean isSupportedFirmVer() {
		boolean bRet = true;

		Template template;

		if (Parameter.mPrinter != PrinterInfo.Model.MW_260) {
			return bRet;
		}

		template = new Template();
		template.setStatusData(mStatusData32);
		if (firmVersionCmd() == true && readPrinterStatus(30000) == true) {
			template.setStatusData(mStatusData32);
			if (template.checkTransVersion() == true) {
				bRet = true;
			} else {
				bRet = false;
			}
		} else {
			bRet = false;
		}
		return bRet;
    }

    /**
     * Non-MW_260 models give true. For MW_260 the answer comes from the version reply, read within
     * 30 s; a failed request or read gives false.
     */
    protected boolean isMW260TypeA() {
        boolean bRet = true;
        Template template;

        if (Parameter.mPrinter != PrinterInfo.Model.MW_260) {
            return bRet;
        }

        template = new Template();
        template.setStatusData(mStatusData32);

        if (firmVersionCmd() == true && readPrinterStatus(30000) == true) {
            template.setStatusData(mStatusData32);
            if (template.isMW260TypeA () == true) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    /**
     * Only for QL_710W, QL_720NW and QL_580N with a 60 x 87 label. It sets mDataType to 9 for the
     * send so that writeData sends mByteCommand without progress messages, and restores the
     * caller's mDataType on both the success and the failure path.
     */
    protected boolean sendNameBatchInfo() {
        int tmp = mDataType;

        if (mPrinterParam.getModel() == PrinterInfo.Model.QL_710W ||
            mPrinterParam.getModel() == PrinterInfo.Model.QL_720NW ||
            mPrinterParam.getModel() == PrinterInfo.Model.QL_580N) {
            if (Parameter.mLabelWidth == 60 && Parameter.mLabelLength == 87) {
                mDataType = 9;
                mByteCommand.clear();
                mByteCommand = addByteCommand(createNameBatchInfo());

                if (!writeData()) {
                    mDataType = tmp;
                    return false;
                }
            }
        }
        mDataType = tmp;
        return true;
    }

    /**
     * Builds a new fixed command array on each call, so callers can change the returned bytes
     * without affecting later calls.
     */
    protected byte[] createNameBatchInfo() {
        byte[] nameBatch = {
                27, 105, 85, 119, 1, 16, 2, 60, 87, 0, 66, 24, 0, -96, 2, -48, 3, 10, 0, 0, 0, 0, 0, 0, 0, 0,
                127, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 54, 48, 109, 109, 32, 120, 32, 56, 54,
                109, 109, 0, 0, 0, 0, 0, 50, 46, 51, 34, 32, 120, 32, 51, 46, 52, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        return nameBatch;
    }

}
