package cern.fesa.plugin.editor.internal.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;

import java.lang.reflect.Field;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import sun.misc.Unsafe;

class RtInsertionActionTest {

	@Test
	void sourcedEventsShareTheirSourcesInEventsSources() throws Exception {
		// the action's constructor sets its toolbar icon, which only a running workbench has
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		RtInsertionAction action = (RtInsertionAction) ((Unsafe) unsafe.get(null)).allocateInstance(RtInsertionAction.class);
		Document doc = XmlUtils.buildDocument("<equipment-model><information><class-name>Magnet</class-name></information></equipment-model>");
		DesignClass design = new DesignClass(doc);

		action.insertRT(design, "First", "custom", false, "FirstAction", "FirstUnit", null);
		action.insertRT(design, "Second", "custom", false, "SecondAction", "SecondUnit", null);
		// The last argument names the on-demand source; custom events pass null.
		action.insertRT(design, "Third", "on-demand", false, "ThirdAction", "ThirdUnit", "Trigger");

		String sources = "/equipment-model/events/sources/";
		// Sources go only under events, never at the top level.
		assertEquals("0", xpath(doc, "count(/equipment-model/sources)"));
		// Exactly one each: the three events share these sources instead of adding their own.
		assertEquals("1", xpath(doc, "count(" + sources + "timing-event-source[@name='Timing'])"));
		assertEquals("1", xpath(doc, "count(" + sources + "timer-event-source[@name='Timer'])"));
		assertEquals("1", xpath(doc, "count(" + sources + "custom-event-source[@name='Custom'])"));
		assertEquals("Trigger", xpath(doc, sources + "on-demand-event-source/@name"));
		assertEquals("3", xpath(doc, "count(/equipment-model/events/logical-events/logical-event)"));
	}

	private static String xpath(Document doc, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}
}
