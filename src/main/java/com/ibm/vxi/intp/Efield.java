/*
 * Models a field input element. setAttributes copies the field's attributes from a SAX attribute
 * set and, when a type is given, turns it into two grammar children. validate rejects grammar
 * children that set a scope. exec collects input inside an enterScope/exitScope bracket, which
 * adds and removes the scoped grammars of the children. When the input result targets this field,
 * exec copies it into a shadow object named after the field.
 */
package com.ibm.vxi.intp;

import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.SystemLogger;

import org.mozilla.javascript.Scriptable;
import org.xml.sax.Attributes;

/**
 * Efield class: object model for a field element
 */
final class Efield extends Node implements ShadowVars, Gscope {

	static final long serialVersionUID = 5200L;

	String name;
	String cond;
	String expr;
	String type;
	String slot = null;
	boolean modal;

	/**
	 * Construction and init.
	 */
	Efield() {
		super((short) 13, (short) 24);
		type = null;
		cond = expr = name = null;
		modal = false;
	}

	// overrides Node
	String getAttributeAsString(short which) throws IllegalArgumentException {
		// Each key picks one attribute field, and unmatched keys fall through to the base class
		// lookup, which may throw IllegalArgumentException.
		switch (which) {
		case 10000:
			return name;
		case 10001:
			return expr;
		case 10007:
			return cond;
		case 10015:
			return type;
		case 10016:
			return slot;
		}
		return super.getAttributeAsString(which);
	}

	// overrides Node
	boolean getAttributeAsBoolean(short which) throws IllegalArgumentException {
		switch (which) {
		case 10017:
			return modal;
		}
		return super.getAttributeAsBoolean(which);
	}

	// overrides Node
	void setAttributes(Attributes attr) {
		Egrammar voice;
		Egrammar dtmf;

		name = attr.getValue("name");
		cond = attr.getValue("cond");
		expr = attr.getValue("expr");
		type = attr.getValue("type");
		slot = attr.getValue("slot");
		// The current modal value, false from the constructor, is passed as the fallback for the
		// raw attribute string.
		modal = AttrType.getBoolean(attr.getValue("modal"), modal);

		// translate <field> 'type' to a builtin voice grammar and a builtin
		// DTMF grammar
		if (type != null) {
			// For example, type "digits" yields a voice grammar with source
			// "builtin:grammar/digits" and a DTMF grammar with source "builtin:dtmf/digits".
			voice = new Egrammar();
			dtmf = new Egrammar();

			voice.mode = 9;
			StringBuffer sb = new StringBuffer();
			sb.append("builtin:grammar/");
			sb.append(type);
			voice.src = sb.toString();
			dtmf.mode = 10;
			sb = new StringBuffer();
			sb.append("builtin:dtmf/");
			sb.append(type);
			dtmf.src = sb.toString();
			addChild(voice);
			addChild(dtmf);
			// The voice source is validated after both children are already attached.
			Egrammar.validateBuiltin(voice.src);
			// Clearing type makes later attribute queries and getAttributes report null, because
			// the type now lives only in the two grammar children.
			type = null;
		}
	}

	Attr[] getAttributes() {
		return new Attr[] {
                                   new Attr("name", name),
				   new Attr("cond", cond),
				   new Attr("expr", expr),
				   new Attr("type", type),
				   new Attr("slot", slot),
				   new Attr("modal", modal),
		};
	}

	// runtime methods

	/**
	 * Check for legal element containment: child grammars must not define a
	 * scope (scope -999).
	 */
	// overrides Node
	void validate() throws IllegalStateException {
		if (children == null)
			return;

		for (int i = 0; i < children.length; i++) {
			// Children of type 17 are cast to Egrammar, and a scope of -999 is the only value
			// accepted here.
			if (children[i].type == 17 && ((Egrammar) children[i]).scope != -999)
				throw new IllegalStateException("Grammar scope cannot be defined within container element");
		}
	}

	Object exec(IContext context) throws CatchEvent {
		Result inresult;
		Scriptable shadow;
		Logger log = SystemLogger.getLogger();
		VarScope scope = context.getScope();

		inresult = null;
		if (SystemLogger.isEnabled(32))
			log.log(32, 50514, toStringTag());

		breakBefore(context);

		// execute this element
		try {
			// disable grammars if this is a modal form
			if (modal)
				context.disableGrammars();

			// Scope is entered before collectInput so that child grammars are active during
			// collection. The finally block exits the scope and re-enables grammars even when
			// collectInput throws CatchEvent.
			enterScope(context, (short) 2002);

			inresult = context.collectInput(this);

			InputResult inputResult = (InputResult) inresult;
			Node selnode = inputResult.getTargetNode();

			context.setApplicationLastResult(inputResult);
			if (selnode == this) {
				// Shadow values are saved only for a named field, for example name "city" gives
				// the object "city$". Both asraudio and recording take the audio URI.
				if (name != null) {
					// save the results in the field's shadow variable object
					shadow = scope.newObject(name + "$");
					scope.setValue(shadow, "utterance", inputResult.getUtterance());
					scope.setValue(shadow, "inputmode", inputResult.getInputmode());
					scope.setValue(shadow, "interpretation", inputResult.getSIResult());
					scope.setValue(shadow, "confidence", inputResult.getConfidence());
					scope.setValue(shadow, "asraudio", inputResult.getAudioURI());
					scope.setValue(shadow, "recording", inputResult.getAudioURI());
					scope.setValue(shadow, "recordingduration", inputResult.getAudioDuration());
					scope.setValue(shadow, "recordingsize", inputResult.getAudioSize());
					scope.setValue(shadow, "markname", inputResult.getMarkName());
					scope.setValue(shadow, "marktime", inputResult.getMarkTime());
				}
			} else if (selnode.type == 21) {
					inresult = (Result) selnode.exec(context);
			}
		} finally {
			// always exit the scope
			exitScope(context, (short) 2002);

			// enable grammars if this is a modal form
			if (modal)
				context.enableGrammars();
		}
		if (SystemLogger.isEnabled(64))
			log.log(64, 50514);
		return inresult;
	}

	/**
	 * Implement Gscope interface to handle children of Efield.
	 */
	public void enterScope(IContext context, short type) throws CatchEvent {
		Logger log = SystemLogger.getLogger();
		Node child;

		if (SystemLogger.isEnabled(32))
			log.log(32, 50515);

		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				child = children[i];

				// Children of type 17 or 29 register their grammars with this field as owner. Type
				// 21 children get the same scope type passed on, and all other children are
				// skipped.
				switch (child.type) {
					// acceptable element
				case 17:
				case 29:
					((Grammar) child).addScopedGrammars(context, this);
					break;
				case 21:
					((Gscope) child).enterScope(context, type);
					break;
				default:
					;
				}
			}
		}
		if (SystemLogger.isEnabled(64))
			log.log(64, 50515);
	}

	/**
	 * Implement Gscope interface to handle children of Efield.
	 */
	public void exitScope(IContext context, short type) throws CatchEvent {
		Logger log = SystemLogger.getLogger();
		Node child;

		if (SystemLogger.isEnabled(32))
			log.log(32, 50516);

		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				child = children[i];

				// Mirrors enterScope in the same child order, removing grammars and forwarding the
				// exit to type 21 children.
				switch (child.type) {
					// acceptable element
				case 17:
				case 29:
					((Grammar) child).removeScopedGrammars(context);
					break;
				case 21:
					((Gscope) child).exitScope(context, type);
					break;
				default:
					;
				}
			}
		}
		if (SystemLogger.isEnabled(64))
			log.log(64, 50516);
	}
}
