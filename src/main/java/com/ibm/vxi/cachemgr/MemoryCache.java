package com.ibm.vxi.cachemgr;

import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.SystemLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the memory cache as an access ordered LinkedHashMap.
 * put and get keep the keys in a List called lru, least recently used (LRU)
 * first, where the removeEldestEntry hook also records the key of the LRU
 * entry; lru determines the order in which entries are LRUed.  It is used
 * by the free method, which compares the allocated memory against the
 * capacity to determine when LRU entries need to be removed from the map.
 */
final class MemoryCache extends LinkedHashMap
  implements Cache {

  /**
   * MemoryCache constructor taking just the capacity of the memory allowed
   * for this cache.
   *
   * @param  capacity which is the maximum memory allowed for this Cache
   */
  MemoryCache( int capacity ) {

    // accessOrder=true, init at 20, growth at 80%
    super( 20, 0.80f, true );

    if ( SystemLogger.isEnabled( 16 ) )
      l.log( 16, "MemoryCache::constructor(" + capacity + ")" );

    // capacity is compared with the summed getSize() of the stored objects. The map is built
    // access ordered, so a lookup moves an entry to the most recently used end.
    this.capacity = capacity;
  }

  /**
   * This method retrieves and returns an CacheObject from the MemoryCache.
   *
   * @param  key - used to uniquely identify the object for get/put
   */
  public final CacheObject get( String key ) throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20525, key );

    // This lookup counts as an access and moves the entry, and its key in lru, to the most
    // recently used end. containsKey and containsValue do not do this.
    CacheObject object = (CacheObject)cache.get( key );
    if ( object != null && lru.remove( key ) ) { lru.add( key ); }

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20525, key );

    return ( object );
  }

  /**
   * This method adds a CacheObject to the MemoryCache.
   *
   * @param object reference to the object cached
   */
  public final synchronized long put( CacheObject object ) throws Exception {

    // Removing the key first keeps a replaced object from being counted twice in allocated. For
    // example, with capacity 1000, allocated 900 and size 300, free(300) evicts recorded keys
    // until allocated is at most 700, and then adds 300. The size is returned even when the object
    // was too large to store.
    int  hashCode  = 0;
    String key = object.getKey();

    if ( SystemLogger.isEnabled( 96 ) ) {
      hashCode  = object.hashCode();
      this.l.log( 32, 20526,
                  new StringBuffer().append( hashCode )
                    .append( ":" ).append( key ).toString() );
    }

    // remove it first, just to make sure that we don't have it already.
    remove( key );

    // determine the amount of memory the object will occupy.
    long size = object.getSize();

    // if it is not too large to add, then RELEASE memory and do so.
    // else it is too large, so drop it... it cannot be put in memory.
    if ( size <= capacity ) {
       // release (LRU) entries if necessary for a successful put.
       free( size ); 

       // now add it (synchronized).
       synchronized( this ) { allocated += size; }

       // now that that space has been freed, cache the stuff, its key at the most recently
       // used end of lru.
       lru.add( key );
       cache.put( key, object );
    }
    else {
       // This is reached only when size > capacity. Nothing is evicted, the object is not stored,
       // and the put is reported at level 2 instead of throwing.
       String msg = " put(" + object.getKey() + ")" +
                    " size="+ size +
                    " capacity=" + capacity +
                    " exceeds memory cache capacity";
       this.l.log( 2, "MemoryCache::" + msg );
    }

    if ( SystemLogger.isEnabled( 96 ) )
      this.l.log( 64, 20526,
                  new StringBuffer().append( hashCode )
                    .append( ":" ).append( key ).toString() );

    // return the object's size.
    return ( object.getSize() );
  }

  /**
   * This method updates a single property of a cached object, if the
   * object is in the memory cache.
   *
   * @param  name - The string uniquely identifies a CacheObject
   * @param propertyName - name of the property being set
   * @param propertyValue - value of the property being set
   */
  public void update( String name, String propertyName, String propertyValue )
                                                       throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20527, name );

    // This goes through get(), so an update also marks the entry as most recently used. A name
    // that is not cached changes nothing.
    CacheObject object = get( name );

    // if the object exists in memory cache, then update it.
    if ( object != null ) { object.setProperty( propertyName, propertyValue ); }

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20527, name );
  }

  /**
   * This method updates several properties (and its values) associated
   * with a cached object.
   *
   * @param  name - The string uniquely identifies a CacheObject
   * @param  properties which are a series of Name:Value pairs associated
   *         with a unique cache object
   */
  public void update( String name, Hashtable properties )
                                           throws Exception {
    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20528, name );

    // A null table changes nothing. Each pair is a separate lookup, and each value must be a
    // String.
    if ( properties != null ) {
      // Apply Hashtable set of properties on a named CacheObject.
      Enumeration keys = properties.keys();
      while ( keys.hasMoreElements() ) {
        String key   = (String)keys.nextElement();
        update( name, key, (String)properties.get( key ) );
      }
    }

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20528, name );
  }

  /**
   * This method tests whether the cache has an object.
   *
   * @param  object - the object being tested for existence
   */
  public final boolean contains( CacheObject object ) throws Exception {

    boolean found = false;
    int hashCode  = 0;
    String name   = null;

    if ( SystemLogger.isEnabled( 96 ) ) {
      name = object.getKey();
      l.log( 32, 20529,
                            new StringBuffer().append( hashCode )
                              .append( ":" ).append( name ).toString() );
    }

    // This scans every value. containsValue does not count as an access, so the LRU order stays as
    // it was.
    found = cache.containsValue( object );

    if ( SystemLogger.isEnabled( 96 ) )
      this.l.log( 64, 20529,
                  new StringBuffer().append( hashCode ).append( ":" )
                  .append( name ).append( ":" )
                  .append( found ).toString() );

    return ( found );
  }

  /**
   * This method tests whether the cache has an object.
   *
   * @param  name - string representing the object being tested for existence
   */
  public final boolean contains( String name ) throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20530, name );

    boolean contains = cache.containsKey( name );

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20530, name );

    return ( contains );
  }

  /**
   * This method retrieves and removes the CacheObject from the MemoryCache.
   *
   * @param  object - wrapper class reference to object data being removed
   */
  public final void remove( CacheObject object ) throws Exception {
    remove( object.getKey() );
  }

  /**
   * This method retrieves and removes the CacheObject from the MemoryCache.
   *
   * @param  key - used to uniquely identify the object being removed
   */
  public final void remove( String key ) throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20531, key );

    // cache.remove calls the map's remove(Object), not this overload. lru and allocated change
    // only when the key was present, so an absent key leaves both untouched.
    CacheObject obj = (CacheObject)cache.remove( key );

    if ( obj != null ) {
      lru.remove( key );
      synchronized( this ) { allocated -= obj.getSize(); }
    }
 
    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20531, key );
  }

  /**
   * This method returns the maximum size allowed by this cache.
   */
  public final long capacity() { return capacity; }

  /**
   * This method returns the currently allocated size assigned in this cache.
   */
  public final long allocated() {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20532 );

    long amt = 0L;
    // This read takes the same lock as the updates in put and remove.
    synchronized( this ) { amt = allocated; }

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20532 );

    return ( amt );
  }

  /**
   * This method opens the MemoryCache.
   */
  public final void open() throws Exception {

    // open() must run before get, put, contains, update, remove or free, because cache and lru are
    // null until then. cache wraps this LinkedHashMap itself.
    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20533 );

    // create the Cache (this map, synchronized) for storage...
    cache = Collections.synchronizedMap( this );

    // create a list for Lru'ed entries...
    lru = Collections.synchronizedList( new ArrayList() );

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20533 );
  }

  /**
   * This method closes and frees-up the resources within the MemoryCache.
   */
  public final void close() throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20534 );

    cache.clear();
    lru.clear();

    cache = null;
    lru   = null;

    // Both totals are reset, and open() does not set capacity again.
    allocated = 0;
    capacity  = 0;

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20534 );
  }

  /**
   * This method makes certain that there is enough memory to place
   * the requested number of bytes into the memory cache.  Starting with
   * the Least Recently Used (LRU) entries, free-up each to make space for
   * this object (i.e., ensure that allocated+bytes does not exceed capacity).
   *
   * @param  bytes required to be freed to put
   */
  final void free( long bytes ) throws Exception {

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 32, 20535, String.valueOf( bytes ) );

    // Each pass evicts the first recorded key. remove(name) also takes that key out of lru, so the
    // list shrinks on every turn. lru holds every cached key, so it runs empty only when the cache
    // is empty.
    while ( ( allocated + bytes ) > capacity ) {

      if ( lru.size() > 0 ) {
        String name = (String)lru.get( 0 );
        if ( name != null ) { remove( name ); }
      }
      else
        break;
    }

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20535, 
             String.valueOf( bytes ) );
  }

  /**
   * This method is invoked by the map after an entry was added.  It records
   * the key of the eldest entry in the LRU list and never lets the map
   * remove the entry by itself.
   *
   * @param  eldest which is the LRUed entry at the beginning of the
   *         list
   */
  protected final boolean removeEldestEntry( Map.Entry eldest ) {

    // LinkedHashMap calls this after each put that adds a new key. eldest is the least recently
    // accessed entry.
    int hashCode = 0;
    // The key is read from the value. put stores each object under its own getKey(), so both
    // agree. put records every key before it is cached, so the eldest is already in lru, and a
    // key is recorded only once, so lru holds no duplicates.
    String key = ((CacheObject)eldest.getValue()).getKey();

    if ( SystemLogger.isEnabled( 96 ) ) {
      hashCode = eldest.getValue().hashCode();
      l.log( 32, 20536,
             new StringBuffer().append( hashCode )
             .append( ":" ).append( key ).toString() );
    }

    // removeEldestEntry always returns false; entries are removed
    // through the LRU list instead.
    // If the entry is not found in the LRU, add it.
    if ( !lru.contains( key ) )
       lru.add( key );

    if ( SystemLogger.isEnabled( 96 ) )
      l.log( 64, 20536,
             new StringBuffer().append( hashCode )
             .append( ":" ).append( key ).toString() );

    // Returning false stops the map from dropping entries on its own. Such drops would bypass
    // remove(String) and leave allocated and lru out of step.
    return ( false );
  }

  // maximum and currently allocated memory of this cache.
  long capacity  = 0;
  /**
   * This is the sum of getSize() over the stored objects, kept by put and remove. It is written
   * under this object's lock.
   */
  long allocated = 0;

  /**
   * cache wraps this map and is set in open(). lru lists the recorded keys least recently used
   * first and is the eviction order used by free().
   */
  Map cache = null;
  List lru  = null;

  // This is our local logger.
  static Logger l = SystemLogger.getLogger();

}
