package com.ibm.vxi.dom;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class implements the functions defined in the W3C NamedNodeMap
 * interface for the attributes of an element.
 */
public class NamedNodeMap implements Serializable {

	static final long serialVersionUID = 2000L;

	/** The attributes, in document order. */
	protected ArrayList attrs;

	/**
	 * Creates an empty map.
	 * @param size The number of attributes that the map will hold.
	 */
	public NamedNodeMap(int size) {
		attrs = new ArrayList(size);
	}

	/**
	 * Returns the number of attributes in the map.
	 * @return int Number of attributes.
	 */
	public int getLength() {
		return attrs.size();
	}

	/**
	 * Returns the attribute at an index of the map.
	 * @param index Index of the attribute, starting at 0.
	 * @return Node The attribute, or null when the index is outside the map.
	 */
	public Node item(int index) {
		if (index < 0 || index >= attrs.size())
			return null;
		return (Node) attrs.get(index);
	}

	/**
	 * Retrieves an attribute by name.
	 * @param name The name of the attribute.
	 * @return Node The attribute, or null if there is none of that name.
	 */
	public Node getNamedItem(String name) {
		for (int i = 0; i < attrs.size(); i++) {
			Attr attr = (Attr) attrs.get(i);
			if (attr.getName().equals(name))
				return attr;
		}
		return null;
	}

	/**
	 * Retrieves an attribute by local name and namespace URI.
	 * @param namespaceURI The namespace URI of the attribute.
	 * @param localName The local name of the attribute.
	 * @return Node The attribute, or null if there is none.
	 */
	public Node getNamedItemNS(String namespaceURI, String localName) {
		for (int i = 0; i < attrs.size(); i++) {
			Attr attr = (Attr) attrs.get(i);
			if (namespaceURI.equals(attr.namespaceURI) && localName.equals(attr.localName))
				return attr;
		}
		return null;
	}

	// Appends an attribute to the map.
	final void _add(Attr attr) {
		attrs.add(attr);
	}
}
