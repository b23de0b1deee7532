/*
 * Tests FesaDocument end to end: each test writes framework XML into a fresh temporary workspace
 * under a "project/src/..." path, wraps the file in a FesaDocument, and reads it as a DesignClass,
 * DeployUnit or InstantiationClass. The round-trip tests then change the model, write it back
 * through the same document and read it again, so every assertion after a write checks the file
 * content rather than the in-memory DOM. The workspace field is the only state the tests share,
 * and JUnit replaces it for each test.
 */
package cern.fesa.model.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class FesaDocumentTest {

	@TempDir
	Path workspace;

	/**
	 * Creates the parent folders first, because test paths such as "DU/src/test/fec1" are several
	 * levels deep, so the file exists before the FesaDocument is made.
	 */
	private FesaDocument write(String path, String xml) throws IOException {
		Path file = workspace.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, xml);
		return new FesaDocument(file.toFile());
	}

	@Test
	void designIsReadChangedWrittenAndReadBack() throws Exception {
		FesaDocument doc = write("Cls/src/Cls.design", """
				<equipment-model xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="file:/fw/design.xsd">
				<information><class-name>Cls</class-name><class-major-version>1</class-major-version>
				<class-minor-version>2</class-minor-version><class-tiny-version>3</class-tiny-version>
				<state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<interface><device-interface><setting><setting-property name="Level"/></setting>
				<acquisition><GSI-Status-Property name="Status"/></acquisition></device-interface></interface>
				<actions><get-server-action name="GetLevel" implementation="default"/></actions>
				<data><device-data><setting><scalar name="level"><default>{{}}</default></scalar></setting></device-data></data>
				</equipment-model>""");
		DesignClass design = doc.read();
		// The expected project is the folder holding "src", so "Cls/src/Cls.design" gives the
		// workspace's "Cls".
		assertEquals(new File(workspace.toFile(), "Cls"), doc.getProjectPath());
		assertEquals("Cls", design.getName());
		// The three class-*-version elements 1, 2 and 3 join to "1.2.3".
		assertEquals("1.2.3", design.getVersion().toString());
		assertEquals("Development", design.getHeader().getState());
		// The xsi:noNamespaceSchemaLocation URI "file:/fw/design.xsd" is expected back as a plain
		// File.
		assertEquals(new File("/fw/design.xsd"), design.getSchema());
		// Names come from the name attribute whatever the property element's tag, in document
		// order: setting-property "Level", then GSI-Status-Property "Status".
		assertEquals(List.of("Level", "Status"), List.copyOf(design.getPropertyNames()));
		assertEquals("GSI-Status-Property", design.getPropertyByName("Status").getNodeName());
		// Only "GetLevel" exists, and an unknown action name throws rather than giving null.
		assertThrows(FesaException.class, () -> design.getActionByName("SetLevel"));
		Element field = design.getFieldElements().get(0);
		assertTrue(field instanceof ElementImpl, "read must give a Xerces DOM");

		design.setName("Other");
		design.setFesaVersion(new Version(8, 0, 0));
		design.setSchema(new File("/fw/other.xsd"));
		doc.write(design);

		// A new FesaDocument on the same path makes sure the values below come from the written
		// file.
		DesignClass reread = new FesaDocument(doc.getPath()).read();
		assertEquals("Other", reread.getName());
		assertEquals(new Version(8, 0, 0), reread.getFesaVersion());
		assertEquals(new File("/fw/other.xsd"), reread.getSchema());
		assertEquals("level", reread.getFieldElements().get(0).getAttribute("name"));
	}

	@Test
	void deployUnitIsReadChangedWrittenAndReadBack() throws Exception {
		FesaDocument doc = write("DU/src/DU.deploy", """
				<deploy-unit><information><deploy-unit-name>DU</deploy-unit-name>
				<deploy-unit-version>2.0.1</deploy-unit-version><state>Operational</state>
				<fesa-version>7.4.0</fesa-version></information>
				<class><class-name>Cls</class-name><class-major-version>1</class-major-version>
				<class-minor-version>2</class-minor-version><class-tiny-version>3</class-tiny-version></class>
				<executable><server/><rt/></executable></deploy-unit>""");
		DeployUnit du = doc.read();
		assertEquals("DU", du.getName());
		assertEquals(new Version(2, 0, 1), du.getVersion());
		assertEquals("Operational", du.getHeader().getState());
		// The absolute XPath reaches the same state element the header reads.
		assertEquals("Operational", du.getSingleElement("//deploy-unit/information/state").getTextContent());
		DesignClassHeader c = du.getClasses().get(0);
		assertEquals("Cls", c.getName());
		assertEquals(3, c.getTinyVersion());
		// With the executable element as context, "*" selects its two children, server and rt.
		assertEquals(2, du.getElements(du.getElements("deploy-unit/executable").get(0), "*").size());
		// A null context with an XPath that leads nowhere is expected to give null, not an
		// exception.
		assertNull(du.getSingleElement(null, "../x"));

		du.setName("DU2");
		doc.write(du);
		assertEquals("DU2", ((DeployUnit) doc.read()).getName());
	}

	@Test
	void instanceIsReadChangedWrittenAndReadBack() throws Exception {
		FesaDocument doc = write("DU/src/test/fec1/DeviceData_DU.instance", """
				<instantiation-unit><information><deploy-unit-name>DU</deploy-unit-name>
				<deploy-unit-version>2.0.1</deploy-unit-version><fec-name>fec1</fec-name>
				<fesa-version>7.4.0</fesa-version></information>
				<prio-management><classes><Cls/></classes></prio-management>
				<classes><Cls><global-instance name="old"/>
				<device-instance name="D1"><configuration><timingDomain value="SIS"/><accelerator value="SIS18"/></configuration></device-instance>
				<device-instance name="D2"/></Cls></classes></instantiation-unit>""");
		// The ".instance" extension alone marks this document as an instantiation unit.
		assertTrue(doc.isInstantiationClass());
		assertFalse(doc.isDesignClass());
		// Although the file is two folders below "src", the project is still "DU".
		assertEquals(new File(workspace.toFile(), "DU"), doc.getProjectPath());
		InstantiationClass instance = doc.read();
		assertEquals(List.of("Cls"), instance.getClassNames());
		assertEquals("fec1", instance.getFecName());
		// The file has no server name, so the OrEmpty variant gives "" while the strict getter
		// throws.
		assertEquals("", instance.getServerNameOrEmpty());
		assertThrows(FesaException.class, instance::getServerName);
		// Three elements: global-instance "old" plus device instances D1 and D2.
		assertEquals(3, instance.getAllDeviceElements().size());
		assertTrue(instance.getDeviceInstanceElements("Cls").get(1) instanceof ElementImpl);
		Element timingDomain = instance.getTimingDomainElements().get(0);
		// "../accelerator" is resolved from the timingDomain element, reaching its sibling in the
		// same configuration.
		assertEquals("SIS18", instance.getSingleElement(timingDomain, "../accelerator").getAttribute("value"));

		instance.setClassGlobalDeviceName("Cls", "GD_DU_Cls.fec1");
		// A class missing from the classes element throws instead of being added.
		assertThrows(FesaException.class, () -> instance.setClassGlobalDeviceName("None", "x"));
		doc.write(instance);
		InstantiationClass reread = doc.read();
		assertEquals("GD_DU_Cls.fec1", reread.getGlobalInstanceElements().get(0).getAttribute("name"));

		// the XPath of a node selects the same node in another parse of the same text
		Element d2 = reread.getDeviceInstanceElements("Cls").get(1);
		String xpath = XmlUtils.xPathFromNode(d2);
		// D2 is at position 2 because only earlier device-instance siblings count; the
		// global-instance before them does not.
		assertEquals("/instantiation-unit[1]/classes[1]/Cls[1]/device-instance[2]", xpath);
		// The document is serialised to text and parsed again, giving a second DOM with no shared
		// nodes.
		InstantiationClass other = new InstantiationClass(XmlUtils.buildDocument(XmlUtils.nodeToString(reread.getXmlDocument())));
		assertEquals("D2", other.getSingleElement(xpath).getAttribute("name"));
		// In the DOM the path was taken from, it must select the very same node.
		assertSame(d2, reread.getSingleElement(xpath));
	}

	@Test
	void xincludesAreExpandedRelativeToTheDocument() throws Exception {
		// The include target sits beside the deploy file, so the relative href resolves only
		// against the document's own location.
		write("DU/src/classes.xml", "<class><class-name>Inc</class-name></class>");
		FesaDocument doc = write("DU/src/DU.deploy", """
				<deploy-unit xmlns:xi="http://www.w3.org/2001/XInclude"><xi:include href="classes.xml"/></deploy-unit>""");
		DeployUnit du = new DeployUnit(XmlUtils.buildXIncludeDocument(doc));
		assertEquals("Inc", du.getClasses().get(0).getName());
		// The builder turns off base-URI fix-up, so included elements carry no xml:base attribute.
		assertFalse(du.getElements("//class").get(0).hasAttribute("xml:base"));
	}

	@Test
	void readRejectsOtherDocuments() throws Exception {
		// The root element is not equipment-model, so read is expected to reject it.
		FesaDocument doc = write("P/src/x.design", "<other/>");
		assertThrows(FesaException.class, doc::read);
		// A missing file is expected to give FesaException, not an I/O exception.
		assertThrows(FesaException.class, new FesaDocument(workspace.resolve("missing.design").toFile())::read);
		// This file lies directly in the workspace, not under a "src" folder, so no project path
		// can be found.
		assertThrows(FesaException.class, new FesaDocument(workspace.resolve("x.design").toFile())::getProjectPath);
	}
}
