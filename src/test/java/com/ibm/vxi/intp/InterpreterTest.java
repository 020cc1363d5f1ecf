/*
 * Tests the interpreter from start to finish. The helper runs main on a document file with two
 * typed lines, "1234" and "boston", as standard input and returns what it printed. One test runs
 * the sample twice, the second time with the file turned into text that does not parse but with
 * its old modification time, so equal output shows that the parsed document came from the file
 * cache. The other test checks that a field with no name uses up a line of input but prints
 * nothing.
 */
package com.ibm.vxi.intp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vxi.dom.DOMParser;
import com.ibm.vxi.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterpreterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String start(File doc) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// "1234" is all DTMF keys and fills pin$; "boston" is a voice line and fills city$.
			System.setIn(new ByteArrayInputStream("1234\nboston\n".getBytes("UTF-8")));
			System.setOut(new PrintStream(bytes, true, "UTF-8"));
			Interpreter.main(new String[] { doc.getPath() });
		} finally {
			// Puts the real standard streams back even when main throws, so that later tests are
			// not fed this input.
			System.setIn(in);
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void runsTheSampleTwiceTheSecondTimeFromTheFileCache() throws Exception {
		// Sets the cache directory property before main runs, so the cache lives in this test's
		// folder.
		System.setProperty("vxi.cache.dir", dir.newFolder("cache").getPath());
		File doc = new File(dir.getRoot(), "order.vxml");
		Files.copy(new File("samples/order.vxml").toPath(), doc.toPath());
		long lastModified = doc.lastModified();

		String first = start(doc);
		assertTrue(first, first.startsWith("pin$ = {\"utterance\":\"1234\",\"inputmode\":\"dtmf\""));
		assertTrue(first, first.contains("\ncity$ = {\"utterance\":\"boston\",\"inputmode\":\"voice\""));

		// a document that no longer parses, with the same time, is answered by the cache
		FileOutputStream garbage = new FileOutputStream(doc);
		garbage.write("<vxml".getBytes("UTF-8"));
		garbage.close();
		// Restoring the old modification time makes the cached entry match, so the broken file is
		// never parsed.
		doc.setLastModified(lastModified);
		assertEquals(first, start(doc));
	}

	@Test
	public void aFieldWithoutANamePrintsNoResult() throws Exception {
		Document doc = new DOMParser().parse(new ByteArrayInputStream(("<vxml version=\"2.1\"><form>"
				+ "<field type=\"digits\"/><field name=\"b\" type=\"digits\"/></form></vxml>").getBytes("UTF-8")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The unnamed field takes "12" and prints nothing, so "34" goes to b and the output is the
		// single line for b$.
		new Interpreter(new ByteArrayInputStream("12\n34\n".getBytes("UTF-8"))).run(doc,
				new PrintStream(bytes, true, "UTF-8"));
		String out = bytes.toString("UTF-8");
		assertTrue(out, out.startsWith("b$ = {\"utterance\":\"34\""));
		assertEquals(out, 1, out.split("\n").length);
	}
}
