/*
 * Provides the Bluetooth transport for printer jobs: a background thread picks a bonded device by
 * MAC address and hands control to the inherited process(), while the overridden entry points here
 * open the link, exchange status and send data. printStart, transferSendCheck and
 * updateBleutoothSettingStart each open the link in the same order: prepareConnection creates an
 * RFCOMM socket, startConnection connects it, then setStream takes its streams. Results pass
 * between steps through inherited fields such as mError, mIsConnected, mIsMultiPrint, the two
 * streams and mStatusData32. Many steps set mError only while it is still ERROR_NONE, so the
 * earliest cause is kept. In multi-print mode the link stays open between jobs.
 */
package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Printer communication via Bluetooth.
 */
@TargetApi(5)
public class ComBluetooth extends Communication {

	/**
	 * Supplied through setBluetooth; if it is still null when the thread runs, the job ends with a
	 * communication error.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Chosen in CommunicationThread.run from the bonded devices; prepareConnection needs it set
	 * before it can create a socket.
	 */
	private BluetoothDevice mPrinterDevice = null;
	/**
	 * Created in prepareConnection, connected in startConnection, read from in setStream and
	 * closed in closeConnection.
	 */
	private BluetoothSocket mBluetoothSocket = null;

	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord when the socket is made.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	@Override
	public void startCommunication() {
		// A fresh Parameter is made before the thread starts, because run() reads its model and
		// MAC address.
		mPrinterParam = new Parameter();
		Thread thread = new CommunicationThread();
		// Cleared before start so the flag reads false until run() finishes this job.
		mIsThreadEnd = false;
		thread.start();
	}

	/**
	 * Set BluetoothAdapter.
	 * 
	 * @param adapt
	 *            BluetoothAdapter
	 */
	public void setBluetooth(BluetoothAdapter adapt) {
		mBluetoothAdapter = adapt;
	}

	/**
	 * Make connection preparation for Bluetooth communication.
	 * 
	 * @return True if the preparation is succeeded, false if not.
	 */
	public boolean prepareConnection() {
		boolean result = true;
		// When a multi-print link is already up, the existing socket is reused and nothing is
		// created.
		if (!mIsConnected) {
			result = true;
			sendMessage(Msg.MESSAGE_START_COMMUNICATION);
			mInStream = null;
			mOutStream = null;
			try {
				// The streams were cleared just above, so a failure here leaves both null, and
				// closeConnection skips null streams.
				mBluetoothSocket = mPrinterDevice.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				mError = ErrorCode.ERROR_CREATE_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in createRfcommSocketToServiceRecord method.");
				result = false;
			}
			// Discovery is cancelled whether or not socket creation failed, since an ongoing
			// discovery slows a connect.
			mBluetoothAdapter.cancelDiscovery();
		}
		return result;
	}

	/**
	 * Make connection to a printer via Bluetooth.
	 * 
	 * @return True if the connection is succeeded, false if not.
	 */
	public boolean startConnection() {
		boolean result = true;
		if (!mIsConnected) {
			result = true;
			sendMessage(Msg.MESSAGE_START_CONNECT);
			try {
				// Blocks until the link is up or an IOException reports the failure.
				mBluetoothSocket.connect();
			} catch (IOException ioe) {
				mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in connect method.");
				Log.e("Brother Print SDK", ioe.getMessage());
				result = false;
			}
		}
		return result;
	}

	public boolean setStream() {
		boolean result = true;
		if (!mIsConnected) {
			result = true;
			wait(500);
			try {
				// The output stream is taken first; if that fails the method returns before the
				// input stream is requested.
				mOutStream = mBluetoothSocket.getOutputStream();
			} catch (IOException e) {
				mError = ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
				return false;
			}
			try {
				mInStream = mBluetoothSocket.getInputStream();
			} catch (IOException e) {
				mError = ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
				return false;
			}

			sendMessage(Msg.MESSAGE_END_CONNECTED);

			// Only multi-print mode marks the link as connected, so later jobs skip socket setup.
			if (mIsMultiPrint) {
				mIsConnected = true;
			}
		}
		return result;
	}

	/**
	 * Close the socket for Bluetooth communication.
	 * 
	 * @return True if the disconnection is succeeded, false if not.
	 */
	@Override
	protected boolean closeConnection() {
		boolean result = true;
		// In multi-print mode nothing is closed and true is returned, keeping the socket for the
		// next job; this also makes cancel() do nothing.
		if (!mIsMultiPrint) {
			result = true;
			sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
			try {
				// The null checks cover a failure that happened before the streams or socket
				// existed.
				if (null != mInStream) {
					mInStream.close();
				}
				if (null != mOutStream) {
					mOutStream.close();
				}
				if (null != mBluetoothSocket) {
					mBluetoothSocket.close();
				}

				// Reached only when every close succeeded; if a close throws, mIsConnected keeps
				// its old value.
				mIsConnected = false;

				// The pause after closing is longer when the job ended with an error.
				if (mError == ErrorCode.ERROR_NONE) {
					wait(500);
				} else {
					wait(6000);
				}
			} catch (IOException e) {
				mError = ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in close method.");
				return false;
			}
			sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
		}
		return result;
	}

	/**
	 * Cancel the socket for Bluetooth communication.
	 * 
	 */
	@Override
	public void cancel() {
		closeConnection();
	}

	
	/**
	 * Get printer status via Bluetooth communication if it enables to get it.
	 * And then send encoded data to the printer via Bluetooth communication.
	 * @return True if both of a status reception and a data transfer are
	 *         succeeded or only the status reception is succeeded, false if not.
	 */
	@Override
	public boolean printStart() {
		boolean result = true;
		// The || short-circuits, so startConnection runs only once a socket was created.
		if ((prepareConnection() == false) || (startConnection() == false)) {
			// Fallback code so that a false return never leaves mError at ERROR_NONE.
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			closeConnection();
			return false;
		}
		

		if(setStream() == false) {
				if (mError == ErrorCode.ERROR_NONE) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				closeConnection();
				return false;				
			}

		

		// Without a status exchange, data is built and sent unless mIsGetStatus asks for status
		// only, and the method then returns true.
		if (statusRequestCheck() == false) {
			if (mIsGetStatus == false ) {

				if (creatData() == true) {
					sendDataToPrinter();
				}
			}
			
			if (mError == ErrorCode.ERROR_NONE) {
				// With no error, pauses for wait(10000) before closing the socket.
				wait(10000);
			}

			closeConnection();
			return result;
		}
		
		
		if (statusRequest() == true) {
			if (readPrinterStatus(10000) == true) {
				// Only after a successful read are the raw status bytes handed to mpStatus for
				// decoding.
				mpStatus.setStatusData(mStatusData32);
				if (!mIsGetStatus) {
					waitForPaper();
				}
				
				
				// On an OK reply the decoded printer error is still copied into mError before any
				// data is sent.
				if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK){
					// Status of printer is ok
						mError = mpStatus.getError();
							
					if (!mIsGetStatus) {
						if( mDataType == 3){
						}
						
						
						if (creatData() == true) {
							sendDataToPrinter();
						}

					}
					
						closeConnection();
						return result;
					}else {
						
							// Status of printer is not ok
						mError = mpStatus.getError();

						// ERROR_NOT_SAME_MODEL falls through to the common code below, which
						// closes and returns false; any other status error closes and returns true
						// with the error left in mError.
						if (mError == ErrorCode.ERROR_NOT_SAME_MODEL){
							
						} else {
							closeConnection();
							return result;
						}
					}

			} else {
				
				if(mError == ErrorCode.ERROR_NONE){
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
			}
		}
		
		// No status could be obtained but no error was recorded
		if (mError == ErrorCode.ERROR_NONE) {
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
			
		closeConnection();
		return false;
		
	}

	/**
	 * Get printer status via Bluetooth communication to use this method for application's transfer function.
	 * 
	 * @return true : get status of printer and it is transferable.
	 *         false : the status of printer could not be got, or it is not transferable. get mError to retrieve the detail.
	 * 
	 */
	@Override
	protected boolean transferSendCheck(){
		// result stays false unless every step passes; no path here calls closeConnection, so the
		// streams stay open after a successful check.
		boolean result = false;

		if ((prepareConnection() == false) || (startConnection() == false)) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}

			return result;
		}
			if(setStream() == false) {
				if (mError == ErrorCode.ERROR_NONE) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				return result;				
			}
			
			
		
			if (statusRequestCheck() == false){
				
				if (mError == ErrorCode.ERROR_NONE) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				
				return result;
			}
			
			
			if (statusRequest() == true) {
				if (readPrinterStatus(30000) == true) {
					mpStatus.setStatusData(mStatusData32);
					// The battery level is queried over the open streams right after the status
					// read.
					mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);

					// Besides an OK reply, media-related errors (wrong label, no cassette, wrong
					// cassette, paper empty) count as transferable, and mError is reset.
					if ((mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) || (mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL) || (mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE) 
							|| (mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT) || (mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY)|| (mpStatus.getError() == ErrorCode.ERROR_NONE)) {
						// Status of printer is ok

						mError = ErrorCode.ERROR_NONE;
						
						
						// When the firmware is not supported, data type 2 maps to
						// ERROR_TEMPLATE_NOT_TRANS_MODEL and types 5 or 8 map to
						// ERROR_TEMPLATE_NOT_CONTROL_MODEL.
						if(isSupportedFirmVer() == false){

							if (mError == ErrorCode.ERROR_NONE) {
								if (mDataType == 2) {
									mError = ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
								}else if(mDataType == 5 || mDataType == 8){
									mError = ErrorCode.ERROR_TEMPLATE_NOT_CONTROL_MODEL;
								}
							}
							return result;
						}
						
						// The transfer-mode switch is tried only after the firmware check has
						// passed.
						if(changeTransferMode() == false){
							if (mError == ErrorCode.ERROR_NONE) {
								mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
							}
							return result;
						}
						
						result = true;

					} else {
						// Status of printer is not ok
						mError = mpStatus.getError();
					}

				} else {
					if(mError == ErrorCode.ERROR_NONE){
						mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
				}
			}else{
				if(mError == ErrorCode.ERROR_NONE){
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
			}

		return result;
	}

	
	/**
	 * For "Get or Store Bluetooth setting of the printer" function
	 * send request message, modify printer's Bluetooth setting like authentication and passkey.
	 */
	@Override
	protected boolean updateBleutoothSettingStart(){

		boolean result = false;
		boolean ret = false;

		// Unlike transferSendCheck, this path closes the socket on every failure before it
		// returns.
		if ((prepareConnection() == false) || (startConnection() == false)) {
			closeConnection();
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			return result;
		}

		
			if(setStream() == false) {
				closeConnection();
				if (mError == ErrorCode.ERROR_NONE) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				return result;
			}

		// Clears any earlier error so that, further down, result is true only if nothing fails
		// during the exchange.
		mError = ErrorCode.ERROR_NONE;

		if (statusRequest() == true) {
			if (readPrinterStatus(30000) == true) {
				mpStatus.setStatusData(mStatusData32);
				mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);

				if ((mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) || (mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL) || (mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE) 
						|| (mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT) || (mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY)|| (mpStatus.getError() == ErrorCode.ERROR_NONE)) {
					// Status of printer is ok

					if (isMW260TypeA()) {

						mError = ErrorCode.ERROR_NONE;

						// The same new Bluetooth_21 serves both the update and the read request.
						Bluetooth_21 bt21 = new Bluetooth_21();

						// Data type 6 writes settings to the printer, 7 reads them into btPre, and
						// any other type is an invalid parameter.
						if(mDataType == 6){
							sendMessage(Msg.MESSAGE_START_UPDATE_BLUETOOTH_SETTING);
							updatePrinterBluetoothSetting(bt21);
							sendMessage(Msg.MESSAGE_END_UPDATE_BLUETOOTH_SETTING);
							ret = true;

						}else if (mDataType == 7){

							sendMessage(Msg.MESSAGE_START_GET_BLUETOOTH_SETTING);

							btPre = getBluetoothSettingFromPrinter(bt21, null);

							sendMessage(Msg.MESSAGE_END_GET_BLUETOOTH_SETTING);

							ret = true;
						}else{
							mError = ErrorCode.ERROR_INVALID_PARAMETER;
						}
					} else {
						// Models for which isMW260TypeA is false are rejected and the socket is
						// closed at once.
						if(mError == ErrorCode.ERROR_NONE){
							mError = ErrorCode.ERROR_PRINTER_SETTING_NOT_SUPPORTED;
						}

						closeConnection();
						return result;
					}

				} else {
					// Status of printer is not ok
					mError = mpStatus.getError();
				}
			} 
		}

		closeConnection();

		// When no settings were exchanged and no error was recorded, a generic error is set, so
		// result becomes true only when ret is true and mError is clear.
		if (ret == false) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}

		if (mError == ErrorCode.ERROR_NONE) {
			result = true;
		}

		return result;
	}


	@Override
	public boolean changeTransferMode(){
		boolean result = false;
		
		// Only the two listed models do the mode check; every other model returns true without
		// writing anything.
		if((Parameter.mPrinter == Model.RJ_3050) || (Parameter.mPrinter == Model.RJ_3150)){
			if ((null != mOutStream) && (null != mInStream)) {
				try {
					mOutStream.write(Template.CHECK_TRANSFER_MODE, 0, Template.CHECK_TRANSFER_MODE.length);
					mOutStream.flush();
				} catch (IOException e) {
					if (mError == ErrorCode.ERROR_NONE) {
						mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					Log.e("Brother Print SDK", "InterruptedException is caught in changeTransferMode method. e =" + e);
					return result;
				}

				// Reads a one-byte reply within the given timeout; a null reply returns false.
				byte[] rev = readResponse(10000,1);

				if(rev == null){
					return result;
				}else if(rev[0] == 1){
					try{
						mOutStream.write(Template.CHANGE_TRANSFER_MODE, 0, Template.CHANGE_TRANSFER_MODE.length);
						mOutStream.flush();
					} catch (IOException e) {
						if (mError == ErrorCode.ERROR_NONE) {
							mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
						}
						Log.e("Brother Print SDK", "InterruptedException is caught in changeTransferMode method. e =" + e);
						return result;
					}
				}
			} else {
				return result;
			}
		}
		
		return true;
	}
	
	@Override
	protected boolean templateInitCmd(){

		boolean bRet = true;
		try {
			mOutStream.write(Template.INIT_COMMAND, 0, Template.INIT_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;

	}

	@Override
	protected boolean templateFileStatusCmd(){
		boolean bRet = true;
		try {
			mOutStream.write(Template.FILE_STATUS_COMMAND, 0, Template.FILE_STATUS_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Called from sendTemplateHeader, which writes it just before the header on the same stream.
	 */
	private boolean templateDownloadCmd(){
		boolean bRet = true;
		try {
			mOutStream.write(Template.DOWNLOAD_COMMAND, 0, Template.DOWNLOAD_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;
	}

	@Override
	protected boolean firmVersionCmd(){
		boolean bRet = false;
		try {
			// Request the firmware version only for the matching model code in the status data
			if (mStatusData32[3] == 0x32 && mStatusData32[4] == 0x34) {
				mOutStream.write(Template.FIRM_VERSION_COMMAND, 0, Template.FIRM_VERSION_COMMAND.length);
				mOutStream.flush();
				bRet = true;
			}
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}
		return bRet;
	}

	@Override
	protected boolean sendTemplateHeader(){
		boolean bRet = true;
		try {
			// The download command goes out first; it catches its own IOException and records
			// mError itself.
			templateDownloadCmd();

			byte[] buffer = template.getTemplateHeader();

			mOutStream.write(buffer, 0, buffer.length);
			mOutStream.flush();
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}
		return bRet;
	}

	@Override
	protected boolean sendTemplate(int templateDataSize){

		boolean bRet = true;
		int iWriteByteMax;
		int iSendNativeSize;
		int writePos = 0;
		byte[] byteWriteByte;
		byte[] buff = template.getTemplateData();

		try {
			// The size reported for this call is clamped to the bytes still owed, templateDataSize
			// - templateSendSize.
			iSendNativeSize = template.byteArrayToInt();

			if (iSendNativeSize > (templateDataSize - templateSendSize)) {
				iSendNativeSize = (templateDataSize - templateSendSize);
			}

			// Example: templateDataSize 1000, templateSendSize 600 and a reported size of 500
			// gives a clamped 400, sent as two 200-byte chunks.
			while (iSendNativeSize > 0) {

				iWriteByteMax = iSendNativeSize;

				// Send in chunks of at most 200 bytes
				if (iSendNativeSize > 200) {
					iWriteByteMax = 200;
				}

				byteWriteByte = template.intToByteArray(iWriteByteMax);

				// Each chunk is preceded by its 4-byte length from intToByteArray.
				mOutStream.write(byteWriteByte, 0, 4);
				mOutStream.write(buff, writePos, iWriteByteMax);

				iSendNativeSize -= iWriteByteMax;
				writePos += iWriteByteMax;
				// templateSendSize is a field, so the running total carries across calls and caps
				// the total sent at templateDataSize.
				templateSendSize += iWriteByteMax;
			}
		} catch (IOException e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		} catch (Exception e) {
			if (mError == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			bRet = false;
		}

		System.gc();
		return bRet;
	}

	/**
	 * Runs one job, picks the printer device and records completion in mIsThreadEnd on the paths
	 * that finish.
	 */
	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			// -1 marks the battery level as not yet read for this job.
			mBattery = -1;

			mError = ErrorCode.ERROR_NONE;
			// Old status bytes are zeroed so that no earlier reply is decoded by mistake.
			Arrays.fill(mStatusData32, (byte) 0x00);
			mIsThreadEnd = false;
			
			// With a multi-print link already open, the current device and socket are reused
			// without searching again.
			if (mIsConnected) {
				process();
				mIsThreadEnd = true;
			} else {
				// The model object is created from the job's parameters before any bonded device
				// is searched.
				createPrinterModel(mPrinterParam.getModel());
				if (null == mBluetoothAdapter) {
					if (mError == ErrorCode.ERROR_NONE) {
						mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
					mIsThreadEnd = true;
				} else {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {
						// With an explicit MAC address, only a bonded device whose address equals
						// it exactly is used.
						if (!mPrinterParam.getMacAddress().equalsIgnoreCase("")) {
							boolean bFoundPrinter = false;

							for (BluetoothDevice device : pairedDevices) {
								if (device.getAddress().equals(mPrinterParam.getMacAddress())) {

									bFoundPrinter = true;
									mPrinterDevice = device;

									// If process() fails, the loop stops and the thread end flag
									// is set further down.
									if (process() == true) {
										mIsThreadEnd = true;
										return;
									}
									break;
								}
							}

							if (bFoundPrinter == false) {
								mError = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
							}
						} else {
							// Multi-print is switched off during the search so that each failed
							// attempt closes its socket, because closeConnection skips closing in
							// that mode; the old value is restored afterwards.
							boolean isMultiPrintTemp = mIsMultiPrint;
							mIsMultiPrint = false;
							// The address remembered from an earlier search is tried first.
							if (!mPrinterParam.getMacAddressBySDK().equalsIgnoreCase("")) {
								for (BluetoothDevice device : pairedDevices) {
									if (device.getAddress().equals(mPrinterParam.getMacAddressBySDK())) {
										mPrinterDevice = device;

										if (process() == true) {
											mIsThreadEnd = true;
											mIsMultiPrint = isMultiPrintTemp;
											return;
										}
										break;
									}
								}
							}

							// Then every bonded device is tried in turn, each address stored first
							// so that a successful one is remembered for the next job.
							for (BluetoothDevice device : pairedDevices) {
								mPrinterDevice = device;
								mPrinterParam.setMacAddressBySDK(mPrinterDevice.getAddress());
								if (process() == true) {
									break;
								}
							}
							mIsMultiPrint = isMultiPrintTemp;
						}
					} else {
						// With no bonded devices at all, the job ends with
						// ERROR_BROTHER_PRINTER_NOT_FOUND.
						mError = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
					}
					mIsThreadEnd = true;
				}
			}
		}
	}

}
