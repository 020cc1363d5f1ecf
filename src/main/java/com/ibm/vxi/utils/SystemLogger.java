package com.ibm.vxi.utils;

/**
 * The logger of the interpreter, which writes the enabled levels to
 * standard error.  The levels are bits: 1 error, 2 warning, 4 information,
 * 8 parse start and end, 16 construction, 32 method entry, 64 method exit
 * and 128 the XML of each parsed document.  The enabled bits are read once
 * from the system property <code>vxi.log</code>; the default 3 enables
 * errors and warnings.
 */
public final class SystemLogger implements Logger {

  /** The enabled level bits. */
  private static final int levels = Integer.getInteger("vxi.log", 3).intValue();

  /** The one logger of the process. */
  private static final SystemLogger logger = new SystemLogger();

  private SystemLogger() {
  }

  /**
   * Returns the logger of the process.
   * @return the logger
   */
  public static Logger getLogger() {
    return logger;
  }

  /**
   * Tells whether any of the given level bits is enabled, so that 96 is
   * enabled when either method entry or method exit is.
   * @param level one or more level bits
   * @return true when a message at that level is written
   */
  public static boolean isEnabled(int level) {
    return (levels & level) != 0;
  }

  /** {@inheritDoc} */
  public void log(int level, int msgId) {
    write(level, String.valueOf(msgId), null);
  }

  /** {@inheritDoc} */
  public void log(int level, int msgId, String text) {
    write(level, msgId + " " + text, null);
  }

  /** {@inheritDoc} */
  public void log(int level, int msgId, Throwable t) {
    write(level, String.valueOf(msgId), t);
  }

  /** {@inheritDoc} */
  public void log(int level, String text) {
    write(level, text, null);
  }

  /** {@inheritDoc} */
  public void log(int level, String text, Throwable t) {
    write(level, text, t);
  }

  // writes one message, and the stack trace of t if given, when level is enabled.
  private static void write(int level, String text, Throwable t) {
    if (!isEnabled(level))
      return;
    synchronized (System.err) {
      System.err.println("[" + level + "] " + text);
      if (t != null)
        t.printStackTrace(System.err);
    }
  }
}
