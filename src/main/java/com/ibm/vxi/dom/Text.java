package com.ibm.vxi.dom;

import java.io.Serializable;

/**
 * This class implements the functions defined in the W3C Text interface.
 */
public class Text extends Node implements Serializable {

	static final long serialVersionUID = 2000L;

	/**
	 * Constructs a text node.
	 * @param data The text.
	 */
	public Text(String data) {
		super(Node.TEXT_NODE, "#text", data, null);
	}

	/**
	 * Format the text on its own line.
	 * @param depth For formatting string use
	 * @return String The text.
	 */
	public String toString(int depth) {
		return pad(depth) + nodeValue + "\n";
	}
}
