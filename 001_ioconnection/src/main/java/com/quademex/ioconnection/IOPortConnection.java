/*
 * Wraps a native handle to a printer-style port in a shared Java object that counts its users. The
 * static initializer loads the native libraries, trying several locations for each one. Only if
 * every library loads does it register a shutdown hook and set the flag that getPort checks.
 * getPort reuses an open connection with the same name and settings, or opens a new native port
 * and records it in s_ports; releasePort decrements the count and closes the handle at zero. Every
 * I/O method refuses to run once closeNative has zeroed the handle.
 */
package com.quademex.ioconnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

public class IOPortConnection {
  static {
    // Counts libraries that loaded; it is compared with the array length to decide whether class
    // services are ready.
    int libsLoaded = 0;
    String[] libsToLoad = {"IOPortConnection", "IOConnectionJ"};
    // On Linux and Mac OS X a third library is added; other systems load only the first two.
    if (System.getProperty("os.name").equals("Linux") ||
        System.getProperty("os.name").equals("Mac OS X")) {
      libsToLoad = new String[] {"IOPortConnection", "IOConnectionJ",
          "j2usb"};
    }

    // Each library is tried four ways in order: the smj.dllpath directory, the directory of the
    // jar (or the current directory), the standard library path, then a copy extracted to a temp
    // file; the first success moves on to the next library.
    for (int counter=0; counter < libsToLoad.length; counter++) {
      String libName = libsToLoad[counter];
      String sysName = mapLibraryName(libName);

      try {
        // If smj.dllpath is unset, the concatenation yields "null/..." and the load fails, so the
        // next strategy runs.
        Runtime.getRuntime().load(System.getProperty("smj.dllpath") +
            "/" + sysName);
        libsLoaded++;
        continue;
      } catch(Throwable tre) { ; }

      try {
        // look for library in the directory containing our jar, or the current directory
        File ioConnectionJar = null;

        // For example com.quademex.ioconnection.IOPortConnection becomes
        // com/quademex/ioconnection/IOPortConnection.class, so the class loader reports where this
        // class file came from.
        String clPath = (IOPortConnection.class.getName().replace('.', '/')) + ".class";
        URL clUrl;
        clUrl = IOPortConnection.class.getClassLoader().getResource(clPath);
        String clStr = clUrl.getFile();

        if (clUrl.getProtocol().equals("jar")) {
          // A jar URL's file part looks like "file:/dir/x.jar!/com/.../IOPortConnection.class";
          // the text before the last "!" is the jar's own URI.
          int bangPos = clStr.lastIndexOf("!");
          if (bangPos == -1) throw new Error("Couldn't get path of jar file");
          String jarPath = clStr.substring(0, bangPos);
          URI jarURI = new URI(jarPath);
          ioConnectionJar = new File(jarURI);
        }

        File myDir;

        // When the class was not loaded from a jar, the current working directory is used, not the
        // class directory.
        if (ioConnectionJar == null) {
          myDir = new File(".");
        } else {
          myDir = ioConnectionJar.getParentFile();
        }

        Runtime.getRuntime().load(myDir.getAbsolutePath() + "/" + sysName);
        libsLoaded++;
        continue;
      } catch(Throwable tre) { ; }

      try {
        // try mapping with System.mapLibraryName()
        System.loadLibrary(libName);
        libsLoaded++;
        continue;
      } catch (Throwable tre) { ; }

      // try extracting library to tempdir, then loading it from there
      try {
        String installedPath = installNativeLibrary(sysName);

        Runtime.getRuntime().load(installedPath);
        libsLoaded++;
        continue;
      } catch (Throwable tre) {  ; }

      // Reached only when all four strategies failed; later libraries are not attempted, so
      // libsLoaded stays below the array length and the port services stay disabled.
      break;
    }

    // Set up the cleanup routine
    if (libsLoaded == libsToLoad.length) {
      try {
        // The hook closes every native handle still listed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
          public void run() {
            cleanupAllOpenPorts();
          }
        });

        // Set only after all libraries loaded and the hook was registered; getPort throws while it
        // is false.
        s_classServicesReadied = true;
      } catch (Throwable tre) {  }
    }
  }

  /** Returns an IOPortConnection for the given port name & settings. If this port has already
   * been opened with the given port settings then just return the previous IOPortConnection.
   * @param name Local machine port name. Example "USB:0" or "\\.\comxx"
   * @param settings Port settings string used to configure port parameters. Example:
   * "Baud:9600 Parity:None Data Bits:8 Stop Bits:1 No flow control" */
  public static synchronized IOPortConnection getPort(String name, String settings, int
      ioTimeoutMillis) throws IOPortConnectionException {
    // Static synchronized, so the lookup and the add to s_ports cannot interleave with releasePort
    // or another getPort.
    if (!s_classServicesReadied)
      throw new IOPortConnectionException("The required native libraries " +
          " & class services are not available.");

    for (int counter=0; counter < s_ports.size(); counter++) {
      IOPortConnection ioConn = (IOPortConnection)s_ports.get(counter);

      // Names match exactly; the same name with a different settings string is rejected rather
      // than reopened.
      if (ioConn.m_portName.equals(name)) {
        if (ioConn.m_portSettings.equals(settings)) {
          // The count changes under the instance lock, the same lock releasePort holds while it
          // decrements.
          synchronized (ioConn) {
            ioConn.m_usageCount++;
          }

          return ioConn;
        }
        else
          throw new IOPortConnectionException("This port is already opened and is configured with different settings.");
      }
    }

    // The constructor throws if the native open fails, so nothing is added to the list in that
    // case.
    IOPortConnection ioConn = new IOPortConnection(name, settings, ioTimeoutMillis);
    s_ports.add(ioConn);

    return ioConn;
  }

  /** Releases an IOPortConnection obtained from a previous call to getPort().  Call this
   * function rather than releasing the IOPortConnection back to the GC directly. */
  public static synchronized void releasePort(IOPortConnection ioConn) {
    // Matches by identity, not equals; a connection that is not in the list, or null, is ignored.
    for (int counter=0; counter < s_ports.size(); counter++) {
      IOPortConnection lookupIOConn = (IOPortConnection)s_ports.get(counter);

      if (lookupIOConn == ioConn)
        synchronized (lookupIOConn) {
          // The handle is closed and the entry removed only for the last holder; two getPort calls
          // with the same name and settings need two releasePort calls.
          if (--(lookupIOConn.m_usageCount) == 0)
          {
            ioConn.closeNative();
            s_ports.remove(ioConn);
          }

          break;
        }
    }
  }

  /** Returns the name of this port specified when getPort() was called. */
  public synchronized String getPortName() {
    return m_portName;
  }

  /** Returns the settings of this port specified when getPort() was called. */
  public synchronized String getPortSettings() {
    return m_portSettings;
  }

  private final String m_portName;
  private final String m_portSettings;
  /**
   * Handle returned by nativeOpenPort; zero means never opened or already closed, which every I/O
   * method checks.
   */
  private long m_nativePort;
  /**
   * Number of outstanding getPort results for this instance, starting at 1 from the constructor.
   */
  private int m_usageCount;
  private static boolean s_classServicesReadied;
  /**
   * Registry of open connections, guarded by the class lock that the static synchronized methods
   * take.
   */
  private static final Vector s_ports = new Vector();

  /**
   * Writes count bytes from buf starting at offset and returns the count the native layer reports,
   * which may be less than count, so callers compare it. A zero native result becomes an
   * exception.
   */
  public synchronized int writePort(byte[] buf, int offset, int count) throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    // The one-element array lets native code pass back the byte count while its int result signals
    // success.
    int[] bytesWritten = new int[1];
    if (nativeWritePort(m_nativePort, buf, offset, count, bytesWritten) == 0)
      throw new IOPortConnectionException("The native writePort function failed.");

    return bytesWritten[0];
  }

  /** Attempts to read "count" bytes starting at buf[offset].  Returns the actual number of bytes
   * read. */
  public synchronized int readPort(byte[] buf, int offset, int count) throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    int[] bytesRead = new int[1];
    if (nativeReadPort(m_nativePort, buf, offset, count, bytesRead) == 0)
      throw new IOPortConnectionException("The native readPort function failed.");

    return bytesRead[0];
  }

  /** Returns the current printer status. */
  public synchronized J2PrinterStatus retreiveStatus() throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    // Filled in place by the native call.
    J2PrinterStatus printerStatus = new J2PrinterStatus();

    if (nativeGetParsedStatus(m_nativePort, printerStatus) == 0)
      throw new IOPortConnectionException("The native retreiveStatus function failed.");

    return printerStatus;
  }

  /** Initiates a checked IO "block", to be closed with endCheckedBlock.
   * @return The current printer status. */
  public synchronized J2PrinterStatus beginCheckedBlock() throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    J2PrinterStatus printerStatus = new J2PrinterStatus();

    if (nativeBeginCheckedBlock(m_nativePort, printerStatus) == 0)
      throw new IOPortConnectionException("The native beginCheckedBlock function failed.");

    return printerStatus;
  }

  /** Closes a checked IO "block" opened with a call to beginCheckedBlock and returns the printer
   * status. */
  public synchronized J2PrinterStatus endCheckedBlock() throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    J2PrinterStatus printerStatus = new J2PrinterStatus();

    if (nativeEndCheckedBlock(m_nativePort, printerStatus) == 0)
      throw new IOPortConnectionException("The native endCheckedBlock function failed.");

    return printerStatus;
  }

  /**
   * Same closed-handle check as the other I/O methods; a zero native result becomes an exception.
   */
  public synchronized void resetDevice() throws IOPortConnectionException {
    if (m_nativePort == 0)
      throw new IOPortConnectionException("This port has been closed.");

    if (nativeResetDevice(m_nativePort) == 0)
      throw new IOPortConnectionException("The native resetDevice function failed.");
  }

  /**
   * Runs from the shutdown hook; it closes every listed handle without touching usage counts or
   * removing entries, so those instances reject later calls.
   */
  private static synchronized void cleanupAllOpenPorts() {
    for (int counter=0; counter < s_ports.size(); counter++) {
      IOPortConnection lookupIOConn = (IOPortConnection)s_ports.get(counter);

      synchronized (lookupIOConn) {
        lookupIOConn.closeNative();
      }
    }
  }

  /**
   * Private, so instances come only from getPort; ioTimeoutMillis goes to the native open and is
   * not stored.
   */
  private IOPortConnection(String name, String settings, int ioTimeoutMillis) throws IOPortConnectionException {
    m_portName = name;
    m_portSettings = settings;

    // open the native port, save it
    m_nativePort = nativeOpenPort(m_portName, m_portSettings, ioTimeoutMillis);
    // Uses the two-argument exception with false, so getIsPortInUseFailure reports false for this
    // failure.
    if (m_nativePort == 0)
      throw new IOPortConnectionException(false, "The native OpenPort function failed.");

    m_usageCount = 1;
  }

  /**
   * Closes the handle if a connection is collected without being released; closeNative does
   * nothing for an already-zero handle.
   */
  protected void finalize() throws Throwable {
    closeNative();
    super.finalize();
  }

  /**
   * Zeroing after the close makes a second call a no-op and marks the instance closed for the I/O
   * methods.
   */
  private void closeNative() {
    if (m_nativePort != 0) {
      nativeClosePort(m_nativePort);
      m_nativePort = 0;
    }
  }

  /**
   * Compares the native library extracted to the temp directory with the one bundled in the jar.
   */
  private static final boolean isInstalledLibraryBinarySame(String sysName) {
    InputStream fis = null;
    InputStream jis = null;
    try {
      fis = new FileInputStream(new File(
              System.getProperty("java.io.tmpdir") + "/" + sysName));

      byte[] fisBuf = new byte[10240];

      jis = IOPortConnection.class.getClassLoader().getResource(
              "com/quademex/ioconnection/natives/" + sysName).openStream();
      byte[] jisBuf = new byte[10240];

      // Reads the temp file in chunks of up to 10240 bytes; for each chunk it reads the same
      // number of bytes from the bundled resource, possibly over several shorter reads, and
      // compares them byte by byte.
      while (true) {
        int fisActualCount = 0;
        fisActualCount = fis.read(fisBuf);
        if (fisActualCount <= 0)
          break;

        int totalFisCount = 0;
        int lastJisCount = 0;

        do {
          lastJisCount = jis.read(jisBuf, 0, fisActualCount);
          if (lastJisCount <= 0)
            return false;

          for (int counter = 0; counter < lastJisCount; counter++) {
            if (fisBuf[totalFisCount + counter] != jisBuf[counter])
              return false;
          }

          totalFisCount += lastJisCount;
          fisActualCount -= lastJisCount;
        } while (fisActualCount > 0);
      }

      // Bytes left in the bundled copy after the file ends mean the lengths differ.
      if (jis.read(jisBuf) > 0)
        return false;

      return true;  // if we're here, all bytes must've matched
    } catch (Exception e) {
      // Any exception, such as a missing file or resource, counts as not the same.
      return false;
    } finally {
      try { if (fis != null) fis.close(); } catch (Exception e) {  ; }
      try { if (jis != null) jis.close(); } catch (Exception e) {  ; }
    }
  }

  private static final String installNativeLibrary(String sysName) throws Exception {
    InputStream jis = null;
    OutputStream fos = null;

    try {
      // Copies the library bundled under the natives resource path into a fresh temp file and
      // returns its absolute path.
      jis = IOPortConnection.class.getClassLoader().getResource(
              "com/quademex/ioconnection/natives/" + sysName).openStream();

      // For example "libIOConnectionJ.so" gives prefix "libIOConnectionJ_" and suffix ".so";
      // createTempFile puts a unique part between them, keeping the extension. With no dot the
      // suffix is null and createTempFile uses ".tmp".
      int dotPos = sysName.lastIndexOf('.');
      String prefix = (dotPos > 0 ? sysName.substring(0, dotPos) : sysName) + "_";
      String suffix = dotPos > 0 ? sysName.substring(dotPos) : null;
      File installedLibFile = File.createTempFile(prefix, suffix);
      // The extracted copy is deleted when the JVM exits normally.
      installedLibFile.deleteOnExit();
      String fullPath = installedLibFile.getAbsolutePath();

      fos = new FileOutputStream(installedLibFile);
      byte[] buf = new byte[10240];
      int actualCount = 0;

      while ((actualCount = jis.read(buf)) > 0) {
        fos.write(buf, 0, actualCount);
      }

      return fullPath;
    } finally {
      // Streams are closed whether the copy succeeds or throws; an exception still reaches the
      // static loader, which then gives up on that library.
      if (jis != null)
        jis.close();
      if (fos != null)
        fos.close();
    }
  }

  /**
   * Maps a library name to its platform file name, using the "lib*.dylib" form on Mac OS X.
   */
  private static final String mapLibraryName(String libName) {
    // On Mac OS X this gives lib<name>.dylib, e.g. libj2usb.dylib; elsewhere System.mapLibraryName
    // gives the platform form, such as libIOConnectionJ.so on Linux or IOConnectionJ.dll on
    // Windows.
    if (System.getProperty("os.name").equals("Mac OS X"))
      return "lib" + libName + ".dylib";

    return System.mapLibraryName(libName);
  }

  /**
   * nativeOpenPort returns the handle or zero; the int results of the other calls are checked by
   * the callers, where zero means failure.
   */
  private static final native long nativeOpenPort(String name, String settings, int ioTimeoutMillis);
  private static final native int nativeClosePort(long nativePort);
  private static final native int nativeReadPort(long nativePort, byte[] buf, int offset, int count, int[] bytesRead);
  private static final native int nativeWritePort(long nativePort, byte[] buf, int offset, int count, int[] bytesWritten);
  private static final native int nativeGetParsedStatus(long nativePort, J2PrinterStatus status);
  private static final native int nativeBeginCheckedBlock(long nativePort, J2PrinterStatus initialStatus);
  private static final native int nativeEndCheckedBlock(long nativePort, J2PrinterStatus finalStatus);
  private static final native int nativeResetDevice(long nativePort);
}
