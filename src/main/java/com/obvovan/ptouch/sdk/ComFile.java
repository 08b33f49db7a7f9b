package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes the generated print data to a file instead of sending it to a device. No connection is
 * opened, so cancel has nothing to stop.
 */
public class ComFile extends Communication {

	/**
	 * Static, so every ComFile instance shares one save path; calling setSavePath on one changes
	 * where all of them write.
	 */
	private static String mSaveFile;
	private static String mSaveFolder;

	// user setting
	/***********************************************************************
	 Function Name : setSavePath
	 Function      : Set save setting for print file.
	 Argument      : save folder name and save file name
	 ***********************************************************************/
	public void setSavePath(String saveFolder, String saveFile) {
		mSaveFolder = saveFolder;
		mSaveFile = saveFile;
	}

	/***********************************************************************
	 Function Name : cancel
	 Function      : Nothing to cancel for file output.
	 ***********************************************************************/
	@Override
	public void cancel() {
	}

	/***********************************************************************
	 Function Name : startCommunication
	 Function      : Start to create print file.
	 ***********************************************************************/
	@Override
	public void startCommunication() {
		// A fresh Parameter replaces the previous one on every start, before the worker thread
		// reads it.
		mPrinterParam = new Parameter();
		CommunicationThread communicationTread = new CommunicationThread();
		mIsThreadEnd = false;
		// Returns at once. The file is written on the worker thread, and mIsThreadEnd turns true
		// only when that work is over.
		communicationTread.start();
	}

	/***********************************************************************
	 Function Name : CommunicationThread
	 Function      : Communication to create print file.
	 ***********************************************************************/
	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			// Results of a previous run are cleared before any work starts, so readers never see
			// stale battery, error or status values.
			mBattery = -1;
			mError = PrinterInfo.ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte) 0x00);
			mIsThreadEnd = false;

			createPrinterModel(mPrinterParam.getModel());

			// Here transferStart writes nothing and sends no completion message.
			if (mDataType == 2) {
				transferStart();
			} else if (mDataType == 6 || mDataType == 7) {
				updateBleutoothSettingStart();
			} else {
				printStart();
			}

			mIsThreadEnd = true;
		}
	}

	/***********************************************************************
	 Function Name : printStart
	 Function      : Create print file.
	 Return value  : Result of the creation. ( true : success ,false :fault )
	 ***********************************************************************/
	@Override
	protected boolean printStart() {
		// create data
		if (mIsGetStatus || !creatData()) {
			// When a status request is pending or data creation fails, nothing is written and no
			// completion message is sent.
			return false;
		}

		sendDataToFile();
		return true;
	}

	/***********************************************************************
	 Function Name : transferStart
	 Function      : Stub method
	 Return value  : false
	 ***********************************************************************/
	@Override
	protected boolean transferStart() {
		return false;
	}

	/***********************************************************************
	 Function Name : sendDataToFile
	 Function      : Send create data to file.
	 ***********************************************************************/
	private void sendDataToFile() {
		boolean isSuccess = true;
		// Types 0 and 4 write only the first getWriteSize bytes of the model buffer. Types 1 and 3
		// write their whole buffer.
		if (mDataType == 0) {
			sendMessage(Msg.MESSAGE_START_SEND_DATA);
			isSuccess = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
			sendMessage(Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 1) {
			sendMessage(Msg.MESSAGE_START_CREATE_DATA);
			PrintData pdf = new PrintData();
			pdf.createPrnData(mFilePath);
			sendMessage(Msg.MESSAGE_END_CREATE_DATA);
			sendMessage(Msg.MESSAGE_START_SEND_DATA);
			isSuccess = writeToFile(pdf.getBuffer(), pdf.getBuffer().length);
			sendMessage(Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 3) {
			PrintData command = new PrintData(mByteCommand);
			sendMessage(Msg.MESSAGE_START_SEND_DATA);
			isSuccess = writeToFile(command.getBuffer(), command.getBuffer().length);
			sendMessage(Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 6 || //
				mDataType == 7 || //
				mDataType == 8 || //
				mDataType == 5) {
			// Types 5 to 8 write without start or end messages, but the completion or error
			// message below is still sent.
			PrintData command = new PrintData(mByteCommand);
			isSuccess = writeToFile(command.getBuffer(), command.getBuffer().length);
			//not send message
		} else if (mDataType == 4) {
			sendMessage(Msg.MESSAGE_START_SEND_DATA);
			isSuccess = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
			sendMessage(Msg.MESSAGE_END_SEND_DATA);
		}

		// A failed write replaces any earlier error. An error set earlier is kept and reported
		// even when the write succeeds.
		if (!isSuccess) {
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
		}

		// An unlisted type writes nothing and still reports completion if no error was set.
		if (mError == ErrorCode.ERROR_NONE) {
			sendMessage(Msg.MESSAGE_PRINT_COMPLETE);
		} else {
			sendMessage(Msg.MESSAGE_PRINT_ERROR);
		}

		System.gc();
	}

	/***********************************************************************
	 Function Name : writeToFile
	 Function      : Write create data to file.
	 Arguments     : buf            : Create data. 
	 writeSize        : Size of create data.
	 Return value  : Result of write to file. ( true : success ,false :fault )
	 ***********************************************************************/
	public boolean writeToFile(byte[] buf, int writeSize) {
		File file;
		File dr;
		OutputStream out = null;
		boolean ret = true;

		// A null or empty folder or file name writes nothing and reports failure.
		if (mSaveFolder == null || mSaveFile == null || mSaveFolder.equals("") || mSaveFile.equals("")) {
			return false;
		}

		dr = new File(mSaveFolder);
		if (!dr.exists()) {
			// mkdir creates only the last folder level. If a parent is missing, the stream cannot
			// open and false is returned.
			dr.mkdir();
		}

		file = new File(mSaveFolder + "/" + mSaveFile);
		if (file.exists()) {
			// Any existing file is removed first, so the result holds only this data.
			file.delete();
		}

		try {
			out = new FileOutputStream(file);
			int DEFAULT_BUFFER_SIZE = 1024 * 4;
			int writeCnt = 0;
			int allWriteCnt = writeSize;
			// Data is written in 4096-byte pieces, with the remainder last: 10000 bytes go out as
			// 4096, 4096 and 1808. A size of exactly 4096 skips the loop and is written in one
			// call. A size of 0 leaves an empty file.
			while (allWriteCnt > DEFAULT_BUFFER_SIZE) {
				out.write(buf, writeCnt, DEFAULT_BUFFER_SIZE);
				allWriteCnt -= DEFAULT_BUFFER_SIZE;
				writeCnt += DEFAULT_BUFFER_SIZE;
			}
			out.write(buf, writeCnt, allWriteCnt);
			out.close();
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}

		return ret;
	}

}
