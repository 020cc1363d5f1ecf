/*
 * Tests that the memory cache makes room by evicting the entries used least recently, counting
 * only the data size of each entry.
 */
package com.ibm.vxi.cachemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryCacheTest {

  static CacheEntry entry( String key, int size ) throws Exception {
    return new CacheEntry( key, new byte[size], 1, null, 0L );
  }

  @Test
  public void evictsTheRecordedLeastRecentlyUsedEntries() throws Exception {
    MemoryCache cache = new MemoryCache( 100 );
    cache.open();
    // Three 40-byte entries make 120, which passes the capacity of 100, so the oldest entry, a, is
    // evicted and 80 bytes remain.
    cache.put( entry( "a", 40 ) );
    cache.put( entry( "b", 40 ) );
    cache.put( entry( "c", 40 ) );
    assertFalse( cache.contains( "a" ) );
    assertTrue( cache.contains( "b" ) && cache.contains( "c" ) );
    assertEquals( 80, cache.allocated() );

    // An object larger than the whole capacity is not stored, evicts nothing, and put returns its
    // size, 101.
    assertEquals( 101, cache.put( entry( "big", 101 ) ) );
    assertFalse( cache.contains( "big" ) );
    assertEquals( 80, cache.allocated() );
  }

  @Test
  public void evictsByLastUseUntilTheObjectFits() throws Exception {
    MemoryCache cache = new MemoryCache( 100 );
    cache.open();
    cache.put( entry( "a", 30 ) );
    cache.put( entry( "b", 30 ) );
    cache.put( entry( "c", 30 ) );
    // Reading a makes it the most recently used, so d (50 bytes) evicts b and then c: 140 goes to
    // 110 and then to 80.
    cache.get( "a" );
    cache.put( entry( "d", 50 ) );
    assertTrue( cache.contains( "a" ) && cache.contains( "d" ) );
    assertFalse( cache.contains( "b" ) || cache.contains( "c" ) );
    assertEquals( 80, cache.allocated() );
  }
}
