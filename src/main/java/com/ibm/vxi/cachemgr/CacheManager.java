package com.ibm.vxi.cachemgr;

/**
 * The door to the caches of fetched documents: a <code>MemoryCache</code>
 * in front of a <code>FileCache</code>.  An entry is the data of a
 * document stored under a key with the time that the document was last
 * modified, and it answers only a request for that same time.
 */
public final class CacheManager {

  /**
   * Creates and opens the memory cache and the file cache.
   *
   * @param directory the directory of the file cache, which must exist
   * @param memoryCapacity the most bytes that the memory cache holds
   * @param fileCapacity the most bytes that the file cache holds
   * @param threshold the percent of fileCapacity that a purge goes down to
   * @param maxFileEntryLength the longest file name segment of the file cache
   * @throws Exception when a cache cannot be opened
   */
  public CacheManager( String directory, int memoryCapacity, long fileCapacity,
                       int threshold, int maxFileEntryLength ) throws Exception {
    memory = new MemoryCache( memoryCapacity );
    memory.open();
    files = new FileCache( directory, fileCapacity, threshold, maxFileEntryLength );
    // the purge thread waits for work; as a daemon it lets the program end.
    files.setDaemon( true );
    files.open();
  }

  /**
   * Returns the data stored under key with that lastModified, from memory
   * first, then from the file cache, which also puts it into memory.
   *
   * @param key the key of the entry
   * @param lastModified the time that the document was last modified
   * @return the data, or null when no entry has that key and time
   * @throws Exception when a cache fails
   */
  public Object get( String key, long lastModified ) throws Exception {
    CacheEntry entry = (CacheEntry)memory.get( key );
    if ( entry == null || entry.getLastModified() != lastModified ) {
      entry = (CacheEntry)files.get( key );
      if ( entry == null || entry.getLastModified() != lastModified )
        return null;
      memory.put( entry );
    }
    return entry.getData();
  }

  /**
   * Stores data under key in both caches.
   *
   * @param key the key of the entry
   * @param data a <code>byte[]</code> or a Serializable object
   * @param lastModified the time that the document was last modified
   * @throws Exception when a cache fails
   */
  public void put( String key, Object data, long lastModified ) throws Exception {
    CacheEntry entry = new CacheEntry( key, data, ( data instanceof byte[] ) ? 1 : 0,
                                       null, lastModified );
    memory.put( entry );
    files.put( entry );
  }

  /**
   * Closes both caches.
   * @throws Exception when a cache fails
   */
  public void close() throws Exception {
    memory.close();
    files.close();
  }

  private MemoryCache memory;
  private FileCache files;
}
