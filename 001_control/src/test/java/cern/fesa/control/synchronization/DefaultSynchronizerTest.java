/*
 * Runs one class and its deploy unit through the whole chain. The test points the shared
 * ResourceLocator singleton at a framework folder and an empty delivery folder, then synchronizes
 * the design twice to check the generated header and that user code survives. It then synchronizes
 * the deploy unit, checks an instance against the generated schema and round-trips it through the
 * serializer, and shows that a version mismatch is reported. The build with make runs only where
 * make and g++ are installed.
 */
package cern.fesa.control.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cern.fesa.control.build.MakeBuildManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.version.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Synchronizes a class design and its deploy unit of a workspace with the framework stand-in's
 * generators, reads the generated instantiation schemas as the instance serializer and the
 * validation do, and builds the generated code with make.
 */
class DefaultSynchronizerTest {

	/**
	 * The design declares a setting property with get and set actions, a constant, an enum and a
	 * struct, fields that use them, a timer and an on-demand event, and a real-time action. The
	 * header test below checks each of these.
	 */
	private static final String DESIGN = """
			<equipment-model>
				<information><class-name>Magnet</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
					<class-tiny-version>0</class-tiny-version><state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<interface><device-interface><setting><setting-property name="Mode"><value-item name="mode"><data-field-ref field-name-ref="mode"/></value-item>
					<get-action><server-action-ref server-action-name-ref="GetMode"/></get-action><set-action><server-action-ref server-action-name-ref="SetMode"/></set-action>
				</setting-property></setting></device-interface></interface>
				<custom-types><constant name="SIZE" type="int32_t" value="4"/><enum name="MODE"><item symbol="OFF" value="0"/><item symbol="ON" value="1"/></enum>
					<struct name="Point"><struct-item name="x"><scalar type="double"/></struct-item></struct></custom-types>
				<data><device-data><configuration><field name="points"><array type="double"><custom-constant-dim constant-name-ref="SIZE"/></array></field></configuration>
					<setting><field name="mode"><custom-type-scalar data-type-name-ref="MODE"/></field></setting></device-data>
					<global-data><acquisition><field name="origin"><custom-type-scalar data-type-name-ref="Point"/></field></acquisition></global-data></data>
				<events><logical-events><logical-event name="Tick" type="timer"/><logical-event name="Request" type="on-demand"/></logical-events>
					<sources><on-demand-event-source name="RequestSource"/></sources></events>
				<actions><get-server-action name="GetMode"/><set-server-action name="SetMode" implementation="custom"/><rt-action name="Update"/></actions>
			</equipment-model>
			""";

	/**
	 * The deploy unit refers to Magnet 1.0.0, the same version the design declares. The mismatch
	 * case depends on this.
	 */
	private static final String DEPLOY_UNIT = """
			<deploy-unit><information><deploy-unit-name>Magnet_DU</deploy-unit-name><deploy-unit-version>0.1.0</deploy-unit-version>
				<state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<class><class-name>Magnet</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
				<class-tiny-version>0</class-tiny-version></class><executable><mixed/></executable></deploy-unit>
			""";

	/**
	 * SCHEMA is replaced by the generated schema's path before validation. The Tick mapping comes
	 * before Request, and the event-type assertions rely on this order.
	 */
	private static final String INSTANCE = """
			<instantiation-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="file:SCHEMA">
				<information><deploy-unit-name>Magnet_DU</deploy-unit-name><deploy-unit-version>0.1.0</deploy-unit-version><fec-name>fec1</fec-name>
					<server-name>Magnet_DU_M</server-name><timestamp>01/02/2026 10:00</timestamp><fesa-version>7.4.0</fesa-version></information>
				<prio-management><classes><Magnet><on-demand-event-sources><RequestSource prio="10"/></on-demand-event-sources></Magnet></classes>
					<deploy-unit/></prio-management>
				<classes><Magnet>
					<events-mapping>
						<Tick><event-configuration name="every"><Timer><timer-event period="100"/></Timer></event-configuration><unused-event-configuration name="noTick"/></Tick>
						<Request><event-configuration name="asked"><OnDemand><on-demand-event-source-ref name="RequestSource"/></OnDemand></event-configuration><unused-event-configuration name="noRequest"/></Request>
					</events-mapping>
					<device-instance name="M1"><configuration><description value="first"/><timingDomain value="SIS"/><accelerator value="SIS18"/>
						<acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/></configuration><setting/>
						<events-mapping><Tick><event-configuration-ref name="every"/></Tick><Request><event-configuration-ref name="asked"/></Request></events-mapping>
					</device-instance>
					<global-instance name="GD_Magnet"><configuration><description value=""/><timingDomain value="SIS"/><accelerator value="SIS18"/>
						<acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/></configuration><acquisition/></global-instance>
				</Magnet></classes>
			</instantiation-unit>
			""";

	@Test
	void synchronizedClassAndDeployUnitAreReadByTheInstancesAndBuilt(@TempDir Path workspace, @TempDir Path released) throws Exception {
		// The path is resolved against the process's working directory. The singleton keeps these
		// settings for any later test in the same JVM.
		ResourceLocator.getInstance().setFrameworkLocation(new File("../stubs/framework").getAbsolutePath());
		// The delivery folder is empty, so the class can be found only in the workspace.
		ResourceLocator.getInstance().setClassDeliveryPath(released.toString());
		Path cls = workspace.resolve("Magnet");
		Path du = workspace.resolve("Magnet_DU");
		FesaDocument design = write(cls.resolve("src/Magnet.design"), DESIGN);
		// A file left in GeneratedCode before synchronizing must be gone afterwards.
		File stale = write(cls.resolve("generated/cpp/Magnet/GeneratedCode/Old.h"), "");
		Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(new Version("7.4.0"));

		synchronizer.synchronize(design, false);
		assertFalse(stale.exists());
		String header = Files.readString(cls.resolve("generated/cpp/Magnet/GeneratedCode/Magnet.h"));
		// The enum becomes an int64_t enum class, the constant-sized array a vector, the struct
		// field a member, and SetMode and Update are declared while GetMode is not.
		assertTrue(header.contains("enum class MODE : int64_t { OFF = 0, ON = 1 };") && header.contains("	std::vector<double> points;")
				&& header.contains("	Point origin;") && header.contains("void SetMode(Device& device);") && header.contains("void Update(Device& device);")
				&& !header.contains("GetMode"), header);
		// The first synchronize creates this user file. Replacing its placeholder comment
		// simulates user code, which the second synchronize must keep.
		Path userCode = cls.resolve("src/Magnet/Server/ServerActions.cpp");
		Files.writeString(userCode, Files.readString(userCode).replace("// what the action does", "device.mode = MODE::ON;"));
		synchronizer.synchronize(design, false);
		assertTrue(Files.readString(userCode).contains("device.mode = MODE::ON;"));

		FesaDocument deployUnit = write(du.resolve("src/Magnet_DU.deploy"), DEPLOY_UNIT);
		synchronizer.synchronize(deployUnit, false);
		Path schema = du.resolve("generated/xml/DeviceData.xsd");
		String instance = INSTANCE.replace("SCHEMA", schema.toString());
		// The JDK validator checks the instance against the schema first. A failure there points
		// at the schema or the instance rather than at the serializer.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema.toFile()).newValidator()
				.validate(new StreamSource(new java.io.StringReader(instance)));
		XmlSerializer serializer = new XmlSerializer(schema.toString());
		// The serializer returns the mutable implementation, so the cast holds for this input.
		MutableInstantiationUnit unit = (MutableInstantiationUnit) serializer.deserialize(new ByteArrayInputStream(instance.getBytes()));
		MutableFesaClassInstance magnet = unit.getFesaClassInstances().get(0);
		// Event instances follow the order of the events-mapping: Tick, then Request.
		assertEquals(EventInstanceType.TIMER, magnet.getEventInstances().get(0).getEventType());
		assertEquals(EventInstanceType.ON_DEMAND, magnet.getEventInstances().get(1).getEventType());
		// Whitespace between tags is removed so the checks do not depend on the serializer's
		// indentation.
		String written = write(serializer, unit).replaceAll(">\\s+<", "><");
		// The empty setting and acquisition elements must still follow configuration after the
		// round trip.
		assertTrue(written.contains("</configuration><setting/><events-mapping>") && written.contains("</configuration><acquisition/></global-instance>"), written);

		// the class in the workspace at another version than the deploy unit's, and not released
		Files.writeString(design.toPath(), DESIGN.replace("<class-major-version>1", "<class-major-version>2"));
		FesaException missing = assertThrows(FesaException.class, () -> synchronizer.synchronize(deployUnit, false));
		assertEquals("Class Magnet 1.0.0 is neither in the workspace nor released", missing.getMessage());
		// With the design restored, the same deploy unit synchronizes again.
		Files.writeString(design.toPath(), DESIGN);
		synchronizer.synchronize(deployUnit, false);

		// Without the tools the rest of the test is skipped, not failed, and everything above has
		// already been checked.
		assumeTrue(new File("/usr/bin/make").canExecute() && new File("/usr/bin/g++").canExecute(), "make and g++ are needed to build");
		MakeBuildManager builder = new MakeBuildManager();
		builder.build(cls.toFile(), "-j2 CPU=test all");
		// The deploy unit's build finds the class's sources and generated headers through this
		// include file.
		Files.writeString(du.resolve("make.includes"), "INCLUDES := -I" + cls.resolve("src") + " -I" + cls.resolve("generated/cpp") + "\n");
		builder.build(du.toFile(), "CPU=test all");
		// CPU=test places the binary under build/bin/test, named after the server name.
		Process run = new ProcessBuilder(du.resolve("build/bin/test/Magnet_DU_M").toString()).start();
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(0, run.waitFor());
		assertTrue(output.contains("deploy unit Magnet_DU 0.1.0 (framework 7.4.0)\nclass Magnet 1.0.0 (framework 7.4.0)\n  property Mode (device-interface setting)\n"), output);
		// The unknown target makes make exit with 2, and the exception message ends with the
		// command and that code.
		FesaException failed = assertThrows(FesaException.class, () -> builder.build(du.toFile(), "CPU=test nothing"));
		assertTrue(failed.getMessage().endsWith("make CPU=test nothing ended with 2"), failed.getMessage());
	}

	/**
	 * FesaDocument is a File, so this helper also serves the plain stale file above.
	 */
	private static FesaDocument write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		return new FesaDocument(Files.writeString(file, content).toFile());
	}

	private static String write(XmlSerializer serializer, InstantiationUnit unit) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.serialize(out, unit);
		// The bytes are decoded with the platform's default charset.
		return out.toString();
	}
}
