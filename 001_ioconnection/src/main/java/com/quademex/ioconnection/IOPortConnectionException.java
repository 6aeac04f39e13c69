/*
 * Exception for port connection failures, carrying a flag for whether the port was in use; the
 * one-argument constructor sets it false.
 */
package com.quademex.ioconnection;

public class IOPortConnectionException extends Exception {
  public IOPortConnectionException(String msg)
  {
    super(msg);
    m_isPortInUseFailure = false;
  }

  public IOPortConnectionException(boolean isPortInUseFailure, String msg)
  {
    super(msg);
    m_isPortInUseFailure = isPortInUseFailure;
  }

  public boolean getIsPortInUseFailure() {
    return m_isPortInUseFailure;
  }

  private boolean m_isPortInUseFailure;
}
