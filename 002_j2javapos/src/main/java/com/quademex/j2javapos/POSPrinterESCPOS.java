package com.quademex.j2javapos;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * The concrete POSPrinter service: the base with its health check and error status.
 */
public class POSPrinterESCPOS extends POSPrinterESCPOSBase {
    // Text printed by the external health check, then a feed of three lines
    private static final byte[] CHECK_HEALTH_PRINT = "External Health Check\n\u001bd\u0003".getBytes();

    private int    m_errorLocus  = 0;
    private int    m_errorCode   = 0;
    private String m_errorString = "";

    public POSPrinterESCPOS(JposEntry config, boolean[] claimed) throws JposException {
        super(config, claimed);
    }

    /**
     * HC_INTERNAL reports the printer's online state, HC_EXTERNAL prints a short test text;
     * interactive checks are not supported.
     */
    public void checkHealth(int level) throws JposException {
        verifyDeviceEnabledState();
        switch (level) {
        case JposConst.JPOS_CH_INTERNAL:
            if (m_printerStatus.offline) {
                m_checkHealthText = "Internal HCheck: Printer offline";
            } else {
                m_checkHealthText = "Internal HCheck: Successful";
            }
            break;
        case JposConst.JPOS_CH_EXTERNAL:
            List outputByte = new ArrayList();
            outputByte.add(CHECK_HEALTH_PRINT);
            try {
                outputData(outputByte);
                m_checkHealthText = "External HCheck: Successful";
            } catch (JposException e) {
                m_checkHealthText = "External HCheck: " + e.getMessage();
            }
            break;
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "This request failed because the health check level is unsupported.");
        }
    }

    protected void setErrorStatus(int locus, int errorCode, String errorString) {
        m_errorLocus  = locus;
        m_errorCode   = errorCode;
        m_errorString = errorString;
    }

    public int getErrorLocus() {
        return m_errorLocus;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getErrorString() {
        return m_errorString;
    }
}
