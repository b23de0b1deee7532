/*
 * Tests that text which names no item, typed into a combo cell of the device configuration table
 * or the event mappings table and then confirmed with Enter, leaves the device unchanged and ends
 * the edit. The class PS is parsed from inline XML with one device ps1 and a global device. ps1
 * maps event tick to configuration "fast", and "off" is unused. Each test gets a new shell,
 * disposed after it, which takes the viewers with it.
 */
package cern.fesa.plugin.editor.instance.ui.devicestable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.serialize.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceTableViewersTest {

	/**
	 * The device's starting values SIS, SIS18, SIS18_RING and NONE are what must still be there
	 * after every failed edit.
	 */
	private final MutableFesaClassInstance ps = ((MutableInstantiationUnit) new XmlSerializer().deserialize(new ByteArrayInputStream("""
			<instantiation-unit><information><deploy-unit-name>DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>
			  <server-name>DU_M</server-name><timestamp>01/02/2024 10:00</timestamp><fesa-version>7.4.0</fesa-version></information>
			<prio-management><classes><PS/></classes><deploy-unit/></prio-management>
			<classes><PS><events-mapping><tick><event-configuration name="fast"><Timer><timer-event period="10"/></Timer></event-configuration>
			  <unused-event-configuration name="off"/></tick></events-mapping>
			<device-instance name="ps1"><configuration><description value=""/><timingDomain value="SIS"/><accelerator value="SIS18"/>
			  <acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/></configuration>
			  <events-mapping><tick><event-configuration-ref name="fast"/></tick></events-mapping></device-instance>
			<global-instance name="psAll"><configuration><description value=""/><timingDomain value="SIS"/><accelerator value="SIS18"/>
			  <acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/></configuration></global-instance></PS></classes>
			</instantiation-unit>""".getBytes(StandardCharsets.UTF_8)))).getFesaClassInstances().get(0);

	private final MutableDeviceInstance ps1 = ps.getDeviceInstances().get(0);

	/**
	 * Parent of the viewers made in a test; disposing it in dispose also disposes them.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@BeforeAll
	static void frameworkStandIn() {
		// read by the service context, built on first use (here by the configuration table's combos)
		Path framework = Path.of("../stubs/framework").toAbsolutePath().normalize();
		// The path is resolved against the working directory, so the stubs folder must sit one
		// level above where the tests run.
		System.setProperty("fesa.framework.location", framework.toString());
		// The timing location is the timing folder inside the same framework folder.
		System.setProperty("fesa.timing.location", framework.resolve("timing").toString());
	}

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	@Test
	void textTypedInAComboCellThatNamesNoItemLeavesTheDeviceAsItWas() {
		// XYZ is not among the three strings given to this viewer.
		DeviceConfigurationViewer configuration = new DeviceConfigurationViewer(shell, SWT.NONE, null, new String[] { "SIS", "ESR", "NONE" });
		configuration.setInput(List.of(ps1));
		// timing domain, accelerator, accelerator zone, main multiplexing criterion
		for (int column = 0; column < 4; column++) {
			typeAndApply(configuration, column, "XYZ");
		}
		// Each column keeps the value parsed from the XML.
		assertEquals(List.of("SIS", "SIS18", "SIS18_RING", "NONE"), List.of(ps1.getTimingDomain().getValue(), ps1.getAccelerator().getValue(),
				ps1.getAcceleratorZone().getValue(), ps1.getMuxCriterion().getValue()));

		// The event mappings viewer gets the class's event instances, here tick only.
		DeviceEventMappingsViewer events = new DeviceEventMappingsViewer(shell, SWT.NONE, null, ps.getEventInstances());
		events.setInput(List.of(ps1));
		// Column 0 holds tick's mapping, and XYZ names neither "fast" nor "off".
		typeAndApply(events, 0, "XYZ");
		assertEquals("fast", ps1.getEventMappings().get(ps.getEventInstances().get(0)).getName());
	}

	/** Edits the device's cell of a column: types a text in its combo and presses Enter, which ends the edit. */
	private static void typeAndApply(TableViewer viewer, int column, String text) {
		// Opens the cell editor on the first row, the only device, in the given column.
		viewer.editElement(viewer.getElementAt(0), column);
		// Takes the open combo to be the first visible child control of the table.
		CCombo combo = (CCombo) Arrays.stream(viewer.getTable().getChildren()).filter(Control::getVisible).findFirst().orElseThrow();
		combo.setText(text);
		// Notifying DefaultSelection calls the combo's listeners directly, as Enter would, without
		// a real key press.
		combo.notifyListeners(SWT.DefaultSelection, new Event());
		// a failing edit is only logged, but leaves the table's editing stuck on that cell
		assertFalse(viewer.isCellEditorActive());
	}
}
