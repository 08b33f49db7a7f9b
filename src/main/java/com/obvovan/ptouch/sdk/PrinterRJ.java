package com.obvovan.ptouch.sdk;

/**
 * Print data for the RJ models, built like the PJ page data.
 */
public class PrinterRJ extends PrinterPocketJet {
}
