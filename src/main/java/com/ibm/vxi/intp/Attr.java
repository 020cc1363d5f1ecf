package com.ibm.vxi.intp;

import java.io.Serializable;

/**
 * Attr class: the name and value of an element's attribute
 */
final class Attr implements Serializable {

	static final long serialVersionUID = 5200L;

	String name;
	String value;

	Attr(String name, String value) {
		this.name = name;
		this.value = value;
	}

	Attr(String name, boolean value) {
		this(name, String.valueOf(value));
	}
}
