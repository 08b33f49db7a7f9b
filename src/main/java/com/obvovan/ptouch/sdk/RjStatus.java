/*
 * Interprets a 32-byte status reply, stored through Status.setStatusData, for four RJ models.
 * checkStatus reads the reply kind in byte 18 and either returns a ProcessStatus directly or sets
 * mError through checkPrinter, which checks fixed header bytes and then the model bytes against
 * mModelName, or through checkError, which maps error bytes 8 and 9. Battery level comes from the
 * same stored reply rather than from a new query.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

public class RjStatus extends Status {

    /**
     * Both overloads ignore their arguments and return byte 6 of the last stored reply, widened as
     * a signed byte, so 0x03 gives 3 while 0xFF gives -1.
     */
    @Override
    public int getBatteryLevel(InputStream in, OutputStream out) {
        return mStatus[6];
    }

    @Override
    public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint in,
            UsbEndpoint out) {
        return mStatus[6];
    }

    /**
     * Starts from ERROR_COMMUNICATION_ERROR and replaces it only when a byte equals one listed
     * value exactly; a byte with two bits set, such as 0x11, matches no case. Byte 8 is checked
     * second and so wins: byte 9 = 0x10 with byte 8 = 0x02 yields ERROR_PAPER_EMPTY.
     */
    private ErrorCode checkError() {
        ErrorCode error = ErrorCode.ERROR_COMMUNICATION_ERROR;

        // 機種別のエラー確認をする
        switch (mStatus[9]) {
            case (byte) 0x01:
                error = ErrorCode.ERROR_WRONG_LABEL;
                break;
            case 0x02:
                error = ErrorCode.ERROR_BUSY;
                break;
            case 0x04:
                error = ErrorCode.ERROR_COMMUNICATION_ERROR;
                break;
            case 0x10:
                error = ErrorCode.ERROR_COVER_OPEN;
                break;
            case 0x40:
                error = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
                break;
            // The cast is needed because the switch is on a signed byte: 0x80 as an int is 128,
            // which is not a valid byte case label, while the cast makes it -128.
            case (byte) 0x80:
                error = ErrorCode.ERROR_SYSTEM_ERROR;
                break;
        }

        // 機種別のエラー確認後、機種共通でエラー確認をする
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

    /**
     * Bytes 0 to 2 must match a fixed header, or the reply is not accepted as coming from a
     * printer; then bytes 3 and 4 must match the pair for mModelName. A model outside the four
     * cases fails, and a null mModelName makes the switch throw NullPointerException, so setModel
     * must be called first.
     */
    private ErrorCode checkPrinter() {
        ErrorCode error = ErrorCode.ERROR_NONE;

        if (mStatus[0] != (byte) 0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
            error = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
            return error;
        }
        switch (mModelName) {
            case RJ_4030:
                if (mStatus[3] != 0x37 || mStatus[4] != 0x31) {
                    error = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            case RJ_4040:
                if (mStatus[3] != 0x37 || mStatus[4] != 0x32) {
                    error = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            case RJ_3050:
                if (mStatus[3] != 0x37 || mStatus[4] != 0x33) {
                    error = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            case RJ_3150:
                if (mStatus[3] != 0x37 || mStatus[4] != 0x34) {
                    error = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            default:
                error = ErrorCode.ERROR_NOT_SAME_MODEL;
        }

        return error;
    }

    @Override
    public ProcessStatus checkStatus() {
        ProcessStatus status = ProcessStatus.PROCESS_ERROR_OCCURED;

        // Byte 18 selects the reply kind; a value not handled here returns PROCESS_ERROR_OCCURED
        // with a communication error.
        switch (mStatus[18]) {
            case 0x00:
                mError = checkPrinter();
                if (mError == ErrorCode.ERROR_NONE) {
                    status = ProcessStatus.PROCESS_REPLY_OK;
                }
                break;
            // mError keeps whatever an earlier call set.
            case 0x01:
                status = ProcessStatus.PROCESS_PRINT_COMPLETE;
                break;
            case 0x02:
                mError = checkError();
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
            // Byte 22 gives the phase: 0x03 starts cooling with ERROR_OVERHEAT, 0x04 ends it and
            // clears the error, 0x05 waits for peeling, and anything else is an error.
            case 0x05:
                if (mStatus[22] == 0x03) {
                    status = ProcessStatus.PROCESS_COOLING_START;
                    mError = ErrorCode.ERROR_OVERHEAT;
                    break;
                }
                if (mStatus[22] == 0x04) {
                    status = ProcessStatus.PROCESS_COOLING_END;
                    mError = ErrorCode.ERROR_NONE;
                    break;
                }
                if (mStatus[22] == 0x05) {
                    status = ProcessStatus.PROCESS_WAIT_PEEL;
                    mError = ErrorCode.ERROR_NONE;
                    break;
                }
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                break;
            default:
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return status;
    }

}
