/*
 * Drives one print, template or settings job against a network printer. startCommunication makes
 * fresh parameters and starts CommunicationThread, which picks a flow by mDataType and afterwards
 * restores the caller's IP address. Each flow opens a socket on port 9100, resolving the IP from
 * the MAC address through DeviceFinder discovery when no IP is given. Printer status is read as
 * MIB values through DeviceFinder rather than over the socket, then the data is sent and the
 * connection closed. Results travel through the shared mError field and sendMessage notifications;
 * many steps keep an error already set and fill ERROR_COMMUNICATION_ERROR only while mError is
 * still ERROR_NONE.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;
import android.util.SparseArray;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import jp.co.brother.adev.devicefinder.lib.DevSet;
import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

public class ComNet extends Communication {

    /** ログタグ */
    private static final String BROTHER_PRINT_SDK = "Brother Print SDK";
    /** socket */
    private Socket mSocket = null;
    /** ipアドレス */
    private String ipAddr;
    /** macアドレス */
    private String macAddr;
    /** 1:プリンタ準備完了  */
    private static final String PRINTER_READY = "1";
    /** 1:用紙なし  */
    private static final String PAPER_EMPTY = "1";
    /** 1:カバーOPEN  */
    private static final String COVER_OPEN = "1";
    /** 1:違う用紙  */
    private static final String DIFFERENT_PAPER = "1";
    /** コミュニケーション終了  */
    private volatile boolean mThreadClose;

    /**
     * コミュニケーションスレッド
     */
    public class CommunicationThread extends Thread {
        @Override
        public void run() {
            // Resets battery, error and the status buffer so nothing from an earlier job carries
            // into this one; mIsThreadEnd stays false until the chosen flow returns.
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;
            Arrays.fill(mStatusData32, (byte) 0);
            mIsThreadEnd = false;

            // The caller's IP is kept so it can be written back at the end, because
            // ipAddressSearchMac may overwrite the parameter with a discovered address.
            String inputIpAddr = mPrinterParam.getIpAddress();
            ipAddr = inputIpAddr;
            macAddr = mPrinterParam.getMacAddress().toUpperCase();

            createPrinterModel(mPrinterParam.getModel());
            // transferStart treats data type 2 as sending a template file, 5 as listing templates
            // and 8 as removing them. Types 6 and 7 go to the Bluetooth-setting update, and every
            // other type is printed.
            if (mDataType == 2
                    || mDataType == 5
                    || mDataType == 8) {
                transferStart();
            } else if (mDataType == 6
                    || mDataType == 7) {
                updateBleutoothSettingStart();
            } else {
                printStart();
            }

            // Undoes any address that MAC discovery stored in the parameters, so the caller sees
            // the value it supplied.
            mPrinterParam.setIpAddress(inputIpAddr);

            // Set last, so a caller polling mIsThreadEnd sees completion only after the address
            // has been restored.
            mIsThreadEnd = true;
        }
    }
    /**
     * ステータス受信スレッド
     */
    public class ReadThread extends Thread {
        @Override
        public void run() {
            // One DeviceFinder serves every poll of this thread.
            DeviceFinder d = new DeviceFinder();
            String r = "";
            sendMessage(Msg.MESSAGE_START_READ_PRINTER_STATUS);
            // Polls four MIB values about every 100 ms until one equals its flag value or
            // mThreadClose is raised. The first match sets mError and ends the thread.
            while (true) {
                if (mThreadClose) {
                    break;
                }
                // Ready is checked first, so a ready printer ends the poll with ERROR_NONE even if
                // a later flag would also match; the other flags follow in the order cover open,
                // paper empty, wrong label.
                r = d.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0");
                if (PRINTER_READY.equals(r)) {
                    mError = ErrorCode.ERROR_NONE;
                    break;
                }
                r = d.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0");
                if (COVER_OPEN.equals(r)) {
                    mError = ErrorCode.ERROR_COVER_OPEN;
                    break;
                }
                r = d.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0");
                if (PAPER_EMPTY.equals(r)) {
                    mError = ErrorCode.ERROR_PAPER_EMPTY;
                    break;
                }
                r = d.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.9.0");
                if (DIFFERENT_PAPER.equals(r)) {
                    mError = ErrorCode.ERROR_WRONG_LABEL;
                    break;
                }
                // In peel mode on models with a peeler, a pass that matched no flag and finds no
                // error reports MESSAGE_WAIT_PEEL. The message therefore repeats on every pass
                // while waiting.
                if (isSupportPeeler() && mPrinterParam.isPeelMode()) {
                    if (mError == ErrorCode.ERROR_NONE) {
                        sendMessage(Msg.MESSAGE_WAIT_PEEL);
                    }
                }
                // An interrupt is only logged and polling continues; the loop ends only on a flag
                // match or mThreadClose.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(BROTHER_PRINT_SDK, "InterruptedException is catched in sleep method.");
                }
            }
            // Sent on every exit, including a stop through mThreadClose.
            sendMessage(Msg.MESSAGE_END_READ_PRINTER_STATUS);
        }
    }

    /**
     * コミュニケーションスレッド開始。
     */
    @Override
    public void startCommunication() {
        // Each start creates a new Parameter. mIsThreadEnd is cleared before the thread starts, so
        // a caller cannot see the previous job's completion flag.
        mPrinterParam = new Parameter();
        CommunicationThread communicationTread = new CommunicationThread();
        mIsThreadEnd = false;
        communicationTread.start();
    }

    /**
     * W-Lan接続。
     * @return true:成功 false:失敗
     */
    public boolean startConnection() {
        // In multi-print mode setStream marks the link as connected, so later jobs reuse the open
        // socket and streams instead of reconnecting.
        if (mIsConnected) {
            return true;
        } else {
            // Drops references left by a previous job before a new socket is made; it does not
            // close them.
            mSocket = null;
            mInStream = null;
            mOutStream = null;
        }

        sendMessage(Msg.MESSAGE_START_CONNECT);

        boolean b = false;
        InetAddress add;
        try
        {
            // There are three cases. No IP and no MAC fails with ERROR_NO_ADDRESS. No IP but a MAC
            // resolves the IP by discovery first. Otherwise the given IP is used directly even
            // when a MAC is set, and checkAddress verifies the MAC later.
            if (ipAddr.equals("") && macAddr.equals("")) {
                mError = ErrorCode.ERROR_NO_ADDRESS;
                b = false;
            } else if (ipAddr.equals("") && !macAddr.equals("")) {
                if (ipAddressSearchMac() == false) {
                    mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
                    b = false;
                } else {
                    add = InetAddress.getByName(ipAddr);
                    // The Socket constructor connects right away, so isConnected is true whenever
                    // it returns without throwing.
                    mSocket = new Socket(add, 9100);
                    b = mSocket.isConnected();
                }
            } else {
                add = InetAddress.getByName(ipAddr);
                mSocket = new Socket(add, 9100);
                b = mSocket.isConnected();
            }
        }
        catch (IOException ioe)
        {
            // An unknown host and a refused connection both arrive here as IOException and map to
            // ERROR_CONNECT_SOCKET_FAILED.
            mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
            b = false;
            Log.e(BROTHER_PRINT_SDK, "IOException is catched in connect method.");
            Log.e(BROTHER_PRINT_SDK, ioe.getMessage());
        }
        return b;
    }
    /**
     * 入出力ストリーム設定。
     * @return true:成功 false:失敗
     */
    public boolean setStream() {
        if (mIsConnected) {
            return true;
        }

        wait(500);

        try {
            // The output stream is taken first. A failure returns before mInStream is set, and the
            // open socket is still closed later by closeConnection in printStart.
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            mError = ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
            Log.e(BROTHER_PRINT_SDK, "IOException is catched in getOutputStream method method.");
            return false;
        }
        try {
            mInStream = mSocket.getInputStream();
        } catch (IOException e) {
            mError = ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
            Log.e(BROTHER_PRINT_SDK, "IOException is catched in getInputStream method method.");
            return false;
        }
        sendMessage(Msg.MESSAGE_END_CONNECTED);
        // Only multi-print marks the link as connected. That makes the next startConnection and
        // setStream return at once and makes closeConnection do nothing.
        if (mIsMultiPrint) {
            mIsConnected = true;
        }
        return true;
    }
    /**
     * W-Lan解除。
     * @return true:成功 false:失敗
     */
    @Override
    protected boolean closeConnection() {
        // Multi-print keeps the socket open across jobs, so closing is skipped and reported as
        // success.
        if (mIsMultiPrint) {
            return true;
        }
        sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
        try {
            // Streams are closed before the socket. An IOException from any close skips the
            // remaining closes and leaves mIsConnected unchanged.
            if (mInStream != null)
            {
                mInStream.close();
            }
            if (mOutStream != null)
            {
                mOutStream.close();
            }
            if (mSocket != null)
            {
                mSocket.close();
            }
            mIsConnected = false;
        } catch (IOException e) {
            mError = ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            Log.e(BROTHER_PRINT_SDK, "IOException is catched in close method.");
            return false;
        }
        sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
        return true;
    }
    /** 
     * キャンセル
     */
    @Override
    public void cancel() {
        // Cancelling only closes the link, which does nothing in multi-print mode; the running
        // loops stop through their own mIsCancel checks.
        closeConnection();
    }
    /**
     * ステータスリクエスト送信。
     * @return true:成功 false:失敗
     */
    @Override
    public boolean statusRequest() {
        sendMessage(Msg.MESSAGE_START_SEND_STATUS_REQUEST);

        try
        {
            // Status comes from a MIB read rather than the socket. The colon-separated hex reply
            // becomes mStatusData32, and an empty conversion counts as failure.
            DeviceFinder d = new DeviceFinder();
            String r = d.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.1.0");
            mStatusData32 = convertByteFromMIB(r);
            if (mStatusData32.length == 0) {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                return false;
            }
        }
        catch (Exception e)
        {
            // A null or too-short reply makes convertByteFromMIB throw, and that also ends up
            // here.
            Log.e(BROTHER_PRINT_SDK, "Exception is catched in getMibValue method.");
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return false;
        }
    
        sendMessage(Msg.MESSAGE_END_SEND_STATUS_REQUEST);
        return true;
    }
    /**
     * プリンタのステータス読み込み。
     * @param time タイムアウト時間(単位:msec)
     * @return true:成功 false:失敗
     */
    @Override
    public boolean readPrinterStatus(int time) {
        // Data types 2 and 8 use the template status thread, which reads the full status block;
        // all other types poll the individual MIB flags.
        if (mDataType == 8
                || mDataType == 2
                || mDataType == 8) {
            return readTmplStatus(time);
        }
        return readPrnStatus(time);
    }
    /**
     * テンプレート時以外のプリンタステータス確認。
     * @param time タイムアウト時間(単位:msec)
     * @return true:成功 false:失敗
     */
    private boolean readPrnStatus(int time) {
        // Waits in whole seconds, doing time/1000 checks one second apart. For example, 3000 gives
        // at most three checks, while a value under 1000 gives none and returns false once the
        // thread is stopped.
        boolean bRet = false;
        mThreadClose = false;
        ReadThread mReadStatus = new ReadThread();
        mReadStatus.start();

        for (int i = 0; i < time / 1000; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}

            // ReadThread ends on its own only after a flag matched, so its finishing counts as
            // success; mError then holds what it found.
            if (!mReadStatus.isAlive()) {
                bRet = true;
                break;
            }
            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                break;
            }
        }

        // After a timeout or cancel, the flag stops the thread and this loop blocks until it has
        // exited, so no poll changes mError after return. Stopping can take up to one more second.
        mThreadClose = true;
        while (mReadStatus.isAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }

        return bRet;
    }
    /**
     * テンプレート時プリンタステータス確認。
     * @param time タイムアウト時間(単位:msec)
     * @return true:成功 false:失敗
     */
    private boolean readTmplStatus(int time) {
        // Same timing as readPrnStatus, but the worker is ReadTmplThread, which ends on the first
        // successful status request.
        boolean bRet = false;
        mThreadClose = false;
        ReadTmplThread mReadStatus = new ReadTmplThread();
        mReadStatus.start();

        for (int i = 0; i < time / 1000; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}

            if (!mReadStatus.isAlive()) {
                bRet = true;
                break;
            }
            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                break;
            }
        }

        mThreadClose = true;
        while (mReadStatus.isAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }

        return bRet;
    }
    /**
     * 用紙セット待ち
     */
    @Override
    public void waitForPaper() {
        boolean bRet = false;

        // Up to 60 rounds, each announcing MESSAGE_PAPER_EMPTY and waiting up to 3000 ms for
        // status. That is three one-second checks per round, so about three minutes in all.
        for (int i = 0; i < 60; i++) {
            sendMessage(Msg.MESSAGE_PAPER_EMPTY);

            bRet = readPrinterStatus(3000);
            // Returns once the printer reports ready. A read that ended with another error, such
            // as paper still empty, just starts another round.
            if (bRet && mError == ErrorCode.ERROR_NONE) {
                return;
            }

            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                return;
            }
        }

        // After all rounds, a final read that timed out with no error set becomes a communication
        // error; a last error such as paper empty is kept.
        if (!bRet && mError == ErrorCode.ERROR_NONE) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }

    }
    /**
     * プリントデータ送信。
     */
    @Override
    public void sendDataToPrinter() {
        
        // Sends the job once per copy. Each pass transfers the data, decrements the count and,
        // when statusRequestCheck allows, waits for the printer's status.
        int copy = mPrinterParam.getNumberOfCopies();

        do {
            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                break;
            }
            
            if (dataTransfer() == false) {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                break;
            }

            copy = copy - 1;
            if (statusRequestCheck()) {

                // 180000 allows up to 180 one-second checks in readPrnStatus before giving up.
                if (!readPrinterStatus(180000)) {
                    // エラー以外
                    if (mError == ErrorCode.ERROR_NONE) {
                        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
                    break;
                }

                // On models without the cut option, an empty-paper status waits for paper and, on
                // success, adds the copy back so it is sent again. For example, with 2 copies and
                // paper running out on the first, copy goes 2→1→2 and the loop repeats.
                if (mError == ErrorCode.ERROR_PAPER_EMPTY) {
                    // カット可能機種以外
                    if (!isSupportedCutOption()) {
                        waitForPaper();
                        if (mError == ErrorCode.ERROR_NONE) {
                            copy = copy + 1;
                        }
                    }
                }

                if (mError != ErrorCode.ERROR_NONE) {
                    // エラー
                    break;
                }
            }

            // On cut-option models, data types 0 and 4 leave after the first pass whatever count
            // remains, calling wait(1000) first.
            if (isSupportedCutOption()) {
                if (mDataType == 0 ||
                        mDataType == 4) {
                    wait(1000);
                    break;
                }
            }

        } while ( copy > 0);

        // Data type 2 sends no completion or error message from here.
        if (mDataType != 2) {
            if (mError == ErrorCode.ERROR_NONE) {
                sendMessage(Msg.MESSAGE_PRINT_COMPLETE);
            } else {
                sendMessage(Msg.MESSAGE_PRINT_ERROR);
            }
        }
        System.gc();
    }
    /**
     * テンプレートデータ送信。
     */
    public void sendTemplateDataToPrinter() {

        // A single transfer without copies. The status read's return value is ignored, so only the
        // mError it leaves reaches the caller.
        if (mIsCancel) {
            mError = ErrorCode.ERROR_CANCEL;
        } else {
            if (dataTransfer() == false) {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
            } else {
                if (statusRequestCheck()) {
                    // プリンタのステータス読み込み。
                    readPrinterStatus(180000);
                }
                System.gc();
            }
        }

    }
    /**
     * テンプレートファイル送信処理を開始する準備監視
     * @return true:成功、false:失敗
     */
    @Override
    protected boolean transferSendCheck()
    {
        boolean b = false;

        // Short-circuit order is connect, open streams, then confirm the MAC; a failure in any
        // step skips the rest.
        if (!startConnection() || !setStream() || !checkAddress()) {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        } else {
            // Status is read via MIB into mStatusData32 before the battery level is queried over
            // the socket streams.
            if (statusRequest()) {
                mpStatus.setStatusData(mStatusData32);
                mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);

                // No cassette, wrong label or cassette, and paper empty still allow a template
                // transfer, so those errors are cleared to ERROR_NONE before the transfer mode is
                // switched.
                if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK
                        || mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE
                        || mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL
                        || mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT
                        || mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY
                        || mpStatus.getError() == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_NONE;
                    if (!changeTransferMode()) {
                        if (mError == ErrorCode.ERROR_NONE) {
                            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                        }
                    } else {
                        b = true;
                    }
                } else {
                    // Any other status error is kept. If the status object reports ERROR_NONE
                    // despite failing, it becomes a communication error.
                    mError = mpStatus.getError();
                    if (mError == ErrorCode.ERROR_NONE) {
                        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
                }
            } else {
                mError = mpStatus.getError();
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
            }
        }

        return b;
    }
    /**
     * テンプレートデータ送信処理を開始する。
     * @return true:成功、false:失敗
     */
    @Override
    public boolean templateTransfer()
    {
        boolean b = false;

        if (mIsCancel) {
            mError = ErrorCode.ERROR_CANCEL;
        } else {
            // With mIsGetStatus set, no data is built or sent, and success is judged from mError
            // alone.
            if (!mIsGetStatus) {
                if (creatData()) {
                    sendTemplateDataToPrinter();
                }
            }
            if (mError == ErrorCode.ERROR_NONE) {
                b = true;
            }
        }

        return b;
    }

    /**
     * 印刷可否確認
     * @return boolean
     */
    private boolean enablePrinting()
    {
        // Reads and checks status up to 10 times with no delay between tries, stopping at the
        // first ERROR_NONE. A failed address check or status read ends the loop at once with
        // false.
        int count = 0;
        boolean result = false;
        boolean checkedName = false;
        do
        {
            if (!checkAddress() || !statusRequest()) {
                break;
            }
            mpStatus.setStatusData(mStatusData32);
            mpStatus.checkStatus();
            mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
            mError = mpStatus.getError();
            if (mError == ErrorCode.ERROR_NONE) {
                result = true;
                break;
            } else {
                // sendNameBatchInfo runs only on the first no-cassette result of a call. mError is
                // then set back to ERROR_NO_CASSETTE so it does not depend on what that call
                // leaves.
                if (!checkedName && mError == ErrorCode.ERROR_NO_CASSETTE) {
                    checkedName = true;
                    sendNameBatchInfo();
                    mError = ErrorCode.ERROR_NO_CASSETTE;
                }
            }

            count++;
        } while (count < 10);

        return result;
    }
    /**
     * アドレスチェック。
     * @return true:成功 false:失敗
     */
    private boolean checkAddress() {
        boolean bRet = true;

        try
        {
            // The check runs only when both an IP and a MAC are set; with either empty the address
            // is accepted.
            if (!ipAddr.equals("") && !macAddr.equals("")) {
                DeviceFinder d = new DeviceFinder();
                String r = d.getMibValue(ipAddr, "1.3.6.1.2.1.2.2.1.6.1");
                if (!r.equalsIgnoreCase(macAddr)) {
                    mError = ErrorCode.ERROR_NOT_MATCH_ADDRESS;
                    bRet = false;
                }
            }
        }
        catch (Exception e)
        {
            // A null reply from getMibValue throws on equalsIgnoreCase and is handled here as a
            // communication failure.
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            Log.e(BROTHER_PRINT_SDK, "Exception is catched in checkIpAddress method.");
            bRet = false;
        }

        return bRet;
    }
    /**
     * プリント処理を開始する準備監視
     * @return true:成功、false:失敗
     */
    @Override
    protected boolean printStart()
    {
        boolean b = true;

        // A connection failure still calls closeConnection to release whatever was opened.
        if (!startConnection() || !setStream()) {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            closeConnection();
            b = false;
        } else {
            // When statusRequestCheck is false, printer status is not checked and the data is sent
            // straight away.
            if (statusRequestCheck()) {
                if (enablePrinting()) {
                    if (!mIsGetStatus) {
                        if (creatData()) {
                            sendDataToPrinter();
                        }
                    }
                    closeConnection();
                } else {
                    // Printing is refused when ten status checks never show ERROR_NONE.
                    if (mError == ErrorCode.ERROR_NONE) {
                        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
                    closeConnection();
                    b = false;
                }
            } else {
                if (!mIsGetStatus) {
                    if (creatData()) {
                        sendDataToPrinter();
                    }
                }
                closeConnection();
            }
        }
        // The result reflects only the connection and status checks; errors raised while sending
        // stay in mError with b still true.
        return b;
    }
    /**
     * IPアドレス取得。
     * @return true:成功 false:失敗
     */
    private boolean ipAddressSearchMac() {
        DeviceFinder dev = new DeviceFinder();
        // Only the first discovered device is used. A found IP goes into ipAddr and the
        // parameters, and CommunicationThread later restores the caller's address.
        Vector<DevSet> DevVec = dev.discoverDeviceMacAddress(macAddr);
        boolean isSearched = false;
        if (DevVec.size() > 0) {
            DevSet DevSet1 = DevVec.get(0);
            ipAddr = DevSet1.getIp();
            if (!ipAddr.equals("")) {
                mPrinterParam.setIpAddress(ipAddr);
                isSearched = true;
            } else {
                isSearched = false;
            }
        } else {
            isSearched = false;
        }

        return isSearched;
    }
    /**
     * 指定されたMACアドレスからIPアドレスを取得。
     * @param macAddress MACアドレス
     * @return 取得したのIPアドレス
     */
    public String getIpAddressSearchMac(String macAddress) {

        // Returns an empty string for a null or empty MAC, or when discovery finds nothing; unlike
        // ipAddressSearchMac, it changes no fields.
        if (macAddress == null || macAddress.equals("") || macAddress.equals("")) {
            return "";
        }

        String ipAddress = "";

        DeviceFinder dev = new DeviceFinder();
        Vector<DevSet> DevVec = dev.discoverDeviceMacAddress(macAddress);

        if (DevVec.size() > 0) {
            DevSet DevSet1 = DevVec.get(0);
            ipAddress = DevSet1.getIp();
        }

        return ipAddress;
    }
    /**
     * テンプレート転送
     * @return boolean
     */
    @Override
    protected boolean transferStart()
    {
        boolean b = false;
        // A new Template is made on each run, and its error is merged into mError at the end.
        template = new Template();

        if (transferSendCheck()) {
            if (mDataType == 2) {
                // A missing file path returns early with its own close, skipping the shared close
                // and the template-error merge below.
                if (mFilePath == null) {
                    mError = ErrorCode.ERROR_FILE_NOT_FOUND;
                    closeConnection();
                    return b;
                }

                // If the file does not open or does not match the model, nothing is sent, and the
                // result then depends on template.getError() below.
                if (template.fileOpen(mFilePath)) {
                    if (template.blfModelCheck(mPrinterParam.getModel())) {
                        sendMessage(Msg.MESSAGE_START_SEND_TEMPLATE);
                        templateTransfer();
                        sendMessage(Msg.MESSAGE_END_SEND_TEMPLATE);
                    }
                }
            } else if (mDataType == 5) {
                sendMessage(Msg.MESSAGE_START_GET_TEMPLATE_LIST);
                getTemplateInfoList();
                sendMessage(Msg.MESSAGE_END_GET_TEMPLATE_LIST);
            } else if (mDataType == 8) {
                sendMessage(Msg.MESSAGE_START_REMOVE_TEMPLATE_LIST);
                removeTemplate();
                sendMessage(Msg.MESSAGE_END_REMOVE_TEMPLATE_LIST);
            }
        }

        // Closed on every path past the file-path check, even when transferSendCheck failed.
        closeConnection();

        // A connection or transfer error already in mError takes priority over the template's own
        // error.
        if (mError == ErrorCode.ERROR_NONE) {
            mError = template.getError();
        }
        if (mError == ErrorCode.ERROR_NONE) {
            b = true;
        }

        return b;
    }
    /**
     * 転送モード変更のサポート状態を取得
     * @return 転送モードのサポート状態
     */
    private String getTransferModeSupport() {
        DeviceFinder d = new DeviceFinder();
        String r = d.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.6.0");
        return r;
    }
    /**
     * 転送モード変更。
     * @return true:成功 false:失敗
     */
    @Override
    protected boolean changeTransferMode() {
        try
        {
            // Only the two models tested here need a mode change; every other model returns true
            // without sending anything.
            if (Parameter.mPrinter == Model.RJ_3050 || Parameter.mPrinter == Model.RJ_3150) {
                String r = getTransferModeSupport();
                // A null or empty support reply counts as failure. Any value other than "1" sends
                // nothing and returns true.
                if (r == null || r.equals("")) {
                    return false;
                }
                if (r.equals("1")) {
                    // The fixed command bytes are boxed into a list for PrintData, and the whole
                    // buffer is then written to the socket's output stream.
                    ArrayList<Byte> byteCommand = new ArrayList<Byte>();
                    for (byte b : Template.CHANGE_TRANSFER_MODE) {
                        byteCommand.add(Byte.valueOf(b));
                    }
                    PrintData printData = new PrintData(byteCommand);
                    return printData.flushBuffer(mOutStream, printData.buffer.length);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(BROTHER_PRINT_SDK, "Exception is catched in getMibValue method.");
            return false;
        }

        return true;
    }

    /**
     * テンプレートヘッダーの番号数を取得
     * @return テンプレートヘッダーの数 (失敗時は-1)
     */
    private int getTemplateHeaderNumWithMIB()
    {
        //Device Finder
        DeviceFinder deviceFinder = new DeviceFinder();
        // This count query uses a sending count of 3, while the header reads in
        // getTemplateHeaderWithMIB use 1.
        deviceFinder.setSendingCount(3);

        int ret = -1;
        int value = 0;
        //テンプレート個数
        String ht = deviceFinder.getMibValue(this.ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.4.0");

        if( ht==null || "".equals(ht) )
        {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return ret;
        }

        byte[] htData = null;
        // A reply with colons is parsed as hex bytes; without a colon, the reply's characters are
        // taken as UTF-8 bytes.
        if( ht.indexOf(":")>-1 )
        {
            //コロン区切りの16進表記のMIB（テンプレート数）情報
            htData = this.convertByteFromMIB(ht);
        }
        else
        {
            //コロンなしのMIB（テンプレート数）情報
            try {
                htData = ht.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                return ret;
            }
        }

        // The bytes are combined with the last byte as most significant. For example, [0x10, 0x02]
        // gives 0x0210 = 528.
        for (int j = htData.length; j > 0; j--)
        {
            value = (value << 8) + (htData[j - 1] & 0xff);
        }

        //ヘッダーの数は0〜4095です
        if ( value > 4095 ) {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        } else {
            // Only values up to 4095 reach here. A count of 0 passes as well, and getTemplateList
            // treats it like a failed read and tries again.
            ret = value;
        }

        return ret;
    }

    /**
     * MIBから取得したテンプレートヘッダーの情報からSparseArrayを作成する。
     * @param headersNum テンプレートヘッダーの数
     * @return 登録番号をキーとしたテンプレートヘッダー (失敗時はnull)
     */
    private SparseArray<byte[]> getTemplateHeaderWithMIB(int headersNum)
    {
        //Device Finder
        DeviceFinder deviceFinder = new DeviceFinder();
        // Queries the same MIB value once per expected header and keys each reply by its
        // registration number.
        SparseArray<byte[]> spArray = new SparseArray<byte[]>();
        byte[] recvAll = null;
        deviceFinder.setSendingCount(1);
        for(int i=0; i<headersNum; i++)
        {
            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                spArray = null;
                break;
            }
            String head = deviceFinder.getMibValue(this.ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.5.0");
            // An empty reply, a reply that converts to no bytes, or a cancel discards every header
            // gathered so far by returning null.
            if (head == null || "".equals(head) || head.length() == 0)
            {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                spArray = null;
                break;
            }

            recvAll = convertByteFromMIB(head);
            if (recvAll.length == 0)
            {
                spArray = null;
                break;
            }

            // A later header with the same registration number replaces an earlier one, and
            // headers failing checkTempalteHeaderInfo are skipped, so the map can hold fewer than
            // headersNum entries.
            Integer key = Integer.valueOf( TemplateHeader.REGISTRATION.getValue(recvAll) );

            if( checkTempalteHeaderInfo(recvAll) )
            {
                spArray.put(key, recvAll);
            }
        }

        return spArray;
    }
    /**
     * テンプレートリストを取得。
     * @return the list of template information
     */
    @Override
    protected SparseArray<byte[]> getTemplateList() {
        SparseArray<byte[]> spArray = null;
        final int RETRY_MAX = 3;

        if (mIsCancel) {
            mError = ErrorCode.ERROR_CANCEL;
            return spArray;
        }

        // Setup runs in a fixed order: switch to template mode, send the init command, then verify
        // template status. Any failure returns null.
        if (!changePTouchTemplateMode()) {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return spArray;
        }

        if (!templateInitCmd()) {
            return spArray;
        }

        if (!this.checkStatusInPTouchTemplateMode()) {
            return spArray;
        }

        // テンプレート取得

        spArray = new SparseArray<byte[]>();

        // Up to three attempts to read the count and headers. A count of 0 or -1, or a null header
        // map, leads to another attempt.
        for (int retryCount = 0; retryCount < RETRY_MAX; retryCount++) {

            if (mIsCancel) {
                mError = ErrorCode.ERROR_CANCEL;
                return null;
            }

            int headersNum = getTemplateHeaderNumWithMIB();//テンプレートヘッダーの数を取得

            if (headersNum > 0)
            {
                mError = ErrorCode.ERROR_NONE;
                spArray = getTemplateHeaderWithMIB(headersNum);
                if (spArray != null)
                {
                    mError = ErrorCode.ERROR_NONE;
                    break;
                }
            }
        }

        if (spArray == null) {
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return null;
        }

        // If every attempt gave a count of 0 or -1, spArray is still the empty map made above. The
        // result is then ERROR_TEMPLATE_NOT_EXIST, replacing any communication error, rather than
        // null.
        if (spArray.size() == 0) {
            mError = ErrorCode.ERROR_TEMPLATE_NOT_EXIST;
            return spArray;
        }

        // A non-empty map is returned only while mError is ERROR_NONE.
        if (mError != ErrorCode.ERROR_NONE) {
            spArray.clear();
            spArray = null;
        }

        return spArray;
    }
    /**
     * MIBから取得した情報を変換する
     *  01:23:45:67 → (byte)0x01, (byte)0x23, (byte)0x45, (byte)0x67
     * @param mibStr MIBから取得した文字列
     * @return 変換したバイト列 (失敗時は空の配列)
     */
    private byte[] convertByteFromMIB(String mibStr) {

        // The first two characters are dropped, colons removed, and each two-character pair is
        // parsed as hex. For example, if the text after those two characters is "01:2A", the
        // result is {0x01, 0x2A}. An odd digit count makes the last substring throw, and that is
        // not caught here.
        String str = mibStr.substring(2).replace(":", "");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i=0 ; i<str.length() ; i+=2 ) {
            try
            {
                int value = Integer.parseInt(str.substring(i, i+2), 16);
                baos.write(value);
            }
            catch(NumberFormatException e) {
                // Any non-hex pair yields an empty array, which the callers treat as failure.
                Log.e(BROTHER_PRINT_SDK, "Exception is caught in convertByteFromMIB method.");
                return new byte[0];
            }
        }
        return baos.toByteArray();
    }

    /**
     * P-touch Template モードでのステータス確認。
     * @return true:成功 false:失敗
     */
    @Override
    protected boolean checkStatusInPTouchTemplateMode() {

        // Template file status is read into mStatusData32 and then checked by the Template object.
        // A failed transfer check copies the template's error, and a failed header check sets a
        // printer-not-found error.
        if (!templateFileStatusCmd())
        {
            return false;
        }

        template.setStatusData(mStatusData32);

        if (!template.checkTransStatus())
        {
          mError = template.getError();
          return false;
        }

        if (!template.checkTemplateHeader()) {
            mError = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
            return false;
        }

        return true;
    }

    /**
     * MIBからテンプレートファイルのステータスを取得。
     * @return true:成功 false:失敗
     */
    @Override
    protected boolean templateFileStatusCmd() {
        String str;
        try
        {
            DeviceFinder d = new DeviceFinder();
            // Uses the same conversion as statusRequest but a different MIB value, and sends no
            // start or end messages.
            str = d.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.3.0");
            mStatusData32 = convertByteFromMIB(str);
            if (mStatusData32.length == 0) {
                if (mError == ErrorCode.ERROR_NONE) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                return false;
            }
        }
        catch (Exception e)
        {
            Log.e(BROTHER_PRINT_SDK, "Exception is caught in templateFileStatusCmd method. " + e.getMessage());
            if (mError == ErrorCode.ERROR_NONE) {
                mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            return false;
        }

        return true;
    }

    /**
     * テンプレート時ステータス受信スレッド
     */
    public class ReadTmplThread extends Thread
    {
        @Override
        public void run()
        {
            // Retries the status request every 100 ms until one succeeds or mThreadClose is set;
            // the first success ends the thread.
            sendMessage(Msg.MESSAGE_START_READ_PRINTER_STATUS);
            while (true) {
                if (mThreadClose) {
                    break;
                }
                if (statusRequest()) {
                    mpStatus.setStatusData(mStatusData32);
                    mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
                    mpStatus.checkStatus();

                    mError = mpStatus.getError();
                    // Media, cassette and cover errors are cleared, so they count as ready here;
                    // any other status error stays in mError for the caller of readTmplStatus.
                    if (mpStatus.getError() == ErrorCode.ERROR_NO_CASSETTE
                            || mpStatus.getError() == ErrorCode.ERROR_WRONG_LABEL
                            || mpStatus.getError() == ErrorCode.ERROR_WRONG_CASSETTE_DIRECT
                            || mpStatus.getError() == ErrorCode.ERROR_COVER_OPEN
                            || mpStatus.getError() == ErrorCode.ERROR_PAPER_EMPTY) {
                        mError = ErrorCode.ERROR_NONE;
                    }
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(BROTHER_PRINT_SDK, "InterruptedException is catched in sleep method.");
                }
            }
            sendMessage(Msg.MESSAGE_END_READ_PRINTER_STATUS);
        }
    }
}
