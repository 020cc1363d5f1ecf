package com.ibm.vxi.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that writes a <code>RandomAccessFile</code> at its
 * current file pointer, which each write advances.
 */
public class RandomAccessOutputStream extends OutputStream {

  private RandomAccessFile file;

  /**
   * Creates a stream that writes the file.
   * @param file the file to write
   */
  public RandomAccessOutputStream(RandomAccessFile file) {
    this.file = file;
  }

  /** {@inheritDoc} */
  public void write(int b) throws IOException {
    file.write(b);
  }

  /** {@inheritDoc} */
  public void write(byte[] b, int off, int len) throws IOException {
    file.write(b, off, len);
  }
}
