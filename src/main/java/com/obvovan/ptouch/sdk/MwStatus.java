/*
 * Reads the battery level and interprets the status reply for the MW_145BT, MW_260 and MW_140BT
 * models. The battery queries send a fixed 32-byte request, either over a stream pair or through
 * USB bulk endpoints, and then read back a single reply byte. MW_145BT turns that byte into a
 * level from 1 to 3, while MW_260 returns it unchanged. checkStatus switches on byte 18 of the
 * inherited mStatus reply and calls checkPrinter, checkPaper or checkError, which store the
 * detailed cause in the shared mError field. mStatus must therefore be filled before checkStatus
 * is called.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MwStatus extends Status{

    /***********************************************************************
    Function Name : getBatteryLevel
    Function      : Get battery level.
    Arguments     : mInput : InputStream Object.
                       mOutput : OutputStream Object.                   
    Return value  : Level of battery.
    ***********************************************************************/
    @Override
    public int getBatteryLevel(InputStream mInput, OutputStream mOutput) {
        // Stays -1 for any model other than MW_145BT and MW_260, including MW_140BT, and in that
        // case nothing is written to the stream.
        int batteryLevel = -1;

        switch (mModelName) {
        case MW_145BT:
            batteryLevel = getBatteryMw145(mInput, mOutput);
            break;
        case MW_260:
            batteryLevel = getBatteryMw260(mInput, mOutput);
            break;
        default:
            break;
        }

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
        // Uses the same model dispatch as the stream variant but with USB bulk transfers; unlisted
        // models again get -1 without any transfer.
        int batteryLevel = -1;

        switch (mModelName) {
        case MW_145BT:
            batteryLevel = getBatteryMw145(mUsbCon, mInEP, mOutEP);
            break;
        case MW_260:
            batteryLevel = getBatteryMw260(mUsbCon, mInEP, mOutEP);
            break;
        default:
            break;
        }

        return batteryLevel;
    }

    /***********************************************************************
    Function Name : getBatteryMw260
    Function      : Get battery level for Mw260.
    Arguments     : mInput : InputStream Object.
                       mOutput : OutputStream Object.                   
    Return value  : Level of battery.
    ***********************************************************************/
    private int getBatteryMw260(InputStream mInput, OutputStream mOutput) {
        // Only the first eight bytes of the 32-byte request are set. The other 24 stay zero and
        // are sent too, because write is given the whole array.
        byte[] byCommand = new byte[32];
        byte[] byPower = new byte[1];
        int dwPos = 0;
        int battery = -1;

        // The USB variant sends the same eight bytes. The MW_145BT request differs from this one
        // only in its last two bytes.
        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x69;
        byCommand[dwPos++] = 0x61;
        byCommand[dwPos++] = 0x01;
        byCommand[dwPos++] = 0x55;
        byCommand[dwPos++] = 0x0e;
        byCommand[dwPos++] = 0x05;
        byCommand[dwPos++] = 0x00;

        try{
            // Every failure before the read returns -1, which is the same value callers get for an
            // unsupported model.
            mOutput.write(byCommand);
        } catch (IOException e){
            Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
            return battery;
        }
        
        try {
            // Flushing before the read pushes out any buffered request bytes, so read does not
            // block waiting for a reply to a request that has not left the stream.
            mOutput.flush();
        } catch (IOException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
            return battery;
        }

        try {
            // A return of -1 at end of stream leaves the result at -1.
            if (mInput.read(byPower) < 1) {
                return battery;
            }
            // The reply byte is returned unsigned, so a raw 0xC8 comes back as 200.
            battery = byPower[0] & 0xFF;
        }
        catch (IOException e){
            // The exception is logged and the method falls through to return battery, which is
            // still -1 because the assignment comes after the read.
            Log.e("Brother Print SDK", "IOException is catched in read method.");
        }
        
        return battery;
    }
    
    /***********************************************************************
    Function Name : getBatteryMw260
    Function      : Get battery level for Mw260.
    Arguments     : mUsbCon : UsbDeviceConnection Object.
                       mOutEP : Send endpoint for USB.
                       mInEP : Receive endpoint for USB.
    Return value  : Level of battery.
    ***********************************************************************/
    private int getBatteryMw260(UsbDeviceConnection mUsbCon, UsbEndpoint mInEP, UsbEndpoint mOutEP) {
        byte[] byCommand = new byte[32];
        byte[] byPower = new byte[1];
        int dwPos = 0;
        int battery = -1;
        int bytes= 0;
        int timeout;

        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x69;
        byCommand[dwPos++] = 0x61;
        byCommand[dwPos++] = 0x01;
        byCommand[dwPos++] = 0x55;
        byCommand[dwPos++] = 0x0e;
        byCommand[dwPos++] = 0x05;
        byCommand[dwPos++] = 0x00;

        // The write is retried while bulkTransfer reports fewer than 32 bytes, and a negative
        // failure result also counts as fewer. The counter is tested after each transfer, so the
        // request must go through within the first five transfers for the method to continue.
        timeout = 5;
        while (bytes < byCommand.length) {
            // Each attempt sends the whole buffer again from offset zero with a 1000 ms limit, so
            // a partial write is not resumed.
            bytes = mUsbCon.bulkTransfer(mOutEP, byCommand, byCommand.length, 1000);
            if (timeout <= 0) {
                return battery;
            }
            timeout--;
        }
        
        // The count and the retry counter are both reset, so the read loop gets its own set of
        // attempts and does not see the write loop's final count.
        bytes = 0;
        timeout = 5;
        // Up to six transfers for the one-byte reply, and a byte from the last one is kept.
        while (bytes < 1 ) {
            bytes = mUsbCon.bulkTransfer(mInEP, byPower, byPower.length, 1000);
            if (bytes < 1 && timeout <= 0) {
                return battery;
            }
            timeout--;
        }

        // Unsigned here as well. Unlike MW_145BT, MW_260 does no mapping to levels.
        battery = byPower[0] & 0xFF;
        
        return battery;
    }

    /***********************************************************************
    Function Name : getBatteryMw145
    Function      : Get battery level for Mw145.
    Arguments     : mInput : InputStream Object.
                       mOutput : OutputStream Object.                   
    Return value  : Level of battery.
    ***********************************************************************/
    private int getBatteryMw145(InputStream mInput, OutputStream mOutput) {
        byte[] byCommand = new byte[32];
        byte[] byPower = new byte[1];
        int dwPos = 0;
        int battery = -1;

        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x69;
        byCommand[dwPos++] = 0x61;
        byCommand[dwPos++] = 0x01;
        byCommand[dwPos++] = 0x55;
        byCommand[dwPos++] = 0x0e;
        // These last two bytes are the only ones that differ from the MW_260 request.
        byCommand[dwPos++] = 0x04;
        byCommand[dwPos++] = 0x01;

        try {
        mOutput.write(byCommand);
        } 
        catch (IOException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
            return battery;
        }

        try {
            mOutput.flush();
        } catch (IOException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
            return battery;
        }

        try {
            // Unlike the MW_260 stream path, a read exception here returns -1 at once, so the
            // level mapping below runs only on a byte that was actually received.
            if (mInput.read(byPower) < 1) {
                return battery;
            }
        }
        catch (IOException e){
            Log.e("Brother Print SDK", "IOException is catched in read method.");
            return battery;
        }
        
        // Both sides of each test are signed bytes: (byte)0xC2 is -62 and (byte)0xB7 is -73. A
        // reply of 0xC8 (-56) gives 3, 0xBA (-70) gives 2 and 0xA0 (-96) gives 1. Any reply from
        // 0x00 to 0x7F is non-negative and so also gives 3.
        if (byPower[0] >= (byte)0xC2) {
            battery = 3;
        } else if (byPower[0] >= (byte)0xB7) {
            battery = 2;
        } else   {
            battery = 1;
        }

        return battery;
    }
    
    /***********************************************************************
    Function Name : getBatteryMw145
    Function      : Get battery level for Mw145.
    Arguments     : mUsbCon : UsbDeviceConnection Object.
                       mOutEP : Send endpoint for USB.
                       mInEP : Receive endpoint for USB.
    Return value  : Level of battery.
    ***********************************************************************/
    private int getBatteryMw145(UsbDeviceConnection mUsbCon, UsbEndpoint mInEP, UsbEndpoint mOutEP) {
        byte[] byCommand = new byte[32];
        byte[] byPower = new byte[1];
        int dwPos = 0;
        int battery = -1;
        int bytes = 0;
        int timeout;
        
        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x69;
        byCommand[dwPos++] = 0x61;
        byCommand[dwPos++] = 0x01;
        byCommand[dwPos++] = 0x55;
        byCommand[dwPos++] = 0x0e;
        byCommand[dwPos++] = 0x04;
        byCommand[dwPos++] = 0x01;

        // Uses the same write retry scheme as the MW_260 USB path: all 32 bytes must be reported
        // sent within five transfers.
        timeout = 5;
        while (bytes < byCommand.length){
            bytes = mUsbCon.bulkTransfer(mOutEP, byCommand, byCommand.length, 1000);
            if (timeout <= 0) {
                return battery;
            }
            timeout--;
        }
        
        // There is a 100 ms pause between sending the request and polling for the reply; the
        // MW_260 USB path reads straight away.
        wait(100);

        bytes = 0;
        timeout = 5;
        while (bytes < 1) {
            bytes = mUsbCon.bulkTransfer(mInEP, byPower, byPower.length, 1000);
            if (bytes < 1 && timeout <= 0) {
                return battery;
            }
            timeout--;
        }
        
        // The thresholds are the same signed ones as in the stream variant, so both transports map
        // a given reply byte to the same level.
        if (byPower[0] >= (byte)0xC2) {
            battery = 3;
        } else if (byPower[0] >= (byte)0xB7) {
            battery = 2;
        } else   {
            battery = 1;
        }
        
        return battery;
    }

    /***********************************************************************
    Function Name : checkError
    Function      : Return error info.
    Return value  : Error info.
    ***********************************************************************/
    private ErrorCode checkError() {
        ErrorCode errCode;
                
        // Byte 8 is tested first, and byte 9 only when byte 8 matches none of its four cases. Each
        // case is an exact equality, so a byte 8 holding two of these values at once, such as
        // 0x09, counts as no match and falls through to byte 9.
        switch(mStatus[8]){
        case 0x01:
            errCode = ErrorCode.ERROR_NO_CASSETTE;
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
        default:
            switch (mStatus[9]) {
            // The (byte) cast is required because 0x80 is outside the signed byte range, and an
            // uncast 0x80 is not a valid case label in a switch on a byte.
            case (byte) 0x80:
                errCode = ErrorCode.ERROR_SYSTEM_ERROR;
                break;
            case 0x40:
                errCode = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
                break;
            case 0x20:
                errCode = ErrorCode.ERROR_OVERHEAT;
                break;
            case 0x01:
                errCode = ErrorCode.ERROR_CHANGE_CASSETTE;
                break;
            // A reply matching none of the listed values is reported as a communication error, so
            // this method never returns ERROR_NONE.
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
        
        // Bytes 0 to 2 must match a fixed header, or the reply is taken as not coming from a
        // supported printer. Bytes 3 and 4 must then match the pair for the configured mModelName.
        // For example, MW_260 expects 0x32 then 0x34, so a reply with 0x32, 0x35 gives
        // ERROR_NOT_SAME_MODEL.
        if (mStatus[0] ==(byte)0x80 && mStatus[1] == 0x20 && mStatus[2] == 0x42) {
            switch (mModelName) {
            case MW_145BT:
                if (mStatus[3] != 0x32 || mStatus[4] != 0x35) {
                    errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            case MW_260:
                if (mStatus[3] != 0x32 || mStatus[4] != 0x34) {
                    errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            case MW_140BT:
                if (mStatus[3] != 0x32 || mStatus[4] != 0x33) {
                    errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;
            // Any other model passes once the header matches, because no identity bytes are
            // checked for it.
            default:
            }
        } else {
            errCode = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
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

        // Byte 11 is checked first. 0x0F means a wrong-direction cassette, and 0x00, 0x09 to 0x0D,
        // and 0x17 upward mean no cassette. The last range masks with 0xFF so that bytes 0x80 to
        // 0xFF count as 128 to 255 rather than negative values, while 0x0E, for example, passes
        // all three tests. Only after that are bytes 10 and 17 checked, where both being zero
        // means feed or cassette empty.
        if(mStatus[11] == 0x0F){
            errCode = ErrorCode.ERROR_WRONG_CASSETTE_DIRECT;
        }else if( mStatus[11] == 0x00      ||
                ( mStatus[11] >= (byte)0x09    &&
                mStatus[11] <= (byte)0x0D)   ||
                ( (mStatus[11] & 0xFF) >= 0x17    &&
                (mStatus[11] & 0xFF) <= 0xFF) ){
            errCode = ErrorCode.ERROR_NO_CASSETTE;
        }else if((mStatus[10] == 0x00)   &&
                (mStatus[17] == 0x00)){
            errCode = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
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
        
        // Byte 18 selects how the reply is read. mError is left untouched for 0x01, 0x05 and the
        // two normal 0x06 outcomes, so after PROCESS_PRINT_COMPLETE, PROCESS_REPLY_NORMAL or
        // PROCESS_REPLY_EDIT it still holds whatever an earlier call stored.
        switch(mStatus[18]){
        case 0x00:
            // The identity check runs first, so a paper problem is reported only for a reply that
            // passed it. The assignment inside the else-if stores checkPaper's result in mError,
            // which leaves ERROR_NONE on the OK path.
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
            mError = checkError();
            processCode = ProcessStatus.PROCESS_ERROR_OCCURED;
            break;
            
        case 0x05:
            processCode = ProcessStatus.PROCESS_REPLY_NORMAL;
            break;
            
        case 0x06:
            // Byte 19 separates edit (0x00) from normal (0x01); any other value is treated as a
            // communication error.
            if(mStatus[19] == 0x00){
                processCode = ProcessStatus.PROCESS_REPLY_EDIT;
            } else if(mStatus[19] == 0x01) {
                processCode = ProcessStatus.PROCESS_REPLY_NORMAL;
            } else {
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
     * Sleeps for the given number of milliseconds. This private wait(int) is a separate overload
     * from Object.wait(long) and involves no monitor. An interruption is logged and swallowed, and
     * because sleep clears the interrupted status when it throws, the caller cannot tell that it
     * happened.
     */
    private void wait(int waitTime){
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e1) {
            Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
        }        
    }
}
