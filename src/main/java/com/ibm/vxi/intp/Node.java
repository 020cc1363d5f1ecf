package com.ibm.vxi.intp;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Node class: the base of the object model of the VoiceXML elements
 */
abstract class Node implements Serializable {

	static final long serialVersionUID = 5200L;

	/** The element type: 13 for field, 17 for grammar. */
	short type;

	/** The second value given at construction, kept as given. */
	short code;

	/** The child elements, null until the first child is added. */
	Node[] children;

	/**
	 * Construction and init.
	 */
	Node(short type, short code) {
		this.type = type;
		this.code = code;
		children = null;
	}

	/**
	 * Appends a child element.
	 */
	void addChild(Node child) {
		Node[] grown = new Node[(children == null) ? 1 : children.length + 1];
		if (children != null)
			System.arraycopy(children, 0, grown, 0, children.length);
		grown[grown.length - 1] = child;
		children = grown;
	}

	/**
	 * Returns an attribute by its code; an element answers the codes of its
	 * attributes and passes the others here.
	 */
	String getAttributeAsString(short which) throws IllegalArgumentException {
		throw new IllegalArgumentException("no attribute " + which + " in " + toStringTag());
	}

	/**
	 * Returns a boolean attribute by its code; an element answers the codes
	 * of its attributes and passes the others here.
	 */
	boolean getAttributeAsBoolean(short which) throws IllegalArgumentException {
		throw new IllegalArgumentException("no attribute " + which + " in " + toStringTag());
	}

	/**
	 * Sets the attributes from those of the element in the document.
	 */
	abstract void setAttributes(Attributes attr);

	/**
	 * Returns the attributes, each with its value or null.
	 */
	abstract Attr[] getAttributes();

	/**
	 * Checks the element's content; an element whose content breaks a rule
	 * throws IllegalStateException.
	 */
	void validate() throws IllegalStateException {
	}

	/**
	 * Runs the element.
	 */
	abstract Object exec(IContext context) throws CatchEvent;

	/**
	 * Returns the tag with its set attributes, for the log.
	 */
	String toStringTag() {
		StringBuffer sb = new StringBuffer("<");
		// the class of an element is its tag name behind an 'E'
		sb.append(getClass().getSimpleName().substring(1));
		Attr[] attrs = getAttributes();
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].value != null)
				sb.append(' ').append(attrs[i].name).append("=\"").append(attrs[i].value).append('"');
		}
		return sb.append('>').toString();
	}

	/**
	 * The hook that is called before an element runs.
	 */
	void breakBefore(IContext context) {
	}
}
