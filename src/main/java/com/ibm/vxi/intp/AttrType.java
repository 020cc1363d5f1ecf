package com.ibm.vxi.intp;

/**
 * AttrType class: conversion of attribute values
 */
final class AttrType {

	private AttrType() {
	}

	/**
	 * Returns the boolean that a "true" or "false" value gives, or dflt when
	 * the attribute is absent (null).
	 */
	static boolean getBoolean(String value, boolean dflt) throws IllegalArgumentException {
		if (value == null)
			return dflt;
		if (value.equals("true"))
			return true;
		if (value.equals("false"))
			return false;
		throw new IllegalArgumentException("not a boolean: " + value);
	}
}
