/*
 * Checks that XmlSerializer reads an instantiation unit and writes it back in the same form. Each
 * test builds its input from the resource document, sometimes with one piece of text swapped in,
 * and runs it through the serializer built on the resource schema. The round trip compares the
 * written text with the input as element trees, without the whitespace between elements. It then
 * compares a second write with the first, character for character. Further tests cover malformed
 * input, non-ASCII text, and an affinity mask of sixteen hex digits.
 */
package cern.fesa.model.instance.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.xml.XmlUtils;

/**
 * Reads an instantiation unit written in the serializer's own layout, writes it back and reads
 * the result again.
 */
class XmlSerializerTest {

	private final String schema;
	private final String document;
	private final XmlSerializer serializer;

	XmlSerializerTest() throws Exception {
		Path dir = Path.of(getClass().getResource("/instance").toURI());
		schema = dir.resolve("fec.xsd").toString();
		// The token SCHEMA in the resource becomes the schema's absolute path, so the document
		// names the same schema the serializer was built with.
		document = Files.readString(dir.resolve("unit.instance")).replace("SCHEMA", schema);
		serializer = new XmlSerializer(schema);
	}

	@Test
	void writesBackWhatItReadsAndReadsItAgain() throws Exception {
		MutableInstantiationUnit unit = (MutableInstantiationUnit) serializer.deserialize(stream(document));

		// What the schemas decide and the written document does not show
		MutableFesaClassInstance classA = unit.getFesaClassInstances().get(0);
		assertEquals(EventInstanceType.TIMING, classA.getEventInstances().get(0).getEventType());
		// Index 5 is the sixth event instance of the first class, whose kind the schemas resolve
		// to GENERIC.
		assertEquals(EventInstanceType.GENERIC, classA.getEventInstances().get(5).getEventType());
		assertEquals("selector", classA.getTimingDomainData().get(0).getTimingFields().get(0).getName());
		assertEquals(2, classA.getTimingDomainData().get(0).getFields().size());

		String written = write(unit);
		// Compared as trees, because the serializer's indentation need not match the resource
		// text; the written text is the failure message.
		assertTrue(content(document).isEqualNode(content(written)), written);
		// Once text is in the serializer's layout, reading and writing it again must give the same
		// characters.
		assertEquals(written, write(serializer.deserialize(stream(written))));
	}

	@Test
	void reportsMalformedDocuments() {
		// A truncated document fails in the XML parser; the serializer wraps the parser's
		// SAXParseException in a RuntimeException with a fixed message.
		RuntimeException notXml = assertThrows(RuntimeException.class, () -> serializer.deserialize(stream("<instantiation-unit><information>")));
		assertEquals("Unable to build XML document from stream", notXml.getMessage());
		assertInstanceOf(SAXParseException.class, notXml.getCause());

		RuntimeException unknownKind = assertThrows(RuntimeException.class,
				() -> serializer.deserialize(stream(document.replace("Timer>", "Tick>"))));
		assertEquals("Event configuration type not recognized", unknownKind.getMessage());
	}

	/** The module's tests run with a default charset other than UTF-8 (the pom's argLine). */
	@Test
	void readsAndWritesUtf8WhateverTheHostCharset() {
		// The non-ASCII characters would come out changed if reading or writing fell back to the
		// host charset.
		String text = "aimant \u00e0 5 \u00b0C";
		InstantiationUnit unit = serializer.deserialize(stream(document.replace("first device", text)));
		assertEquals(text, unit.getFesaClassInstances().get(0).getDeviceInstances().get(0).getDescription());
		assertTrue(write(unit).contains("<description value=\"" + text + "\"/>"));
	}

	@Test
	void readsBackAnAffinityMaskWithItsTopBitSet() {
		// 0xFF00000000000000 has bit 63 set, so as a signed 64-bit value it is negative; it must
		// still be written back in the same hex form.
		String written = write(serializer.deserialize(stream(document.replace("0xFF00", "0xFF00000000000000"))));
		assertTrue(written.contains("affinity=\"0xFF00000000000000\""), written);
	}

	private static InputStream stream(String xml) {
		// Always UTF-8, whatever the host charset, so the bytes the serializer reads do not depend
		// on the host.
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	private String write(InstantiationUnit unit) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.serialize(out, unit);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The root element without the whitespace between elements. */
	private static Element content(String xml) throws Exception {
		Element root = XmlUtils.buildDocument(xml).getDocumentElement();
		// isEqualNode compares text nodes too, so the indentation whitespace would make equal
		// documents differ.
		dropBlanks(root);
		return root;
	}

	private static void dropBlanks(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			// Taken before any removal, because a removed node no longer has a next sibling.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
				node.removeChild(child);
			} else {
				dropBlanks(child);
			}
			child = next;
		}
	}
}
