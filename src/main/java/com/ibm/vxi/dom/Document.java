package com.ibm.vxi.dom;

import java.io.Serializable;

public class Document extends Node implements Serializable {

  /**
   * This serial version id is fixed. Changing it stops previously serialized trees from being read
   * back.
   */
  static final long serialVersionUID = 2000L;

  /**
   * Create the Document.
   */  
  Document() {
    super(DOCUMENT_NODE,"#document",null, null);
  }

  /**
   * Returns a <code>NodeList</code> of all the <code>Elements</code>
   * with a given tag name in the order in which they would be encountered
   * in a preorder traversal of the <code>Document</code> tree.
   * <p>
   * @param  tagName is the name of the tag to match on.  
   *                 The special value "*" matches all tags.
   * @return A new <code>NodeList</code> object containing all the matched
   * <code>Elements</code>.
   */
  public NodeList getElementsByTagName(String tagName) {
    
    // Only element children are tested, and "*" matches every tag. A matching child is added
    // before the matches beneath it, and every child is searched beneath whether it matches or
    // not, so the results keep document order. tagName must not be null.
    NodeList retVal   = new NodeList();

    Node  child     = null;
    Element childElm  = null;

    if ( childNodes != null ) {
      for(int i=0;i<childNodes.getLength(); ++i) {

        child = childNodes.item(i);

        if ( child.nodeType == ELEMENT_NODE ) {

          childElm = (Element)child;

          if ( (tagName.equals("*")) || (childElm.getTagName().equals(tagName)) )
            retVal._add(childElm);
          retVal._add(childElm.getElementsByTagName(tagName));
        }
      }
    }

    return(retVal);
  }

  /**
   * Returns a {@link NodeList} of all the <a href="http://www.w3.org/TR/REC-DOM-Level-2/core.html#i-Element">Elements</a>
   * with a given local name and namespace URI in the order in which they occur in the <code>Document</code> tree.
   *
   * @param namespaceURI The namespace URI of the elements to match on. The special value "*" matches all
   *                namespaces
   * @param localName The local name of the elements to match on. The special value "*" matches all local names.
   * @return A new {@link NodeList} object containing all the matched {@link Element}s
   *
   */

   public NodeList getElementsByTagNameNS(String namespaceURI, String localName ) {

      NodeList retVal = new NodeList();

      Node  child     = null;
      Element childElm  = null;

      if ( childNodes != null ) {
        for(int i=0;i<childNodes.getLength(); ++i) {
          child = childNodes.item(i);
          if ( child.nodeType == ELEMENT_NODE ) {
            childElm = (Element) child;
            // Both the namespace and the local name must match, each with "*" as a wildcard.
            // The child is searched beneath whether it matches or not.
            if ((namespaceURI.equals("*") || childElm.namespaceURI.equals(namespaceURI)) &&
                ( localName.equals("*")   || childElm.localName.equals(localName)))
               retVal._add(childElm);
            retVal._add(childElm.getElementsByTagNameNS(namespaceURI, localName));
          }
        }
      }
      return retVal;
   }


  /**
   *  Looks among the child elements of the <code>Document</code> for an
   *  element with an <code>id</code> attribute of type <code>ID</code>
   *  whose value matches <code>elementId</code>.
   * 
   * If no such element exists, returns <code>null</code>
   *
   * @param  elementId is The unique id value for an element.
   * @return The <a href="http://www.w3.org/TR/REC-DOM-Level-2/core.html#ID-745549614">Element</A>
   *         the matching element.
   *
   */
   public Element getElementById (String elementId) {

      Attr idAttr = null;
      Node child = null;
      Element childElm = null;

      if (childNodes != null) {
        // Only direct children of the document are examined. The first match is returned, and null
        // otherwise.
        for(int i=0; i < childNodes.getLength(); i++) {
          child = childNodes.item(i);
          if ( child.nodeType == ELEMENT_NODE ) {
            childElm = (Element) child;
            if ( (idAttr = childElm.getAttributeNode("id")) != null) {
              if (idAttr.getValue().equals(elementId) &&(idAttr._getType().equals("ID")))
                return childElm;
               
            }
          }

        }
      }

      return(null);
   }


  /**
   * Returns the root DOM <a href="http://www.w3.org/TR/REC-DOM-Level-2/core.html#i-Element">Element</a>.
   * @return The root DOM <a href="http://www.w3.org/TR/REC-DOM-Level-2/core.html#i-Element">Element</a>.
   */
  public Element getDocumentElement() {

    Element rootElement = null;
    Node child          = null;

     // The first element child is the root, so comments and instructions before it are skipped.
     // The result is null when there is no element child or no child list.
     for(int i=0; childNodes != null && i < childNodes.getLength(); i++) {
       child = childNodes.item(i);
       if (child.nodeType == ELEMENT_NODE) {
         rootElement = (Element) child;
         break;
       }
     }

    return(rootElement);
  }

   public String toString () {
      String retVal = null;

      // This concatenates the children's text forms. The result is null when the document has no
      // child list.
      if (childNodes != null) {

         StringBuffer docSB = new StringBuffer();

         for(int i=0; i < childNodes.getLength(); i++) {
            docSB.append(childNodes.item(i).toString());
         }

         retVal = docSB.toString();
      }

      return retVal;
   }

}
