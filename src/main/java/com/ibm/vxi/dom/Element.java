package com.ibm.vxi.dom;

import java.io.Serializable;

/**
 * This class implements the functions defined in the W3C Element interface.
 */
public final class Element extends Node implements Serializable {

	static final long serialVersionUID = 2000L;

	/** Tag name of the element * */
	protected String tagName;

	/**
	 * Constructs an Element node with the specified name and namespace URI.
	 * 
	 * @param localName
	 *               For non-namespace documents, this is the same as the
	 *               nodename. For namesapce documents, it is the name prefix
	 *               removed.
	 * @param a
	 *               named node map containing the attributes for the node.
	 * @param namespaceURI
	 *               The namespace URI for the node.
	 */
	public Element(String localName, NamedNodeMap a, String namespaceURI) {
		// nodeName, tagName and localName all receive localName, so for namespace documents the
		// tag name carries no prefix. The node value is always null.
		super(Node.ELEMENT_NODE, localName, null, a);
		attributes = a;
		tagName = localName;

		// The Node constructor resets namespaceURI and localName to null, so they are assigned
		// here after super.
		this.namespaceURI = namespaceURI;
		this.localName = localName;
	}

	/**
	 * Retrieves an attribute value by name.
	 * 
	 * @param name
	 *               The unqualified name of the attribute to retrieve.
	 * @return
	 *              The value of the attribute or an empty string if the
	 *               attribute is not specified or does not have a default value.
	 */
	public String getAttribute(String name) {
		// A missing attribute, or one whose value is null, yields "" rather than null.
		String attributeValue = "";
		Attr attrNode = getAttributeNode(name);
		if (attrNode != null) {
			attributeValue = attrNode.getValue();
			// Per the DOM specification, since attributes can be
			// generated from the DTD, a non-specified attribute may
			// return null for it's value, rather then a blank string.
			if (attributeValue == null) {
				attributeValue = "";
			}
		}

		return attributeValue;
	}

	/**
	 * Retrieves an attribute node by name.
	 * 
	 * @param name
	 *               The name of the attribute to retrieve.
	 * @return
	 *               The Attr node with the specified attribute name or null if
	 *               there is no such attribute.
	 */
	public Attr getAttributeNode(String name) {
		Attr namedNode = null;
		// An element built with a null map has no attributes, so every lookup returns null.
		if (attributes != null) {
			namedNode = (Attr) attributes.getNamedItem(name);
		}

		return namedNode;
	}

	/**
	 * Returns a NodeList of all the descendent elements with a given tag name,
	 * in the order in which they would be encountered in a preorder traversal
	 * of the document tree.
	 * 
	 * @param elementName
	 *               The name of the tag to match on. The special value "*"
	 *               matches all tags.
	 * @return
	 *               A list of matching Element nodes.
	 */
	public NodeList getElementsByTagName(String elementName) {
		// Always returns a new list, empty when there are no element children. This element itself
		// is never tested, only its descendants.
		NodeList matchingNodes = new NodeList();
		NodeList grandChildren = null;
		Element childElement = null;
		Node child = null;

		if (childNodes != null) {
			for (int k = 0; k < childNodes.getLength(); k++) {
				child = childNodes.item(k);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					childElement = (Element) child;

					// elementName must be non-null whenever an element child exists, or this call
					// throws.
					if (elementName.equals("*") || childElement.getTagName().equals(elementName)) {
						matchingNodes._add(childElement);
					}

					// Each match is added before its own descendants, which gives preorder.
					// Recursion depth equals subtree depth, and nodes under non-element children
					// are not searched.
					grandChildren = childElement.getElementsByTagName(elementName);
					matchingNodes._add(grandChildren);
				}
			}
		}

		return matchingNodes;
	}

	/**
	 * Retrieves an attribute value by local name and namespace URI.
	 * 
	 * @param namespaceURI
	 *              The namespace URI of the attribute to retrieve.
	 * @param localName
	 *              The local name of the attribute to retrieve.
	 * @return
	 *              The value of the attribute or an empty string if the
	 *               attribute is not specified or does not have a default value.
	 */
	public String getAttributeNS(String namespaceURI, String localName) {
		String attributeValue = "";
		Attr attrNode = getAttributeNodeNS(namespaceURI, localName);
		if (attrNode != null) {
			attributeValue = attrNode.getValue();
			// Per the DOM specification, since attributes can be
			// generated from the DTD, a non-specified attribute may
			// return null for it's value, rather then a blank string.
			if (attributeValue == null) {
				attributeValue = "";
			}
		}

		return attributeValue;
	}

	/**
	 * Retrieves an attribute node by local name and namespace URI.
	 * 
	 * @param namespaceURI
	 *              The namespace URI of the attribute to retrieve.
	 * @param localName
	 *              The local name of the attribute to retrieve.
	 * @return
	 *              The Attr node.
	 */
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		Attr namedNode = null;
		if (attributes != null) {
			namedNode = (Attr) attributes.getNamedItemNS(namespaceURI, localName);
		}

		return namedNode;
	}

	/**
	 * Returns a NodeList of all descendant elements with a given local name and
	 * namespace URI in the order in which they would be encountered in a
	 * preorder traversal of the Document tree.
	 * 
	 * @param namespaceURI
	 *               The namespace URI of the elements to match on. The special
	 *               value "*" matches all namespaces.
	 * @param localName
	 *               The local name of the elements to match on. The special
	 *               value "*" matches all local names.
	 * @return
	 *               A new NodeList object containing all the matched Elements.
	 */

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {

		NodeList matchingNodes = new NodeList();
		NodeList grandChildren = null;
		Element childElement = null;
		Node child = null;

		if (childNodes != null) {
			for (int k = 0; k < childNodes.getLength(); k++) {
				child = childNodes.item(k);
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;

				childElement = (Element) child;

				// Unless namespaceURI is "*", every element child must have a non-null namespace
				// URI, or the comparison throws. The same holds for localName unless it is "*".
				if ((namespaceURI.equals("*") || childElement.namespaceURI.equals(namespaceURI))
						&& (localName.equals("*") || childElement.localName.equals(localName))) {

					matchingNodes._add(childElement);
				}

				grandChildren = childElement.getElementsByTagNameNS(namespaceURI, localName);
				matchingNodes._add(grandChildren);

			}
		}

		return matchingNodes;
	}

	/**
	 * Returns true when an attribute with a given name is specified on this
	 * element or has a default value, false otherwise.
	 * @param name
	 *               The name of the attribute to look for.
	 * @return
	 *              True if an attribute with the given name is specified on this
	 *               element or has a default value, false otherwise.
	 */

	public boolean hasAttribute(String name) {
		return (getAttributeNode(name) != null);
	}

	/**
	 * True when the namespace-qualified lookup finds a node. False also when the element has no
	 * attribute map.
	 */
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return (getAttributeNodeNS(namespaceURI, localName) != null);
	}

	public String getTagName() {
		return tagName;
	}

}
