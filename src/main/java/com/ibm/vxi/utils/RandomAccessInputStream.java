package com.ibm.vxi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream that reads a <code>RandomAccessFile</code> from its
 * current file pointer, which each read advances.
 */
public class RandomAccessInputStream extends InputStream {

  private RandomAccessFile file;

  /**
   * Creates a stream that reads the file.
   * @param file the file to read
   */
  public RandomAccessInputStream(RandomAccessFile file) {
    this.file = file;
  }

  /** {@inheritDoc} */
  public int read() throws IOException {
    return file.read();
  }

  /** {@inheritDoc} */
  public int read(byte[] b, int off, int len) throws IOException {
    return file.read(b, off, len);
  }
}
