/*
 * Tests PropertyInsertionAction.insertProperty and insertReferences on small class designs built
 * in memory. A class-level setup points the framework and timing locations at the stubs framework
 * folder and then initialises the ServiceLocator. The tests check where each kind of property
 * lands under interface and which server actions come with it. They check when an acquisition
 * property is cycle-bound or multiplexed, and that an exposed setting field becomes a value item
 * referring to it. They also check that a failed insertion leaves nothing of the property behind.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Path;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PropertyInsertionActionTest {

	/**
	 * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
	 * action, built here with a null argument.
	 */
	private final PropertyInsertionAction action = new PropertyInsertionAction(null);

	@BeforeAll
	static void serviceContext() {
		// the context sets the cycle-bound threshold when it starts
		Path framework = Path.of("../stubs/framework").toAbsolutePath().normalize();
		System.setProperty("fesa.framework.location", framework.toString());
		System.setProperty("fesa.timing.location", framework.resolve("timing").toString());
		// Called after both properties are set, so the context can read them when it starts.
		ServiceLocator.initialize();
	}

	/**
	 * Each design has the given fesa-version, one setting field named current with multiplexed
	 * false, and an existing get-server-action GetPower that inserted actions follow.
	 */
	private static DesignClass design(String fesaVersion) throws Exception {
		return new DesignClass(XmlUtils.buildDocument("<equipment-model><information><class-name>PowerSupply</class-name>"
				+ "<fesa-version>" + fesaVersion + "</fesa-version></information>"
				+ "<data><global-data><setting><field name='current' multiplexed='false'/></setting></global-data></data>"
				+ "<actions><get-server-action name='GetPower'/></actions></equipment-model>"));
	}

	private static String xpath(Document doc, String path) throws Exception {
		// Returns the string value of the first matching node, or an empty string when none
		// matches; a count comes back as a string such as "0".
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	/**
	 * Lists the children of actions as "tag name implementation", trimmed and joined by ", ". A
	 * GetLevel getter with implementation default gives "get-server-action GetLevel default",
	 * while GetPower, which has no implementation attribute, gives "get-server-action GetPower".
	 */
	private static String actions(Document doc) {
		StringBuilder actions = new StringBuilder();
		NodeList list = XmlUtils.getFirstChildElement(doc.getDocumentElement(), "actions").getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// The cast expects the actions element to hold only elements; designs built here have
			// no whitespace between tags.
			Element a = (Element) list.item(i);
			actions.append(i > 0 ? ", " : "").append((a.getNodeName() + " " + a.getAttribute("name") + " " + a.getAttribute("implementation")).trim());
		}
		return actions.toString();
	}

	@Test
	void acquisitionPropertiesAreCycleBoundFromTheConfiguredFrameworkVersionOn() throws Exception {
		// The threshold from the configured framework is 7.4.0, and the next two inserts fall on
		// either side of it.
		assertEquals("7.4.0", action.getFesaVersionCompatibleforCycleBound().toString());
		// At 7.4.0, equal to the threshold, the property gets cycle-bound="true" and no
		// multiplexed attribute; getAttribute returns an empty string for a missing attribute.
		Element current = action.insertProperty(design("7.4.0"), "current", false, "acquisition-property", "GetCurrent", "SetCurrent", true);
		assertEquals("true", current.getAttribute("cycle-bound"));
		assertEquals("", current.getAttribute("multiplexed"));
		// At 7.3.1, below the threshold, the property is marked multiplexed instead.
		Element older = action.insertProperty(design("7.3.1"), "current", false, "acquisition-property", "GetCurrent", "SetCurrent", true);
		assertEquals("true", older.getAttribute("multiplexed"));
		assertEquals("", older.getAttribute("cycle-bound"));
		// other kinds stay multiplexed
		Element setting = action.insertProperty(design("7.4.0"), "level", false, "setting-property", "GetLevel", "SetLevel", false);
		// With the last argument false, the setting gets multiplexed="false" at 7.4.0, so the
		// version rule touches only acquisition properties.
		assertEquals("false", setting.getAttribute("multiplexed"));
	}

	@Test
	void eachKindOfPropertyGetsItsPlaceAndItsServerActions() throws Exception {
		DesignClass design = design("7.4.0");
		Document doc = design.getXmlDocument();
		// All four go into one design, so the action list checked below also shows their order of
		// insertion.
		action.insertProperty(design, "level", false, "setting-property", "GetLevel", "SetLevel", false);
		// Given true, the command lands under global-interface; the others, given false, land
		// under device-interface.
		action.insertProperty(design, "reset", true, "command-property", "GetReset", "SetReset", false);
		action.insertProperty(design, "current", false, "acquisition-property", "GetCurrent", "SetCurrent", false);
		// Empty action names: the status property gets no server action.
		action.insertProperty(design, "Status", false, "GSI-Status-Property", "", "", false);

		// Names are capitalised on insertion, so "level" becomes "Level".
		assertEquals("Level", xpath(doc, "/equipment-model/interface/device-interface/setting/setting-property/@name"));
		assertEquals("Reset", xpath(doc, "/equipment-model/interface/global-interface/setting/command-property/@name"));
		assertEquals("Current", xpath(doc, "/equipment-model/interface/device-interface/acquisition/acquisition-property/@name"));
		assertEquals("Status", xpath(doc, "/equipment-model/interface/device-interface/acquisition/GSI-Status-Property/@name"));
		// a setting gets both actions, a command only the setter, an acquisition only the getter, the status none
		assertEquals("get-server-action GetPower, get-server-action GetLevel default, set-server-action SetLevel default, "
				+ "set-server-action SetReset default, get-server-action GetCurrent default", actions(doc));
	}

	@Test
	void exposingASettingFieldMakesAGlobalSettingPropertyReferringToIt() throws Exception {
		DesignClass design = design("7.4.0");
		Document doc = design.getXmlDocument();
		Element field = design.getFieldElements().get(0);
		// Takes the property type for a setting field from the model's category mapping; the path
		// checked below expects GSI-Setting-Property.
		String type = DesignClassUtils.getFieldGSIPropertyCategory(DesignClass.FieldCategory.getValue("setting")).toString();
		Element property = action.insertProperty(design, "current", true, type, "GetCurrent", "SetCurrent", false);
		// Adds a value-item for the field under the new property, named after the field and
		// pointing back to it through data-field-ref.
		action.insertReferences(property, List.of(field));

		String path = "/equipment-model/interface/global-interface/setting/GSI-Setting-Property[@name='Current']/value-item";
		assertEquals("current", xpath(doc, path + "/@name"));
		assertEquals("current", xpath(doc, path + "/data-field-ref/@field-name-ref"));
	}

	@Test
	void aFailedInsertionLeavesNoPartOfTheProperty() throws Exception {
		// without a framework version the acquisition property cannot be placed: nothing of it stays
		Document doc = XmlUtils.buildDocument("<equipment-model><information><class-name>A</class-name></information></equipment-model>");
		// This design has no fesa-version, and insertProperty returns null instead of an element.
		assertNull(action.insertProperty(new DesignClass(doc), "current", false, "acquisition-property", "GetCurrent", "", false));
		// Counts the union of both node sets over the whole document; 0 means neither the property
		// nor its getter action is left anywhere.
		assertEquals("0", xpath(doc, "count(//acquisition-property | //get-server-action)"));
	}
}
