package com.obvovan.ptouch.sdk;

/**
 * Result of a print job.
 */
public class PrinterStatus {
	public PrinterInfo.ErrorCode errorCode;
}
