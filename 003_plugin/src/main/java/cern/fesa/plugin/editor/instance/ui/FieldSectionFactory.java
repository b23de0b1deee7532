package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.DeviceFieldInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.MultiDimFieldInstance;
import cern.fesa.model.instance.StructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Utility class for creating the different field sections in the instance editor GUI.
 *
 */
public class FieldSectionFactory {

	private FormToolkit toolkit;

	private InstanceGraphicalEditor editor;
	
	private FormColors colors;
	
	private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator.getService(DeviceConfigurationManager.class);

	/**
	 * Constructor.
	 * @param toolkit
	 * @param editor  reference to the editor to access dirty flag. 
	 */
	public FieldSectionFactory(FormToolkit toolkit, InstanceGraphicalEditor editor) {
		this.toolkit = toolkit;
		this.editor = editor;
		this.colors = toolkit.getColors();
	}

	/**
	 * Timing domain data section factory method. Uses the createDeviceField method to fill in the section.
	 * @param form  form the section belongs to.
	 * @param timing  timing domain data.
	 * @param name  section name.
	 * @param parent  parent GUI element for the section.
	 */
	public void createTimingDomainFieldsSection(final ClassInstanceForm form, final MutableTimingDomainDataInstance timing, String name, Composite parent) {
		final Composite comp = createDeviceFieldsSection(timing.getFields(), name, parent);
		// The cast holds because createDeviceFieldsSection makes the returned composite the client
		// of a new Section, so its parent is always that Section.
		addDeleteTimingDomainDataButton(form, timing, (Section)comp.getParent());
		// Possible selector values are looked up by the timing domain name, once per section, and
		// shared by all timing fields in it.
		final SortedSet<String> timingValues = DEV_CONF_MANAGER.getTimingFields(timing.getName());
		for (MutableTimingFieldInstance field : timing.getTimingFields()) {
			createTimingField(timingValues, field, comp);
		}
	}
	
	/**
	 * Add button for removing timing domain data from the class instance
	 */
	private void addDeleteTimingDomainDataButton(final ClassInstanceForm form, final MutableTimingDomainDataInstance timingDomain, final Section section) {
		ToolBar toolbar = new ToolBar (section, SWT.NONE);
        section.setTextClient(toolbar);
        
        ToolItem deleteButton = new ToolItem(toolbar, SWT.NONE);
        deleteButton.setImage(InstanceGraphicalEditor.DELETE_ICON);
        deleteButton.addSelectionListener(new SelectionAdapter() {
    		
    		@Override
    		public void widgetSelected(SelectionEvent e) {
    			MessageBox dialog = new MessageBox(section.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
    			dialog.setText(InstanceUtils.FESA_INSTANCE);  
    			dialog.setMessage(Messages.get(Message.REMOVE_TIMING_DOMAIN_DATA_CONFIRM_MSG, timingDomain.getName()));
    			int result = dialog.open();
				if (result == SWT.YES) {
					// The section is disposed before reflowing so the form lays out without it.
					// The model entry is removed only after the user answers YES; NO or closing
					// the dialog leaves both the GUI and the model untouched.
					section.dispose();
					form.reflow(true);
                	// Relayout from the shell down to the form body so that sibling sections move
                	// up into the freed space.
                	form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.ALL);
                	timingDomain.getClassInstance().removeTimingDomainData(timingDomain);
                	editor.setDirtyFlag();
				}
    		}
    	});
	}

	/**
	 * Creates GUI for a given timing field: a read-only combo box with the possible timing values
	 * (or only the current value if there are none). The editor dirty flag is set if user changes the value.  
	 * @param timingValues  possible timing selector values.
	 * @param field  timing field to be displayed. 
	 * @param parent  parent GUI element for the field component.
	 */
	public void createTimingField(SortedSet<String> timingValues, final MutableTimingFieldInstance field, Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comp.setLayout(new GridLayout(2, true));
		toolkit.createLabel(comp, field.getName());
		final Combo tValue = new Combo(comp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		// ignore mouse wheel so scrolling the form does not change the selection
		tValue.addListener(SWT.MouseWheel, new Listener() {
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });
		// With no known selector values the read-only combo would have no items to show, so the
		// current value becomes its only item and stays visible.
		if (timingValues.size() == 0) {
			tValue.setItems(new String[]{field.getValueAsString()});
		} else {
			tValue.setItems(timingValues.toArray(new String[timingValues.size()]));
		}
		// Items are set first because a read-only combo can only display text that matches one of
		// its items.
		tValue.setText(field.getValueAsString());
		tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener is added after the initial text is set, so filling the widget does not mark
		// the editor dirty. The same order is kept for every editable field below.
		tValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				field.setValue(tValue.getText());
				editor.setDirtyFlag();
			}
		});
	}
	
	/**
	 * Section containing field components factory method.
	 * @param fields  collection of fields.
	 * @param name  section name.
	 * @param parent  parent GUI element for the section.
	 * @return the composite with field controls.
	 */
	public Composite createDeviceFieldsSection(Collection<? extends MutableFieldInstance> fields, String name, Composite parent) {
		Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.setText(name);
		Composite comp = toolkit.createComposite(section);
		comp.setLayout(new GridLayout());
		section.setClient(comp);
		for (MutableFieldInstance field : fields) {
			createDeviceField(field, comp);
		}
		return comp;
	}

	/**
	 * Shows multidimensional field in form of a value text field followed by one 
	 * labelled text field per present dimension. The dimension label is: 
	 *   - DimN       (if field type is Array)
	 *   - points     (for the last dimension otherwise)
	 *   - functions  (for the other dimensions otherwise)
	 * A dimension can be either a field reference (not editable) or a constant value.
	 * 
	 * @param field  the multidimensional field.
	 * @param parent  parent GUI element for the field component.
	 */
	private void createMultidimField(final MutableMultiDimFieldInstance field, Composite parent) {
		Group g = new Group(parent, SWT.NONE);
		g.setBackground(colors.getBackground());
		g.setText(field.getName());
		g.setLayout(new GridLayout());
		g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite comp = toolkit.createComposite(g);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comp.setLayout(new GridLayout(2, true));
		toolkit.createLabel(comp, Messages.get(Message.VALUE));
		final Text tValue = toolkit.createText(comp, field.getValueAsString(), SWT.BORDER | SWT.SINGLE);
		tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				field.setValue(tValue.getText());
				editor.setDirtyFlag();
			}
		});
		MultiDimensionalFieldType type = field.getFieldType();
		// Absent dimensions are skipped, but the index still counts them. For dimensions [present,
		// absent, present] on an ARRAY field the labels are Dim1 and Dim3.
		for (int i = 0; i < field.getDimensions().size(); i++) {
			Optional<MutableDimension> o = field.getDimensions().get(i);
			if (o.isPresent()) {
				Label lType = toolkit.createLabel(comp, "");
				if (type.equals(MultiDimensionalFieldType.ARRAY)) {
					lType.setText("Dim" + (i + 1));
				} else {
					// For non-array types the last dimension holds the points and every earlier
					// one the functions. A two-dimension field shows "functions" and then
					// "points".
					if (i == field.getDimensions().size() - 1) {
						lType.setText(Messages.get(Message.POINTS));
					} else {
						lType.setText(Messages.get(Message.FUNCTIONS));
					}
				}
				final MutableDimension dim = o.get();
				final Text tDim;
				// A dimension bound to another field is shown by that field's name and disabled,
				// because its size comes from the referenced field.
				if (dim.getField().isPresent()) {
					String fieldRef = "field-ref";
					// A reference to a field of a GlobalDeviceInstance is labelled
					// "global-field-ref" so it can be told apart from a reference within the same
					// device.
					if (dim.getField().get() instanceof DeviceFieldInstance && ((DeviceFieldInstance) dim.getField().get()).getDeviceInstance() instanceof GlobalDeviceInstance) {
						fieldRef = "global-" + fieldRef;
					}
					lType.setText(lType.getText() + " " + fieldRef);
					tDim = toolkit.createText(comp, "", SWT.BORDER | SWT.SINGLE);
					tDim.setText(dim.getField().get().getName());
					tDim.setEnabled(false);
				} else {
					lType.setText(lType.getText() + " val");
					tDim = toolkit.createText(comp, "", SWT.BORDER | SWT.SINGLE);
					// An empty dimension is shown as blank text rather than a number.
					tDim.setText(dim.isEmpty() ? "" : String.valueOf(dim.getDimension()));
					tDim.addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent evt) {
							try {
								// Any text that does not parse as an int, including blank or
								// out-of-range text, clears the dimension instead of keeping the
								// last valid size. The dirty flag is set in both cases.
								dim.setDimension(Integer.parseInt(tDim.getText()));
							} catch (NumberFormatException e) {
								dim.clear();
							}
							editor.setDirtyFlag();
						}
					});
				}
				tDim.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		}
		
	}

	/**
	 * Shows structured field. With a single attribute, a label with the field name and a text field 
	 * for the attribute value are shown; otherwise a group with a label and a text field per attribute.
	 * 
	 * @param field  the structured field.
	 * @param parent  parent GUI element for the field component.
	 */
	private void createStructuredField(final MutableStructuredDeviceField field, Composite parent) {
		// The attributes are copied into a list so the single-attribute branch can take its first
		// element by index.
		List<String> attributes = new ArrayList<>(field.getAttributes());
		// Zero attributes also take this branch and produce an empty group titled with the field
		// name.
		if (attributes.size() != 1) {
			Group g = new Group(parent, SWT.NONE);
			g.setBackground(toolkit.getColors().getBackground());
			g.setText(field.getName());
			g.setLayout(new GridLayout());
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			// The group spans two columns so that it is not squeezed into one cell of a two-column
			// parent grid.
			gd.horizontalSpan = 2;
			g.setLayoutData(gd);
			Composite composite = toolkit.createComposite(g);
			composite.setLayout(new GridLayout(2, true));
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (final String attr : attributes) {
				toolkit.createLabel(composite, attr);
				final Text fControl = toolkit.createText(composite, field.getValue(attr), SWT.BORDER);
				fControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fControl.addModifyListener(new ModifyListener() { 
					public void modifyText(ModifyEvent e) {
						field.setAttribute(attr, fControl.getText());
						editor.setDirtyFlag();
					}
				});
			}
			
		} else {
			Composite comp = toolkit.createComposite(parent);
			comp.setLayout(new GridLayout(2, true));
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			toolkit.createLabel(comp, field.getName());
			// With exactly one attribute, the field name serves as the label and the attribute's
			// own name is not shown.
			final String attr = attributes.get(0);
			final Text fControl = toolkit.createText(comp, field.getValue(attr), SWT.BORDER);
			fControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fControl.addModifyListener(new ModifyListener() { 
				public void modifyText(ModifyEvent e) {
					field.setAttribute(attr, fControl.getText());
					editor.setDirtyFlag();
				}
			});
		}
	}
	
	/**
	 * Shows device field. Multidimensional and structured fields get their own components; 
	 * any other field is shown as a name label and a value text field.
	 * 
	 * @param field  the device field.
	 * @param parent  parent GUI element for the field component.
	 */
	private void createDeviceField(final MutableFieldInstance field, Composite parent) {
		// The type is tested against the read-only interfaces and then cast to the mutable ones.
		// This relies on the instances passed in implementing both.
		if (field instanceof MultiDimFieldInstance) {
			createMultidimField((MutableMultiDimFieldInstance) field, parent);
		} else if (field instanceof StructuredDeviceField) {
			createStructuredField((MutableStructuredDeviceField) field, parent);
		} else {
			Composite comp = toolkit.createComposite(parent);
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(2, true));
			toolkit.createLabel(comp, field.getName());
			final Text tValue = toolkit.createText(comp, field.getValueAsString(), SWT.BORDER | SWT.SINGLE);
			tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			tValue.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					field.setValue(tValue.getText());
					editor.setDirtyFlag();
				}
			});
		}
	}

}
