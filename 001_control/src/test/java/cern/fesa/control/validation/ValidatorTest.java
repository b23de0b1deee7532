/*
 * Tests Validator on small design, deploy-unit and instance files written into a temporary project
 * and bound to the schemas of a local framework tree. Which rules are errors depends on the
 * current release environment of the ReleaseManager service, shared global state. Tests switch it
 * to Production for the strict rules, and an after-each hook resets it to Development so no later
 * test inherits that setting. Instance files of several FECs are written side by side under
 * src/test, and the duplicate-name tests rely on the validator reading them together.
 */
package cern.fesa.control.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorTest {

	/**
	 * Made absolute so the "file:" schema location written into each root resolves from any file;
	 * it is relative to the working directory, so the tests run from the module directory.
	 */
	private static final Path SCHEMAS = Path.of("../stubs/framework/7.4.0/fesa-model-gsi/xml").toAbsolutePath().normalize();

	@TempDir
	Path project;

	private static String root(String name, String schema) {
		// Returns only the opening tag, and the caller appends content and the closing tag. For
		// root("deploy-unit", "deployment-gsi.xsd") the schema location becomes "file:" followed
		// by the absolute path ending in xml/deployment-gsi.xsd.
		return "<" + name + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"file:"
				+ SCHEMAS.resolve(schema) + "\">";
	}

	private FesaDocument write(String path, String xml) throws Exception {
		// writeString overwrites an existing file, which powerStateWarnings relies on when it
		// rewrites src/P.design on each call.
		Path file = project.resolve(path);
		Files.createDirectories(file.getParent());
		return new FesaDocument(Files.writeString(file, xml).toFile());
	}

	private FesaDocument instance(String fec, String device, String state) throws Exception {
		// Writes src/test/<fec>/DeviceData_<fec>.instance with one device of class P in deploy
		// unit P_DU. Calls with different FECs add files side by side, while a repeated FEC
		// replaces its file.
		return write("src/test/" + fec + "/DeviceData_" + fec + ".instance", root("instantiation-unit", "instantiation-gsi.xsd") + """
				<information><deploy-unit-name>P_DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>
				<fec-name>%s</fec-name><server-name>P_DU_S</server-name><timestamp>01/02/2026 10:00</timestamp>
				<fesa-version>7.4.0</fesa-version></information><prio-management><classes/><deploy-unit/></prio-management>
				<classes><P><device-instance name="%s" state="%s"><configuration/></device-instance></P></classes>
				</instantiation-unit>""".formatted(fec, device, state));
	}

	private FesaDocument deployUnit(String description, String executable) throws Exception {
		// Description and executable are inserted unescaped, so callers can put entity references
		// or elements into them to build invalid files.
		return write("src/P_DU.deploy", root("deploy-unit", "deployment-gsi.xsd") + """
				<information><deploy-unit-name>P_DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>
				<state>Development</state><description>%s</description><fesa-version>7.4.0</fesa-version></information>
				<class><class-name>P</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
				<class-tiny-version>0</class-tiny-version></class><executable>%s</executable></deploy-unit>""".formatted(description, executable));
	}

	private static List<String> messages(List<FesaDocumentError> errors, ErrorLevel level) {
		// Keeps the validator's order, so callers that don't care about order sort the result
		// themselves.
		return errors.stream().filter(e -> e.level == level).map(e -> e.message).toList();
	}

	private static void environment(String name) {
		// If no environment has the name, the current one stays and the assertEquals below fails,
		// so a misspelt name cannot pass silently.
		ReleaseManager manager = ServiceLocator.getService(ReleaseManager.class);
		for (ReleaseEnvironment environment : manager.getReleaseEnvironments()) {
			if (environment.getName().equals(name)) {
				manager.setCurrentReleaseEnvironment(environment);
			}
		}
		assertEquals(name, manager.getCurrentReleaseEnvironment().getName());
	}

	@AfterEach
	void lenientEnvironment() {
		// Runs after every test, failed ones included, because the environment lives in a shared
		// service.
		environment("Development");
	}

	@Test
	void cleanInstanceHasNoProblemEvenInProduction() throws Exception {
		environment("Production");
		// An operational device in Production gives an empty list, with not even a warning.
		assertEquals(List.of(), new Validator().validate(instance("FEC1", "DEV1", "operational"), false));
	}

	@Test
	void deviceStateIsAnErrorOnlyInProduction() throws Exception {
		// The "expert" state gives exactly one warning and no error in Development. The same
		// document gives exactly one error naming DEV1 in Production.
		FesaDocument document = instance("FEC1", "DEV1", "expert");
		List<FesaDocumentError> errors = new Validator().validate(document, false);
		assertEquals(1, messages(errors, ErrorLevel.WARNING).size());
		assertFalse(Validator.containsError(errors));

		environment("Production");
		errors = new Validator().validate(document, false);
		assertEquals(List.of("Productive FESA device-instances: the device-instance state must be 'operational': DEV1"),
				messages(errors, ErrorLevel.ERROR));
		assertTrue(Validator.containsError(errors));
	}

	@Test
	void deviceNamesClashAcrossInstanceFiles() throws Exception {
		FesaDocument document = instance("FEC1", "DEV1", "operational");
		// Written only for its effect on the project: validating the FEC1 document still reports
		// the clash with this file. The startsWith check leaves the order of the two FECs open.
		instance("FEC2", "DEV1", "operational");
		List<String> warnings = messages(new Validator().validate(document, false), ErrorLevel.WARNING);
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).startsWith("Device-instance name 'DEV1' is a duplicate on FECs FEC"), warnings.get(0));

		// a clash between two other FECs counts as well
		instance("FEC3", "DEV2", "operational");
		// Neither FEC3 nor FEC4 is the validated document, yet their clash is reported. The
		// warnings are sorted because their order is not asserted.
		instance("FEC4", "DEV2", "operational");
		warnings = messages(new Validator().validate(document, false), ErrorLevel.WARNING);
		assertEquals(List.of("Device-instance name 'DEV1' is a duplicate on FECs FEC1 and FEC2.",
				"Device-instance name 'DEV2' is a duplicate on FECs FEC3 and FEC4."), warnings.stream().sorted().toList());
	}

	@Test
	void reservedPropertyAndActionNamesAreErrors() throws Exception {
		// The acquisition property "delete" has a get action that refers to the server action
		// "GetStatus", and both names are reserved.
		FesaDocument design = write("src/P.design", root("equipment-model", "design-gsi.xsd") + """
				<information><class-name>P</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
				<class-tiny-version>0</class-tiny-version><state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<interface><device-interface><acquisition><GSI-Status-Property name="Status"/>
				<acquisition-property name="delete"><get-action><server-action-ref server-action-name-ref="GetStatus"/></get-action>
				</acquisition-property></acquisition></device-interface></interface>
				<actions><get-server-action name="GetStatus"/></actions></equipment-model>""");
		// in Development the operational rules only warn: the errors are the two names
		List<String> errors = messages(new Validator().validate(design, false), ErrorLevel.ERROR);
		// Passing the messages as the assertion text shows them when the count is wrong. The
		// property's error is expected before the action's.
		assertEquals(2, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith("\"delete\" is a reserved word"), errors.get(0));
		assertTrue(errors.get(1).startsWith("\"GetStatus\" is a reserved action name"), errors.get(1));
	}

	@Test
	void devicePowerStateHoldsEachSymbolOnce() throws Exception {
		String once = "Operational class designs: the DEVICE_POWER_STATE must contain the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once.";
		String six = "Operational class designs: the DEVICE_POWER_STATE must have six items (UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP).";
		// The six symbols, each used once, give no warning.
		assertEquals(List.of(), powerStateWarnings("UNKNOWN", "ON", "OFF", "STANDBY", "POWER_DOWN", "POWER_UP"));
		// The right count of items with the wrong symbols gives only the "once" message.
		assertEquals(List.of(once), powerStateWarnings("ON", "ON", "ON", "ON", "ON", "ON"));
		// Seven items give only the "six items" message, even though each required symbol still
		// appears once.
		assertEquals(List.of(six), powerStateWarnings("UNKNOWN", "ON", "OFF", "STANDBY", "POWER_DOWN", "POWER_UP", "BROKEN"));
	}

	/** The warnings on DEVICE_POWER_STATE of a design whose DEVICE_POWER_STATE has items of the given symbols. */
	private List<String> powerStateWarnings(String... symbols) throws Exception {
		StringBuilder items = new StringBuilder();
		// Each value is the item's index, 0 to n-1, so no two values are equal; BROKEN in the
		// seven-item case gets 6.
		for (int i = 0; i < symbols.length; i++) {
			items.append("<item symbol=\"").append(symbols[i]).append("\" value=\"").append(i).append("\"/>");
		}
		FesaDocument design = write("src/P.design", root("equipment-model", "design-gsi.xsd") + """
				<information><class-name>P</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
				<class-tiny-version>0</class-tiny-version><state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<custom-types><enum name="DEVICE_POWER_STATE">%s</enum></custom-types></equipment-model>""".formatted(items));
		// Filtered to DEVICE_POWER_STATE messages, since the bare design may raise other warnings.
		return messages(new Validator().validate(design, false), ErrorLevel.WARNING).stream().filter(m -> m.contains("DEVICE_POWER_STATE")).toList();
	}

	@Test
	void invalidCharactersAndSchemaViolationsAreErrors() throws Exception {
		// "&lt;" in the description yields exactly this one error. The "<mixed/>" executable adds
		// no error of its own.
		assertEquals(List.of("XML document may not contain character sequences such as &lt; ."),
				messages(new Validator().validate(deployUnit("a &lt; b", "<mixed/>"), false), ErrorLevel.ERROR));

		// An empty description with an "<unknown/>" executable gives exactly one finding, a schema
		// error.
		List<FesaDocumentError> errors = new Validator().validate(deployUnit("", "<unknown/>"), false);
		assertEquals(1, errors.size());
		assertEquals(ErrorLevel.ERROR, errors.get(0).level);
		assertEquals(4, errors.get(0).line);
		assertTrue(errors.get(0).message.contains("unknown"), errors.get(0).message);
	}
}
