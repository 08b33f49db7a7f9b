/*
 * Prepares template files for sending to a printer and checks the printer's replies during the
 * transfer. A .pd3 file is read whole and split into a header, whose size depends on its bytes 1
 * to 3, and a data part; a .blf file is only read into a buffer; a zip archive is unpacked into
 * WORK_PATH. Replies go into a private 32-byte buffer through setStatusData, which every check
 * method then reads, including the .pd3 model check inside fileOpen.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Template {

    /**
     * Folder that unzipFile extracts into and tempFileDelete empties; nothing here creates it.
     */
    public static final String WORK_PATH = Environment.getExternalStorageDirectory().toString()
            + "/com.obvovan.ptouch.sdk/template";

    public static final int WRITE_BLOCK_SIZE = 200;

    public static final int FILE_HEADER_SIZE_128 = 0x80;

    public static final int FILE_HEADER_SIZE_64 = 0x40;

    public static final int FILE_HEADER_NUMBER = 2;

    public static final int KEY_MAX = 99;

    /**
     * Static, so setKey on one instance changes the key that keyMatch uses on every instance.
     */
    private static int mKey = 0;

    private static byte bKey = 0x00;

    private int fileHeaderSize;

    private PrinterInfo.ErrorCode mError = PrinterInfo.ErrorCode.ERROR_NONE;

    private byte[] mStatus = new byte[32];

    private byte[] templateBuff;

    private byte[] templateHeader;

    private byte[] templateData;

    private int dataSize;

    public static final byte INIT_COMMAND[] = {
            0x1b, 0x69, 0x46, 0x49
    };

    public static final byte FILE_STATUS_COMMAND[] = {
            0x1b, 0x69, 0x46, 0x53
    };

    public static final byte DOWNLOAD_COMMAND[] = {
            0x1b, 0x69, 0x46, 0x44
    };

    public static final byte FIRM_VERSION_COMMAND[] = {
            0x1b, 0x69, 0x61, 0x01, 0x1b, 0x69, 0x58, 0x53
    };

    public static final byte CHECK_TRANSFER_MODE[] = {
            0x1b, 0x69, 0x46, 0x69, 0x00
    };

    public static final byte CHANGE_TRANSFER_MODE[] = {
            0x1b, 0x69, 0x46, 0x4d
    };

    public static final byte P_TOUCH_TEMPLATE_MODE[] = {
            0x1b, 0x69, 0x55, 0x61, 0x00, 0x03
    };

    ArrayList<String> pd3FileList = new ArrayList<String>();

    public PrinterInfo.ErrorCode getError() {
        return mError;
    }

    public void setStatusData(byte[] data) {
        // System.arraycopy checks bounds before copying, so if data holds fewer than 32 bytes it
        // throws and the buffer stays all zero rather than holding an older reply.
        Arrays.fill(mStatus, (byte) 0);
        System.arraycopy(data, 0, mStatus, 0, 32);
    }

    /**
     * Each of these returns a new array per call, so a caller may change it without affecting
     * later results.
     */
    public byte[] getRemoveCommand() {
        byte remove[] = {
                0x1b, 0x69, 0x46, 0x52
        };
        return remove;
    }

    public byte[] getTemplateListCommand() {
        byte filelist[] = {
                0x1b, 0x69, 0x46, 0x4c, 0x00
        };
        return filelist;
    }

    public byte[] getTemplateExListCommand() {
        byte filelist[] = {
                0x1b, 0x69, 0x46, 0x6c, 0x00
        };
        return filelist;
    }

    /**
     * Lays the value out as four little-endian bytes but keeps only the low byte: 300 gives 0x2C,
     * 0, 0, 0.
     */
    public byte[] intToByteArray(int data) {
        byte b[] = {
                (byte) (data & 0xff), (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        return b;
    }

    /**
     * Reads status bytes 24 to 27 as a little-endian 32-bit value; masking with 0xff stops sign
     * extension. Bytes 0x10, 0x27, 0, 0 give 0x2710, that is 10000.
     */
    public int byteArrayToInt() {
        byte b[] = {
                mStatus[27], mStatus[26], mStatus[25], mStatus[24]
        };
        int data = 0;
        data |= b[0] & 0xff;
        data <<= 8;
        data |= b[1] & 0xff;
        data <<= 8;
        data |= b[2] & 0xff;
        data <<= 8;
        data |= b[3] & 0xff;
        return data;
    }

    public boolean checkTrans() {
        boolean result = true;
        if (mStatus[18] != 1) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            result = false;
        }
        return result;
    }

    /**
     * When byte 21 is not 'A', bytes 27 to 30 are read as text and parsed as a number: "1.06" or
     * lower returns false and "1.07" returns true. With 'A' there is no check. An encoding failure
     * sets an error but still returns true.
     */
    public boolean checkTransVersion() {
        byte[] byVersion = new byte[4];
        try {
            if (mStatus[21] != 'A') {
                System.arraycopy(mStatus, 27, byVersion, 0, byVersion.length);
                String strVer = new String(byVersion, "UTF-8");
                double version = Double.parseDouble(strVer);
                if (version <= 1.06)
                    return false;
            }
        } catch (UnsupportedEncodingException e) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            e.printStackTrace();
        }
        return true;
    }

    public boolean isMW260TypeA() {
        return mStatus[21] == 'A';
    }

    /**
     * Compares file header bytes 2 and 3 with status bytes 3 and 4, so it needs both a loaded .pd3
     * header and a stored reply.
     */
    private boolean pd3modelCheck() {
        return (templateHeader[2] == mStatus[3] && templateHeader[3] == mStatus[4]);
    }

    /**
     * Turns the enum name into hyphenated text, for example RJ_4030 into RJ-4030, and compares it
     * with the same number of file bytes starting at offset 42. Needs templateBuff from fileOpen;
     * a mismatch records ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL.
     */
    public boolean blfModelCheck(PrinterInfo.Model settingModel) {
        String strSettingModel = settingModel.toString();
        strSettingModel = strSettingModel.replace("_", "-");
        byte[] templateModel = new byte[strSettingModel.length()];
        System.arraycopy(templateBuff, 42, templateModel, 0, templateModel.length);
        try {
            String strTemplateModel = new String(templateModel, "UTF-8");
            if (strTemplateModel.equals(strSettingModel))
                return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
        return false;
    }

    /**
     * Chooses the reader by the last three characters, ignoring case; any other ending returns
     * false without changing mError.
     */
    public boolean fileOpen(String filePath) {
        boolean bRet;
        if (filePath == null) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return false;
        } else if (filePath.substring(filePath.length() - 3).equalsIgnoreCase("pd3")) {
            bRet = getPd3Data(filePath);
            return bRet;
        } else if (filePath.substring(filePath.length() - 3).equalsIgnoreCase("blf")) {
            bRet = getBlfData(filePath);
            return bRet;
        }
        return false;
    }

    private boolean getPd3Data(String filePath) {
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            try {
                // available() is taken as the file length, and the file is then read one byte at a
                // time into a buffer of that size.
                int filesize = fileInputStream.available();
                templateBuff = new byte[filesize];
                // An empty file fails here with ArrayIndexOutOfBoundsException
                int i = 0;
                do {
                    templateBuff[i] = (byte) fileInputStream.read();
                    i++;
                } while (i < filesize);
            } finally {
                fileInputStream.close();
            }

            // Three pairs of values in bytes 2 and 3 fix the header at 128 bytes; any other file
            // gives its header length in byte 1, read unsigned, so byte 1 = 0x40 gives a 64-byte
            // header.
            boolean model55 = true;
            boolean model_40 = true;
            if (templateBuff[2] != 0x37)
                model55 = false;
            if (templateBuff[3] != 0x31 && templateBuff[3] != 0x32)
                model_40 = false;
            if (model55 & model_40) {
                fileHeaderSize = FILE_HEADER_SIZE_128;
            } else {
                boolean model53 = true;
                boolean model_53 = true;
                if (templateBuff[2] != 0x35)
                    model53 = false;
                if (templateBuff[3] != 0x33 && templateBuff[3] != 0x35 && templateBuff[3] != 0x36)
                    model_53 = false;
                if (model53 & model_53) {
                    fileHeaderSize = FILE_HEADER_SIZE_128;
                } else {
                    boolean model52 = true;
                    boolean model_52 = true;
                    if (templateBuff[2] != 0x34)
                        model52 = false;
                    if (templateBuff[3] != 0x37)
                        model_52 = false;
                    if (model52 & model_52) {
                        fileHeaderSize = FILE_HEADER_SIZE_128;
                    } else {
                        fileHeaderSize = 0x00ff & templateBuff[FILE_HEADER_NUMBER - 1];
                    }
                }
            }
            templateHeader = new byte[fileHeaderSize];
            // A header longer than the file makes dataSize negative, and the next allocation
            // throws NegativeArraySizeException, reported as ERROR_FILE_NOT_SUPPORTED; a file
            // under four bytes fails earlier on byte 2 or 3.
            dataSize = templateBuff.length - fileHeaderSize;
            templateData = new byte[dataSize];
            System.arraycopy(templateBuff, 0, templateHeader, 0, fileHeaderSize);
            System.arraycopy(templateBuff, fileHeaderSize, templateData, 0,
                    templateData.length);
            if (!pd3modelCheck()) {
                mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
                return false;
            }
        } catch (NegativeArraySizeException e) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return false;
        } catch (FileNotFoundException e) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return false;
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;
            return false;
        }

        return true;
    }

    /**
     * Only fills templateBuff; templateHeader, templateData and dataSize keep their earlier
     * values.
     */
    private boolean getBlfData(String filePath) {
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            try {
                int filesize = fileInputStream.available();
                templateBuff = new byte[filesize];
                // An empty file fails here with ArrayIndexOutOfBoundsException
                int i = 0;
                do {
                    templateBuff[i] = (byte) fileInputStream.read();
                    i++;
                } while (i < filesize);
            } finally {
                fileInputStream.close();
            }

        } catch (FileNotFoundException e) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return false;
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;
            return false;
        }

        return true;
    }

    /**
     * Extracts every entry into WORK_PATH and records each written path in pd3FileList, which is
     * cleared first so it lists only this archive.
     */
    public boolean unzipFile(String filePath) {
        boolean bRet = true;
        pd3FileList.clear();

        try {
            ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(
                    filePath)));
            try {
                ZipEntry zipEntry;
                int count;
                String workPath = new File(WORK_PATH).getCanonicalPath() + File.separator;
                while ((zipEntry = input.getNextEntry()) != null) {
                    String fileName = WORK_PATH + "/" + zipEntry.getName();
                    // Canonical paths resolve any .. in the entry name, and the separator appended
                    // to workPath stops a sibling folder whose name only begins the same way from
                    // passing the prefix test.
                    if (!new File(fileName).getCanonicalPath().startsWith(workPath)) {
                        input.close();
                        throw new IOException("Entry is outside the work folder: "
                                + zipEntry.getName());
                    }
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(
                            fileName));
                    try {
                        // read() returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((count = input.read()) != -1)
                            output.write(count);

                        input.closeEntry();
                    } finally {
                        output.close();
                    }
                    // Added only once the entry is fully written; after a failure the list still
                    // holds the entries finished before it.
                    pd3FileList.add(fileName);
                }
            } finally {
                input.close();
            }
        } catch (FileNotFoundException e) {
            bRet = false;
        } catch (IOException e) {
            bRet = false;
        }

        // Every failure, including an entry outside the folder or an output file that cannot be
        // opened, is reported as ERROR_FILE_NOT_SUPPORTED.
        if (!bRet) {
            mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        }

        return bRet;
    }

    /**
     * Takes an int, so a call such as wait(100) picks this method over Object.wait(long) and needs
     * no monitor; an interrupt is logged and the sleep ends early.
     */
    public void wait(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            Log.e("Brother Print SDK"
                    , "InterruptedException is catched in wait method.");
        }
    }

    public void keyClear() {
        this.setKey(0);
    }

    /**
     * bKey keeps only the low byte, so 300 is stored in mKey but matched as 44.
     */
    public void setKey(int key) {
        mKey = key;
        bKey = (byte) mKey;
    }

    public int getKey() {
        return mKey;
    }

    /**
     * Both checks read a header passed in by the caller, such as the one from getTemplateHeader:
     * byte 7 equal to 1 marks a template, and byte 12 must equal the low byte of the current key.
     */
    public boolean isTemplate(byte[] templateHeader) {
        return templateHeader[7] == 0x01;
    }

    public boolean keyMatch(byte[] templateHeader) {
        return templateHeader[12] == bKey;
    }

    /**
     * Both getters return the internal arrays themselves, so changes made by a caller alter this
     * object's state.
     */
    public byte[] getTemplateHeader() {
        return templateHeader;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * Removes only plain files in WORK_PATH; File.delete on the folder succeeds only once it is
     * empty.
     */
    public void tempFileDelete() {
        File folder = new File(WORK_PATH);
        if (folder.exists()) {
            File[] files = new File(WORK_PATH).listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * Byte 18 of 0 or 1 passes. For 2 the error comes from bytes 8 and 9 in the order written, so
     * the first match wins: byte 8 = 1 with byte 9 = 4 gives ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL.
     * Any other byte 18 is a communication error.
     */
    public boolean checkTransStatus() {
        boolean result = true;
        if (mStatus[18] == 1 || mStatus[18] == 0) {
            return result;
        }

        if (mStatus[18] == 2) {
            if (mStatus[8] == 1 || mStatus[9] == 1) {
                mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
            } else if (mStatus[8] == 2) {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            } else if (mStatus[9] == 4) {
                mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_CONTROL_MODEL;
            } else if (mStatus[8] == (byte) 0x80 || mStatus[9] == (byte) 0x80) {
                mError = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;
            } else {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
            result = false;
        } else {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            result = false;
        }

        return result;
    }

    public boolean checkTemplateHeader() {
        // Expects 0x81 in byte 0, unlike the 0x80 that RjStatus.checkPrinter expects, with the
        // same bytes 1 and 2.
        return (mStatus[0] == (byte) 0x81 && mStatus[1] == 0x20 && mStatus[2] == 0x42);
    }
}
