/*
 * Tests DesignSearch.findNext, which takes a document, a start node (null for the top) and a
 * search text, and returns the next matching element. The expectations cover matches in element
 * text, in an attribute value or name, and in a tag, with case ignored.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.xml.XmlUtils;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DesignSearchTest {

	@Test
	void findsTheNextElementByTagAttributeOrTextAndGoesRound() throws Exception {
		Document doc = XmlUtils.buildDocument("""
				<equipment-model>
				  <information><class-name>PowerSupply</class-name></information>
				  <data><field name="power"/><field name="current" multiplexed="true"/></data>
				</equipment-model>""");
		Element className = (Element) doc.getElementsByTagName("class-name").item(0);
		Element power = (Element) doc.getElementsByTagName("field").item(0);
		Element current = (Element) doc.getElementsByTagName("field").item(1);

		// "supply" meets the class-name text "PowerSupply" only in another case.
		assertEquals(className, DesignSearch.findNext(doc, null, "supply"));
		assertEquals(power, DesignSearch.findNext(doc, className, " POWER"));
		assertEquals(current, DesignSearch.findNext(doc, power, "field"));
		// after the last match it starts again from the top; from an attribute, after its element
		assertEquals(power, DesignSearch.findNext(doc, current.getAttributeNode("name"), "field"));
		// "Multiplexed" matches the attribute name on the current field, not a value.
		assertEquals(current, DesignSearch.findNext(doc, null, "Multiplexed"));
		assertNull(DesignSearch.findNext(doc, null, "voltage"));
		// A blank search text gives null, even though the document's indentation holds spaces.
		assertNull(DesignSearch.findNext(doc, null, " "));
	}
}
