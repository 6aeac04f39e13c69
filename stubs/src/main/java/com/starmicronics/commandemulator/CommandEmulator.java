/*
 * Stand-in for the CommandEmulator that converts ESC/POS output for another printer. It reads the
 * configuration it is given, so a configuration file that cannot be read fails as it would, and
 * passes the output through unchanged.
 */
package com.starmicronics.commandemulator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class CommandEmulator {
  private final byte[] configuration;

  /** Reads the configuration from the file at the given path. */
  public CommandEmulator(String configurationFile) throws IOException {
    configuration = Files.readAllBytes(Path.of(configurationFile));
  }

  /** Takes a configuration of the given type as bytes. */
  public CommandEmulator(String configurationType, byte[] configuration) {
    this.configuration = configuration;
  }

  /** Returns the first length bytes of data. */
  public byte[] emulate(byte[] data, int length) {
    return Arrays.copyOf(data, length);
  }
}
