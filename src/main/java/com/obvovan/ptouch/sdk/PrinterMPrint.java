package com.obvovan.ptouch.sdk;

/**
 * Print data for the MW models, built like the PJ page data.
 */
public class PrinterMPrint extends PrinterPocketJet {
}
