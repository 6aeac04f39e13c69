/*
 * Tests POSPrinterESCPOS against a PrinterStandIn, using the registry's jpos.xml entry for
 * "POSPrinter" with portName pointed at each test's socket. All callbacks feed one blocking queue
 * that nextEvent, nextEventOf and awaitStatus drain in order, so skipping to one event discards
 * those before it. Output and status changes arrive from the service's threads, so the helpers
 * poll or wait with timeouts instead of checking once. Services opened through open are closed in
 * tearDown before the printer.
 */
package com.quademex.j2javapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quademex.ioconnection.IOPortConnection;
import com.quademex.stubs.PrinterStandIn;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class POSPrinterESCPOSTest {
  private static final String NAME = "POSPrinter";
  /**
   * Filled from the service's event threads and taken by the test thread, hence a thread-safe
   * queue.
   */
  private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
  private final List<POSPrinterESCPOS> services = new ArrayList<>();
  private Path dir;
  private Path printed;
  private PrinterStandIn printer;
  private JposEntry entry;

  private final EventCallbacks callbacks = new EventCallbacks() {
    public void fireDataEvent(DataEvent e) { events.add(e); }
    public void fireDirectIOEvent(DirectIOEvent e) { events.add(e); }
    public void fireErrorEvent(ErrorEvent e) { events.add(e); }
    public void fireOutputCompleteEvent(OutputCompleteEvent e) { events.add(e); }
    public void fireStatusUpdateEvent(StatusUpdateEvent e) { events.add(e); }
    public BaseControl getEventSource() { return null; }
  };

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("posprinter");
    // This is the registry's own entry, so each modifyPropertyValue here changes what every later
    // open of NAME reads.
    entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(NAME);
    startPrinter(dir.resolve("printer.sock").toString());
  }

  @After
  public void tearDown() throws Exception {
    for (POSPrinterESCPOS service : services)
      service.close();
    printer.close();
  }

  /**
   * Closing the previous printer first frees its socket path; printed.bin is reopened in append
   * mode, so earlier output stays in it.
   */
  private void startPrinter(String portName) throws Exception {
    if (printer != null)
      printer.close();
    printed = dir.resolve("printed.bin");
    printer = new PrinterStandIn(Path.of(portName), printed);
    entry.modifyPropertyValue("portName", portName);
  }

  private POSPrinterESCPOS open(JposEntry config) throws Exception {
    // Going through the factory with NAME makes every instance share one claimed flag, as the
    // loader's instances would.
    POSPrinterESCPOS service = (POSPrinterESCPOS) new POSPrinterESCPOSFactory().createInstance(NAME, config);
    services.add(service);
    service.open(NAME, callbacks);
    return service;
  }

  /**
   * claim(0) does not wait; power notify is set between claim and enable because an enabled
   * service refuses it.
   */
  private POSPrinterESCPOS enabled(boolean powerNotify) throws Exception {
    POSPrinterESCPOS service = open(entry);
    service.claim(0);
    if (powerNotify)
      service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    service.setDeviceEnabled(true);
    return service;
  }

  private JposEvent nextEvent() throws InterruptedException {
    JposEvent event = events.poll(5, TimeUnit.SECONDS);
    if (event == null)
      fail("no event");
    return event;
  }

  /**
   * Discards every event until a StatusUpdateEvent with this status; nextEvent fails the test
   * after five seconds without one.
   */
  private void awaitStatus(int status) throws InterruptedException {
    for (JposEvent event = nextEvent(); !(event instanceof StatusUpdateEvent)
        || ((StatusUpdateEvent) event).getStatus() != status; event = nextEvent()) {
    }
    // After an ASB block the service reads on for the status reply; a change sent at that moment
    // would arrive behind the reply and be read out of step, as with a real printer.
    Thread.sleep(200);
  }

  private <T> T nextEventOf(Class<T> type) throws InterruptedException {
    for (JposEvent event = nextEvent(); ; event = nextEvent())
      if (type.isInstance(event))
        return type.cast(event);
  }

  /**
   * Polls about five seconds, 250 times 20 ms, then asserts so a failure shows the state reached.
   */
  private void awaitState(POSPrinterESCPOS service, int state) throws Exception {
    for (int tries = 0; tries < 250 && service.getState() != state; tries++)
      Thread.sleep(20);
    assertEquals(state, service.getState());
  }

  /**
   * Waits up to about two seconds for the expected text and returns the last read either way, for
   * the caller to assert on.
   */
  private String printedText(String expected) throws Exception {
    String text = "";
    for (int tries = 0; tries < 100 && !text.contains(expected); tries++) {
      Thread.sleep(20);
      text = new String(Files.readAllBytes(printed), StandardCharsets.ISO_8859_1);
    }
    return text;
  }

  private static void assertRefused(int errorCode, ThrowingCall call) {
    try {
      call.run();
      fail("not refused");
    } catch (JposException e) {
      assertEquals(e.getMessage(), errorCode, e.getErrorCode());
    }
  }

  /**
   * Needed because Runnable cannot throw the checked JposException that the lambdas and method
   * references here do.
   */
  private interface ThrowingCall {
    void run() throws JposException;
  }

  /**
   * A raw List of one byte array, the shape passed to addAsyncOutput.
   */
  private static List bytes(String text) {
    List list = new ArrayList();
    list.add(text.getBytes(StandardCharsets.ISO_8859_1));
    return list;
  }

  @Test
  public void loaderCreatesTheServiceThatOpensWithOrWithoutAnEmulator() throws Exception {
    JposServiceConnection connection = JposServiceLoader.findService(NAME);
    connection.connect();
    POSPrinterESCPOS service = (POSPrinterESCPOS) connection.getService();
    services.add(service);
    service.open(NAME, callbacks);
    assertEquals(JposConst.JPOS_S_IDLE, service.getState());
    assertEquals("J2 Retail Systems ESC/POS 80mm", service.getPhysicalDeviceName());

    // Copied so the registry entry stays unchanged; an empty commandEmulatorConfig still opens to
    // idle.
    JposEntry withEmulator = ((SimpleEntry) entry).copy();
    withEmulator.addProperty("commandEmulatorConfig", "");
    assertEquals(JposConst.JPOS_S_IDLE, open(withEmulator).getState());

    withEmulator.modifyPropertyValue("commandEmulatorConfig", dir.resolve("missing.xml").toString());
    // Created directly rather than through open, so tearDown does not close a service that never
    // opened. A missing configuration file makes open fail with NOSERVICE and leaves the service
    // closed.
    POSPrinterESCPOS failed = (POSPrinterESCPOS) new POSPrinterESCPOSFactory().createInstance(NAME, withEmulator);
    assertRefused(JposConst.JPOS_E_NOSERVICE, () -> failed.open(NAME, callbacks));
    assertEquals(JposConst.JPOS_S_CLOSED, failed.getState());
  }

  @Test
  public void instancesOfOneNameShareTheClaim() throws Exception {
    POSPrinterESCPOS first = open(entry);
    POSPrinterESCPOS second = open(entry);
    // JPOS_FOREVER is -1, so -2 is an illegal timeout.
    assertRefused(JposConst.JPOS_E_ILLEGAL, () -> first.claim(-2));
    first.claim(0);
    // The shared flag makes second wait its 100 ms and time out.
    assertRefused(JposConst.JPOS_E_TIMEOUT, () -> second.claim(100));
    // Claims forever on a daemon thread, so a claim that never returns cannot hold the JVM open;
    // first's release must wake it within the join.
    Thread waiter = new Thread(() -> {
      try { second.claim(JposConst.JPOS_FOREVER); } catch (JposException e) { }
    });
    waiter.setDaemon(true);
    waiter.start();
    Thread.sleep(300);
    first.release();
    waiter.join(1000);
    assertTrue(second.getClaimed());
    second.release();
    // Releasing a claim that is not held is illegal.
    assertRefused(JposConst.JPOS_E_ILLEGAL, first::release);
  }

  @Test
  public void enableNeedsTheClaimThePortSettingsAndAPrinter() throws Exception {
    POSPrinterESCPOS service = open(entry);
    assertRefused(JposConst.JPOS_E_NOTCLAIMED, () -> service.setDeviceEnabled(true));
    service.claim(0);
    // The port name is changed after open and claim, yet enabling still fails for lack of
    // hardware, so the port name is read when enabling.
    entry.modifyPropertyValue("portName", dir.resolve("nothing.sock").toString());
    assertRefused(JposConst.JPOS_E_NOHARDWARE, () -> service.setDeviceEnabled(true));
    service.release();

    // A missing port property lets open and claim succeed and fails only at enable, with
    // NOSERVICE.
    for (String property : new String[] {"portName", "portSettings"}) {
      JposEntry incomplete = ((SimpleEntry) entry).copy();
      incomplete.removeProperty(property);
      POSPrinterESCPOS unconfigured = open(incomplete);
      unconfigured.claim(0);
      assertRefused(JposConst.JPOS_E_NOSERVICE, () -> unconfigured.setDeviceEnabled(true));
      unconfigured.release();
    }
  }

  @Test
  public void enableReportsPowerAndPaperAndDisableReleasesTheFlushedUsbvenPort() throws Exception {
    // A relative socket path in the working directory whose name contains usbven.
    startPrinter("usbven-test.sock");
    printer.setState("paper near");
    POSPrinterESCPOS service = enabled(true);
    assertTrue(printedText("\u001b@").startsWith("\u001b@"));
    awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    awaitStatus(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
    assertEquals(JposConst.JPOS_PS_ONLINE, service.getPowerState());
    assertRefused(JposConst.JPOS_E_DISABLED, () -> service.setPowerNotify(JposConst.JPOS_PN_DISABLED));

    printer.setState("offline");
    awaitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);

    service.setDeviceEnabled(false);
    assertRefused(JposConst.JPOS_E_ILLEGAL, () -> service.setPowerNotify(7));
    // getPort with other settings is refused while a connection of that name is open, so this
    // succeeding shows that disabling released the port.
    IOPortConnection.releasePort(IOPortConnection.getPort("usbven-test.sock", "other settings", 100));
  }

  @Test
  public void plainPortReportsCoverAndPaper() throws Exception {
    enabled(false);
    printer.setState("cover open");
    awaitStatus(POSPrinterConst.PTR_SUE_COVER_OPEN);
    printer.setState("paper near");
    awaitStatus(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
    printer.setState("paper ok");
    awaitStatus(POSPrinterConst.PTR_SUE_REC_PAPEROK);
    printer.setState("paper empty");
    awaitStatus(POSPrinterConst.PTR_SUE_REC_EMPTY);
    printer.setState("cover closed");
    awaitStatus(POSPrinterConst.PTR_SUE_COVER_OK);
  }

  @Test
  public void usbprnPortReportsThroughRetreiveStatus() throws Exception {
    startPrinter(dir.resolve("usbprn0").toString());
    printer.setState("cover open");
    POSPrinterESCPOS service = enabled(true);
    // With the cover open the printer reports itself offline, so power comes up offline before the
    // cover event.
    awaitStatus(JposConst.JPOS_SUE_POWER_OFFLINE);
    awaitStatus(POSPrinterConst.PTR_SUE_COVER_OPEN);
    printer.setState("paper near");
    awaitStatus(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);

    // Output while the printer is offline ends in an ErrorEvent and the error state.
    service.addAsyncOutput(bytes("lost"));
    ErrorEvent error = nextEventOf(ErrorEvent.class);
    assertEquals(JposConst.JPOS_S_ERROR, service.getState());
    printer.setState("online");
    printer.setState("paper ok");
    printer.setState("cover closed");
    // The service returns to idle as the printer recovers, before any response is set on the
    // error.
    awaitState(service, JposConst.JPOS_S_IDLE);
    error.setErrorResponse(JposConst.JPOS_ER_CLEAR);
  }

  @Test
  public void asyncOutputCompletesOrWaitsForTheErrorAnswer() throws Exception {
    POSPrinterESCPOS service = enabled(true);
    service.addAsyncOutput(bytes("first receipt"));
    // The completion carries the ID now in m_outputID, read through package access.
    assertEquals(service.m_outputID, nextEventOf(OutputCompleteEvent.class).getOutputID());
    assertTrue(printedText("first receipt").contains("\u001b\u001d!"));
    awaitState(service, JposConst.JPOS_S_IDLE);

    printer.setState("offline");
    awaitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
    service.addAsyncOutput(bytes("second receipt"));
    ErrorEvent error = nextEventOf(ErrorEvent.class);
    assertEquals(JposConst.JPOS_E_OFFLINE, error.getErrorCode());
    assertEquals(JposConst.JPOS_S_ERROR, service.getState());
    // With an error pending the service is busy and refuses close.
    assertRefused(JposConst.JPOS_E_BUSY, service::close);
    // Retrying while the printer is still offline fails again and fires a new ErrorEvent.
    error.setErrorResponse(JposConst.JPOS_ER_RETRY);
    error = nextEventOf(ErrorEvent.class);
    // Emptying the queue before answering clear leaves nothing to print. The service goes idle,
    // fires nothing for half a second and never prints the second receipt.
    service.removeAsyncOutputAll();
    error.setErrorResponse(JposConst.JPOS_ER_CLEAR);
    awaitState(service, JposConst.JPOS_S_IDLE);
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    assertFalse(printedText("second receipt").contains("second receipt"));

    printer.setState("online");
    awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    service.addAsyncOutput(bytes("third receipt"));
    assertEquals(service.m_outputID, nextEventOf(OutputCompleteEvent.class).getOutputID());
  }


  @Test
  public void frozenEventsWaitAndErrorEventsCanBeDropped() throws Exception {
    POSPrinterESCPOS service = enabled(false);
    // Frozen events are held: neither the cover change nor the added ErrorEvent is delivered
    // within 1.5 seconds.
    service.setFreezeEvents(true);
    printer.setState("cover open");
    service.addEvent(new ErrorEvent(service, JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_OUTPUT, 0));
    assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    // The queued error is dropped, so after unfreezing only the two status events arrive, in the
    // order they happened.
    service.removeErrorEventAll();
    service.setFreezeEvents(false);
    printer.setState("cover closed");
    assertEquals(POSPrinterConst.PTR_SUE_COVER_OPEN, ((StatusUpdateEvent) nextEvent()).getStatus());
    assertEquals(POSPrinterConst.PTR_SUE_COVER_OK, ((StatusUpdateEvent) nextEvent()).getStatus());
  }

  @Test
  public void checkHealthReportsThePrinterAndDirectIOIsRefused() throws Exception {
    POSPrinterESCPOS service = open(entry);
    // Health checks need a claimed, enabled device.
    assertRefused(JposConst.JPOS_E_NOTCLAIMED, () -> service.checkHealth(JposConst.JPOS_CH_INTERNAL));
    service.claim(0);
    service.setDeviceEnabled(true);
    service.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Successful", service.getCheckHealthText());
    service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
    assertEquals("External HCheck: Successful", service.getCheckHealthText());
    assertTrue(printedText("External Health Check").contains("External Health Check"));
    assertRefused(JposConst.JPOS_E_ILLEGAL, () -> service.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
    assertRefused(JposConst.JPOS_E_ILLEGAL, () -> service.directIO(0, new int[1], null));

    printer.setState("offline");
    // m_printerStatus is updated from the service's own thread, so this waits up to about two
    // seconds for it to show offline.
    for (int tries = 0; tries < 100 && !service.m_printerStatus.offline; tries++)
      Thread.sleep(20);
    service.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Printer offline", service.getCheckHealthText());
    service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
    // An offline printer makes the external check's print fail; checkHealth catches the failure
    // and puts its message in the health text.
    assertTrue(service.getCheckHealthText(), service.getCheckHealthText().startsWith("External HCheck: This print"));

    // Closing releases the claim and returns the service to closed.
    service.close();
    assertFalse(service.getClaimed());
    assertEquals(JposConst.JPOS_S_CLOSED, service.getState());
  }
}
