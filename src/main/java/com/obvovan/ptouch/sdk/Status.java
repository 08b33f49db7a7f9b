/*
 * Keeps the last 32-byte status reply, the last error code and the selected model for
 * model-specific subclasses, which implement checkStatus and battery reading over that shared
 * buffer. Callers store a reply with setStatusData, call checkStatus, then read getError.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Status {

    protected byte[] mStatus = new byte[32];

    protected ErrorCode mError = ErrorCode.ERROR_NONE;

    protected Model mModelName;

    public ErrorCode getError() {
        return mError;
    }

    public void setModel(Model modelName) {
        mModelName = modelName;
    }

    public enum ProcessStatus {
        PROCESS_REPLY_OK,
        PROCESS_PRINT_COMPLETE,
        PROCESS_ERROR_OCCURED,
        PROCESS_COOLING_START,
        PROCESS_COOLING_END,
        PROCESS_REPLY_EDIT,
        PROCESS_REPLY_NORMAL,
        PROCESS_WAIT_PEEL
    }

    /**
     * Copies exactly the first 32 bytes, so later changes to data do not reach mStatus; an array
     * shorter than 32 makes System.arraycopy throw.
     */
    public void setStatusData(byte[] data) {
        System.arraycopy(data, 0, mStatus, 0, 32);
    }

    public abstract ProcessStatus checkStatus();

    public abstract int getBatteryLevel(InputStream in, OutputStream out);

    public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out) {
        return -1;
    }

    public boolean canSendUsbData() {
        return true;
    }

}
