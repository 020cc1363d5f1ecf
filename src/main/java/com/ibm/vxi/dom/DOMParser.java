package com.ibm.vxi.dom;

import com.ibm.vxi.utils.LogConstants;
import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.SystemLogger;
import com.ibm.vxi.utils.XMLPrintFilter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class implements the interface to the <b>XML</b> parser,
 * which is responsible for creating an in-memory DOM <code>Document</code>
 * representation of an <b>XML</b> document.
 * <p>
 * A <code>DOMParser</code> object can be constructed once
 * and used to create multiple DOM <code>Document</code>s (using the same
 * XML parser).  The DOM is constructed via the call to {@link #parse(InputStream)}
 * that returns a Document.  If the the parser fails to properly create a DOM
 * it will throw a <code>DOMParserException</code>.
 */ 

public class DOMParser implements LogConstants {

  /** 
   * Creates the underlying SAX parser and registers the handlers that
   * build the DOM.
   */
  public DOMParser() throws DOMParserException {
    // Creation fails with DOMParserException when the named Xerces class cannot be loaded. The
    // handlers are registered once here and reused by every parse.
    try {
      xmlR     = XMLReaderFactory.createXMLReader(VENDOR);
      xmlH     = new XMLHandlers();
      xmlR.setContentHandler ( xmlH );
      xmlR.setErrorHandler ( xmlH );
      xmlR.setEntityResolver ( xmlH );
      // validate is a static false shared by all instances, and schema validation is off as well.
      // External general and parameter entities and the external DTD are not read.
      xmlR.setFeature ( "http://xml.org/sax/features/validation", validate );
      xmlR.setFeature ( "http://apache.org/xml/features/validation/schema", false );
      // do not expand external general entities
      xmlR.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
      xmlR.setFeature ( "http://xml.org/sax/features/external-parameter-entities", false );
      xmlR.setFeature ( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      xmlDoc  = null;
      encoding = null;

      // create our logger.
      l = SystemLogger.getLogger();

      if(SystemLogger.isEnabled(16))
        l.log(16, 51214, toString() );

    } catch (SAXException se) {
      throw new DOMParserException("failed to create XML parser:", se);
    }
  }

  /* reflects the DOM parser configuration (debugging). */
  public String toString() {
    return ("[DOMParser "+"(xml parser = "+VENDOR+")"
            +"(validate = "+validate+")"+"]");
  }

  /**
   * This method parses a pre-formatted XML InputStream that represents a VoiceXML
   * document and constructs a <i>DOM Document</i> representation of the XML
   * to pass on to the VoiceXML Browser to process and execute.
   * <p>
   * For the GBK character set an <code>InputStreamReader</code> is used,
   * all other encodings are handled by the XML parser.
   *
   * @param  is is an InputStream for a pre-formatted XML document being parsed
   * @return the in-memory DOM Document object representing the XML document
   */
  public final Document parse( InputStream is )
    throws DOMParserException {

    /* cache xml requiring rendering (if Logger is ON) */
    if( !is.markSupported() )
      is = new BufferedInputStream( is );
    // The encoding is read from the first bytes before any other wrapping. getEncoding marks and
    // resets the stream, which is why a stream without mark support is wrapped in a
    // BufferedInputStream first.
    encoding = getEncoding( is );
    // At trace level 128 the whole document is copied into memory so it can be logged, and the
    // parser then reads that copy.
    if (SystemLogger.isEnabled( 128 ) )
      is = logXmlDoc(new XMLPrintFilter( is ) );

    InputSource inputSource = null;

    // The comparison is exact and case-sensitive. Only "GBK" is decoded by a Java reader; every
    // other name, including another spelling of GBK, is left to the parser to detect from the
    // bytes.
    if( !encoding.equals("GBK") )
      inputSource = new InputSource( is );
    else try {
      inputSource = new InputSource( new InputStreamReader(is,encoding) );
    } catch (UnsupportedEncodingException ueex) {
      l.log( 1, 50209, encoding );
      throw new DOMParserException(ueex);
    }

    // The handlers fill in xmlDoc during the parse. Parse state lives in shared fields, so one
    // instance must not parse two documents at once.
    xmlDoc = parse( inputSource );
    return( xmlDoc );
  }

  /**
   * This method parses a pre-formatted XML InputSource that represents a VoiceXML
   * document and constructs a <i>DOM Document</i> representation of the XML
   * to pass on to the VoiceXML Browser to process and execute.
   *
   * @param  inputSource is an InputSource for a pre-formatted XML document being parsed
   * @return the in-memory DOM Document object representing the XML document
   */

  private final Document parse( InputSource inputSource )
    throws DOMParserException {

    if (SystemLogger.isEnabled( 96 ) )
      l.log( 32, 51556 );
    try {
      if (SystemLogger.isEnabled( 8 ) )
        l.log( 8, 51007 );
      // Recoverable and fatal errors both surface here as SAXException, because the handlers
      // rethrow them.
      xmlR.parse ( inputSource );
      if (SystemLogger.isEnabled( 8 ) )
        l.log( 8, 51008 );

      if (SystemLogger.isEnabled( 128 ) )
        l.log( 128, 51000, "\n" +xmlDoc.toString() );

    } catch (IOException ioex) {
      l.log( 1, 51001, "XML stream error:"+ioex.getMessage() );
      throw new DOMParserException("XML stream error:"+ioex.getMessage(), ioex);
    } catch ( SAXException se ) {
      // This logs the partial tree built up to the point of failure, or null when the parse
      // failed before the document started.
      l.log( 1, 51000, "\n"+xmlDoc );
      throw new DOMParserException("XML Document error:"+se.getMessage(), se );
    }
    if (SystemLogger.isEnabled( 96 ) )
      l.log( 64, 51556 );

    return( xmlDoc );
  }
   /*
    * Reads the whole document into memory and returns it as a new stream.
    */
   private final InputStream logXmlDoc( InputStream xml ) throws DOMParserException {

    // This reads to end of stream in 255-byte chunks. An IOException fails the parse, as it does
    // when the parser reads the stream itself.
    ByteArrayOutputStream  bytes = new ByteArrayOutputStream( 255 );
    byte[] data = new byte[255];
    int actual = -1;

    l.log( 96, 51009 );
    try {
      while ((actual = xml.read(data)) !=-1)
        bytes.write(data , 0, actual);

    } catch (IOException ex) {
      l.log( 1, 51107, ex );
      throw new DOMParserException("XML stream error:"+ex.getMessage(), ex);
    }
    return(new ByteArrayInputStream( bytes.toByteArray() ));
   }

  protected void finalize() {
    // This detaches the handlers from the reader and drops the held references.
    xmlR.setErrorHandler( null );
    xmlR.setContentHandler ( null );
    xmlR.setEntityResolver ( null );
    xmlH = null;
    xmlR = null;
    l    = null;
    xmlDoc = null;
  }

  /** This class implements the different handlers needed to parse
   *  an XML document using  a SAX parser, which
   *  is responsible for creating an in-memory DOM <code>Document</code>
   *  representation of an XML document.
   */
  private final class XMLHandlers implements
    ContentHandler, ErrorHandler, EntityResolver, LogConstants {

    /** Creates the handlers for the enclosing <code>DOMParser</code>.
     */
    XMLHandlers() {
    }

    /* *******************************************
     *
     * ContentHandler Interface methods...
     *
     ***********************************************/
    public void setDocumentLocator(Locator loc) { location = loc; }

    /** Receive notification of the beginning of a document.
     */
    public void startDocument() throws SAXException {

      // isTraceOn is read once, when the handlers are created. Later changes to the level are not
      // seen by them.
      if (isTraceOn)
        l.log( 32, 50557 );

      try {
        xmlDoc = null;
        // Each parse starts a fresh Document, because the reused handlers would otherwise add
        // nodes to the previous tree.
        xmlDoc = new Document();
        currElm = xmlDoc;

     } catch (Exception e) {
       l.log( 1, 51557, e );
       throw new SAXException(e);
     } catch (Throwable t) {
       l.log( 1, 51557, t );
       throw new SAXException(new Exception(t) );
     }

      if (isTraceOn)
        l.log( 64, 51557 );
    }

    /** Receive notification of the end of a document.
     */
    public void endDocument() throws SAXException {

      if (isTraceOn)
        l.log( 32, 51558 );

      currElm = null;

      if (isTraceOn)
        l.log( 64, 51558 );

    }

    /** Receive notification of a processing instruction.
     */
    public void processingInstruction( String target, String data )
      throws SAXException {
      // Before the root element, currElm is the Document itself, so instructions in the prolog
      // become its children.
      currElm._addChild( new ProcessingInstruction( target, data ) );
    }

    /** Begin the scope of a prefix-URI Namespace mapping.
     */
    public void startPrefixMapping( String prefix, String URI )
      throws SAXException {
      // Prefix mappings are not recorded. Each element and attribute keeps the namespace URI
      // passed along with it.
      ;
    }

    /** End the scope of a prefix-URI mapping.
     */
    public void endPrefixMapping( String prefix )
      throws SAXException {
      ;
    }

    /** Receive notification of the start of an element.
    */
    public void startElement(String nspaceURI,
                             String localName,
                             String qName,
                             Attributes aList )
      throws SAXException {

      int numAttrs = aList.getLength();
      NamedNodeMap  attrs;
      Element       elt;

      // An element without attributes gets a null map, not an empty one.
      if ( numAttrs > 0 ) {
        attrs = new NamedNodeMap(numAttrs);
      }
      else { attrs = null; }

      // The tag is the local name, and qName is not used.
      elt = new Element(localName, attrs, nspaceURI);

      /* add the Elements attributes and the child element */
      try {
        for ( int i = 0; i < numAttrs; i++ ) {
          attrs._add(new Attr( aList.getLocalName(i),
                               false,
                               aList.getValue (i),
                               elt,
                               aList.getType (i),
                               aList.getURI (i)));
        }

        /* attributes are good, add the child and set the parent */
        currElm._addChild( elt );
        currElm = elt;
      }

      catch( IllegalArgumentException iae ) {
       /* attribute errors are reported through the fatal error handler. */
        fatalError( new SAXParseException("attribute error in <"+
                    localName+">:"+iae.getMessage(), location,iae) );
      }
      catch ( Exception e ) {
        l.log( 1, 51212, e );
        throw new SAXException(e);
      } catch (Throwable t) {
        l.log( 1, 51212, t );
        throw new SAXException(new Exception(t) );
      }
    }

    /** Receive notification of the end of an element.
     */
    public void endElement(String nspaceURI, String localName, String qName)
      throws SAXException {

      // Every startElement that returns moves currElm down one level, and this moves it back up,
      // which keeps the two in step.
      currElm = currElm.parentNode;

    }

   /**
    * Create the <code>Text</code> node without trimming tabs or spaces,
    * or append the characters to the preceding <code>Text</code> node.
    */
   private void createTcharData( char ch[], int start, int length) {

    // SAX may split one run of text over several characters() calls. If the last child is already
    // a text node, the chunk is appended to it. Otherwise a new Text is made only if some char is
    // above U+0020. The text is kept untrimmed.
    Node prev = currElm.getLastChild();
    StringBuffer currSB;

    if( (prev==null)||(prev.nodeType!=Node.TEXT_NODE)) {
       boolean addTChar = false;
       for( int i=start; i<start+length;++i ) 
          if( ch[i] > ' ' ) {
              addTChar = true;
              break;
          }
       if( addTChar )
          currElm._addChild( new Text(new String( ch, start, length) ) );
    }
    else
    {
       currSB   = new StringBuffer(prev.nodeValue);
       currSB.append( ch, start, length );
       prev.nodeValue = currSB.toString();
    }
   }

     /** Receive notification of character data.
      */

    public void characters( char ch[], int start, int len)
      throws SAXException {

      // only character data with something other than whitespace starts a text node.
      try {

      int st;
      int end = len;
      // This only scans; st and end bracket the non-whitespace part. For example, "  hi \n" with
      // len 6 gives st=2 and end=4, and all 6 chars, spaces included, are passed on. A chunk of
      // only whitespace gives st == end and is dropped, unless it continues a text node.
      for( st=0; st<end&&(ch[start+st]<=' ');++st);
      for( ; st<end&&(ch[start+end-1]<=' ');--end);
      if( st < end || currElm.getLastChild() instanceof Text )
        createTcharData( ch, start, len );

      } catch( Exception e ) {
         l.log( 1, "XMLHandlers::characters\n", e );
         throw new SAXException(e);
      } catch( Throwable t ) {
         l.log( 1, "XMLHandlers::characters\n", t );
        throw new SAXException( new Exception(t) );
      }
    }


    /** Receive notification of ignorable whitespace in element content.
     */
    public void ignorableWhitespace(char ch[], int start, int length)
      throws SAXException {
      //  data is thrown away
    }

    /** Receive notification of a skipped entity.
     */
    public void skippedEntity (String name)
      throws SAXException {

    }

    /* *******************************************
     *
     * ErrorHandler Interface methods...
     *
     ***********************************************/

    /** Receive notification of a recoverable parser error.
     */
    public void error( SAXParseException exception)
      throws SAXException {

      // Recoverable errors are treated as fatal, because throwing here ends the parse.
      String msg = getDetailMsg(exception);
      l.log( 1, 50001, msg);
      throw new SAXException(msg);
    }

    /** Receive notification of a non-recoverable parser error.
     */
    public void fatalError( SAXParseException exception)
      throws SAXException {

      String msg = getDetailMsg(exception);
      l.log( 1, 50002, msg);
      throw new SAXException(msg);
    }

    /** Receive notification of a parser warning.
     */
    public void warning( SAXParseException exception)
      throws SAXException {

      // Warnings are only logged, and the parse continues.
      String msg = getDetailMsg(exception);
      l.log( 2, 50003, msg);
    }

    /* *******************************************
     *
     * EntityResolver Interface methods...
     *
     ***********************************************/
    public InputSource resolveEntity( String publicId,
                                      String systemId)
      throws SAXException, IOException {

      // Returning null lets the parser open the system id itself, as SAX defines for
      // resolveEntity.
      if( isTraceOn )
        l.log( 32,
        50559,
               "(public="+publicId+") (systemId="+systemId+")" );

      if( isTraceOn )
        l.log( 64,
        50559 );

      return(null);
    }

    private String getDetailMsg(SAXParseException exception) {

      // The message has one line each for line, column, system id and message. SAX reports -1 when
      // the line or column is unknown.
      StringBuffer output = new StringBuffer(32);

      output.append("\nLine  : ").append(exception.getLineNumber()  );
      output.append("\nColumn: ").append(exception.getColumnNumber());
      output.append("\nURI   : ").append(exception.getSystemId()   );
      output.append("\nMsg   : ").append(exception.getMessage()    );

      return(output.toString());
    }


    private Node currElm = null; // node receiving new children

    private Locator location;

    private boolean isTraceOn = SystemLogger.isEnabled(96); // cache trace level

  }// private class XMLHandlers

    /** This function trims whitespace characters (anything up to u+0020)
     *  from both ends of a section of a character array, but keeps one
     *  whitespace character on each side that was trimmed.
     *  Returns <code>null</code> if the section holds only whitespace.
     */
    private final static String trimBut1(char cArray[], int st, int len) {

      // The result is null for a section that is only whitespace or has length 0.
      String finalStr = null;
      int first = 0;
      int end   = len;

      while ( (first < end) && (cArray[st + first] <=' ') ) { ++first; }
      while ( (first < end) && (cArray[st + end - 1] <=' ') ) { --end; }

      if (first < end) {
        // For example, "  ab  " with st=0 and len=6 gives first=2 and end=4, and the result " ab "
        // spans positions 1 to 4. A side that had no whitespace keeps nothing extra.
        int st2 = (first > 0)? st+first-1 :st+first;
        int end2= (end<len) ? st+end+1:st+end;
        finalStr= new String( cArray, st2,end2-st2 );
      }

      return (finalStr);
    }

  private final static String getEncoding( InputStream is )
  {
        // UTF-8 is kept when reading fails.
        String encoding = "UTF-8";
        byte[] cbuf = new byte[255];
        try {
          // This marks 255 bytes and reads at most that many; a short read leaves the rest of cbuf
          // zero. The stream is reset in every case, so the parser sees the document from its
          // first byte.
          is.mark( cbuf.length );
          is.read( cbuf );
          encoding = XMLPrintFilter.computeEncoding( cbuf );
        } catch( IOException ioex ) {
          ; // ignore, keep the default encoding
        } finally {
        try {
          is.reset( );
        } catch( IOException ioex ) { ; }

        }
      return(encoding);
  }

  // support for XML vendor specific parsing capabilities
  public static final String VENDOR = "org.apache.xerces.parsers.SAXParser";

  // turns validation in the XML parser on or off
  private static boolean validate  = false;

  /**
   * The reader and the handlers are shared by every parse on this instance.
   */
  private XMLReader         xmlR;          // wrapper to the parser
  private XMLHandlers       xmlH;          // handlers to the work 

  private Logger l;                        // logger for info/errors
  private Document xmlDoc;                 // create when xml is parsed
  private String encoding;                 // encoding scheme

}//DOMParser
