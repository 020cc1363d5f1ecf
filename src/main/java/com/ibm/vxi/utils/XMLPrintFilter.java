package com.ibm.vxi.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An input stream filter that passes the bytes of an XML document on
 * unchanged and, at the end of the stream, writes the XML that went
 * through it to the log at level 128.
 */
public class XMLPrintFilter extends FilterInputStream {

  // the encoding pseudo-attribute of an XML declaration.
  private static final Pattern DECLARATION =
    Pattern.compile("^<\\?xml\\s[^>]*?encoding\\s*=\\s*([\"'])(.*?)\\1");

  // copy of the bytes read, logged at the end of the stream.
  private ByteArrayOutputStream copy = new ByteArrayOutputStream();

  /**
   * Creates the filter around a document.
   * @param in the stream of the document
   */
  public XMLPrintFilter(InputStream in) {
    super(in);
  }

  /** {@inheritDoc} */
  public int read() throws IOException {
    int b = in.read();
    if (b == -1)
      print();
    else
      copy.write(b);
    return b;
  }

  /** {@inheritDoc} */
  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n == -1)
      print();
    else
      copy.write(b, off, n);
    return n;
  }

  // logs the bytes read so far, decoded in the encoding that they give.
  private void print() {
    byte[] xml = copy.toByteArray();
    copy.reset();
    if (xml.length == 0)
      return;
    String text;
    try {
      text = new String(xml, computeEncoding(xml));
    } catch (UnsupportedEncodingException e) {
      text = new String(xml);
    }
    SystemLogger.getLogger().log(128, "\n" + text);
  }

  /**
   * Returns the encoding that the first bytes of a document give: the
   * encoding of its byte-order mark, else the <code>encoding</code> of its
   * XML declaration exactly as written, else "UTF-8".
   *
   * @param head the first bytes of the document
   * @return the name of the encoding
   */
  public static String computeEncoding(byte[] head) {
    if (head.length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb
        && (head[2] & 0xff) == 0xbf)
      return "UTF-8";
    if (head.length >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff)
      return "UTF-16BE";
    if (head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe)
      return "UTF-16LE";

    Matcher m = DECLARATION.matcher(new String(head, StandardCharsets.ISO_8859_1));
    return m.find() ? m.group(2) : "UTF-8";
  }
}
