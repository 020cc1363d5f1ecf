/*
 * Tests the DOM parser: printing a document back as text, searching elements by tag name,
 * namespace and declared ID, reading attributes and moving between nodes. It also checks reading a
 * document in the encoding that its declaration names, that an external DTD or parameter entity
 * that does not exist does not stop the parse, and that malformed or empty input throws
 * DOMParserException.
 */
package com.ibm.vxi.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DOMParserTest {

	static Document parse(String xml) throws Exception {
		return new DOMParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void printsTheDocumentBack() throws Exception {
		// In the printed text the XML declaration is left out, the processing instruction is kept,
		// children are indented by two spaces, an empty element gets both a start and an end tag,
		// and the trailing space of the text stays.
		Document doc = parse("<?xml version='1.0'?><?style a b?><vxml><form>hi <b x='1'/></form></vxml>");
		assertEquals("<?style a b?>\n<vxml>\n  <form>\n    hi \n    <b x=\"1\">\n    </b>\n  </form>\n</vxml>\n",
				doc.toString());
	}

	@Test
	public void findsElementsByTagNameAndNamespace() throws Exception {
		Document doc = parse("<vxml xmlns='u'><form><field/><x:field xmlns:x='v'/></form><field/></vxml>");
		// The prefixed x:field also counts as "field", and "*" counts all five elements, including
		// the root.
		assertEquals(3, doc.getElementsByTagName("field").getLength());
		assertEquals(5, doc.getElementsByTagName("*").getLength());
		// The unprefixed fields inherit the default namespace u, so two match, and the element in
		// namespace v does not.
		assertEquals(2, doc.getElementsByTagNameNS("u", "field").getLength());
		assertEquals("v", doc.getElementsByTagNameNS("v", "*").item(0).getNamespaceURI());
		Element root = doc.getDocumentElement();
		assertEquals(3, root.getElementsByTagName("field").getLength());
		assertEquals(1, root.getElementsByTagNameNS("v", "field").getLength());
		// A search from an element covers only its descendants, so the root does not find itself.
		assertEquals(0, root.getElementsByTagName("vxml").getLength());
	}

	@Test
	public void findsAnElementByItsDeclaredId() throws Exception {
		Document doc = parse("<!DOCTYPE vxml [<!ATTLIST vxml id ID #IMPLIED>]><vxml id='main'/>");
		// An id attribute works with getElementById only when the DTD declares it as type ID, and
		// the lookup goes by the value "main", not by the attribute name.
		assertSame(doc.getDocumentElement(), doc.getElementById("main"));
		assertNull(doc.getElementById("id"));
		assertNull(parse("<vxml id='main'/>").getElementById("main"));
	}

	@Test
	public void readsNoExternalDtdOrParameterEntity() throws Exception {
		// Neither the external DTD nor the parameter entity is read, so the parse succeeds even
		// though both files are missing.
		assertEquals("vxml", parse("<!DOCTYPE vxml SYSTEM 'missing.dtd'><vxml/>").getDocumentElement().getTagName());
		assertEquals("vxml", parse("<!DOCTYPE vxml [<!ENTITY % e SYSTEM 'missing.ent'> %e;]><vxml/>")
				.getDocumentElement().getTagName());
	}

	@Test
	public void readsAttributesByNameAndNamespace() throws Exception {
		Element a = parse("<a xmlns:x='urn:x' x:n='1' k='2'/>").getDocumentElement();
		assertEquals("2", a.getAttribute("k"));
		assertEquals("1", a.getAttributeNS("urn:x", "n"));
		// An attribute that is missing reads as an empty string, not null.
		assertEquals("", a.getAttribute("missing"));
		assertTrue(a.hasAttributeNS("urn:x", "n"));
		// The unprefixed attribute k is in no namespace, so it is not found under urn:x.
		assertTrue(!a.hasAttributeNS("urn:x", "k"));
		assertEquals("", parse("<a/>").getDocumentElement().getAttribute("k"));
	}

	@Test
	public void navigatesParentsChildrenAndSiblings() throws Exception {
		Element a = parse("<a><b/><c/><d/></a>").getDocumentElement();
		Node b = a.getFirstChild(), c = b.getNextSibling(), d = a.getLastChild();
		assertEquals("c", c.getNodeName());
		assertSame(d, c.getNextSibling());
		assertSame(b, c.getPreviousSibling());
		assertNull(b.getPreviousSibling());
		assertNull(d.getNextSibling());
		assertSame(a, c.getParentNode());
		assertNull(d.getFirstChild());
	}

	@Test
	public void readsAGbkDocument() throws Exception {
		// The document is encoded as GBK and its declaration says so; the text must decode back to
		// the same two characters.
		byte[] gbk = "<?xml version=\"1.0\" encoding=\"GBK\"?><a>\u4e2d\u6587</a>".getBytes("GBK");
		Document doc = new DOMParser().parse(new ByteArrayInputStream(gbk));
		assertEquals("\u4e2d\u6587", doc.getDocumentElement().getFirstChild().getNodeValue());
	}

	@Test
	public void malformedAndEmptyInputFail() throws Exception {
		// An end tag that does not match and a stream with no bytes both throw DOMParserException.
		String[] inputs = { "<a><b></a>", "" };
		for (int i = 0; i < inputs.length; i++) {
			try {
				parse(inputs[i]);
				fail(inputs[i]);
			} catch (DOMParserException expected) {
			}
		}
	}
}
