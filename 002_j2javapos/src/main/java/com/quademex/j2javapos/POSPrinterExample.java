/*
 * Drives the POSPrinter service from the command line. It finds the service for a logical name
 * through JposServiceLoader and opens it with callbacks that print each event. It then claims,
 * enables with power notification, runs both health checks, waits while events arrive and shuts
 * down in reverse order.
 */
package com.quademex.j2javapos;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

/**
 * Example application: loads the service through the JavaPOS loader and jpos.xml, doing the part
 * of the POSPrinter control that this service needs, and prints every event it fires.
 * Arguments: logicalName [seconds to wait for events].
 */
public class POSPrinterExample {
    public static void main(String[] args) throws Exception {
        String logicalName = args.length > 0 ? args[0] : "POSPrinter";
        // Defaults are "POSPrinter" and 30 seconds; a non-numeric second argument throws
        // NumberFormatException.
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 30;

        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        // The cast holds only if the jpos.xml entry names a factory that creates a
        // POSPrinterESCPOSBase subclass.
        POSPrinterESCPOSBase printer = (POSPrinterESCPOSBase)connection.getService();
        printer.open(logicalName, new EventCallbacks() {
            public void fireDataEvent(DataEvent e) {
                System.out.println("DataEvent " + e.getStatus());
            }
            public void fireDirectIOEvent(DirectIOEvent e) {
                System.out.println("DirectIOEvent " + e.getEventNumber());
            }
            public void fireErrorEvent(ErrorEvent e) {
                System.out.println("ErrorEvent " + e.getErrorCode() + ", answered with clear");
                e.setErrorResponse(JposConst.JPOS_ER_CLEAR);
            }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) {
                System.out.println("OutputCompleteEvent " + e.getOutputID());
            }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
                System.out.println("StatusUpdateEvent " + e.getStatus());
            }
            public BaseControl getEventSource() {
                // No control wraps the service here, so there is no event source to return.
                return null;
            }
        });
        System.out.println(printer.getDeviceServiceDescription() + ", version " + printer.getDeviceServiceVersion());
        System.out.println(printer.getPhysicalDeviceName() + ": " + printer.getPhysicalDeviceDescription());

        printer.claim(1000);
        // setPowerNotify is refused once the device is enabled, so it has to come after the claim
        // and before setDeviceEnabled(true).
        printer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        printer.setDeviceEnabled(true);
        printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
        System.out.println(printer.getCheckHealthText());
        // The external check prints; a print failure is reported in the health text rather than
        // thrown.
        printer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        System.out.println(printer.getCheckHealthText());

        System.out.println("Printing events for " + seconds + " seconds");
        // The long literal keeps the product from overflowing int for large second counts.
        Thread.sleep(seconds * 1000L);

        printer.setDeviceEnabled(false);
        printer.release();
        printer.close();
        System.out.println("Closed");
    }
}
