package com.ibm.vxi.intp;

import com.ibm.vxi.cachemgr.CacheManager;
import com.ibm.vxi.dom.DOMParser;
import com.ibm.vxi.dom.Document;
import com.ibm.vxi.dom.Element;
import com.ibm.vxi.dom.NamedNodeMap;
import com.ibm.vxi.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs the fields of VoiceXML documents and prints what each field
 * collects.  It is the context that the elements run against.
 */
public final class Interpreter implements IContext {

	private VarScope scope;
	// the active grammars, in the order of their activation
	private ArrayList grammars;
	// grammars before this index are disabled
	private int firstEnabled;
	private Recognizer recognizer;

	/**
	 * Creates the context, whose recognizer takes its input from in.
	 */
	Interpreter(InputStream in) {
		scope = new VarScope();
		scope.newObject("application");
		grammars = new ArrayList();
		firstEnabled = 0;
		recognizer = new Recognizer(in);
	}

	/** Returns the ECMAScript scope. */
	public VarScope getScope() {
		return scope;
	}

	/** Grammars active now take no input until enableGrammars. */
	public void disableGrammars() {
		firstEnabled = grammars.size();
	}

	/** Ends disableGrammars. */
	public void enableGrammars() {
		firstEnabled = 0;
	}

	/** Collects input for node through the enabled active grammars. */
	public Result collectInput(Node node) throws CatchEvent {
		return recognizer.recognize(grammars.subList(firstEnabled, grammars.size()));
	}

	/** Sets application.lastresult$ from the result. */
	public void setApplicationLastResult(InputResult result) {
		Scriptable last = scope.newObject("application.lastresult$");
		scope.setValue(last, "utterance", result.getUtterance());
		scope.setValue(last, "inputmode", result.getInputmode());
		scope.setValue(last, "interpretation", result.getSIResult());
		scope.setValue(last, "confidence", result.getConfidence());
	}

	/** Makes the grammar active, after those active already. */
	public void activateGrammar(Egrammar grammar) {
		grammars.add(grammar);
	}

	/** Makes the grammar inactive. */
	public void deactivateGrammar(Egrammar grammar) {
		grammars.remove(grammar);
	}

	/**
	 * Runs each field of the document and prints its shadow object, or the
	 * event that it threw.
	 */
	void run(Document doc, PrintStream out) {
		NodeList fields = doc.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element element = (Element) fields.item(i);
			Efield field = new Efield();
			field.setAttributes(attributes(element));
			NodeList children = element.getChildNodes();
			for (int j = 0; children != null && j < children.getLength(); j++) {
				if (children.item(j).getNodeName().equals("grammar")) {
					Egrammar grammar = new Egrammar();
					grammar.setAttributes(attributes((Element) children.item(j)));
					field.addChild(grammar);
				}
			}
			field.validate();
			try {
				field.exec(this);
				// a field without a name keeps no shadow object
				if (field.name != null)
					out.println(field.name + "$ = " + scope.eval("JSON.stringify(" + field.name + "$)"));
			} catch (CatchEvent event) {
				out.println(field.name + ": " + event.getMessage());
			}
		}
	}

	// the attributes of a document element as SAX attributes
	private static Attributes attributes(Element element) {
		AttributesImpl attrs = new AttributesImpl();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; map != null && i < map.getLength(); i++) {
			com.ibm.vxi.dom.Attr attr = (com.ibm.vxi.dom.Attr) map.item(i);
			attrs.addAttribute(attr.getNamespaceURI(), attr.getLocalName(), attr.getName(), "CDATA",
					attr.getValue());
		}
		return attrs;
	}

	/**
	 * Runs the VoiceXML documents named on the command line; the recognizer
	 * reads the input from standard input.  A document is taken from the
	 * cache when it holds it with the document's time of modification, else
	 * parsed and put into the cache.
	 *
	 * @param args the paths of the documents
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("vxi.cache.dir",
				System.getProperty("java.io.tmpdir") + File.separator + "vxi-cache"));
		dir.mkdirs();
		CacheManager cache = new CacheManager(dir.getPath(),
				Integer.getInteger("vxi.cache.memory", 1048576).intValue(),
				Long.getLong("vxi.cache.file", 10485760L).longValue(),
				Integer.getInteger("vxi.cache.threshold", 80).intValue(),
				Integer.getInteger("vxi.cache.segment", 255).intValue());
		int status = 0;
		try {
			Interpreter interpreter = new Interpreter(System.in);
			DOMParser parser = new DOMParser();
			for (int i = 0; i < args.length; i++) {
				File file = new File(args[i]);
				String key = file.getCanonicalPath();
				Document doc = (Document) cache.get(key, file.lastModified());
				if (doc == null) {
					InputStream in = new FileInputStream(file);
					try {
						doc = parser.parse(in);
					} finally {
						in.close();
					}
					cache.put(key, doc, file.lastModified());
				}
				interpreter.run(doc, System.out);
			}
		} catch (Exception e) {
			System.err.println("error: " + e.getMessage());
			status = 1;
		} finally {
			cache.close();
		}
		if (status != 0)
			System.exit(status);
	}
}
