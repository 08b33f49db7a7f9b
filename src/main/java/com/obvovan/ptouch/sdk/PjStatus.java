package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding of the 32-byte status reply for the PJ models: bytes 0-2 hold the reply header, byte
 * 18 the reply type, bytes 8 and 9 the errors, byte 19 the phase and byte 22 the notification.
 * The model bytes 3 and 4 are not checked.
 */
public class PjStatus extends Status {

	/** The level is byte 6 of the last reply; no request is sent. */
	@Override
	public int getBatteryLevel(InputStream in, OutputStream out) {
		return mStatus[6];
	}

	/** Byte 9 is mapped first; a known byte 8 value replaces it. Anything else is a communication error. */
	private ErrorCode checkError() {
		ErrorCode error = ErrorCode.ERROR_COMMUNICATION_ERROR;
		switch (mStatus[9]) {
		case 0x10:
			error = ErrorCode.ERROR_COVER_OPEN;
			break;
		case 0x20:
			error = ErrorCode.ERROR_OVERHEAT;
			break;
		case 0x40:
			error = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
			break;
		case (byte) 0x80:
			error = ErrorCode.ERROR_SYSTEM_ERROR;
			break;
		}
		switch (mStatus[8]) {
		case 0x01:
			error = ErrorCode.ERROR_NO_CASSETTE;
			break;
		case 0x02:
			error = ErrorCode.ERROR_PAPER_EMPTY;
			break;
		case 0x10:
			error = ErrorCode.ERROR_BUSY;
			break;
		case 0x20:
			error = ErrorCode.ERROR_COMMUNICATION_ERROR;
			break;
		}
		return error;
	}

	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus status = ProcessStatus.PROCESS_ERROR_OCCURED;
		switch (mStatus[18]) {
		case 0x00:
			if (mStatus[0] != (byte) 0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
				mError = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
			} else {
				mError = ErrorCode.ERROR_NONE;
				status = ProcessStatus.PROCESS_REPLY_OK;
			}
			break;
		case 0x01:
			status = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;
		case 0x02:
			mError = checkError();
			break;
		case 0x05:
			if (mStatus[22] == 0x03) {
				status = ProcessStatus.PROCESS_COOLING_START;
				mError = ErrorCode.ERROR_OVERHEAT;
			} else if (mStatus[22] == 0x04) {
				status = ProcessStatus.PROCESS_COOLING_END;
				mError = ErrorCode.ERROR_NONE;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			break;
		case 0x06:
			if (mStatus[19] == 0x00) {
				status = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if (mStatus[19] == 0x01) {
				status = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			break;
		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
		return status;
	}
}
