package com.ibm.vxi.cachemgr;

/**
 * Thrown when a cache cannot do what is asked of it.
 */
public class CacheException extends Exception {

  static final long serialVersionUID = 2000L;

  /**
   * @param message the description of the failure
   */
  public CacheException( String message ) {
    super( message );
  }

  /**
   * @param message the description of the failure
   * @param cause the exception that caused it
   */
  public CacheException( String message, Throwable cause ) {
    super( message, cause );
  }
}
