/*
 * Pairs a byte-array output stream field with methods to write raw bytes and to save them.
 */
package com.ixdenia.timetrainer.app.utils;

import java.io.ByteArrayOutputStream;

public class DataLogger
{


  ByteArrayOutputStream bos;


  public DataLogger() {


  }

  public void write(byte[] data) {
  }

  public void save() {
  }
}
