package com.ibm.vxi.dom;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class implements the functions defined in the W3C NodeList
 * interface: an ordered list of nodes.
 */
public class NodeList implements Serializable {

	static final long serialVersionUID = 2000L;

	/** The nodes of the list, in order. */
	protected ArrayList nodes = new ArrayList();

	/**
	 * Returns the node at an index of the list.
	 * @param index Index of the node, starting at 0.
	 * @return Node The node, or null when the index is outside the list.
	 */
	public Node item(int index) {
		if (index < 0 || index >= nodes.size())
			return null;
		return (Node) nodes.get(index);
	}

	/**
	 * Returns the number of nodes in the list.
	 * @return int Number of nodes.
	 */
	public int getLength() {
		return nodes.size();
	}

	// Appends a node to the list.
	final void _add(Node node) {
		nodes.add(node);
	}

	// Appends every node of another list to this list.
	final void _add(NodeList list) {
		nodes.addAll(list.nodes);
	}
}
