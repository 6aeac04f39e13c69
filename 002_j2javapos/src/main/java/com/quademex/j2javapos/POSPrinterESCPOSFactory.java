package com.quademex.j2javapos;

import java.util.HashMap;
import java.util.Map;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the POSPrinter service for the JavaPOS loader. All instances of one logical name share
 * one claimed flag, so only one of them can hold the claim at a time.
 */
public class POSPrinterESCPOSFactory implements JposServiceInstanceFactory {
    private static final Map s_claimedByLogicalName = new HashMap();

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        boolean[] claimed;
        synchronized (s_claimedByLogicalName) {
            claimed = (boolean[])s_claimedByLogicalName.get(logicalName);
            if (null == claimed) {
                claimed = new boolean[1];
                s_claimedByLogicalName.put(logicalName, claimed);
            }
        }
        return new POSPrinterESCPOS(entry, claimed);
    }
}
