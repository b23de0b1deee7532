/*
 * Tests two helpers of the insertion wizard pages. AbstractInsertionPage.checkName returns null
 * for an accepted name, or else an error message. Field labels are sorted either in design order
 * with KeepOriginalOrderComparator or alphabetically with DefaultComparator.
 */
package cern.fesa.plugin.wizard.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AbstractInsertionPageTest {

	private static String check(String name) {
		// The arguments are the label used in messages, a maximum length of 30, the pattern a name
		// must match, the names already taken, and the message for an empty name.
		return AbstractInsertionPage.checkName(name, "Property name", 30, "[A-Za-z][A-Za-z0-9_]*", Set.of("Power"), "empty!");
	}

	@Test
	void aNameMustBeGivenShortWellFormedAndFree() {
		assertNull(check("current_2"));
		assertEquals("empty!", check(""));
		// A name of 31 characters is one over the maximum of 30.
		assertEquals("Property name is too long.", check("a".repeat(31)));
		// "2current" fails the pattern, which requires a leading letter.
		assertEquals("Property name must match [A-Za-z][A-Za-z0-9_]*.", check("2current"));
		// the property would be capitalised into the existing one
		assertEquals("Property name \"power\" is already in use.", check("power"));
	}

	@Test
	void referencesSortInDesignOrderByTheirLabels() throws Exception {
		// the list sorts the labels, so the label of a field must be the name the order is built from
		Document doc = XmlUtils.buildDocument("<setting><field name='zeta'/><field name='Alpha'/><field name='mid'/></setting>");
		NodeList fields = doc.getElementsByTagName("field");
		List<Object> order = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		FieldLabelProvider provider = new FieldLabelProvider();
		// Walks the fields backwards and inserts each name at the front, so order ends as zeta,
		// Alpha, mid while labels are gathered reversed as mid, Alpha, zeta. The first sort must
		// restore the design order.
		for (int i = fields.getLength() - 1; i >= 0; i--) {
			order.add(0, ((Element) fields.item(i)).getAttribute("name"));
			labels.add(provider.getText(fields.item(i)));
		}
		labels.sort(new KeepOriginalOrderComparator(order));
		assertEquals(Arrays.asList("zeta", "Alpha", "mid"), labels);
		labels.sort(new DefaultComparator());
		assertEquals(Arrays.asList("Alpha", "mid", "zeta"), labels);
	}
}
