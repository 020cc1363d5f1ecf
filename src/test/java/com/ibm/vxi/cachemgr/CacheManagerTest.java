/*
 * Tests the two-level cache, which keeps an entry in memory and in files under the folder that
 * JUnit creates for each test. Each entry is stored with a last-modified time, and a lookup must
 * give the same time or it gets null. The first test checks that the same object comes back from
 * memory, and that a fresh manager on the same folder reads an equal copy from its files. The
 * second test fills the files past their capacity and checks that close lets the purge started by
 * a put shrink the files.
 */
package com.ibm.vxi.cachemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheManagerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  CacheManager open() throws Exception {
    return new CacheManager( dir.getRoot().getPath(), 100000, 100000, 80, 255 );
  }

  @Test
  public void answersFromMemoryThenFromFilesByLastModified() throws Exception {
    ArrayList data = new ArrayList();
    data.add( "doc" );
    CacheManager first = open();
    first.put( "/doc.vxml", data, 1000L );
    assertSame( data, first.get( "/doc.vxml", 1000L ) );
    assertNull( first.get( "/doc.vxml", 2000L ) );
    first.close();

    CacheManager second = open();
    Object fromFile = second.get( "/doc.vxml", 1000L );
    assertEquals( data, fromFile );
    assertNotSame( data, fromFile );
    // The object read from file is kept in memory, so a second lookup returns that same instance.
    assertSame( fromFile, second.get( "/doc.vxml", 1000L ) );
    assertNull( second.get( "/doc.vxml", 2000L ) );
    assertNull( second.get( "/other.vxml", 1000L ) );
    second.close();
  }

  @Test
  public void closeEndsThePurgeThatAPutSetGoing() throws Exception {
    // With a file capacity of 2000 and a threshold of 50, five entries of 424 bytes make 2120,
    // which passes 2000, and the purge target is 1000.
    CacheManager cache = new CacheManager( dir.getRoot().getPath(), 100000, 2000, 50, 255 );
    // entries of 424 bytes: the fifth passes the capacity, the purge goes down to 1000
    for ( int i = 0; i < 5; i++ )
      cache.put( "/doc" + i, new byte[400], 1000L );
    cache.close();
    long size = 0;
    File[] files = dir.getRoot().listFiles();
    // The .info file is left out of the sum because only the entry files count toward the purged
    // size.
    for ( int i = 0; i < files.length; i++ )
      if ( !files[i].getName().equals( ".info" ) )
        size += files[i].length();
    assertTrue( String.valueOf( size ), size <= 1000 );
  }
}
