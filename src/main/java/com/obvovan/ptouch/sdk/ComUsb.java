/*
 * Drives a USB-attached label printer: setUsbManager picks the first attached device whose vendor
 * and product ids match a fixed list, and startCommunication runs CommunicationThread, which opens
 * that device and hands control to the inherited process(). Opening finds the bulk OUT and IN
 * endpoints on interface 0 and claims it, and every later write goes through WriteToEndPiont,
 * which splits data into 1000-byte bulk transfers. Reads poll the IN endpoint until one transfer
 * returns the exact size wanted. mError is shared by all methods and is usually only set while it
 * is still ERROR_NONE, so the first failure is the one reported. mStatusData32 is filled by
 * readPrinterStatus and then handed to mpStatus for decoding.
 */
package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.SparseArray;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.Status.ProcessStatus;

import java.util.Arrays;
import java.util.Collection;

/**
 * USB communication class.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ComUsb extends Communication {
  /**
   * Static, so the manager and the selected device are shared by every instance; setUsbManager
   * overwrites both.
   */
  public static UsbManager mUsbManager;
  public static UsbDevice mDevice;
  /**
   * isBrotherPrinter compares getVendorId() with this value and getProductId() with the product
   * constants below.
   */
  private static final int VENDORID_BROTHER = 1273;
  private static final int PRODUCTID_QL580N = 0x2029;
  private static final int PRODUCTID_MW140BT = 0x2010;
  private static final int PRODUCTID_MW145BT = 0x203B;
  private static final int PRODUCTID_MW260 = 0x2024;
  private static final int PRODUCTID_PT_E550W = 0x2060;
  private static final int PRODUCTID_PT_P750W = 0x2062;
  private static final int PRODUCTID_QL710W = 0x2043;
  private static final int PRODUCTID_QL720NW = 0x2044;
  private static final int PRODUCTID_PJ520 = 0x2034;
  private static final int PRODUCTID_PJ522 = 0x2032;
  private static final int PRODUCTID_PJ523 = 0x2033;
  private static final int PRODUCTID_PJ560 = 0x2035;
  private static final int PRODUCTID_PJ562 = 0x2036;
  private static final int PRODUCTID_PJ563 = 0x2037;
  private static final int PRODUCTID_PJ622 = 0x203D;
  private static final int PRODUCTID_PJ623 = 0x203E;
  private static final int PRODUCTID_PJ662 = 0x203F;
  private static final int PRODUCTID_PJ663 = 0x2040;
  private static final int PRODUCTID_RJ4030 = 0x2045;
  private static final int PRODUCTID_RJ4040 = 0x2046;
  private static final int PRODUCTID_RJ3050 = 0x2068;
  private static final int PRODUCTID_RJ3150 = 0x2069;
  private static final int PRODUCTID_TD2020 = 0x2055;
  private static final int PRODUCTID_TD2120N = 0x2057;
  private static final int PRODUCTID_TD2130N = 0x2058;
  private static final int PRODUCTID_TD4000 = 0x2039;
  private static final int PRODUCTID_TD4100N = 0x203A;
  /**
   * Both endpoints are set by setDevice from interface 0 and are null until a device has been
   * opened.
   */
  private UsbEndpoint mEndPointOut;
  private UsbEndpoint mEndPointIn;
  /**
   * Null whenever no device is open; closeConnection resets it, except in multi-print mode.
   */
  private UsbDeviceConnection mConnection;
  /**
   * Poll budget in milliseconds that readData hands to readResponse, whatever timeout argument
   * readData itself receives.
   */
  final int READ_WAIT_TIME = 30000;
  /**
   * Milliseconds slept between unsuccessful IN-endpoint polls in readResponse and between packet
   * reads in getTemplateList.
   */
  final int INPUTEP_WAIT_TIME = 500;
  /**
   * Per-transfer timeout in milliseconds for every OUT bulk transfer made by WriteToEndPiont.
   */
  final int OUTPUTEP_WAIT_TIME = 2000;

  /**
   * Clears mDevice before scanning, so a failed scan leaves no device from an earlier call.
   * Returns false when the manager is null or when no attached device matches; otherwise the first
   * match in the manager's device list is kept.
   */
  public boolean setUsbManager(UsbManager u) {
    boolean ret = false;
    mDevice = null;
    mUsbManager = u;
    if (mUsbManager != null) {
      Collection<UsbDevice> usbDevices = mUsbManager.getDeviceList().values();
      for (UsbDevice device : usbDevices) {
        if (isBrotherPrinter(device)) {
          mDevice = device;
          ret = true;
          break;
        }
      }
    }
    return ret;
  }

  public UsbDevice getUsbDevice() {
    return mDevice;
  }

  /**
   * Starts the communication thread.
   */
  public void startCommunication() {
    // Set mPrinterParam to Communication.
    mPrinterParam = new Parameter();
    // The thread runs setDevice and process(), so this method returns at once. mIsThreadEnd is
    // reset before start so a caller that polls it does not see the previous run's true.
    CommunicationThread communicationTread = new CommunicationThread();
    mIsThreadEnd = false;
    communicationTread.start();
  }

  /**
   * Cancel communication.
   */
  public void cancel() {
    closeConnection();
  }

  /**
   * In multi-print mode the connection is left open for the next job and mIsConnected stays true.
   * The method returns true in every case.
   */
  protected boolean closeConnection() {
    if (!mIsMultiPrint) {
      if (mConnection != null) {
        mConnection.close();
        mIsConnected = false;
        mConnection = null;
      }
    }
    return true;
  }

  /**
   * Check that device is Brother printer.
   *
   * @param device Base device
   */
  private boolean isBrotherPrinter(UsbDevice device) {
    // True only when the vendor id and the product id both match; a null device or an unlisted
    // product id gives false.
    boolean ret = false;
    if (device != null) {
      if (device.getVendorId() == VENDORID_BROTHER) {
        switch (device.getProductId()) {
          case PRODUCTID_QL580N:
          case PRODUCTID_MW140BT:
          case PRODUCTID_MW145BT:
          case PRODUCTID_MW260:
          case PRODUCTID_PT_E550W:
          case PRODUCTID_PT_P750W:
          case PRODUCTID_QL710W:
          case PRODUCTID_QL720NW:
          case PRODUCTID_RJ4030:
          case PRODUCTID_RJ4040:
          case PRODUCTID_RJ3050:
          case PRODUCTID_RJ3150:
          case PRODUCTID_TD2020:
          case PRODUCTID_TD2120N:
          case PRODUCTID_TD2130N:
          case PRODUCTID_TD4000:
          case PRODUCTID_TD4100N:
          case PRODUCTID_PJ520:
          case PRODUCTID_PJ522:
          case PRODUCTID_PJ523:
          case PRODUCTID_PJ560:
          case PRODUCTID_PJ562:
          case PRODUCTID_PJ563:
          case PRODUCTID_PJ622:
          case PRODUCTID_PJ623:
          case PRODUCTID_PJ662:
          case PRODUCTID_PJ663:
            ret = true;
            break;
          default:
            break;
        }
      }
    }
    return ret;
  }

  /**
   * Does nothing and returns true while mIsConnected is set, which only happens in multi-print
   * mode. Otherwise it scans interface 0 for bulk endpoints; when there are several in one
   * direction, the last one found is kept.
   */
  private boolean setDevice() {
    int i;
    boolean ret = true;
    UsbEndpoint ep;
    UsbInterface intf;

    if (!mIsConnected) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
      mConnection = null;
      mEndPointOut = null;
      mEndPointIn = null;
      if (mDevice == null || mUsbManager == null) {
        ret = false;
      } else {
        // A device that reports no interfaces cannot be opened, so the result is false with
        // mConnection still null.
        if (mDevice.getInterfaceCount() == 0) {
          ret = false;
        } else {
          intf = mDevice.getInterface(0);
          for (i = 0; i < intf.getEndpointCount(); i++) {
            ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
              if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                mEndPointOut = ep;
              } else {
                mEndPointIn = ep;
              }
            }
          }
          // Both directions are needed normally, but when statusRequestCheck() is false no status
          // is ever read, so an OUT endpoint alone is enough.
          if ((mEndPointOut != null && mEndPointIn != null) || (statusRequestCheck() == false && mEndPointOut != null)) {
            mConnection = mUsbManager.openDevice(mDevice);
            // claimInterface is forced (true), which detaches any kernel driver. On failure the
            // half-opened connection is closed here so nothing stays open.
            if (mConnection == null || !mConnection.claimInterface(intf, true)) {
              if (mConnection != null) {
                mConnection.close();
                mConnection = null;
              }
              closeConnection();
              ret = false;
            } else {
              sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
              // Only multi-print runs mark the connection as held; single jobs reopen the device
              // on every run.
              if (mIsMultiPrint) {
                mIsConnected = true;
              }
            }
          } else {
            ret = false;
          }
        }
      }
    }
    return ret;
  }

  /**
   * Writes the first iWriteAllByte bytes of byteCommand. timeout counts loop passes, not
   * milliseconds, and is raised to at least length/1000+1. Example: a 2500-byte buffer with
   * timeout 1 becomes 3; it sends 1000, then 1000, then the last 500 in the final transfer.
   */
  private boolean WriteToEndPiont(byte[] byteCommand, int iWriteAllByte, int timeout) {
    int i = 0;
    int iWriteByte = 0;
    int iWriteByteMax = 1000;
    byte[] temp = new byte[iWriteByteMax];
    boolean ret = false;

    if (timeout < ((byteCommand.length / iWriteByteMax) + 1)) {
      timeout = (byteCommand.length / iWriteByteMax) + 1;
    }

    // A transfer that returns 0 or less does not move the offset, so the same chunk is sent again.
    // Every pass, successful or not, uses up one unit of timeout.
    while (iWriteAllByte > iWriteByteMax) {
      System.arraycopy(byteCommand, i, temp, 0, temp.length);
      iWriteByte = mConnection.bulkTransfer(mEndPointOut, temp, iWriteByteMax, OUTPUTEP_WAIT_TIME);

      if (iWriteByte > 0) {
        iWriteAllByte -= iWriteByte;
        i += iWriteByte;
      }

      if (timeout > 0) {
        --timeout;
      } else {
        // The error is set only if none is recorded yet, which keeps an earlier, more specific
        // cause.
        if (mError == ErrorCode.ERROR_NONE) {
          mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return ret;
      }
    }

    // The remainder is at most 1000 bytes, so it fits in temp, and the write succeeds only if the
    // transfer reports exactly that count.
    System.arraycopy(byteCommand, i, temp, 0, iWriteAllByte);
    if (mConnection.bulkTransfer(mEndPointOut, temp, iWriteAllByte, OUTPUTEP_WAIT_TIME) != iWriteAllByte) {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    } else {
      ret = true;
    }
    return ret;
  }

  /**
   * When the model has pageSizeByte, only page iPrintPageNum is sent: it starts at the sum of the
   * earlier page sizes and its length replaces iWriteAllByte. Example: sizes {3000, 2000} and page
   * 1 start at offset 3000 and send 1000 bytes, then the final 1000. Without pageSizeByte it
   * writes from offset 0, like the other overload.
   */
  private boolean WriteToEndPiont(byte[] byteCommand, int iWriteAllByte, int timeout, int iPrintPageNum) {
    int i = 0;
    int iWriteByte = 0;
    int iWriteByteMax = 1000;
    byte[] temp;
    boolean ret = false;

    if (mpModel.pageSizeByte != null) {
      // Returns false without writing when pageSizeByte has no entry for the page number.
      if (mpModel.pageSizeByte.length <= iPrintPageNum) {
        return ret;
      }
      iWriteAllByte = mpModel.pageSizeByte[iPrintPageNum];
      for (i = 0; i < iPrintPageNum; i++) {
        iWriteByte += mpModel.pageSizeByte[i];
      }
    }

    // iWriteByte has been used to add up the start offset of the page; from here it holds the
    // return value of each transfer.
    i = iWriteByte;

    temp = new byte[iWriteByteMax];

    // The minimum pass count is based on the whole buffer, not on the page being sent.
    if (timeout < ((byteCommand.length / iWriteByteMax) + 1)) {
      timeout = (byteCommand.length / iWriteByteMax) + 1;
    }

    while (iWriteAllByte > iWriteByteMax) {
      System.arraycopy(byteCommand, i, temp, 0, temp.length);
      iWriteByte = mConnection.bulkTransfer(mEndPointOut, temp, iWriteByteMax, OUTPUTEP_WAIT_TIME);
      if (iWriteByte > 0) {
        iWriteAllByte -= iWriteByte;
        i += iWriteByte;
      }
      if (timeout > 0) {
        --timeout;
      } else {
        if (mError == ErrorCode.ERROR_NONE) {
          mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return ret;
      }
    }

    System.arraycopy(byteCommand, i, temp, 0, iWriteAllByte);
    if (mConnection.bulkTransfer(mEndPointOut, temp, iWriteAllByte, OUTPUTEP_WAIT_TIME) != iWriteAllByte) {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    } else {
      ret = true;
    }
    return ret;
  }

  /*
     * Sends name batch message to printer.
     */
  public boolean sendNameBatchInfo() {
    int tmp = mDataType;

    if ((mPrinterParam.getModel() == PrinterInfo.Model.QL_710W
        || mPrinterParam.getModel() == PrinterInfo.Model.QL_720NW
        || mPrinterParam.getModel() == PrinterInfo.Model.QL_580N)
        && Parameter.mLabelWidth == 60
        && Parameter.mLabelLength == 87) {
      mDataType = 9;

      if (!WriteToEndPiont(createNameBatchInfo(), createNameBatchInfo().length, 5000)) {
        mDataType = tmp;
        return false;
      }
    }

    mDataType = tmp;
    return true;
  }

  /*
     * Sends a status request to printer.
     * 
     * @return Is the transmission successful?
     */
  public boolean statusRequest() {
    // Fixed request bytes sent in one write; readPrinterStatus reads the reply.
    byte[] statusRequest = new byte[] { 0x1b, 0x69, 0x61, 0x01, 0x1b, 0x69, 0x53 };
    boolean ret = false;
    sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);

    if (!WriteToEndPiont(statusRequest, statusRequest.length, 5000)) {
      ret = false;
    } else {
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);
      ret = true;
    }
    return ret;
  }

  /**
   * The buffer must hold at least iReadByte bytes. On success mError is reset to ERROR_NONE, which
   * also clears the error readResponse sets when a transfer returns more bytes than asked for.
   */
  public boolean readData(int iReadByte, byte[] bData, int timeout) {
    boolean ret = false;
    int iReadDataSize = 0;
    if (bData == null || bData.length < iReadByte) {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    } else {
      iReadDataSize = readResponse(READ_WAIT_TIME, iReadByte, bData);
      if (iReadDataSize >= iReadByte) {
        mError = ErrorCode.ERROR_NONE;
        ret = true;
      } else {
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Each poll asks for the whole buffer and overwrites it from index 0, so byte counts are not
   * added up across polls; only one transfer returning exactly iReadByte returns at once. With
   * timeout 30000 there are 60 waits of 500 ms, and the 61st miss fails. A transfer returning more
   * than iReadByte ends the loop and sets an error.
   */
  private int readResponse(int timeout, int iReadByte, byte[] readData) {
    int iReadDataSize = 0;
    if (iReadByte <= 0 || readData == null || readData.length < iReadByte) {
      // -1 together with an internal error marks a bad argument rather than a transfer failure.
      mError = ErrorCode.ERROR_INTERNAL_ERROR;
      iReadDataSize = -1;
    } else {
      while (iReadDataSize < iReadByte) {
        iReadDataSize = mConnection.bulkTransfer(mEndPointIn, readData, readData.length, 1000);
        if (iReadDataSize == iReadByte) {
          return iReadDataSize;
        }
        if (0 < timeout) {
          wait(INPUTEP_WAIT_TIME);
          timeout -= INPUTEP_WAIT_TIME;
        } else {
          if (mError == ErrorCode.ERROR_NONE) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
          }
          return iReadDataSize;
        }
      }
      // More bytes arrived than requested.
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    }
    return iReadDataSize;
  }

  /**
   * Reads data (printer status) from printer.
   *
   * @param timeout Communication timeout
   * @return True if read status successfully, otherwise false
   */
  public boolean readPrinterStatus(int timeout) {
    boolean ret = true;
    int byteDelta = 0;
    sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
    while (byteDelta < mStatusData32.length) {
      byteDelta = mConnection.bulkTransfer(mEndPointIn, mStatusData32, mStatusData32.length, 1000);
      if (byteDelta == mStatusData32.length) {
        sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
        return ret;
      }
      if (0 < timeout) {
        wait(100);
        timeout -= 100;
      } else {
        if (mError == ErrorCode.ERROR_NONE) {
          mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        ret = false;
        return ret;
      }
    }
    if (byteDelta != mStatusData32.length) {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
      ret = false;
    } else {
      sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
    }
    return ret;
  }

  /**
   * The source is chosen by mDataType. Types 0 and 4 send the model's buffer, limited to the given
   * page. Type 1 builds data from mFilePath first. Type 3 sends mByteCommand with progress
   * messages. Types 5 to 9 send it with no messages. Any other type returns false without writing.
   */
  public boolean dataTransfer(int iPrintPageNum) {
    PrintData printData;
    boolean bRet = false;

    if (mDataType == 0) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(),
                             mpModel.getWriteSize(),
                             60000,
                             iPrintPageNum);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 1) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
      printData = new PrintData();
      printData.createPrnData(mFilePath);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000, iPrintPageNum);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 3) {
      printData = new PrintData(mByteCommand);
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      // Command data uses the overload without a page number, so the whole command is sent
      // whatever iPrintPageNum is.
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 6
        || mDataType == 7
        || mDataType == 8
        || mDataType == 5
        || mDataType == 9) {
      printData = new PrintData(mByteCommand);
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
    } else if (mDataType == 4) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(),
                             mpModel.getWriteSize(),
                             60000,
                             iPrintPageNum);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    }
    return bRet;
  }

  /**
   * Same choice of source by mDataType as the paged version, but every buffer is sent from offset
   * 0 with no per-page slicing.
   */
  public boolean dataTransfer() {
    PrintData printData;
    boolean bRet = false;

    if (mDataType == 0) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60000);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 1) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
      printData = new PrintData();
      printData.createPrnData(mFilePath);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 3) {
      printData = new PrintData(mByteCommand);
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (mDataType == 6
        || mDataType == 7
        || mDataType == 8
        || mDataType == 5
        || mDataType == 9) {
      printData = new PrintData(mByteCommand);
      bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
    } else if (mDataType == 4) {
      sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60000);
      sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    }
    return bRet;
  }

  /**
   * It checks whether printer can accept print data.
   * 
   * @return Is the printer ready to print?
   */
  private boolean enablePrinting() {
    boolean ret = false;
    if (getStatus()) {
      if (mError == ErrorCode.ERROR_NO_CASSETTE) {
        sendNameBatchInfo();
        if (getStatus() && mError == ErrorCode.ERROR_NONE) {
          ret = true;
        }
      } else if (mError == ErrorCode.ERROR_NONE) {
        ret = true;
      }
    }
    return ret;
  }

  /*
   * Get printers status
   * 
   * @return Is status get successful?
   */
  private boolean getStatus() {
    boolean ret = false;
    if (statusRequest() && readPrinterStatus(60000)) {
      mpStatus.setStatusData(mStatusData32);
      mpStatus.checkStatus();
      mError = mpStatus.getError();
      ret = true;
    }
    return ret;
  }

  // ---------------- Printing ---------------------
  protected boolean printStart() {
    boolean ret = false;

    // Status Request and check printer status.
    if (statusRequestCheck()) {
      if (enablePrinting()) {
        if (!mIsGetStatus) {
          waitForPaper();
        }
        // The battery query uses the open connection and both endpoints directly, so it must run
        // before closeConnection.
        mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
        if (!mIsGetStatus) {
          if (creatData()) {
            // Send data to printer.
            sendDataToPrinter();
          }
        }
        ret = true;
      }
    } else {
      if (!mIsGetStatus) {
        if (creatData()) {
          // Send data to printer.
          sendDataToPrinter();
        }
      }

      if (mError == ErrorCode.ERROR_NONE) {
        wait(10000);
        ret = true;
      }
    }
    closeConnection();
    if (ret == true) {
      return true;
    } else {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
      return false;
    }
  }

  // ---------------- Transfer Check---------------------
  protected boolean transferSendCheck() {
    boolean ret = false;

    // Status Request and check printer status.
    if (statusRequestCheck() && statusRequest() && readPrinterStatus(30000)) {
      mpStatus.setStatusData(mStatusData32);
      mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
      if (mpStatus.checkStatus() == ProcessStatus.PROCESS_REPLY_OK
          || mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL
          || mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE
          || mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT
          || mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY
          || mpStatus.getError() == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_NONE;
        if (isSupportedFirmVer()) {
          if (changeTransferMode()) {
            ret = true;
          } else {
            if (mError == ErrorCode.ERROR_NONE) {
              mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
          }
        } else{
          if (mError == ErrorCode.ERROR_NONE) {
            if (mDataType == 2) {
              mError = ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
            } else if (mDataType == 5
                       || mDataType == 8) {
              mError = ErrorCode.ERROR_TEMPLATE_NOT_CONTROL_MODEL;
            }
          }
        }
        return ret;
      }
    }
    // Reached when status could not be read or showed an error outside the accepted set. The
    // status error is copied, and an error-free status is turned into a communication error.
    mError = mpStatus.getError();
    if (mError == ErrorCode.ERROR_NONE) {
      mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
    }
    return ret;
  }

  // ---------------- Get/Set Bluetooth Setting ---------------------
  protected boolean updateBleutoothSettingStart() {
    boolean ret = false;
    boolean conn21 = false;
    mError = ErrorCode.ERROR_NONE;

    // Status Request and check printer status.
    if (statusRequest() && readPrinterStatus(30000)) {
      mpStatus.setStatusData(mStatusData32);
      mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
      if (mpStatus.checkStatus() == ProcessStatus.PROCESS_REPLY_OK
          || mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL
          || mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE
          || mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT
          || mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY
          || mpStatus.getError() == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_NONE;
        if (!isMW260TypeA()) {
          if (mError == ErrorCode.ERROR_NONE) {
            mError = ErrorCode.ERROR_PRINTER_SETTING_NOT_SUPPORTED;
          }
          // The early return skips the shared closeConnection below, so the connection is closed
          // here.
          closeConnection();
          return ret;
        }
        Bluetooth_21 bt21 = new Bluetooth_21();
        if (mDataType == 6) {
          sendMessage(PrinterInfo.Msg.MESSAGE_START_UPDATE_BLUETOOTH_SETTING);
          updatePrinterBluetoothSetting(bt21);
          sendMessage(PrinterInfo.Msg.MESSAGE_END_UPDATE_BLUETOOTH_SETTING);
          conn21 = true;
        } else if (mDataType == 7) {
          sendMessage(PrinterInfo.Msg.MESSAGE_START_GET_BLUETOOTH_SETTING);
          btPre = getBluetoothSettingFromPrinter(bt21, null);
          sendMessage(PrinterInfo.Msg.MESSAGE_END_GET_BLUETOOTH_SETTING);
          conn21 = true;
        } else {
          mError = ErrorCode.ERROR_INVALID_PARAMETER;
        }
      } else {
        mError = mpStatus.getError();
      }
    }
    closeConnection();

    if (!conn21 && mError == ErrorCode.ERROR_NONE) {
      mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
    }

    if (mError == ErrorCode.ERROR_NONE) {
      ret = conn21;
    }
    return ret;
  }

  /**
   * Only RJ-3050 and RJ-3150 do any work; other models return true at once. The mode check expects
   * a one-byte reply within 10 s. Only the value 0x01 triggers the change command, and any other
   * single byte returns true with nothing sent.
   */
  protected boolean changeTransferMode() {
    boolean ret = true;
    int size;
    if (Parameter.mPrinter == Model.RJ_3050 || Parameter.mPrinter == Model.RJ_3150) {
      if (WriteToEndPiont(Template.CHECK_TRANSFER_MODE, Template.CHECK_TRANSFER_MODE.length, 5000)) {
        byte[] rev = new byte[1];
        size = readResponse(10000, rev.length, rev);
        if (size == rev.length) {
          if (rev[0] == 0x01) {
            ret = WriteToEndPiont(Template.CHANGE_TRANSFER_MODE, Template.CHANGE_TRANSFER_MODE.length, 5000);
          }
        } else {
          ret = false;
        }
      } else {
        ret = false;
      }
    }
    return ret;
  }

  protected boolean templateInitCmd() {
    return WriteToEndPiont(Template.INIT_COMMAND, Template.INIT_COMMAND.length, 5000);
  }

  protected boolean templateFileStatusCmd() {
    return WriteToEndPiont(Template.FILE_STATUS_COMMAND, Template.FILE_STATUS_COMMAND.length, 5000);
  }

  private boolean templateDownloadCmd() {
    return WriteToEndPiont(Template.DOWNLOAD_COMMAND, Template.DOWNLOAD_COMMAND.length, 5000);
  }

  /**
   * The version command is sent only when status bytes 3 and 4 hold 0x32 and 0x34; otherwise the
   * method returns false without writing, so mStatusData32 must already hold a fresh status.
   */
  protected boolean firmVersionCmd() {
    boolean ret = false;
    if (mStatusData32[3] == 0x32 && mStatusData32[4] == 0x34) {
      ret = WriteToEndPiont(Template.FIRM_VERSION_COMMAND, Template.FIRM_VERSION_COMMAND.length, 5000);
    }
    return ret;
  }

  /**
   * The download command must succeed before the header is written; a failure of either write
   * returns false.
   */
  protected boolean sendTemplateHeader() {
    byte[] buffer;

    if (templateDownloadCmd()) {
      buffer = template.getTemplateHeader();

      if (WriteToEndPiont(buffer, buffer.length, 5000)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Data goes out in blocks of at most 200 bytes, each preceded by its length from intToByteArray.
   * The amount is the smaller of byteArrayToInt() and size minus templateSendSize. Example: 450
   * with nothing yet sent gives 200, 200 and 50, and templateSendSize grows to 450. If 900 of a
   * size of 1000 are already counted, only 100 are sent. A cap of zero or less sends nothing and
   * returns true.
   */
  protected boolean sendTemplate(int size) {
    byte[] buff;
    boolean ret = false;
    int iSendNativeSize;
    int iWriteByteMax;
    int iWritePos = 0;

    buff = template.getTemplateData();

    iSendNativeSize = template.byteArrayToInt();
    // templateSendSize keeps growing across calls, so with the same size each later call is
    // allowed fewer bytes.
    if (iSendNativeSize > size - templateSendSize) {
      iSendNativeSize = size - templateSendSize;
    }

    while (iSendNativeSize > 0) {
      iWriteByteMax = iSendNativeSize;
      if (iSendNativeSize > 200) {
        iWriteByteMax = 200;
      }

      byte[] byteWriteByte = template.intToByteArray(iWriteByteMax);
      if (!WriteToEndPiont(byteWriteByte, byteWriteByte.length, 5000)) {
        return ret;
      }
      byte[] temp = new byte[iWriteByteMax];
      System.arraycopy(buff, iWritePos, temp, 0, temp.length);
      if (!WriteToEndPiont(temp, temp.length, 5000)) {
        return ret;
      }
      iSendNativeSize -= iWriteByteMax;
      iWritePos += iWriteByteMax;
      templateSendSize += iWriteByteMax;

    }
    System.gc();
    return true;
  }

  protected boolean changePTouchTemplateMode() {
    return WriteToEndPiont(Template.P_TOUCH_TEMPLATE_MODE, Template.P_TOUCH_TEMPLATE_MODE.length, 5000);
  }

  /**
   * Switches to template mode, initialises and checks status, then sends the list command through
   * mByteCommand. Returns null on cancel or on any failure. A template mode failure is recorded as
   * a communication error; for the init and status steps, mError is left as those calls set it.
   */
  public SparseArray<byte[]> getTemplateList() {
    byte[] command;
    byte[] recvAll;
    SparseArray<byte[]> map = null;
    int maxSize;
    byte[] headerNumBuf;
    int headerNum;
    int tryNum;
    if (mIsCancel) {
      mError = ErrorCode.ERROR_CANCEL;
    } else if (!changePTouchTemplateMode()) {
      if (mError == ErrorCode.ERROR_NONE) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    } else if (!templateInitCmd()) {
    } else if (!checkStatusInPTouchTemplateMode()) {
    } else {
      command = template.getTemplateListCommand();
      mByteCommand = addByteCommand(command);

      if (writeData()) {
        // The first read fills a whole packet: the 2-byte count plus the start of the headers. The
        // whole packet is kept in mByteCommand so header i begins at offset 2 + i*64.
        maxSize = mEndPointIn.getMaxPacketSize();
        map = new SparseArray<byte[]>();
        headerNumBuf = new byte[maxSize];

        if (readData(2, headerNumBuf, 30000)) {
          // Little-endian count of 64-byte headers; bytes 0x03, 0x00 give 3.
          headerNum = (headerNumBuf[0] & 0xff) + (headerNumBuf[1] & 0xff) * 256;
          if (headerNum == 0) {
            mError = ErrorCode.ERROR_TEMPLATE_NOT_EXIST;
          } else if (headerNum < 0) {
            if (mError == ErrorCode.ERROR_NONE) {
              mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            map = null;
          } else {
            mByteCommand.clear();
            mByteCommand.addAll(addByteCommand(headerNumBuf));

            // Rounds count*64 up to whole packets. With 3 headers and a 64-byte packet, 192/64
            // gives 3, and since one packet is already read, the loop below reads 2 more.
            tryNum = (headerNum * 64) / maxSize;
            if ((headerNum * 64) % maxSize != 0) {
              ++tryNum;
            }

            if (!mIsCancel) {

              for (int i = 1; i < tryNum; ++i) {
                wait(INPUTEP_WAIT_TIME);
                recvAll = new byte[maxSize];
                if (readData(maxSize, recvAll, 30000)) {
                  mByteCommand.addAll(addByteCommand(recvAll));
                } else {
                  return null;
                }
              }

              if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                return null;
              } else {
                byte[] buffer;
                for (int i = 0; i < headerNum; ++i) {
                  buffer = new byte[64];
                  int revDataSize = mByteCommand.size();
                  for (int j = 0; j < 64; ++j) {
                    // Headers cut short by the end of the received data keep zeros in their
                    // remaining bytes.
                    if (revDataSize > ((i * 64) + 2) + j) {
                      buffer[j] = mByteCommand.get((i * 64) + 2 + j);
                    } else {
                      break;
                    }
                  }
                  // Headers that fail the check are skipped unless the check recorded an error.
                  // Entries are keyed by their REGISTRATION value, and a repeated key keeps the
                  // later header.
                  if (checkTempalteHeaderInfo(buffer)) {
                    int key = TemplateHeader.REGISTRATION.getValue(buffer);
                    map.put(key, buffer);
                  } else if (mError != ErrorCode.ERROR_NONE) {
                    return null;
                  }
                }
              }
            } else {
              mError = ErrorCode.ERROR_CANCEL;
              map = null;
            }
          }
        } else {
          map = null;
        }
      }
    }
    return map;
  }

  /**
   * Each run resets battery, error and the status buffer so nothing from the previous job leaks
   * in. It then builds the printer model, opens the device and runs process(). Any failure to open
   * is reported as printer-not-found, and mIsThreadEnd is set true at the end to signal
   * completion.
   */
  public class CommunicationThread extends Thread {
    @Override
    public void run() {
      mBattery = -1;
      mError = ErrorCode.ERROR_NONE;
      Arrays.fill(mStatusData32, (byte) 0);

      mIsThreadEnd = false;
      // Create printer model.
      createPrinterModel(mPrinterParam.getModel());

      if (setDevice()) {
        process();
      } else {
        mError = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
      }
      mIsThreadEnd = true;
    }
  }

}
