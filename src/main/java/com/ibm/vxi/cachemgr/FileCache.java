package com.ibm.vxi.cachemgr;

import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.RandomAccessInputStream;
import com.ibm.vxi.utils.RandomAccessOutputStream;
import com.ibm.vxi.utils.SystemLogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.LongBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The <code>FileCache</code> stores instances of a <code>CacheObject</code> in 
 * files in a specified directory. Object data is serialized into a stream, 
 * compressed and written to the file.  To retrieve an entry the data is 
 * decompressed from the file, unserialized and returned in a 
 * <code>CacheObject</code>. Disk usage is managed by a background thread.
 *
 * @see CacheObject
 * @see Cache
 *
 */
final class FileCache extends Thread implements Cache
{
  /** The capacity of resources that can be on the file system in bytes. */ 
  long capacity = 0;

  /** A percentage. When allocated resources is threshold percent of total
   * capacity, resources are deleted to make room for more resources...
   */
  int threshold = 0;

  /** The directory where files are located */
  String fileCachePath = ".";

  /** A file system limitation, file names are limited in length */
  int maxFileEntryLength = 255;

  /** Cache size is persisted in this file */
  File info = null;

  /** Used in sorting file by age */
  LongBuffer expirations = LongBuffer.allocate(DEFAULT_SIZE);
  /** Used in sorting files by age */
  HashMap filesToPurge = new HashMap(DEFAULT_SIZE);

  Object purgeSemaphore = new Object();

  /** Is the Cache closed?*/
  boolean closed = false;

  /** Set by updateSize when the allocation passes capacity, until run() purges */
  volatile boolean purge = false;

  /** Used to size to variables related to the number of files in the cache */
  static final int DEFAULT_SIZE = 2003;

  /** Number of bytes used for file headers */
  static final int HEADER_LENGTH = 24;

  /** Optional property used for dating cache entries */
  static final String EXPIRES = "Expires";

  /** Cache size is persisted in this file */
  static final String INFO_FILENAME = ".info";

  /** Logger for this class */
  static Logger logger = SystemLogger.getLogger();

  /**
   * Constructor.
   *
   * @param fcp location of where data is stored
   * @param capacity maximum number of bytes that can be on the file system
   * @param threshold percent of total where purging is triggered
   * @param maxFileEntryLength cope with file system limits
   */
  FileCache(String fcp, long capacity, int threshold, int maxFileEntryLength)
  {
    if (SystemLogger.isEnabled(16))
    {
      logger.log(16, "FileCache::constructor(" +
                 fcp + "," + capacity + ", " + threshold + ", " +
                 maxFileEntryLength + ")");
    }

    if (fcp != null)
    {
      fileCachePath = fcp;
    }

    if (capacity > 0)
    {
      this.capacity = capacity;
    }

    if (threshold > 0)
    {
      this.threshold = threshold;
    }

    if (maxFileEntryLength > 0)
    {
      this.maxFileEntryLength = maxFileEntryLength;
    }
  }

  /**
   * Returns the <code>CacheObject</code> associated with a
   * <code>String</code> key.
   *
   * @param key - <code>String</code>
   *
   * @return Object in a container class that allows setting and getting of
   * related properties.
   *
   * @throws CacheException
   *
   * @see CacheObject
   */
  public final CacheObject get(String key) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20509, key);
    }

    FileChannel channel = null;
    File file = null;
    CacheObject object = null;
    RandomAccessFile raf = null;
    FileLock lock = null;
    InflaterInputStream iis = null;
    RandomAccessInputStream rais = null;

    try
    {
      file = getFile(key, false);
      if (file != null)
      {
        if (file.exists())
        {
          // The interned name gives every thread in this JVM the same monitor for one file name. A
          // FileLock is held per JVM, and a second lock on the same file from this JVM throws
          // OverlappingFileLockException, so the monitor must be entered first.
          synchronized (file.getName().intern())
          {
            try
            {
              // The file is opened read-write because an exclusive FileChannel lock needs a
              // writable channel.
              raf = new RandomAccessFile(file, "rws");
              channel = raf.getChannel();
              lock = getFileLock(channel);

              // file structure
              // version (int) - 4 bytes
              // expiration (long) - 8 bytes
              // data type (int) - 4 bytes
              // data length (int) - 4 bytes
              // properties length (int) - 4 bytes
              // data
              // properties

              byte[] bytes = new byte[HEADER_LENGTH];
              raf.read(bytes);

              // All header fields are big-endian, which matches what RandomAccessFile.readInt and
              // readLong read in update and sortFiles.
              int version =  (bytes[0] & 0xff) << 24 |
                  (bytes[1] & 0xff) << 16 |
                  (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
              if (version != 1)
              {
                String m = "FileCache::get(" + key + ") file length=" +
                    raf.length() + " version=" + version;
                logger.log(1, 25015, m);
                throw new CacheException(m);
              }

              long exp = (long)(bytes[4] & 0xff) << 56 |
                  (long)(bytes[5] & 0xff) << 48 |
                  (long)(bytes[6] & 0xff) << 40 |
                  (long)(bytes[7] & 0xff) << 32 |
                  (long)(bytes[8] & 0xff) << 24 |
                  (long)(bytes[9] & 0xff) << 16 |
                  (long)(bytes[10] & 0xff) << 8 |
                  (long)(bytes[11] & 0xff);

              int dataFlavor = (bytes[12] & 0xff) << 24 |
                  (bytes[13] & 0xff) << 16 |
                  (bytes[14] & 0xff) << 8 | bytes[15] & 0xff;

              int dataLength = (bytes[16] & 0xff) << 24 |
                  (bytes[17] & 0xff) << 16 |
                  (bytes[18] & 0xff) << 8 | bytes[19] & 0xff;

              int propertiesLength = (bytes[20] & 0xff) << 24 |
                  (bytes[21] & 0xff) << 16 |
                  (bytes[22] & 0xff) << 8 | bytes[23] & 0xff;

              // data type: 1 = binary data, 0 = compressed serialized object
              Object data = null;
              if (dataFlavor == 1)
              {
                data = new byte[dataLength];
                raf.read((byte[])data);
              }
              else if (dataFlavor == 0)
              {
                rais = new RandomAccessInputStream(raf);
                iis = new InflaterInputStream(rais);
                ObjectInputStream ois = new ObjectInputStream(iis);
                data = ois.readObject();
                // closing releases the inflater; the RandomAccessInputStream leaves raf open.
                ois.close();
                // The inflater may read past the end of the compressed data. Seeking to
                // HEADER_LENGTH + dataLength puts the file pointer back at the first property
                // byte.
                channel.position(HEADER_LENGTH + dataLength);
              }
              else
              {
                String m = "FileCache::get(" + key +
                    ") unsupported or unknown file type flavor=" + dataFlavor;
                logger.log(1, m);
                throw new CacheException(m);
              }

              byte[] properties = null;
              // If there are no properties, the entry is built with null properties.
              if (propertiesLength > 0)
              {
                properties = new byte[propertiesLength];
                raf.read(properties);
              }

              object = new CacheEntry(key, data, dataFlavor,
                                      properties, file.lastModified());

              object.setExpiration(exp);
              object.setProperty(FileCache.EXPIRES, String.valueOf(exp));
            }
            finally
            {
              if (lock != null && lock.isValid())
              {
                lock.release();
              }
              lock = null;

              raf.close();
              raf = null;
              channel = null;

              iis = null;
              rais = null;
            }
          }
        }
      }
    }
    catch (EOFException eofe)
    {
      // treat as if it was not found and do not throw an exception
      String t = "FileCache::get(" + key + ") lastmod=" +
          file.lastModified() + " exception=" + eofe.getMessage();
      // object stays null here, so a file that is too short is reported as a miss.
      logger.log(2, t, eofe);
    }
    catch (Exception e)
    {
      String t = "FileCache::get(" + key + ") exception=" + e.getMessage();
      logger.log(1, t, e);
      throw new CacheException(t, e);
    }
    finally
    {
      if (raf != null)
      {
        raf.close();
        raf = null;
      }
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20509, key);
    }

    return object;
  }

  /**
   * Add a <code>CacheObject</code> to the Cache if it does not already exist,
   * replace if if it does.
   *
   * @param the object to be inserted into the cache
   * @return the size in bytes of the file written for the entry
   *
   * @throws CacheException
   *
   * @see CacheObject
   */
  public final long put(CacheObject object) throws Exception
  {
    int hc = 0;
    if (SystemLogger.isEnabled(96))
    {
      hc = object.hashCode();
      logger.log(32, 20510, String.valueOf(hc));
    }

    long size = write(object);

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20510, String.valueOf(hc));
    }

    return size;
  }

  /**
   * Update a <code>CacheObject</code> in the Cache.
   *
   * @param key - key of the object to be updated
   * @param name - name of the property to be updated
   * @param value - new value for the named property
   *
   * @throws CacheException
   *
   * @see CacheObject
   */
  public void update(String key, String name, String value)
    throws CacheException
  {
    try
    {
      update(key, new String[]{name}, new String[]{value});
    }
    catch (Exception e)
    {
      String t = "FileCache::update(" + key + ") exception=" + e.getMessage();
      logger.log(1, t, e);
      throw new CacheException(t, e);
    }
  }

  /**
   * Update a <code>CacheObject</code> in the Cache.
   *
   * @param String - key the object to be updated
   *
   * @param <code>Hashtable</code> properties
   *
   * @throws CacheException
   *
   * @see CacheObject
   */
  public void update(String key, Hashtable properties) throws CacheException
  {
    try
    {
      // The arrays are sized from size(), so the enumeration must yield exactly that many keys.
      // Values must be Strings.
      int len = properties.size();
      String[] names = new String[len];
      String[] values = new String[len];

      Enumeration e = properties.keys();
      if (e != null)
      {
        String name;
        int ix = 0;
        while (e.hasMoreElements())
        {
          name = (String)e.nextElement();

          names[ix] = name;
          values[ix] = (String)properties.get(name);

          ix++;
          name = null;
        }
      }

      update(key, names, values);
      e = null;
      names = null;
      values = null;
    }
    catch (Exception ex)
    {
      String t = "FileCache::update(" + key + ") exception=" +
        ex.getMessage();
      logger.log(1, t, ex);
      throw new CacheException(t, ex);
    }
  }

  void update(String key, String[] names, String[] values) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20511, key + "," + names.length +
                 "," + values.length + ")");
    }

    FileLock lock = null;
    RandomAccessFile raf = null;
    StringBuffer props = null;
    File file = null;

    try
    {
      file = getFile(key, false);
      if (file != null && file.exists())
      {
        synchronized (file.getName().intern())
        {
          try
          {
            raf = new RandomAccessFile(file, "rws");
            lock = getFileLock(raf.getChannel());

            long fileLength = file.length();

            // file structure
            // version (int) - 4
            // exp (long) - 8
            // data type (int) - 4
            // data length (int) - 4
            // properties length (int) - 4
            // data
            // properties (format <name>$<value>$)

            // get version to verify file format
            int version = raf.readInt();
            if (version != 1)
            {
              String m = "FileCache::update(" + key + ") version=" + version;
              logger.log(1, 25014, m);
              throw new CacheException(m);
            }

            // This skips the expiration (8 bytes) and the data type (4 bytes) to reach the
            // data-length field.
            raf.skipBytes(12);

            int dataLength = raf.readInt();
            int propertiesLen = raf.readInt();
            byte[] properties = new byte[propertiesLen];
            raf.skipBytes(dataLength);
            raf.read(properties);

            try
            {
              props = new StringBuffer(new String(properties, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
              props = new StringBuffer(new String(properties));
            }

            // -1 means no "Expires" was given. The header expiration is then left as it is, and an
            // expiration of -1 cannot be set through this method.
            long exp = -1;
            for (int ix = 0; ix < names.length; ix++)
            {
              if (!names[ix].equals(EXPIRES))
              {
                updateProperties(props, names[ix], values[ix]);
              }
              else
              {
                exp = Long.parseLong(values[ix]);
              }
            }

            byte[] b = props.toString().getBytes("UTF-8");
            propertiesLen = b.length;

            if (exp != -1)
            {
              // Offset 4 is the expiration field, just after the 4-byte version.
              raf.seek(4);
              raf.writeLong(exp);
            }

            // update properties length
            raf.seek(20);
            raf.writeInt(propertiesLen);

            // write props
            raf.seek(dataLength + HEADER_LENGTH);
            raf.write(b);

            long length = dataLength + propertiesLen + HEADER_LENGTH;
            // The properties can shrink, and truncating removes the tail of the old, longer
            // property block.
            raf.setLength(length);

            long diff = length - fileLength;
            if (diff != 0)
            {
              updateSize(diff);
            }
          }
          finally
          {
            if (lock != null && lock.isValid())
            {
              lock.release();
            }
            lock = null;

            raf.close();
            raf = null;
            file = null;
          }
        }
      }
      else
      {
        if (SystemLogger.isEnabled(2))
        {
          logger.log(2, "FileCache::update(" + key +
                     ") file does not exist");
        }
      }
    }
    catch (Exception e)
    {
      String t = "FileCache::update(" + key + ") exception=" + e.getMessage();
      logger.log(1, t, e);
      throw new CacheException(t, e);
    }
    finally
    {
      if (raf != null)
      {
        raf.close();
        raf = null;
      }
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20511, key + "," + names.length +
                 "," + values.length);
    }
  }

  /**
   * If an entry with this key exists in the cache, true is returned. Otherwise
   * false is returned.
   *
   * @param CacheObject the object to look for
   * @return true or false
   *
   * @throws CacheException
   */
  public final boolean contains(CacheObject object) throws Exception
  {
    return contains(object.getKey());
  }

  /**
   * If an entry with this key exists in the cache, true is returned. Otherwise
   * false is returned.
   *
   * @param key of the cache entry
   * @return true or false
   *
   * @throws CacheException
   */
  public final boolean contains(String key) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20512, key);
    }

    boolean found = false;

    File f = getFile(key, false);
    if (f != null)
    {
      if (f.exists())
      {
        found = true;
      }
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20512, key);
    }

    return found;
  }

  /**
   * Deletes a <code>CacheObject</code> in the Cache. No operation is performed
   * if the cache entry does not exist.
   *
   * @param CacheObject the object to delete
   * @throws CacheException
   */
  public final void remove(CacheObject object) throws Exception
  {
    remove(object.getKey());
  }

  /**
   * Deletes a <code>CacheObject</code> in the Cache. No operation is performed
   * if the cache entry does not exist.
   *
   * @param key - name of cache object
   * @throws CacheException
   */
  public final void remove(String key) throws Exception
  {
    File f = getFile(key, false);

    if (f != null && f.exists())
    {
      remove(key, f);
    }
    else
    {
      if (SystemLogger.isEnabled(2))
      {
        logger.log(2, "FileCache::remove(" + key +
                   ") file does not exist");
      }
    }
  }

  /**
   * Deletes a <code>CacheObject</code> in the Cache. No operation is performed
   * if the cache entry does not exist.
   *
   * @param key - name of cache object
   * @param fileToDelete
   * @throws CacheException
   */
  final void remove(String key, File fileToDelete) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20513, fileToDelete.toString());
    }

    try
    {
      if (fileToDelete.exists())
      {
        synchronized (fileToDelete.getName().intern()) {
          // The length is read before deleting, and the counter is reduced only if the delete
          // succeeds.
          long len = fileToDelete.length();
          if (!fileToDelete.delete())
          {
            if (SystemLogger.isEnabled(2))
            {
              logger.log(2, "FileCache::remove(" + key +
                         ") can't delete file");
            }
          }
          else
          {
            updateSize(-1 * len);
          }
        }
      }
      else
      {
        if (SystemLogger.isEnabled(4))
        {
          logger.log(4, "FileCache::remove(" + key +
                     ") file does not exist.");
        }
      }
    }
    catch (Exception e)
    {
      String msg = "remove(" + fileToDelete + ") exception=" + e.getMessage();
      logger.log(1, "FileCache::" + msg, e);
      throw new CacheException(msg, e);
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20513, fileToDelete.toString());
    }
  }

  /**
   * Returns capacity of Cache.
   *
   * @return the capacity in bytes
   */
  public final long capacity()
  {
    return this.capacity;
  }

  /**
   * Returns allocated size of Cache in bytes.
   *
   * @return the allocated size persisted in the info file
   */
  public final long allocated() throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20514);
    }

    long len = 0;
    RandomAccessFile persistStream = null;
    FileLock lock = null;

    try
    {
      // info is set only by open(), so this and updateSize need open() to have run first.
      synchronized (info)
      {
        try
        {
          persistStream = new RandomAccessFile(this.info, "rws");
          lock = getFileLock(persistStream.getChannel());
          len = persistStream.readLong();
        }
        finally
        {
          if (lock != null && lock.isValid())
          {
            lock.release();
          }
          lock = null;

          persistStream.close();
          persistStream = null;
        }
      }
    }
    catch (Exception e)
    {
      String msg = "updateSize() exception=" + e.getMessage();
      logger.log(1, "FileCache::" + msg, e);
      throw new CacheException(msg, e);
    }
    finally
    {
      if (persistStream != null)
      {
        persistStream.close();
        persistStream = null;
      }
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20514);
    }

    return len;
  }

  /**
   * Opens the cache directory, creates the size file if needed and starts
   * the thread that manages disk resources.
   *
   * @throws CacheException
   */
  public final void open() throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20515);
    }

    File cacheDir = new File(fileCachePath);
    if (!cacheDir.isDirectory())
    {
      String m = "unable to locate fileCachePath =" + fileCachePath;
      logger.log(1, "FileCache::open " + m);
      throw new CacheException(m);
    }

    // getFile joins this path and the converted key without a separator, so the path must end with
    // one.
    fileCachePath = cacheDir.getCanonicalPath();
    if (!fileCachePath.endsWith(File.separator))
    {
      fileCachePath = fileCachePath + File.separator;
    }

    info = new File(fileCachePath + INFO_FILENAME);
    if (!info.exists())
    {
      if (info.createNewFile())
      {
        // A new info file gets an initial total of 0. An existing one keeps its persisted total.
        updateSize(0);
      }
    }

    setName("FileCache-" + this.fileCachePath);
    // A Thread can be started only once, so a second open() on the same instance throws
    // IllegalThreadStateException.
    start();

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20515);
    }
  }

  /**
   * Close the Cache, wake up the managing thread and wait until it has ended.
   *
   * @throws InterruptedException
   */
  public final void close() throws InterruptedException
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20516);
    }

    synchronized (this)
    {
      closed = true;
      // This wakes run() so it makes a purge that is still due and leaves its loop.
      notify();
    }
    join();

    threshold = 0;
    capacity = 0;
    fileCachePath = null;
    filesToPurge = null;
    expirations = null;

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20516);
    }
  }

  /**
   * Manage the disk resource.
   *
   */
  public void run()
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20517);
    }

    try
    {
      synchronized (this)
      {
        // The thread does nothing until updateSize asks for a purge when the allocation passes
        // capacity, or close() is called.
        while (!purge && !closed)
        {
          wait();
        }
      }

      while (purge)
      {
        purge = false;
        if (SystemLogger.isEnabled(96))
        {
          logger.log(96, "FileCache::run - thread woke up");
        }

        // when allocated is over threshold, entries are removed in order
        // of expiration
        long alloc = allocated();
        // threshold is a percentage of capacity. With threshold 80 and capacity 1,000,000, purging
        // runs until the allocation is at most 800,000. With the default threshold of 0, the limit
        // is 0.
        double limit = threshold * capacity * .01;
        if (alloc > limit)
        {
          StringBuffer msg = new StringBuffer();
          msg.append("fileCachePath=");
          msg.append(fileCachePath);
          msg.append(" maxFileEntryLength=");
          msg.append(maxFileEntryLength);
          msg.append(" threshold=");
          msg.append(threshold);
          msg.append(" capacity=");
          msg.append(capacity);
          msg.append(" allocated=");
          msg.append(alloc);
          logger.log(4, 20001, msg.toString());

          File[] filesToDelete = sortFiles();

          // sortFiles returns null when it fails; the thread then waits for the next purge.
          for (int ix = 0; filesToDelete != null && ix < filesToDelete.length &&
               alloc > limit; ix++)
          {
            // Only the file name is passed as the key, and in remove the key is used just in log
            // messages.
            remove(filesToDelete[ix].getName(), filesToDelete[ix]);

            // The counter is re-read after each delete, so the loop stops as soon as the
            // allocation is back under the limit.
            alloc = allocated();
          }
        }

        synchronized (this)
        {
          while (!purge && !closed)
          {
            wait();
          }
        }
      }
    }
    catch (Exception e)
    {
      logger.log(1, 25000);
      logger.log(1, "FileCache::run exception=" +
                 e.getMessage(), e);
      e.printStackTrace();
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20517);
    }
  }

  /**
   * Writes the object to its file and returns the resulting file size.
   */
  final long write(CacheObject object) throws Exception
  {
    long size = 0;
    int hashCode = 0;
    if (SystemLogger.isEnabled(96))
    {
      hashCode = object.hashCode();
      logger.log(32, 20518, String.valueOf(hashCode));
    }

    File file = null;
    RandomAccessFile raf = null;
    FileLock lock = null;
    String key = object.getKey();

    try
    {
      file = getFile(key, true);
      if (file != null)
      {
        synchronized (file.getName().intern()) {
          try
          {
            FileChannel channel = null;
            ObjectOutputStream oos = null;

            raf = new RandomAccessFile(file, "rws");
            channel = raf.getChannel();
            lock = getFileLock(channel);
            // The old size is kept so the size counter can be adjusted by the difference after
            // rewriting.
            long fileLength = raf.length();
            if (fileLength > 0)
            {
              // The file is rewritten from offset 0, so leftover bytes from a longer earlier entry
              // must not remain.
              raf.setLength(0);
            }

            // This must run before getExpiration below, because an "Expires" property is moved
            // into the expiration field here.
            byte[] properties = processProperties(object);
            Object objectData = object.getData();

            // file structure
            // version (int ) - 4 bytes
            // expiration time (long)- 8 bytes
            // object type (int ) - 4 bytes
            // object length (int) - 4 bytes
            // properties length (int) - 4 bytes
            // object
            // properties

            int version = 1;
            long expires = object.getExpiration();
            int objectType = object.getDataFlavor();
            int objectLength = 0;
            int bytes = 0;
            // object type: 1 = binary data, 0 = compressed serialized object
            if (objectType == 1)
            {
              objectLength = ((byte[])objectData).length;
            }

            if (properties != null)
            {
              bytes = properties.length;
            }

            byte[] b = new byte[HEADER_LENGTH];
            b[0] = (byte)((version & 0xff000000) >> 24);
            b[1] = (byte)((version & 0x00ff0000) >> 16);
            b[2] = (byte)((version & 0x0000ff00) >> 8);
            b[3] = (byte)(version & 0x000000ff);

            b[4] = (byte)((expires & 0xff00000000000000L) >> 56);
            b[5] = (byte)((expires & 0x00ff000000000000L) >> 48);
            b[6] = (byte)((expires & 0x0000ff0000000000L) >> 40);
            b[7] = (byte)((expires & 0x000000ff00000000L) >> 32);
            b[8] = (byte)((expires & 0x00000000ff000000L) >> 24);
            b[9] = (byte)((expires & 0x0000000000ff0000L) >> 16);
            b[10] = (byte)((expires & 0x000000000000ff00L) >> 8);
            b[11] = (byte)(expires & 0x00000000000000ffL);

            b[12] = (byte)((objectType & 0xff000000) >> 24);
            b[13] = (byte)((objectType & 0x00ff0000) >> 16);
            b[14] = (byte)((objectType & 0x0000ff00) >> 8);
            b[15] = (byte)(objectType & 0x000000ff);

            b[16] = (byte)((objectLength & 0xff000000) >> 24);
            b[17] = (byte)((objectLength & 0x00ff0000) >> 16);
            b[18] = (byte)((objectLength & 0x0000ff00) >> 8);
            b[19] = (byte)(objectLength & 0x000000ff);

            b[20] = (byte)((bytes & 0xff000000) >> 24);
            b[21] = (byte)((bytes & 0x00ff0000) >> 16);
            b[22] = (byte)((bytes & 0x0000ff00) >> 8);
            b[23] = (byte)(bytes & 0x000000ff);

            raf.write(b);

            if (object.getDataFlavor() == 1)
            {
              raf.write((byte[])objectData);
            }
            else if (object.getDataFlavor() == 0)
            {
              RandomAccessOutputStream raos =
                new RandomAccessOutputStream(raf);
              DeflaterOutputStream dos = new DeflaterOutputStream(raos);
              oos = new ObjectOutputStream(dos);
              oos.writeObject(objectData);

              // closing finishes the data and releases the deflater; the
              // RandomAccessOutputStream leaves raf open.
              dos.close();
              objectLength = (int)(channel.position() - HEADER_LENGTH);

              // write the compressed length into the object length field
              channel.position(16);
              // b[20..23] is reused as scratch space. Those four bytes go to offset 16, so the
              // data-length field holds the compressed size, and readers use it to find where the
              // properties start.
              b[20] = (byte)((objectLength & 0xff000000) >> 24);
              b[21] = (byte)((objectLength & 0x00ff0000) >> 16);
              b[22] = (byte)((objectLength & 0x0000ff00) >> 8);
              b[23] = (byte)(objectLength & 0x000000ff);
              raf.write(b, 20, 4);

              // After the 4-byte patch the position is 20. This moves it back to the end of the
              // compressed data so the properties follow it.
              channel.position(objectLength + HEADER_LENGTH);
            }
            else
            {
              String m = "FileCache::write(" + key +
                  ") unsupported or unknown file type";
              logger.log(1, m);
              throw new CacheException(m);
            }

            if (bytes > 0)
            {
              raf.write(properties);
            }

            // Entries passed to write must be CacheEntry instances. Any other type fails the cast
            // and is reported as a CacheException.
            file.setLastModified(((CacheEntry)object).getLastModified());

            size = raf.length();

            if (lock.isValid())
            {
              lock.release();
            }
            lock = null;

            // The lock is released and the file closed before the capacity check, so the file can
            // still be deleted there.
            raf.close();
            raf = null;

            // A single entry at least as large as the whole capacity is deleted again and
            // rejected.
            if (size >= capacity)
            {
              // The old entry is gone with the file, so its length leaves the total.
              if (file.delete() && fileLength > 0)
              {
                updateSize(-1 * fileLength);
              }
              String msg = " write(" + key + ") size=" + size +
                  " capacity=" + capacity + " exceeds file cache capacity";
              logger.log(1, "FileCache::" + msg);
              throw new CacheException(msg);
            }

            // Only the change is recorded. Rewriting a 1000-byte file as 1200 bytes adds 200.
            long diff = size - fileLength;
            if (diff != 0)
            {
              updateSize(diff);
            }

            b = null;
            properties = null;
            objectData = null;
            channel = null;
            oos = null;
            file = null;
          }
          finally
          {
            if (lock != null && lock.isValid())
            {
              lock.release();
            }

            lock = null;
          }
        }
      }
      else
      {
        if (SystemLogger.isEnabled(2))
        {
          logger.log(2, "FileCache::write(" + key +
                     ") file does not exist");
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();

      StringBuffer buf = new StringBuffer();
      buf.append("unable to add entry:");
      buf.append(key);
      buf.append(":");
      buf.append(e.getMessage());
      String msg = buf.toString();

      logger.log(1, "FileCache::write " + msg, e);
      throw new CacheException(msg, e);
    }
    finally
    {
      if (file != null)
      {
        // On success file has been set to null, so this touches the file only when an exception
        // left it set.
        file.setLastModified(System.currentTimeMillis());
      }

      if (raf != null)
      {
        raf.close();
        raf = null;
      }
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20518, String.valueOf(hashCode));
    }

    return size;
  }

  /**
   * Returns the cache files sorted by expiration time, oldest first.
   *
   * @return the sorted files, or null if an error occurred
   */
  final File[] sortFiles()
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20519);
    }

    File[] files = null;
    try
    {
      // get all the files
      files = getFiles();
      int len = files.length;
      if (len > 0)
      {
        // allocate a larger buffer and hash table if needed
        if (len > DEFAULT_SIZE && len > expirations.capacity())
        {
          // The buffer and map are only grown, never shrunk, and they are reused across passes;
          // both are emptied after a sort.
          expirations = LongBuffer.allocate(len);
          filesToPurge = new HashMap(len);
        }

        // find expires time for each file
        RandomAccessFile f = null;
        FileLock lock = null;
        for (int ix = 0; ix < len; ix++)
        {
          synchronized (files[ix].getName().intern())
          {
            f = new RandomAccessFile(files[ix], "rws");
            lock = f.getChannel().lock();

            try
            {
              // file structure
              // version (int) - 4 bytes
              // expiration (long) - 8 bytes

              int version = f.readInt();
              if (version != 1)
              {
                String m = "FileCache::sortFiles version=" + version;
                logger.log(1, 25014, m);
                throw new CacheException(m);
              }

              long exp = f.readLong();
              // A file whose expiration is zero or negative is left out of the sorted result.
              if (exp > 0)
              {
                expirations.put(exp);
                // Files that share an expiration are listed together under it.
                List same = (List)filesToPurge.get(String.valueOf(exp));
                if (same == null)
                {
                  same = new ArrayList();
                  filesToPurge.put(String.valueOf(exp), same);
                }
                same.add(files[ix]);
              }
            }
            catch (EOFException eofe)
            {
              // treat as if it was not found and do not throw an exception
              String t = "FileCache::sortFiles(" + files[ix].getName() +
                  ") exception=" + eofe.getMessage();
              logger.log(2, t, eofe);
            }
            finally
            {
              lock.release();
              lock = null;

              f.close();
              f = null;
            }
          }
        }

        // Before flip(), capacity minus remaining equals the number of expirations put in this
        // pass.
        int numToDelete = expirations.capacity() - expirations.remaining();

        // If no file has a positive expiration, files is still the unsorted list from getFiles and
        // is returned as is.
        if (numToDelete > 0)
        {
          // sort in place
          long[] exps = new long[numToDelete];
          expirations.flip();
          expirations.get(exps, 0, numToDelete);
          Arrays.sort(exps);

          // create list of files to delete
          ArrayList list = new ArrayList(exps.length);
          int ix = 0;
          while (ix < exps.length)
          {
            // Files are matched to their sorted expirations through the decimal string of the
            // expiration value. The first of equal expirations takes all their files.
            List same = (List)filesToPurge.remove(String.valueOf(exps[ix]));
            if (same != null)
            {
              list.addAll(same);
            }
            ix++;
          }

          files = (File[])list.toArray(new File[0]);

          filesToPurge.clear();
          expirations.clear();

          exps = null;
          list = null;
        }

        lock = null;
        f = null;
      }
    }
    catch (Exception e)
    {
      logger.log(2, "FileCache::sortFiles exception=" +
                 e.getMessage(), e);

      // The next sort starts empty, as after a sort that succeeds.
      filesToPurge.clear();
      expirations.clear();
      files = null;
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20519);
    }

    return files;
  }

  /**
   * Must be used to get a file because name may contain characters that are not
   * allowed in file names.
   */
  File getFile(String name, boolean create) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20521, name + "," + create);
    }

    File file = null;
    String key = convert(name);
    int entryLen = key.length();

    if (entryLen > maxFileEntryLength)
    {
      // split long names into nested directories
      int nameIndex = 0;
      // This is the number of full-length segments, each of which gets a separator after it. A
      // name of exactly 2 × maxFileEntryLength also gets two separators, the second one at the
      // very end.
      int dirs = entryLen / maxFileEntryLength;
      StringBuffer buf = new StringBuffer(entryLen + dirs);
      buf.append(key);
      for (int ix = 1; ix < dirs + 1; ix++)
      {
        // Each insert lands just after the next full segment of maxFileEntryLength characters,
        // counting the separators already inserted. With a 600-character name and a limit of 255,
        // separators go in at 255 and 511, which gives segments of 255, 255 and 90 characters.
        buf.insert(ix + (ix * maxFileEntryLength) - 1, File.separatorChar);
      }

      int len = buf.length();
      // A name whose length is an exact multiple of the limit ends with a separator; dropping it
      // keeps the last segment as the file name. For 510 characters with a limit of 255, the
      // result is 255 characters, a separator, and 255 characters.
      if (buf.charAt(len - 1) == File.separatorChar)
      {
        len--;
      }

      key = buf.substring(nameIndex, len);
      String fn = fileCachePath + key;
      file = new File(fn);
      if (create)
      {
        if (!file.exists())
        {
          // Parent directories are created only when create is true. A lookup for a long name that
          // was never written returns a File that does not exist.
          File parent = new File(fn.substring(0, fn.lastIndexOf(File.separatorChar)));
          if (!parent.exists())
          {
            parent.mkdirs();
          }

          file.createNewFile();
        }
      }
    }
    else
    {
      // Short names are not created here. Opening the file in "rws" mode in write creates it.
      key = fileCachePath + key;
      file = new File(key);
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20521, name + ", "  + create +
                 " file=" + file);
    }

    return file;
  }

  /**
   * Replaces every character that is not a digit or an ASCII letter with '_'
   * and its four-digit hex code.
   */
  private static final String convert(String in)
  {
    StringBuffer buf = new StringBuffer(in.length() * 2);
    char[] chrs = in.toCharArray();
    char c;
    int ix = 0;
    while (ix < chrs.length)
    {
      c = chrs[ix];
      // Only 0-9, A-Z and a-z are kept. Any other char becomes '_' and its hex code padded to
      // four digits, so no two keys share a name: '/' becomes "_002f", and '\n' becomes "_000a".
      if (c < 48 || c > 122)
      {
        buf.append('_').append(Integer.toHexString(0x10000 | c).substring(1));
      }
      else if (c > 57 && c < 65)
      {
        buf.append('_').append(Integer.toHexString(0x10000 | c).substring(1));
      }
      else if (c > 90 && c < 97)
      {
        buf.append('_').append(Integer.toHexString(0x10000 | c).substring(1));
      }
      else
      {
        buf.append(c);
      }

      ix++;
    }

    return buf.toString();
  }

  /**
   * Returns an array of all the files within the base file cache directory.
   *
   * @return <code>File[]</code>
   *
   * @throws CacheException
   */
  final File[] getFiles() throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20522);
    }

    FileFilter resourcesFilter = new ResourcesFileFilter();
    File dir = new File(fileCachePath);
    File[] files = dir.listFiles(resourcesFilter);

    int fileCount = files.length;
    boolean isDirectories = false;
    if (fileCount > 0)
    {
      int ix = 0;
      while (ix < fileCount && !isDirectories)
      {
        if (files[ix].isDirectory())
        {
          isDirectories = true;
        }
        ix++;
      }
    }

    // With no subdirectories, the top-level list is returned as is, including zero-length files.
    // Otherwise the tree is flattened and zero-length files are dropped.
    if (isDirectories)
    {
      List list = Collections.synchronizedList(new ArrayList());
      int ix = 0;
      while (ix < fileCount)
      {
        ls(files[ix], list);
        ix++;
      }

      files = (File[])list.toArray(new File[0]);
    }

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20522);
    }

    return files;
  }

  final void ls(File dir, List list)
  {
    File[] files = dir.listFiles();

    if (files != null)
    {
      int ix = 0;
      while (ix < files.length)
      {
        if (files[ix].isDirectory())
        {
          ls(files[ix], list);
        }
        else
        {
          // exclude 0 length files 
          if (files[ix].length() > 0)
          {
            list.add(files[ix]);
          }
        }

        ix++;
      }
    }
    else
    {
      // exclude 0 length files 
      if (dir.length() > 0)
      {
        list.add(dir);
      }
    }

    dir = null;
    files = null;
  }

  final void updateProperties(StringBuffer props, String name, String value)
    throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20523, String.valueOf(props.length()));
    }

    // The old pair, from the name through the '$' that ends its value, is removed and the new pair
    // appended, so the updated property moves to the end. Updating a to 3 in "a$1$b$2$" gives
    // "b$2$a$3$".
    // Pairs are walked from the start, so the name matches only where a pair begins, not at the
    // end of a longer name or in a value.
    int ix = 0;
    while (ix > -1 && props.indexOf(name + '$', ix) != ix)
    {
      int next = props.indexOf("$", props.indexOf("$", ix) + 1) + 1;
      ix = (next > ix && next < props.length()) ? next : -1;
    }
    if (ix > -1)
    {
      int start = ix + name.length() + 1;
      int end = props.indexOf("$", start) + 1;
      props.delete(ix, end);
    }

    props.append(name);
    props.append('$');
    props.append(value);
    props.append('$');

    if (SystemLogger.isEnabled(96))
    {
      logger.log(64, 20523, String.valueOf(props.length()));
    }
  }

  byte[] processProperties(CacheObject data) throws Exception
  {
    StringBuffer buf = new StringBuffer();
    String property;

    Hashtable props = data.getProperties();
    if (props != null)
    {
      Enumeration keys = props.keys();
      if (keys != null)
      {
        while (keys.hasMoreElements())
        {
          String name = (String)keys.nextElement();
          property = data.getProperty(name);

          if (!name.equals(EXPIRES))
          {
            buf.append(name);
            buf.append('$');
            buf.append(property);
            buf.append('$');
          }
          else
          {
            // "Expires" is not written to the property bytes; it is stored only in the header. A
            // value that is not numeric throws NumberFormatException.
            data.setExpiration(Long.parseLong(property));
          }
        }
      }
    }

    // Returns null when there are no properties, and the header then records a length of 0. Names
    // and values must not contain '$', because '$' separates them.
    return buf.length() > 0 ? buf.toString().getBytes("UTF-8") : null;
  }

  /**
   * Keep track of allocated file space.
   *
   * @param l <code>long</code> the number of bytes that are added or subtracted to
   *          allocated size
   */
  private void updateSize(long l) throws Exception
  {
    if (SystemLogger.isEnabled(96))
    {
      logger.log(32, 20524, String.valueOf(l));
    }

    RandomAccessFile persistStream = null;
    FileLock lock = null;
    long len = 0;

    try
    {
      synchronized (info)
      {
        try
        {
          persistStream = new RandomAccessFile(this.info, "rws");
          lock = getFileLock(persistStream.getChannel());

          // An empty info file counts as 0 bytes allocated.
          long len2 = persistStream.length();
          if (len2 > 0)
          {
            len = persistStream.readLong();
            persistStream.seek(0);
          }

          len += l;
          // The info file holds a single 8-byte big-endian long at offset 0.
          persistStream.writeLong(len);
        }
        finally
        {
          if (lock != null && lock.isValid())
          {
            lock.release();
          }
          lock = null;

          persistStream.close();
          persistStream = null;
        }
      }

      // The purge thread is woken only when the total exceeds the full capacity, but it then
      // purges down to the threshold limit.
      if (len > capacity)
      {
        synchronized (this)
        {
          purge = true;
          notify();
        }
      }
    }
    catch (Exception e)
    {
      String msg = "updateSize() exception=" + e.getMessage();
      logger.log(1, "FileCache::" + msg, e);
      throw new CacheException(msg, e);
    }
    finally
    {
      if (lock != null && lock.isValid())
      {
        lock.release();
      }
      if (persistStream != null)
      {
        persistStream.close();
      }
    }
  }

  /**
   * Obtain a lock on the file.
   *
   * @param fc <code>FileChannel</code>
   */
  private FileLock getFileLock(FileChannel fc) throws IllegalStateException
  {
    // The first pass blocks in fc.lock(). If that pass ends without a valid lock, the next pass
    // throws IllegalStateException, and the caught channel exceptions are only logged.
    FileLock lock = null;
    boolean done = false;
    int times = 0;
    while (!done)
    {
      try
      {
        if (times == 0)
        {
          times = 3;
          lock = fc.lock();
        }
        else if (times < 3)
        {
          times++;
          Thread.sleep(10);
          lock = fc.tryLock();
        }
        else
        {
          String m = "Unable to obtain exclusive file lock";

          logger.log(1, "FileCache::getFileLock:Unable to " +
                     "obtain lock:" + times);

          throw new IllegalStateException(m);
        }
      }
      catch (AsynchronousCloseException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (ClosedChannelException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (OverlappingFileLockException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (FileLockInterruptionException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (NonReadableChannelException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (NonWritableChannelException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (InterruptedException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }
      catch (IOException e)
      {
        logger.log(1, "FileCache::getFileLock:", e);
      }

      done = (lock != null && lock.isValid());
      if (!done)
      {
        lock = null;
      }
    }
    return lock;
  }

  /**
   * Filters out the information file
   */
  final class ResourcesFileFilter implements FileFilter
  {
    public final boolean accept(File file)
    {
      // The size file lives in the same directory and is never treated as a cache entry or purged.
      return (info.equals(file))? false:true;
    }
  }
}
