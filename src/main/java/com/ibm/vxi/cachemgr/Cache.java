package com.ibm.vxi.cachemgr;

import java.util.Hashtable;

/**
 * The interface of a cache of <code>CacheObject</code>s, each stored
 * under its key.  A cache is opened before it is used and closed after.
 *
 * @see CacheObject
 */
interface Cache {

  /** Returns the object stored under key, or null. */
  CacheObject get( String key ) throws Exception;

  /** Stores an object under its key, replacing one there; returns its size. */
  long put( CacheObject object ) throws Exception;

  /** Sets one property of the object stored under key. */
  void update( String key, String name, String value ) throws Exception;

  /** Sets several properties of the object stored under key. */
  void update( String key, Hashtable properties ) throws Exception;

  /** Tells whether the cache holds the object. */
  boolean contains( CacheObject object ) throws Exception;

  /** Tells whether the cache holds an object under key. */
  boolean contains( String key ) throws Exception;

  /** Removes the object. */
  void remove( CacheObject object ) throws Exception;

  /** Removes the object stored under key. */
  void remove( String key ) throws Exception;

  /** Returns the most bytes that the cache holds. */
  long capacity();

  /** Returns the bytes that the cache holds now. */
  long allocated() throws Exception;

  /** Opens the cache. */
  void open() throws Exception;

  /** Closes the cache. */
  void close() throws Exception;
}
