package com.obvovan.ptouch.sdk;

/**
 * Print data for the PT models, built like the PJ page data.
 */
public class PrinterPT extends PrinterPocketJet {
}
