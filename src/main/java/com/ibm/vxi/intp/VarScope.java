package com.ibm.vxi.intp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * VarScope class: the ECMAScript scope of the variables, on Rhino
 */
final class VarScope {

	private Scriptable scope;

	VarScope() {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	/**
	 * Creates an empty object bound to name, such as "city$" or
	 * "application.lastresult$".
	 */
	Scriptable newObject(String name) {
		return (Scriptable) eval(name + " = {}");
	}

	/**
	 * Sets a property of an object.
	 */
	void setValue(Scriptable object, String name, Object value) {
		ScriptableObject.putProperty(object, name, value);
	}

	/**
	 * Evaluates an ECMAScript expression in the scope.
	 */
	Object eval(String expr) {
		Context cx = Context.enter();
		try {
			return cx.evaluateString(scope, expr, "vxi", 1, null);
		} finally {
			Context.exit();
		}
	}
}
