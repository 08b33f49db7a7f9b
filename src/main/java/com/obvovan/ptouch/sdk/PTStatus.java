/*
 * Interprets the status reply for the PT_E550W and PT_P750W models, which is kept in the inherited
 * mStatus array. The battery level is read straight from byte 6 of that reply, with no I/O on the
 * stream or USB arguments. checkStatus switches on byte 18; for the OK case it calls checkPrinter
 * and then checkPaper, and for the error cases it calls checkError, recording the cause in the
 * shared mError field. canSendUsbData uses the same byte to decide whether USB data may be sent.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

public class PTStatus extends Status{

    /***********************************************************************
    Function Name : getBatteryLevel
    Function      : Get battery level.
    Arguments     : mInput : InputStream Object.
                       mOutput : OutputStream Object.                   
    Return value  : Level of battery.
    ***********************************************************************/
    @Override
    public int getBatteryLevel(InputStream mInput, OutputStream mOutput) {

        // The streams are ignored and the value is byte 6 of the last stored reply, sign-extended,
        // so a byte of 0x80 or above comes back negative.
        int batteryLevel = 0;
        batteryLevel = mStatus[6];

        return batteryLevel;
    }
    
    /***********************************************************************
    Function Name : getBatteryLevel
    Function      : Get battery level.
    Arguments     : mUsbCon : UsbDeviceConnection Object.
                       mOutEP : Send endpoint for USB.
                       mInEP : Receive endpoint for USB.
    Return value  : Level of battery.
    ***********************************************************************/
    @Override
    public int getBatteryLevel(UsbDeviceConnection mUsbCon, UsbEndpoint mInEP, UsbEndpoint mOutEP) {
        
        // The USB arguments are likewise unused, so the result is the same as in the stream
        // variant.
        int batteryLevel = 0;
        batteryLevel = mStatus[6];
        
        return batteryLevel;
    }

    /***********************************************************************
    Function Name : checkError
    Function      : Return error info.
    Return value  : Error info.
    ***********************************************************************/
    private ErrorCode checkError() {
        ErrorCode errCode;

        // Byte 8 is matched by exact value, and byte 9 is consulted only when byte 8 matches none
        // of its five cases, which here include 0x10 for busy.
        switch(mStatus[8]){
        case 0x01:
            errCode = ErrorCode.ERROR_PAPER_EMPTY;
            break;
        case 0x08:
            errCode = ErrorCode.ERROR_BATTERY_EMPTY;
            break;
        case 0x40:
            errCode = ErrorCode.ERROR_HIGH_VOLTAGE_ADAPTER;
            break;
        case 0x04:
            errCode = ErrorCode.ERROR_PAPER_JAM;
            break;
        case 0x10:
            errCode = ErrorCode.ERROR_BUSY;
            break;
        default:
            switch (mStatus[9]) {
            case 0x01:
                errCode = ErrorCode.ERROR_WRONG_LABEL;
                // These returns end the method with the same value the break path would return.
                return errCode;
            case 0x10:
                errCode = ErrorCode.ERROR_COVER_OPEN;
                return errCode;
            case 0x20:
                errCode = ErrorCode.ERROR_OVERHEAT;
                return errCode;
            default:
                errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        }

        return errCode;
    }

    /***********************************************************************
    Function Name : checkPrinter
    Function      : Return printer info.
    Return value  : Printer info.
    ***********************************************************************/
    private ErrorCode checkPrinter() {
        ErrorCode errCode = ErrorCode.ERROR_NONE;

        // A reply fails with ERROR_BROTHER_PRINTER_NOT_FOUND unless bytes 0 to 2 match the header.
        // After that, only PT_E550W with 0x30, 0x66 or PT_P750W with 0x30, 0x68 in bytes 3 and 4
        // passes, so any other configured model always gets ERROR_NOT_SAME_MODEL.
        if (mStatus[0] !=(byte)0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
            errCode = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }else if ( !(mModelName == Model.PT_E550W && mStatus[3] == 0x30 && mStatus[4] == 0x66) //E550W
                && !(mModelName == Model.PT_P750W && mStatus[3] == 0x30 && mStatus[4] == 0x68) //P750W
           ) {
             errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
        }

        return errCode;
    }

    /***********************************************************************
    Function Name : checkPaper
    Function      : Return paper info.
    Return value  : Paper info.
    ***********************************************************************/
    private ErrorCode checkPaper() {
        ErrorCode errCode = ErrorCode.ERROR_NONE;

        // Once a cassette is present, the reply is compared with the static label settings in
        // Parameter. Width is checked against byte 10 and length against byte 17. Byte 11 is
        // compared with mLabelType only for the value 17, which must be present on both sides or
        // on neither. For example, byte 11 of 17 with mLabelType 5 gives ERROR_WRONG_LABEL, while
        // 3 against 5 passes if width and length match.
        if((mStatus[10] == 0x00)   &&
                (mStatus[17] == 0x00)
                ){
            errCode = ErrorCode.ERROR_NO_CASSETTE;
        } else if (mStatus[11] == 0x00) {
            errCode = ErrorCode.ERROR_NO_CASSETTE;            
        } else if (mStatus[10] != Parameter.mLabelWidth
                || mStatus[17] != Parameter.mLabelLength
                || (mStatus[11] == 17 && Parameter.mLabelType != 17)
                || (mStatus[11] != 17 && Parameter.mLabelType == 17)){
            errCode = ErrorCode.ERROR_WRONG_LABEL;
        }

        return errCode;
    }

    /***********************************************************************
    Function Name : checkStatus
    Function      : Return state info.
    Return value  : Process code.
    ***********************************************************************/
    @Override
    public ProcessStatus checkStatus(){
        ProcessStatus processCode;
        
        // Bytes 0x02 and 0x18 both lead to checkError. Unlike the MW status, every branch here
        // except 0x01 completion sets mError.
        switch(mStatus[18]){
        case 0x00:
            mError = checkPrinter();

            if(mError != ErrorCode.ERROR_NONE){
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            } else if((mError = checkPaper()) != ErrorCode.ERROR_NONE){
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            } else {
                processCode = ProcessStatus.PROCESS_REPLY_OK;
            }
            break;
            
        case 0x01:
            processCode = ProcessStatus.PROCESS_PRINT_COMPLETE;
            break;
            
        case 0x02:
        case 0x18:
            mError = checkError();
            processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            break;
            
        case 0x05:
            // For 0x05, byte 22 decides the result: 0x01 means cover open, 0x02 an OK reply, and
            // anything else a communication error.
            if(mStatus[22] == 0x01){
                mError = ErrorCode.ERROR_COVER_OPEN;
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            } else if(mStatus[22] == 0x02){
                mError = ErrorCode.ERROR_NONE;
                processCode = ProcessStatus.PROCESS_REPLY_OK;
            } else {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            }
            break;
            
        case 0x06:
            // The cover-open combination is tested before the plain byte 19 of 0x01 case; in the
            // other order it would be reported as a normal reply.
            if (mStatus[19] == 0x01 && mStatus[20] == 0x00 && mStatus[21] == 0x14){
                mError = ErrorCode.ERROR_COVER_OPEN;
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            } else if (mStatus[19] == 0x01) {
                mError = ErrorCode.ERROR_NONE;
                processCode = ProcessStatus.PROCESS_REPLY_NORMAL;                
            } else if (mStatus[19] == 0x00) {
                mError = ErrorCode.ERROR_NONE;
                processCode = ProcessStatus.PROCESS_REPLY_EDIT;
            }else {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            }
            break;
            
        default:
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            break;
        }

        return processCode;
    }

    /**
     * Returns true for reply OK (0x00), error (0x02) and edit (0x06 with byte 19 of 0x00). Every
     * other state, including 0x18 and the normal 0x06 reply, returns false.
     */
    @Override
    public boolean canSendUsbData(){
        switch(mStatus[18]) {
        case 0x00:          // reply ok status
        case 0x02:          // error status
            return true;
        case 0x06:
            if (mStatus[19] == 0x00) {  // edit process.
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }
}
