/*
 * Tests the file cache on its own: storing raw bytes and objects with their properties, updating
 * properties, keeping the allocated size across a reopen, splitting long keys into directories,
 * escaping keys, and the background purge. The cache runs as a thread, so some tests poll its
 * state, or poll its allocated size with a bound on time, before they assert. Every entry costs
 * its data plus 24 bytes, so allocated sizes such as 124 and 150 follow from the data sizes.
 */
package com.ibm.vxi.cachemgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.vxi.dom.DOMParser;
import com.ibm.vxi.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  FileCache cache;

  /**
   * Keeps the opened cache in a field so that the After method closes it even when an assertion
   * fails.
   */
  FileCache open( long capacity, int threshold, int segment ) throws Exception {
    cache = new FileCache( dir.getRoot().getPath(), capacity, threshold, segment );
    cache.open();
    return cache;
  }

  @After
  public void close() throws Exception {
    if ( cache != null )
      cache.close();
  }

  @Test
  public void roundTripsBytesAndObjectsWithTheirProperties() throws Exception {
    open( 100000, 80, 255 );
    // The property bytes are name-value pairs split by dollar signs, so this string holds a = "1"
    // and b = "".
    CacheEntry bytes = new CacheEntry( "b", new byte[] { 1, 2, 3 }, 1,
                                       "a$1$b$$".getBytes( "UTF-8" ), 12345000L );
    bytes.setExpiration( 42 );
    cache.put( bytes );
    Document doc = new DOMParser().parse(
      new ByteArrayInputStream( "<vxml><form id='f'>text</form></vxml>".getBytes( "UTF-8" ) ) );
    cache.put( new CacheEntry( "doc", doc, 0, null, 0L ) );

    CacheObject got = cache.get( "b" );
    assertArrayEquals( new byte[] { 1, 2, 3 }, (byte[])got.getData() );
    assertEquals( "1", got.getProperty( "a" ) );
    assertEquals( "", got.getProperty( "b" ) );
    assertEquals( 42, got.getExpiration() );
    assertEquals( 12345000L, ((CacheEntry)got).getLastModified() );
    assertEquals( doc.toString(), cache.get( "doc" ).getData().toString() );

    cache.update( "b", "a", "3" );
    // Setting the EXPIRES property also changes getExpiration, because the expiration is kept as
    // that property.
    cache.update( "b", FileCache.EXPIRES, "99" );
    got = cache.get( "b" );
    assertEquals( "3", got.getProperty( "a" ) );
    assertEquals( "99", got.getProperty( FileCache.EXPIRES ) );
    assertEquals( 99, got.getExpiration() );
    assertArrayEquals( new byte[] { 1, 2, 3 }, (byte[])got.getData() );
  }

  @Test
  public void updatesAWholePropertyNameOfAnEntryThatExists() throws Exception {
    open( 100000, 80, 255 );
    // The stored property "ba" ends with "a", so updating "a" must match whole names only: "ba"
    // keeps 1 and a new "a" gets 3.
    cache.put( new CacheEntry( "p", new byte[] { 1 }, 1, "ba$1$".getBytes( "UTF-8" ), 0L ) );
    cache.update( "p", "a", "3" );
    CacheObject got = cache.get( "p" );
    assertEquals( "1", got.getProperty( "ba" ) );
    assertEquals( "3", got.getProperty( "a" ) );
    // Updating a key that is not stored adds no entry.
    cache.update( "missing", "a", "3" );
    assertFalse( cache.contains( "missing" ) );
  }

  @Test
  public void keepsAllocatedAcrossReopenAndRemoves() throws Exception {
    open( 100000, 80, 255 );
    cache.put( new CacheEntry( "x", new byte[100], 1, null, 0L ) );
    long allocated = cache.allocated();
    // 100 bytes of data plus 24 bytes of overhead give 124.
    assertEquals( 124, allocated );
    cache.close();

    open( 100000, 80, 255 );
    assertEquals( allocated, cache.allocated() );
    assertTrue( cache.contains( "x" ) );
    cache.remove( "x" );
    assertFalse( cache.contains( "x" ) );
    assertEquals( 0, cache.allocated() );
    assertEquals( null, cache.get( "x" ) );
  }

  @Test
  public void storesALongKeyInNestedDirectories() throws Exception {
    // With a segment length of 8, the 20-character key becomes the path abcdefgh/ijklmnop/qrst.
    open( 100000, 80, 8 );
    cache.put( new CacheEntry( "abcdefghijklmnopqrst", new byte[] { 7 }, 1, null, 0L ) );
    assertTrue( new File( dir.getRoot(), "abcdefgh/ijklmnop/qrst" ).isFile() );
    assertArrayEquals( new byte[] { 7 },
                       (byte[])cache.get( "abcdefghijklmnopqrst" ).getData() );
  }

  @Test
  public void keepsKeysApartWhoseEscapesLookLikeLetters() throws Exception {
    open( 100000, 80, 255 );
    cache.put( new CacheEntry( "/x", new byte[] { 1 }, 1, null, 0L ) );
    // "2fx" spells the slash of "/x" as the hex digits that an escape of it would use; the entry
    // for "/x" must still read back its own byte, so the two keys need different file names.
    cache.put( new CacheEntry( "2fx", new byte[] { 2 }, 1, null, 0L ) );
    assertArrayEquals( new byte[] { 1 }, (byte[])cache.get( "/x" ).getData() );
  }

  @Test
  public void purgesEarliestExpirationFirstDownToThreshold() throws Exception {
    open( 1000, 50, 255 );
    // Waits until the purge thread is idle, so that the puts below are what start the purge.
    while ( cache.getState() != Thread.State.WAITING )
      Thread.sleep( 5 );
    long[] expirations = { 5000, 1000, 7000, 3000, 6000, 3000, 4000 };
    for ( int i = 0; i < expirations.length; i++ ) {
      CacheEntry e = new CacheEntry( "k" + i, new byte[126], 1, null, 0L );
      e.setExpiration( expirations[i] );
      cache.put( e );
    }
    // 7 entries of 150 bytes pass 1000; the purge goes down to 500.
    for ( int i = 0; i < 500 && cache.allocated() > 500; i++ )
      Thread.sleep( 20 );
    // The purge drops the earliest expirations first: 1050 goes to 900, 750, 600 and then 450 as
    // the entries expiring at 1000, 3000, 3000 and 4000 go, which leaves the three that expire
    // after 4000.
    assertEquals( 450, cache.allocated() );
    for ( int i = 0; i < expirations.length; i++ )
      assertEquals( "k" + i, expirations[i] > 4000, cache.contains( "k" + i ) );
  }

  @Test
  public void purgesAgainAfterAPurgeThatFailed() throws Exception {
    open( 1000, 50, 255 );
    // A 24-byte file that is not an entry makes the first purge fail.
    File bad = new File( dir.getRoot(), "bad" );
    Files.write( bad.toPath(), new byte[24] );
    for ( int i = 0; i < 7; i++ )
      cache.put( new CacheEntry( "k" + i, new byte[126], 1, null, 0L ) );
    // waits out the purge that fails on the file of version 0
    while ( cache.purge || cache.getState() == Thread.State.RUNNABLE
            || cache.getState() == Thread.State.BLOCKED )
      Thread.sleep( 5 );
    bad.delete();
    // An eighth entry brings the total to 1200 and starts a new purge; removing five entries of
    // 150 leaves 450, so a failed purge must not stop later ones.
    cache.put( new CacheEntry( "k7", new byte[126], 1, null, 0L ) );
    for ( int i = 0; i < 500 && cache.allocated() > 500; i++ )
      Thread.sleep( 20 );
    assertEquals( 450, cache.allocated() );
  }

  @Test
  public void openFailsOnAMissingDirectory() throws Exception {
    try {
      // Opening a directory that does not exist throws CacheException.
      new FileCache( new File( dir.getRoot(), "missing" ).getPath(), 1000, 80, 255 ).open();
      fail();
    } catch ( CacheException expected ) {
    }
  }
}
