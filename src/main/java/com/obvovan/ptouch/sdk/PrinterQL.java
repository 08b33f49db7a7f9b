package com.obvovan.ptouch.sdk;

/**
 * Print data for the QL models, built like the PJ page data.
 */
public class PrinterQL extends PrinterPocketJet {
}
