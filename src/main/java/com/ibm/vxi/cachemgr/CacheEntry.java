package com.ibm.vxi.cachemgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The <code>CacheObject</code> that the caches store: the data of a
 * fetched document with the time that the document was last modified.
 */
final class CacheEntry implements CacheObject {

  /**
   * Creates an entry.
   *
   * @param key the key that the entry is stored under
   * @param data the data: a <code>byte[]</code> or a Serializable object
   * @param dataFlavor 1 for <code>byte[]</code> data, 0 for an object
   * @param properties the properties as <code>name$value$...</code> in
   *        UTF-8, or null for none
   * @param lastModified the time that the data was last modified
   */
  CacheEntry( String key, Object data, int dataFlavor, byte[] properties,
              long lastModified ) {
    this.key = key;
    this.data = data;
    this.dataFlavor = dataFlavor;
    this.lastModified = lastModified;

    if ( properties != null ) {
      String[] pairs = new String( properties, StandardCharsets.UTF_8 ).split( "\\$", -1 );
      for ( int i = 0; i + 1 < pairs.length; i += 2 )
        this.properties.put( pairs[i], pairs[i + 1] );
    }
  }

  public String getKey() { return key; }

  public Object getData() { return data; }

  public int getDataFlavor() { return dataFlavor; }

  public long getSize() throws IOException {
    // counted on first use, so an entry that no cache stores is not serialized for it; an
    // object takes the bytes of its serialized form.
    if ( size < 0 ) {
      if ( dataFlavor == 1 )
        size = ((byte[])data).length;
      else {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( bytes );
        oos.writeObject( data );
        oos.close();
        size = bytes.size();
      }
    }
    return size;
  }

  public long getExpiration() { return expiration; }

  public void setExpiration( long expiration ) { this.expiration = expiration; }

  public String getProperty( String name ) { return (String)properties.get( name ); }

  public void setProperty( String name, String value ) { properties.put( name, value ); }

  public Hashtable getProperties() { return properties; }

  /** Returns the time that the data was last modified. */
  long getLastModified() { return lastModified; }

  private String key;
  private Object data;
  private int dataFlavor;
  private long size = -1;
  private long expiration = 0;
  private long lastModified;
  private Hashtable properties = new Hashtable();
}
