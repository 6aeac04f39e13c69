/*
 * Tests IOPortConnection and the Version and TestIOPortConnection console programs against a
 * PrinterStandIn bound to a Unix-domain socket in a fresh temporary directory. The printer is
 * started before each test and closed after it. It appends what it receives to printed.bin, which
 * printedText polls, and it answers status queries according to setState.
 */
package com.quademex.ioconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quademex.stubs.PrinterStandIn;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IOPortConnectionTest {
  private Path dir;
  private String portName;
  private Path printed;
  private PrinterStandIn printer;

  @Before
  public void startPrinter() throws Exception {
    // A new directory per test keeps socket and output paths from colliding with other tests or
    // earlier runs.
    dir = Files.createTempDirectory("ioport");
    portName = dir.resolve("printer.sock").toString();
    printed = dir.resolve("printed.bin");
    printer = new PrinterStandIn(Path.of(portName), printed);
  }

  @After
  public void stopPrinter() throws Exception {
    printer.close();
  }

  private String runTestProgram(String... args) {
    return printedBy(() -> TestIOPortConnection.main(args));
  }

  /**
   * System.out is restored in finally, so a program that throws does not leave later output going
   * into the buffer.
   */
  private static String printedBy(Runnable program) {
    PrintStream console = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      program.run();
    } finally {
      System.setOut(console);
    }
    return captured.toString();
  }

  /**
   * Polls up to 50 times at 20 ms, about a second, because the printer writes from its own thread.
   * It returns the last text read even without a match, so the assertion shows what arrived;
   * ISO_8859_1 keeps each byte as one char.
   */
  private String printedText(String expected) throws Exception {
    String text = "";
    for (int tries = 0; tries < 50 && !text.contains(expected); tries++) {
      Thread.sleep(20);
      text = new String(Files.readAllBytes(printed), StandardCharsets.ISO_8859_1);
    }
    return text;
  }

  @Test
  public void versionPrintsItsLine() {
    assertEquals("com.quademex.ioconnection - version 1.3.1.0\n", printedBy(() -> Version.main(new String[0])));
  }

  @Test
  public void testProgramPrintsItsLinesOrReportsWhyNot() throws Exception {
    // With only three arguments the program prints its usage instead of printing.
    assertTrue(runTestProgram(portName, "9600", "500").contains("usage:"));

    assertTrue(runTestProgram(portName, "9600", "500", "2").endsWith("Output succeeded."));
    assertEquals("StarIOPort\nStarIOPort\n\u001bd2", printedText("\u001bd2"));

    printer.setState("offline");
    String output = runTestProgram(portName, "9600", "500", "2");
    assertTrue(output, output.contains("Printer offline, output aborted.\noffline: true"));
  }

  @Test
  public void getPortSharesOneConnectionPerNameUntilTheLastRelease() throws Exception {
    IOPortConnection first = IOPortConnection.getPort(portName, "9600", 500);
    IOPortConnection second = IOPortConnection.getPort(portName, "9600", 500);
    assertSame(first, second);
    try {
      // The same name with other settings is refused, and not as a port-in-use failure.
      IOPortConnection.getPort(portName, "19200", 500);
      fail("other settings accepted");
    } catch (IOPortConnectionException expected) {
      assertFalse(expected.getIsPortInUseFailure());
    }

    // Releasing one of two holders leaves the port open. Writing offset 1, length 2 of "abc" sends
    // "bc", and readPort returns 0 because the printer has sent nothing.
    IOPortConnection.releasePort(first);
    second.writePort("abc".getBytes(), 1, 2);
    second.resetDevice();
    assertEquals("bc\u001b@", printedText("@"));
    assertEquals(0, second.readPort(new byte[4], 0, 4));

    // The last release closes the port, so writing afterwards throws.
    IOPortConnection.releasePort(second);
    try {
      second.writePort(new byte[1], 0, 1);
      fail("closed port wrote");
    } catch (IOPortConnectionException expected) {
    }
  }

  @Test
  public void statusFollowsThePrinter() throws Exception {
    IOPortConnection port = IOPortConnection.getPort(portName, "", 500);
    try {
      printer.setState("paper near");
      J2PrinterStatus status = port.beginCheckedBlock();
      assertTrue(status.receiptPaperNearEmptyInner);
      assertFalse(status.receiptPaperEmpty || status.offline || status.coverOpen);
      printer.setState("cover open");
      assertTrue(port.retreiveStatus().coverOpen);
      printer.setState("paper empty");
      status = port.endCheckedBlock();
      // The printer counts empty paper as offline, so both flags are set.
      assertTrue(status.offline && status.receiptPaperEmpty);
    } finally {
      IOPortConnection.releasePort(port);
    }
  }

  @Test(expected = IOPortConnectionException.class)
  public void portWithNothingListeningCannotOpen() throws Exception {
    IOPortConnection.getPort(dir.resolve("nothing.sock").toString(), "", 500);
  }
}
