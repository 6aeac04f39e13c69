/*
 * Stand-in for the receipt printer. It listens on a Unix-domain socket path, one connection at a
 * time, appends every byte it receives less the DLE EOT n requests to an output file, answers each
 * DLE EOT n with one status byte, and sends the connected port a 4-byte ASB block on every state
 * change. State changes come as lines on standard input or from setState. Like a real printer, it
 * reports itself offline while its cover is open or its paper is out.
 */
package com.quademex.stubs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStandIn implements Closeable {
  private static final byte[] DLE_EOT = {0x10, 0x04};
  private static final int PAPER_OK = 0, PAPER_NEAR_END = 1, PAPER_EMPTY = 2;

  private final Path socketPath;
  private final ServerSocketChannel server;
  private final OutputStream output;
  private SocketChannel client;
  private boolean offline;
  private boolean coverOpen;
  private int paper = PAPER_OK;

  public PrinterStandIn(Path socketPath, Path outputFile) throws IOException {
    this.socketPath = socketPath;
    Files.deleteIfExists(socketPath);
    output = new BufferedOutputStream(new FileOutputStream(outputFile.toFile(), true));
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(socketPath));
    Thread thread = new Thread(this::serve, "printer stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.out.println("usage: java -cp stubs.jar com.quademex.stubs.PrinterStandIn socketPath outputFile");
      return;
    }
    PrinterStandIn printer = new PrinterStandIn(Path.of(args[0]), Path.of(args[1]));
    System.out.println("Printer stand-in listening on " + args[0] + ", writing to " + args[1]);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (!printer.setState(line.trim()))
        System.out.println("States: offline, online, cover open, cover closed, paper near, paper empty, paper ok");
    }
    printer.close();
  }

  /** Applies a state change and sends the ASB block; false for a change it does not know. */
  public synchronized boolean setState(String change) {
    switch (change) {
      case "offline": offline = true; break;
      case "online": offline = false; break;
      case "cover open": coverOpen = true; break;
      case "cover closed": coverOpen = false; break;
      case "paper near": paper = PAPER_NEAR_END; break;
      case "paper empty": paper = PAPER_EMPTY; break;
      case "paper ok": paper = PAPER_OK; break;
      default: return false;
    }
    int paperBits = paper == PAPER_NEAR_END ? 0x03 : paper == PAPER_EMPTY ? 0x0C : 0;
    send((isOffline() ? 0x08 : 0) | (coverOpen ? 0x20 : 0) | 0x10, 0, paperBits, 0);
    return true;
  }

  private boolean isOffline() {
    return offline || coverOpen || paper == PAPER_EMPTY;
  }

  private synchronized int statusByte(int n) {
    switch (n) {
      case 1: return isOffline() ? 0x1E : 0x16;
      case 2: return coverOpen ? 0x16 : 0x12;
      case 4: return 0x12 | (paper == PAPER_NEAR_END ? 0x0C : paper == PAPER_EMPTY ? 0x60 : 0);
      default: return 0x12;
    }
  }

  private synchronized void send(int... bytes) {
    if (client == null)
      return;
    ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
    for (int value : bytes)
      buffer.put((byte) value);
    try {
      client.write(buffer.flip());
    } catch (IOException e) {
      // the port has gone; the next connection gets the following changes
    }
  }

  private void serve() {
    while (server.isOpen()) {
      try (SocketChannel channel = server.accept()) {
        synchronized (this) {
          client = channel;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int held = 0; // bytes of a DLE EOT request seen so far
        while (channel.read(buffer) > 0) {
          buffer.flip();
          while (buffer.hasRemaining()) {
            byte b = buffer.get();
            if (held == 2 && b >= 1 && b <= 4) {
              send(statusByte(b));
              held = 0;
            } else if ((held == 0 && b == 0x10) || (held == 1 && b == 0x04)) {
              held++;
            } else {
              output.write(DLE_EOT, 0, held);
              held = b == 0x10 ? 1 : 0;
              if (held == 0)
                output.write(b);
            }
          }
          output.flush();
          buffer.clear();
        }
      } catch (IOException e) {
        // the connection ended, or the stand-in was closed
      }
      synchronized (this) {
        client = null;
      }
    }
  }

  public void close() throws IOException {
    server.close();
    synchronized (this) {
      if (client != null)
        client.close();
    }
    output.close();
    Files.deleteIfExists(socketPath);
  }
}
