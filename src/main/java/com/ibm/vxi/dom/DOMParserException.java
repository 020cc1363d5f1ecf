package com.ibm.vxi.dom;

/**
 * Thrown by {@link DOMParser} when it cannot create the parser or build
 * a Document.
 */
public class DOMParserException extends Exception {

	static final long serialVersionUID = 2000L;

	/**
	 * @param message The description of the failure.
	 * @param cause The exception that caused it.
	 */
	public DOMParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause The exception that caused the failure.
	 */
	public DOMParserException(Throwable cause) {
		super(cause);
	}
}
