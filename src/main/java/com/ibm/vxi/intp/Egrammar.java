package com.ibm.vxi.intp;

import org.xml.sax.Attributes;

/**
 * Egrammar class: object model for a grammar element
 */
final class Egrammar extends Node implements Grammar {

	static final long serialVersionUID = 5200L;

	/** The types of the builtin: grammars. */
	static final String[] BUILTINS = { "boolean", "currency", "date", "digits", "number", "phone",
			"time" };

	String src;
	/** 9 voice, 10 DTMF. */
	short mode;
	/** -999 when the element gives no scope. */
	short scope;
	/** The node that the grammar takes input for while it is active. */
	Node owner;

	/**
	 * Construction and init.
	 */
	Egrammar() {
		super((short) 17, (short) 0);
		src = null;
		mode = 9;
		scope = -999;
	}

	// overrides Node
	void setAttributes(Attributes attr) {
		src = attr.getValue("src");
		mode = "dtmf".equals(attr.getValue("mode")) ? (short) 10 : (short) 9;
		String s = attr.getValue("scope");
		// the two scopes that a grammar may name get codes of their own
		if (s != null)
			scope = "document".equals(s) ? (short) 2001 : (short) 2002;
	}

	Attr[] getAttributes() {
		return new Attr[] {
				new Attr("src", src),
				new Attr("mode", (mode == 10) ? "dtmf" : "voice"),
		};
	}

	// a grammar is made active by its scope, not run
	Object exec(IContext context) {
		return null;
	}

	/**
	 * Checks that a builtin: URI, such as builtin:dtmf/digits?length=4,
	 * names one of the builtin types.
	 */
	static void validateBuiltin(String src) throws IllegalArgumentException {
		if (src == null || !src.startsWith("builtin:"))
			return;
		String t = src.substring(src.indexOf('/') + 1);
		if (t.indexOf('?') >= 0)
			t = t.substring(0, t.indexOf('?'));
		for (int i = 0; i < BUILTINS.length; i++) {
			if (BUILTINS[i].equals(t))
				return;
		}
		throw new IllegalArgumentException("unknown builtin grammar type: " + src);
	}

	/**
	 * Implement Grammar interface.
	 */
	public void addScopedGrammars(IContext context, Node owner) {
		this.owner = owner;
		context.activateGrammar(this);
	}

	/**
	 * Implement Grammar interface.
	 */
	public void removeScopedGrammars(IContext context) {
		context.deactivateGrammar(this);
		owner = null;
	}
}
