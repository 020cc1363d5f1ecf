package com.ibm.vxi.dom;

/**
 * The unchecked exception of the W3C DOM, raised when an operation cannot
 * be performed.
 */
public class DOMException extends RuntimeException {

	static final long serialVersionUID = 2000L;
}
