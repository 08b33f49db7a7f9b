package com.obvovan.ptouch.sdk;

/**
 * Print data for the TD models, built like the PJ page data.
 */
public class PrinterTD extends PrinterPocketJet {
}
