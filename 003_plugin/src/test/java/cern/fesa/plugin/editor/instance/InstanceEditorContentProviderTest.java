/*
 * Tests the instance editor tree's content provider on one instantiation unit parsed from inline
 * XML. The unit has one class PS with one event tick, which has a used configuration "fast" and an
 * unused one "off", two devices made from the DEVICE template, and a global device psAll. The
 * first test walks the tree from the unit down to each device. The second edits the model by
 * duplicating, renaming, reordering and removing devices, and checks that the devices group's
 * children follow each change. This shows that the provider builds children from the current model
 * on each getChildren call.
 */
package cern.fesa.plugin.editor.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstanceEditorContentProviderTest {

	/**
	 * Device template filled by formatted with the name, the gain value and the configuration tick
	 * maps to: ps1 gets 1 and "fast", ps2 gets 2 and "off".
	 */
	private static final String DEVICE = """
			<device-instance name="%s"><configuration><description value=""/><timingDomain value="SIS"/><accelerator value="SIS18"/>
			  <acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/><gain><value>%s</value></gain></configuration>
			  <events-mapping><tick><event-configuration-ref name="%s"/></tick></events-mapping></device-instance>""";

	private final InstanceEditorContentProvider provider = new InstanceEditorContentProvider();

	/**
	 * JUnit makes a new test instance per test method, so each test parses its own unit and edits
	 * made in one test never reach the other.
	 */
	private final MutableInstantiationUnit unit = (MutableInstantiationUnit) new XmlSerializer().deserialize(new ByteArrayInputStream(("""
			<instantiation-unit><information><deploy-unit-name>DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>
			  <server-name>DU_M</server-name><timestamp>01/02/2024 10:00</timestamp><fesa-version>7.4.0</fesa-version></information>
			<prio-management><classes><PS/></classes><deploy-unit/></prio-management>
			<classes><PS><events-mapping><tick><event-configuration name="fast"><Timer><timer-event period="10"/></Timer></event-configuration>
			  <unused-event-configuration name="off"/></tick></events-mapping>"""
			+ DEVICE.formatted("ps1", "1", "fast") + DEVICE.formatted("ps2", "2", "off") + """
			<global-instance name="psAll"><configuration><description value=""/><timingDomain value="SIS"/><accelerator value="SIS18"/>
			  <acceleratorZone value="SIS18_RING"/><mainMuxCriterion value="NONE"/></configuration></global-instance></PS></classes>
			</instantiation-unit>""").getBytes(StandardCharsets.UTF_8)));

	/**
	 * PS is the unit's only class, hence index 0.
	 */
	private final MutableFesaClassInstance ps = unit.getFesaClassInstances().get(0);

	@Test
	void treeShowsTheUnitItsClassesAndUnderEachClassItsEventsGlobalDeviceAndDevices() {
		// The unit gets a single root node, of type INSTANCE, whose object is the unit itself.
		Object[] roots = provider.getElements(unit);
		assertEquals(1, roots.length);
		InstanceEditorTreeData root = (InstanceEditorTreeData) roots[0];
		assertEquals(InstanceEditorTreeDataType.INSTANCE, root.getType());
		assertSame(unit, root.getObject());

		// The root's first child is the node of class PS; the label provider shows it by class
		// name.
		InstanceEditorTreeData classNode = (InstanceEditorTreeData) provider.getChildren(root)[0];
		assertEquals("PS", new InstanceEditorLabelProvider().getText(classNode));
		Object[] classChildren = provider.getChildren(classNode);
		// Under a class the order is fixed: events first, then the global device, then the devices
		// group.
		assertEquals(List.of(InstanceEditorTreeDataType.EVENTS, InstanceEditorTreeDataType.GLOBAL_DEVICE, InstanceEditorTreeDataType.DEVICES),
				Arrays.stream(classChildren).map(n -> ((InstanceEditorTreeData) n).getType()).toList());
		// The events node lists events, not their configurations, so only tick appears and "fast"
		// and "off" do not.
		assertEquals(List.of("tick"), texts(classChildren[0]));
		assertEquals(Messages.get(Message.TREE_GLOBAL_DEVICE_TAG, "psAll"), ((InstanceEditorTreeData) classChildren[1]).getText());
		assertSame(ps.getGlobalDeviceInstance(), ((InstanceEditorTreeData) classChildren[1]).getObject());

		// the editor finds the devices group as the class's third child, by this text, and its devices by name
		InstanceEditorTreeData devices = (InstanceEditorTreeData) classChildren[2];
		assertEquals(Messages.get(Message.DEVICE_INSTANCES), devices.getText());
		// The group's object equals the class's device list, which the group's children are read
		// from.
		assertEquals(ps.getDeviceInstances(), devices.getObject());
		assertEquals(List.of("ps1", "ps2"), texts(devices));
		// A device node is a leaf.
		assertEquals(0, provider.getChildren(provider.getChildren(devices)[0]).length);
	}

	@Test
	void devicesGroupFollowsDuplicateRenameReorderAndRemoveOfTheModel() {
		// Reaches the devices group through the root, then its first class, then that class's
		// third child.
		InstanceEditorTreeData devices = (InstanceEditorTreeData) provider.getChildren(provider.getChildren(provider.getElements(unit)[0])[0])[2];
		MutableDeviceInstance ps1 = ps.getDeviceInstances().get(0);
		Object ps1Node = provider.getChildren(devices)[0];

		// duplicate as the editor does: the name is checked against all devices of the class, global one included
		assertSame(ps1, InstanceUtils.getDeviceFromClass(ps, "ps1"));
		assertSame(ps.getGlobalDeviceInstance(), InstanceUtils.getDeviceFromClass(ps, "psAll"));
		assertNull(InstanceUtils.getDeviceFromClass(ps, "ps3"));
		// The copy shows in the group only after it is added to its class, which is reached
		// through the copy's own class instance.
		MutableDeviceInstance copy = InstanceUtils.cloneDevice(ps1);
		copy.setName("ps3");
		copy.getFesaClassInstance().addDeviceInstance(copy);
		assertEquals(List.of("ps1", "ps2", "ps3"), texts(devices));
		// the copy keeps the mapping and values, but edits of its values stay its own
		assertSame(ps1.getEventMappings().get(ps.getEventInstances().get(0)), copy.getEventMappings().get(ps.getEventInstances().get(0)));
		assertEquals("1", copy.getField("gain").getValueAsString());
		assertNotSame(ps1.getField("gain"), copy.getField("gain"));
		// Changing the copy's timing domain leaves ps1 at SIS, so configuration values are not
		// shared either.
		copy.getTimingDomain().setValue("ESR");
		assertEquals("SIS", ps1.getTimingDomain().getValue());

		// a node made again for the same device equals the old one, so a refreshed tree keeps its selection
		assertEquals(ps1Node, provider.getChildren(devices)[0]);
		ps1.setName("ps1b");
		// The old node reads its text from the device each time, so the rename shows without the
		// node being built again.
		assertEquals("ps1b", ((InstanceEditorTreeData) ps1Node).getText());

		// the drop listener moves the dragged device before or after the target
		ps.setDevicePosition(copy, 0);
		// Moving ps3 to position 0 shifts ps1b and ps2 down one place each.
		assertEquals(List.of("ps3", "ps1b", "ps2"), texts(devices));
		ps.removeDeviceInstance(ps1);
		// Removing ps1b leaves ps3 and ps2 in their order.
		assertEquals(List.of("ps3", "ps2"), texts(devices));
	}

	/**
	 * Texts of a node's children, in the order the provider returns them.
	 */
	private List<String> texts(Object node) {
		return Arrays.stream(provider.getChildren(node)).map(n -> ((InstanceEditorTreeData) n).getText()).toList();
	}
}
