package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form of a device, the global device included: its information and event mappings on the left,
 * its fields on the right. Each edit is written to the model at once and marks the editor dirty.
 */
public class DeviceInstanceForm extends ScrolledForm {

	private MutableDeviceInstance device;

	private FormToolkit toolkit;

	private InstanceGraphicalEditor editor;

	/**
	 * createForm must run last, because it reads the device, toolkit and editor fields.
	 */
	public DeviceInstanceForm(MutableDeviceInstance device, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
		super(parent, SWT.V_SCROLL);
		InstanceGraphicalEditor.initializeForm(this, toolkit);
		this.device = device;
		this.toolkit = toolkit;
		this.editor = editor;
		createForm();
	}

	private void createForm() {
		// The editor's rename writes the same titles.
		if (device instanceof GlobalDeviceInstance) {
			setText(Messages.get(Message.GLOBAL_DEVICE_FORM_TITLE, device.getName()));
		} else {
			setText(Messages.get(Message.DEVICE_FORM_TITLE, device.getName()));
		}
		toolkit.decorateFormHeading(getForm());
		// Two columns: the left and right panels, each later given half the width.
		getBody().setLayout(new GridLayout(2, false));

		Composite leftComposite = toolkit.createComposite(getBody());
		leftComposite.setLayout(new GridLayout());
		new DeviceInformationSection(device, toolkit, leftComposite, editor);
		// The global device maps no event.
		if (!device.getEventMappings().isEmpty()) {
			createEventMappingsSection(leftComposite);
		}

		Composite rightComposite = toolkit.createComposite(getBody());
		rightComposite.setLayout(new GridLayout());
		new FieldSectionFactory(toolkit, editor).createDeviceFieldsSection(device.getFields(), Messages.get(Message.FIELDS), rightComposite);

		InstanceGraphicalEditor.setGridDataSplitPanels(getBody(), leftComposite, rightComposite, 0.5);
	}

	/**
	 * One read-only combo per event of the class, offering the event's unused configuration name
	 * (no mapping) and then its configurations, as the devices table does.
	 */
	private void createEventMappingsSection(Composite parent) {
		Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		s.setText(Messages.get(Message.EVENT_MAPPINGS));
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c = toolkit.createComposite(s);
		c.setLayout(new GridLayout(2, true));
		s.setClient(c);

		// One row per key of the mappings. Each listener captures its own event and combo.
		for (MutableEventInstance event : device.getEventMappings().keySet()) {
			toolkit.createLabel(c, event.getName());
			Combo fConfig = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
			fConfig.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fConfig.add(event.getUnusedEventConfigName());
			for (MutableEventConfig<?> config : event.getEventConfigs()) {
				fConfig.add(config.getName());
			}
			// Item 0 is the unused name, so the configuration at list index i is item i + 1. For
			// example, a mapping to the configuration at index 1 selects item 2. A null mapping,
			// or one not in the list, gives -1 + 1 = 0.
			fConfig.select(event.getEventConfigs().indexOf(device.getEventMappings().get(event)) + 1);
			// Keep the mouse wheel from changing the selection while the form scrolls.
			fConfig.addListener(SWT.MouseWheel, evt -> evt.doit = false);
			// Added after the selection is shown, so showing it does not mark the editor dirty.
			fConfig.addModifyListener(evt -> {
				int index = fConfig.getSelectionIndex();
				// Undoes the offset: item 0 clears the mapping, and item 2 maps the configuration
				// at index 1.
				device.setEventMapping(event, index == 0 ? null : event.getEventConfigs().get(index - 1));
				editor.setDirtyFlag();
			});
		}
	}
}
