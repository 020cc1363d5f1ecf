package com.ibm.vxi.dom;

import java.io.Serializable;

/**
 * This class implements the functions defined in the W3C Attr interface.
 */
public final class Attr extends Node implements Serializable {

	static final long serialVersionUID = 2000L;

	/** The attribute type as the parser reports it, such as "CDATA" or "ID". */
	protected String type;

	/**
	 * Constructs an attribute node.
	 *
	 * @param name The name of the attribute.
	 * @param specified Whether the attribute was given in the document; not kept.
	 * @param value The value of the attribute.
	 * @param owner The element that holds the attribute; not kept.
	 * @param type The attribute type: "ID" for an attribute that the DTD
	 *             declares ID, "CDATA" otherwise.
	 * @param namespaceURI The namespace URI of the attribute.
	 */
	public Attr(String name, boolean specified, String value, Element owner, String type,
			String namespaceURI) {
		super(Node.ATTRIBUTE_NODE, name, value, null);
		this.type = type;

		// The Node constructor resets namespaceURI and localName to null, so they are assigned
		// here after super.
		this.namespaceURI = namespaceURI;
		this.localName = name;
	}

	/**
	 * Returns the name of the attribute.
	 * @return String Name of the attribute.
	 */
	public String getName() {
		return nodeName;
	}

	/**
	 * Returns the value of the attribute.
	 * @return String Value of the attribute.
	 */
	public String getValue() {
		return nodeValue;
	}

	// Returns the attribute type.
	final String _getType() {
		return type;
	}
}
