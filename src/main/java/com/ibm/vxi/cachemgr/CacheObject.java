package com.ibm.vxi.cachemgr;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An entry of a <code>Cache</code>: its data, the flavor of the data, an
 * expiration and named string properties.
 *
 * @see Cache
 */
interface CacheObject {

  /** Returns the key that the entry is stored under. */
  String getKey();

  /** Returns the data of the entry. */
  Object getData();

  /** Returns 1 for <code>byte[]</code> data, 0 for a Serializable object. */
  int getDataFlavor();

  /** Returns the bytes that the data takes: the array's length, or its serialized length. */
  long getSize() throws IOException;

  /** Returns the expiration time of the entry. */
  long getExpiration();

  /** Sets the expiration time of the entry. */
  void setExpiration( long expiration );

  /** Returns a property of the entry, or null. */
  String getProperty( String name );

  /** Sets a property of the entry. */
  void setProperty( String name, String value );

  /** Returns the properties of the entry, name to value. */
  Hashtable getProperties();
}
