package com.ibm.vxi.dom;

import java.io.Serializable;

/**
 * This is the base class from which all other DOM components are derived from.
 * It encapsulates most of the common attributes and methods shared by the
 * derived elements.
 */
public class Node implements Serializable {

	/**
	 *  ELEMENT_NODE Constant
 	 */
	public final static short ELEMENT_NODE = 1;
	/**
	 *  ATTRIBUTE_NODE Constant
 	 */
	public final static short ATTRIBUTE_NODE = 2;
	/**
	 *  TEXT_NODE Constant
 	 */
	public final static short TEXT_NODE = 3;
	/**
	 *  CDATA_SECTION_NODE Constant
 	 */
	public final static short CDATA_SECTION_NODE = 4;
	/**
	 *  ENTITY_REFERENCE_NODE Constant
 	 */
	public final static short ENTITY_REFERENCE_NODE = 5;
	/**
	 *  ENTITY_NODE Constant
 	 */
	public final static short ENTITY_NODE = 6;
	/**
	 *  PROCESSING_INSTRUCTION_NODE Constant
 	 */
	public final static short PROCESSING_INSTRUCTION_NODE = 7;
	/**
	 *  COMMENT_NODE Constant
 	 */
	public final static short COMMENT_NODE = 8;
	/**
	 *  DOCUMENT_NODE Constant
 	 */
	public final static short DOCUMENT_NODE = 9;
	/**
	 *  DOCUMENT_TYPE_NODE Constant
 	 */
	public final static short DOCUMENT_TYPE_NODE = 10;
	/**
	 *  DOCUMENT_FRAGMENT_NODE Constant
 	 */
	public final static short DOCUMENT_FRAGMENT_NODE = 11;
	/**
	 *  NOTATION_NODE Constant
 	 */
	public final static short NOTATION_NODE = 12;

	/**
	 * Must stay unchanged so that previously serialized nodes still deserialize.
	 */
	static final long serialVersionUID = 2000L;

	/**
	 * The name of the node.  For element nodes, it is the tag name for the
	 * element.  For an attribute node, it is the name of the attribute.
	 */
	protected String nodeName;

	/**
	 * The value of the node.  For an attribute node, it is the attribute value.
	 * For text nodes, it is the text message String.
	 */
	protected String nodeValue;

	/**
	 * The type of node being represented.
	 */
	protected short nodeType;

	/**
	 * This points to the parent node.  Each node can only have one parent node.
	 * A node without a parent (like the document node) will have a null
	 * parent node pointer.
	 */
	protected Node parentNode;

	/**
	 * The list of child nodes.  Children nodes are added via the
	 * _addChild method.
	 */
	protected NodeList childNodes;

	/**
	 * A named node map used to contain the attributes for an node.  This is 
	 * pretty much only used for element nodes.
	 */
	protected NamedNodeMap attributes;

	/**
	 * References the document that the node exists on.  Some nodes, like the 
	 * document itself, do not have a document associate with it.
	 */
	protected Document ownerDocument;

	/**
	 * The namespace URI for the node.
	 */
	protected String namespaceURI;

	/**
	 * The local name for the node.
	 */
	protected String localName;

	/**
	 * This constructor creates a node object of the specified type.  The
	 * node will contain the name, value and attributes pased in as child
	 * classes are called to construct the desired type of node.  All nodes
	 * at this level will have no parent node or child nodes.
	 *
	 * @param  type       Type of node.  These are defined based on the W3C DOM
	 *                    specification.
	 * @param  name       Name of the node.  For elements, it is the name of the
	 *                    element tag.
	 * @param  value      Value of the node.
	 * @param  attrs      Attributes of the node.
	 */
	Node(short type, String name, String value, NamedNodeMap attrs) {
		// Create the node using the data values that were passed in.  By default
		// initialize the parent, child, owner document and namespace URI
		// values to null.  They will be set via other methods later.
		nodeName = name;
		nodeValue = value;
		nodeType = type;
		attributes = attrs;

		// childNodes stays null until the first _addChild, so null rather than an empty list means
		// no children.
		parentNode = null;
		childNodes = null;
		ownerDocument = null;
		namespaceURI = null;
		localName = null;
	}

	/**
	 * Determines whether the Node has any child nodes
	 * @return boolean True if the node has any child nodes.
	 */
	public boolean hasChildNodes() {
		// The list is created only on the first add, so non-null means at least one child was
		// added.
		return (childNodes != null);
	}

	/**
	 * Determines whether the Node has any attributes
	 * @return boolean True if the node has any attributes.
	 */
	public boolean hasAttributes() {
		// True whenever a map was supplied, even an empty one.
		return (attributes != null);
	}

	/**
	 * Return the name of the node.  The format of the name depends on the
	 * type of node.
	 * @return String Name of the node
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Get the value of the node.  The format of the value depends on the
	 * type of node.  It will return null if the node has no value.
	 * @return String Value of the node
	 * @exception  DOMException
	 * DOMSTRING_SIZE_ERR: Raised when it would return more characters than fit
	 * in a DOMString variable on the implementation platform.
	 */
	public String getNodeValue() throws DOMException {
		return nodeValue;
	}

	/**
	 * Return the type of node.  This determines what kind of node the class
	 * represents.
	 * @return short Node type.
	 */
	public short getNodeType() {
		return nodeType;
	}

	/**
	 * Get the parent for this node
	 * @return Node The parent of this node. If the node has no parent, a null
	 * value is returned.
	 */
	public Node getParentNode() {
		return parentNode;
	}

	/**
	 * Return the child nodes for this node in the form of a node list
	 * @return NodeList List of child nodes.
	 */
	public NodeList getChildNodes() {
		return childNodes;
	}

	/**
	 * Return the first child for this node
	 * @return  Node First child of this node
	 */
	public Node getFirstChild() {
		if (childNodes != null)
			return childNodes.item(0);
		else
			return null;
	}

	/**
	 * Return the last child for this node
	 * @return  Node Last child of this node
	 */
	public Node getLastChild() {
		// Lists created by _addChild hold at least one child, so the index here is at least 0.
		if (childNodes != null)
			return childNodes.item(childNodes.getLength() - 1);
		else
			return null;
	}

	/**
	 * Return the sibling before this node.  If the node has no previous sibling
	 * then a null value will be returned.
	 * @return node Previous sibling node.
	 */
	public Node getPreviousSibling() {
		NodeList siblings = null;
		Node siblingNode = null;

		// A parentless node, such as the document, has no siblings and gets null.
		if (parentNode != null) {
			// Get the parent's child node list.  All sibilings are children of the
			// parent of the current node.
			siblings = parentNode.getChildNodes();

			// Locate the current node in the list and return the preceeding node.
			for (int index = 0; index < siblings.getLength(); index++) {
				siblingNode = siblings.item(index);

				// Siblings are matched by identity, not equals, so an equal but distinct node is
				// not taken for this one. If this node is absent from its parent's list, the loop
				// ends and null is returned.
				if (siblingNode == this) {
					if (index != 0)
						return siblings.item(index - 1);
					else
						return null;
				}
			}
		}

		return null;
	}

	/**
	 * Return the sibling after this node.  If the node has no next sibling
	 * then a null value will be returned.
	 * @return node Next sibling node.
	 */
	public Node getNextSibling() {
		NodeList siblings = null;
		Node siblingNode = null;

		if (parentNode != null) {
			// Get the parent's child node list.  All sibilings are children of the
			// parent of the current node.
			siblings = parentNode.getChildNodes();

			// Locate the current node in the list and return the following node.
			for (int index = 0; index < siblings.getLength(); index++) {
				siblingNode = siblings.item(index);

				if (siblingNode == this) {
					// The last child has no next sibling.
					if ((index + 1) < siblings.getLength())
						return siblings.item(index + 1);
					else
						return null;
				}
			}
		}

		return null;
	}

	/**
	 * Return the attributes associated with this node.  If the node has no
	 * attributes, the return value may be null.
	 * @return NamedNodeMap.  Contains the attributes, if any, for the node.
	 */
	public NamedNodeMap getAttributes() {
		return attributes;
	}

	/**
	 * Returns the document that the node was created from.  For some nodes
	 * this may be null.
	 * @return Document  Contains the owner document, or null if none
	 */
	public Document getOwnerDocument() {
		return ownerDocument;
	}

	/**
	 * Return the namespace URI.
	 * @return String Namespace URI for the node.
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Return the local name.
	 * @return String Local name for the node.
	 */
	public String getLocalName() {
		return localName;
	}

	// This methods adds the node that was passed in to the parent node as a child.
	// The node list is created if required.
	final void _addChild(Node child) {
		// The list is created on the first child, so leaf nodes keep a null list.
		if (childNodes == null) {
			childNodes = new NodeList();
			childNodes._add(child);
		} else
			childNodes._add(child);

		// Sibling lookups start from this back-pointer; without it they return null.
		child.parentNode = this;
	}

	/**
	 * Format the node and its contents as a valid XML string
	 * @return String XML string.
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * Format the node and its contents as a valid XML string
	 * @param depth For formatting string use
	 * @return String XML string.
	 */
	public String toString(int depth) {
		// Each child is indented two more spaces than its parent.
		Attr attrNode = null;
		String name = null;
		String value = null;

		// Create an empty string buffer to contain the information that will
		// be returned.
		StringBuffer buffer = new StringBuffer(pad(depth));

		// Advance the bufer by inserting the name between the tag brackets and
		// appending the attributes, if any and then ending the tag.
		buffer.append('<').append(nodeName);

		// This section displays the attributes.  The name/value pair are
		// placed within the tag after a blank character, separated by a
		// equal sign like name="value"
		if (attributes != null) {
			for (int j = 0; j < attributes.getLength(); j++) {
				attrNode = (Attr) attributes.item(j);
				name = attrNode.getName();
				value = attrNode.getValue();
				buffer.append(' ');
				buffer.append(name).append('=').append('"').append(value.replace("&", "&amp;")
						.replace("<", "&lt;").replace("\"", "&quot;")).append('"');
			}
		}

		// Every node prints as an open and close tag pair, even with no children. A depth-0 node
		// named a with no attributes gives "<a>\n</a>\n".
		buffer.append('>').append('\n');

		// On elements nodes, the toString method will call itself recursivly to
		// generate a string representation of the child nodes.  Child node text
		// is indented from the parent node.
		if (childNodes != null) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				// Indentation grows by two per level, so a node n levels below the starting node
				// is indented 2n more spaces.
				buffer.append(childNodes.item(i).toString(depth + 2));
			}
		}

		buffer.append(pad(depth)).append("</").append(nodeName).append(">\n");

		return buffer.toString();

	}

	/**
	 * This method returns a string of blank characters based on the length
	 * specified.  The data is used to allow the XML text to be indented.
	 *
	 * The length is limited to the length of the internal blank string.
	 * @param  length int  String length desired.
	 * @return  String String of blank characters
	 */
	static final String pad(int length) {

		String spaces = "                                                                                    ";

		// A length past the blank string gets the whole blank string, so deeper nodes print at
		// the same indent. For example, pad(4) returns four spaces.
		return spaces.substring(0, Math.min(length, spaces.length()));
	}

}
