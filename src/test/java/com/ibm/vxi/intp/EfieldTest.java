/*
 * Tests the field element: how its type attribute becomes built-in grammars, validation of its
 * child grammars, and running it against the typed-line recognizer. A line made only of DTMF keys
 * goes to the first grammar of mode 10 (dtmf), and any other line to the first grammar of mode 9
 * (voice). A match fills the field's shadow variable, name plus $, and application.lastresult$; an
 * empty line or the end of input throws noinput, and a line with no grammar of its mode throws
 * nomatch.
 */
package com.ibm.vxi.intp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

public class EfieldTest {

	static AttributesImpl attrs(String[] pairs) {
		AttributesImpl a = new AttributesImpl();
		for (int i = 0; i < pairs.length; i += 2)
			a.addAttribute("", pairs[i], pairs[i], "CDATA", pairs[i + 1]);
		return a;
	}

	static Efield field(String[] pairs) {
		Efield f = new Efield();
		f.setAttributes(attrs(pairs));
		return f;
	}

	static Egrammar grammar(String[] pairs) {
		Egrammar g = new Egrammar();
		g.setAttributes(attrs(pairs));
		return g;
	}

	static Interpreter context(String input) throws Exception {
		return new Interpreter(new ByteArrayInputStream(input.getBytes("UTF-8")));
	}

	@Test
	public void typeBecomesBuiltinGrammars() {
		// The type becomes two children, a voice grammar of mode 9 and a DTMF grammar of mode 10,
		// both carrying the type's parameters.
		Efield f = field(new String[] { "name", "pin", "type", "digits?length=4" });
		assertEquals("builtin:grammar/digits?length=4", ((Egrammar) f.children[0]).src);
		assertEquals(9, ((Egrammar) f.children[0]).mode);
		assertEquals("builtin:dtmf/digits?length=4", ((Egrammar) f.children[1]).src);
		assertEquals(10, ((Egrammar) f.children[1]).mode);
		assertNull(f.getAttributeAsString((short) 10015));
		try {
			// A type that is not one of the built-in types throws IllegalArgumentException when
			// the attributes are set.
			field(new String[] { "name", "c", "type", "color" });
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void validateRejectsAScopedGrammar() {
		Efield f = field(new String[] { "name", "city" });
		f.addChild(grammar(new String[] { "src", "a.grxml" }));
		f.validate();
		// A grammar with a scope attribute is not allowed inside a field, so validate throws
		// IllegalStateException.
		f.addChild(grammar(new String[] { "src", "b.grxml", "scope", "dialog" }));
		try {
			f.validate();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void execFillsTheShadowObjectFromVoiceAndDtmf() throws Exception {
		Interpreter context = context("boston\n12#\n");
		Efield f = field(new String[] { "name", "city" });
		f.addChild(grammar(new String[] { "src", "city.grxml" }));
		f.addChild(grammar(new String[] { "src", "keys.grxml", "mode", "dtmf" }));

		// "boston" has letters, so it goes to the voice grammar city.grxml with confidence 1.
		f.exec(context);
		VarScope s = context.getScope();
		assertEquals("boston,voice,boston,1", s.eval("[city$.utterance, city$.inputmode,"
				+ " city$.interpretation, city$.confidence].join()"));
		assertEquals("boston,voice,1", s.eval("var r = application.lastresult$;"
				+ " [r.utterance, r.inputmode, r.confidence].join()"));

		// "12#" is all DTMF keys, so the second run takes it through keys.grxml, and both the
		// shadow variable and lastresult$ are replaced.
		f.exec(context);
		assertEquals("12#,dtmf,12#", s.eval("[city$.utterance, city$.inputmode, city$.interpretation].join()"));
		assertEquals("12#", s.eval("application.lastresult$.interpretation"));
	}

	@Test
	public void noinputAndNomatch() throws Exception {
		Interpreter context = context("\nhello\n");
		Efield f = field(new String[] { "name", "pin", "type", "digits" });
		// Clearing the children drops the grammars made from the type, so only the one DTMF
		// grammar added below is left.
		f.children = null;
		f.addChild(grammar(new String[] { "src", "builtin:dtmf/digits", "mode", "dtmf" }));
		// The empty first line gives noinput, "hello" needs a voice grammar that is not there and
		// gives nomatch, and the end of input gives noinput again; no run sets pin$.
		String[] events = { "noinput", "nomatch", "noinput" };
		for (int i = 0; i < events.length; i++) {
			try {
				f.exec(context);
				fail();
			} catch (CatchEvent e) {
				assertEquals(events[i], e.getMessage());
			}
		}
		assertEquals("undefined", context.getScope().eval("typeof pin$"));
	}

	@Test
	public void aModalFieldTakesInputFromEarlierGrammars() throws Exception {
		Interpreter context = context("boston\nboston\n");
		Efield outer = field(new String[] { "name", "outer" });
		// Registers a voice grammar owned by the field outer in the interpreter before either city
		// field runs.
		grammar(new String[] { "src", "any.grxml" }).addScopedGrammars(context, outer);

		Efield plain = field(new String[] { "name", "city" });
		plain.addChild(grammar(new String[] { "src", "city.grxml" }));
		// The plain field's line is taken by the earlier grammar that outer owns, so city$ stays
		// undefined.
		plain.exec(context);
		assertEquals("undefined", context.getScope().eval("typeof city$"));

		Efield modal = field(new String[] { "name", "city", "modal", "true" });
		modal.addChild(grammar(new String[] { "src", "city.grxml" }));
		// A modal field listens only to its own grammars, so the same line now fills city$.
		modal.exec(context);
		assertEquals("boston", context.getScope().eval("city$.utterance"));
	}
}
