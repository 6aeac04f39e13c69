/*
 * Command-line check that opens a port from the given name, settings and timeout. Inside one
 * checked block it writes a fixed text line the requested number of times, then a fixed three-byte
 * sequence. It prints the status if the printer is offline at the start or end, and always
 * releases the port in finally.
 */
package com.quademex.ioconnection;

public class TestIOPortConnection {
  public static void main(String[] args) {
    System.out.println("com.quademex.ioconnection.TestIOPortConnection");

    if (args.length != 4) {
      System.out.println("usage: java -cp IOConnection.jar com.quademex.ioconnection.TestIOPortConnection portName portSettings ioTimeoutMillis outputLineCount");

      return;
    }

    // Starts as null so finally can call releasePort even when getPort throws; releasePort then
    // finds no match.
    IOPortConnection hIOConn = null;

    try {
      byte[] textLine = {(byte)'S', (byte)'t', (byte)'a', (byte)'r',
          (byte)'I', (byte)'O', (byte)'P', (byte)'o', (byte)'r', (byte)'t',
          (byte)'\n'};

      // args[2] and args[3] must parse as ints, otherwise the NumberFormatException is caught and
      // printed below.
      hIOConn = IOPortConnection.getPort(args[0], args[1], Integer.parseInt(args[2]));

      // run a checked i/o block
      J2PrinterStatus status = hIOConn.beginCheckedBlock();
      if (status.offline) {
        System.out.println("Printer offline, output aborted.");
        System.out.println(status);
      } else {
        int numLines = Integer.parseInt(args[3]);
        for (int counter=0; counter <numLines; counter++) {
          // A short write aborts the run; the return still passes through finally, which releases
          // the port.
          if (hIOConn.writePort(textLine, 0, textLine.length) !=
              textLine.length) {
            System.out.println("Could not send all data, output aborted.");
            return;
          }
        }

        // run a form feed
        byte[] formFeed = {(byte)0x1b, (byte)'d', (byte)0x32};
        if (hIOConn.writePort(formFeed, 0, formFeed.length) != formFeed.length) {
          System.out.println("Could not send all data, output aborted.");
          return;
        }

        status = hIOConn.endCheckedBlock();
        if (status.offline) {
          System.out.println("Printer offline, output failed.");
          System.out.println(status);
        } else
          System.out.print("Output succeeded.");
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      IOPortConnection.releasePort(hIOConn);
    }
  }
}
