package com.ibm.vxi.dom;

import java.io.Serializable;

/**
 * This class implements the functions defined in the W3C
 * ProcessingInstruction interface.
 */
public class ProcessingInstruction extends Node implements Serializable {

	static final long serialVersionUID = 2000L;

	/**
	 * Constructs a processing instruction node.
	 * @param target The target of the instruction.
	 * @param data The content of the instruction.
	 */
	public ProcessingInstruction(String target, String data) {
		super(Node.PROCESSING_INSTRUCTION_NODE, target, data, null);
	}

	/**
	 * Format the instruction as <code>&lt;?target data?&gt;</code>.
	 * @param depth For formatting string use
	 * @return String XML string.
	 */
	public String toString(int depth) {
		return pad(depth) + "<?" + nodeName + " " + nodeValue + "?>\n";
	}
}
