/*
 * Prints a fixed version banner for the package.
 */
package com.quademex.ioconnection;

public final class Version {
  public static void main(String[] args) {
    System.out.println("com.quademex.ioconnection - version 1.3.1.0");
  }
}
