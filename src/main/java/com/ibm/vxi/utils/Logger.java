package com.ibm.vxi.utils;

/**
 * The logging interface of the interpreter.  A level is one of the bits
 * that {@link SystemLogger#isEnabled(int)} tests; a message number is
 * written as the number, with the text or exception given beside it.
 */
public interface Logger {

  /**
   * Logs a message number.
   * @param level the level bit of the message
   * @param msgId the message number
   */
  void log(int level, int msgId);

  /**
   * Logs a message number with a text beside it.
   * @param level the level bit of the message
   * @param msgId the message number
   * @param text the text written beside the number
   */
  void log(int level, int msgId, String text);

  /**
   * Logs a message number with an exception beside it.
   * @param level the level bit of the message
   * @param msgId the message number
   * @param t the exception written beside the number
   */
  void log(int level, int msgId, Throwable t);

  /**
   * Logs a text.
   * @param level the level bit of the message
   * @param text the text written
   */
  void log(int level, String text);

  /**
   * Logs a text with an exception.
   * @param level the level bit of the message
   * @param text the text written
   * @param t the exception written after the text
   */
  void log(int level, String text, Throwable t);
}
