package com.quademex.ioconnection;

/**
 * The printer status that the native library fills in for retreiveStatus and the checked block
 * calls.
 */
public class J2PrinterStatus {
  public boolean offline;
  public boolean coverOpen;
  public boolean receiptPaperNearEmptyInner;
  public boolean receiptPaperEmpty;
  public boolean receiveBufferOverflow;

  public String toString() {
    return "offline: " + offline + ", coverOpen: " + coverOpen +
        ", receiptPaperNearEmptyInner: " + receiptPaperNearEmptyInner +
        ", receiptPaperEmpty: " + receiptPaperEmpty +
        ", receiveBufferOverflow: " + receiveBufferOverflow;
  }
}
