/*
 * Builds and maintains the SWT tables that list the elements of one event configuration: one table
 * each for timer, timing, custom, on-demand and on-subscription elements, plus a forwarding-event
 * table placed inside a titled section. The constructor creates all tables hidden and then fills
 * them. Each model object goes through a type-specific visitElement, which wraps how to render,
 * re-create, copy and remove that object in lambdas and hands them to addElement. addElement adds
 * a row with edit and delete buttons, shows the table or section when it gets its first row, and
 * hides it again when its last row is deleted. Edits and deletions write straight into the mutable
 * model and mark the editor dirty, and the last remaining non-forwarding row cannot be deleted.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.CustomEventElement;
import cern.fesa.model.instance.EventConfigElement;
import cern.fesa.model.instance.ForwardingEvent;
import cern.fesa.model.instance.OnDemandEventElement;
import cern.fesa.model.instance.OnSubscriptionEventElement;
import cern.fesa.model.instance.TimerEventElement;
import cern.fesa.model.instance.TimingEventElement;
import cern.fesa.model.instance.mutable.MutableCustomEventConfig;
import cern.fesa.model.instance.mutable.MutableCustomEventElement;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableForwardingEvent;
import cern.fesa.model.instance.mutable.MutableOnDemandEventConfig;
import cern.fesa.model.instance.mutable.MutableOnDemandEventElement;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventConfig;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventElement;
import cern.fesa.model.instance.mutable.MutableTimerEventConfig;
import cern.fesa.model.instance.mutable.MutableTimerEventElement;
import cern.fesa.model.instance.mutable.MutableTimingEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingEventElement;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Event configuration elements tables.
 */
public class EventConfigurationTables {

	/**
	 * Width of every data column, meaning index 2 onward. Columns 0 and 1 hold buttons and are
	 * sized in createButton instead.
	 */
	private static final int COLUMN_DEFAULT_WIDTH = 220;

	/**
	 * The form opens the edit dialogs (the createNew... calls), supplies the shell for message
	 * boxes and registers each edit button.
	 */
	private EventInstanceForm form;
	private InstanceGraphicalEditor editor;

	/**
	 * Holds every table, the forwarding table included. It is iterated to build columns and to
	 * count rows, and getTables returns it.
	 */
	private Table[] allTables;
	private Table timerTable;
	private Table timingTable;
	private Table customTable;
	private Table onDemandTable;
	private Table onSubscriptionTable;
	private Table forwardingTable;

	private Composite parent;
	/**
	 * Shown and hidden in place of forwardingTable, which lives inside this section.
	 */
	private Section sForwarding;
	private FormToolkit toolkit;

	/**
	 * Constructor.
	 * 
	 * @param form
	 *            edition form
	 * @param editor
	 *            graphical editor
	 * @param parent
	 *            parent composite
	 * @param eventConfig
	 *            an event configuration
	 * @param toolkit
	 * 			  form toolkit
	 */
	public EventConfigurationTables(EventInstanceForm form, InstanceGraphicalEditor editor, Composite parent,
			MutableEventConfig<?> eventConfig, FormToolkit toolkit) {
		this.form = form;
		this.editor = editor;
		this.parent = parent;
		this.toolkit = toolkit;
		// Must run before populateTables, because visitElement adds rows to the table fields
		// created here.
		createTables();
		populateTables(eventConfig);
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Table[] getTables() {
		return allTables;
	}

	private void createTables() {
		timerTable = new Table(parent, SWT.NONE);
		timingTable = new Table(parent, SWT.NONE);
		customTable = new Table(parent, SWT.NONE);
		onDemandTable = new Table(parent, SWT.NONE);
		onSubscriptionTable = new Table(parent, SWT.NONE);
		// The section starts hidden and excluded from the layout, exactly like the element tables
		// below, so it takes no space until a forwarding row is added.
		sForwarding = toolkit.createSection(parent, Section.TITLE_BAR);
		sForwarding.setText(Messages.get(Message.FORWARDING_EVENTS));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		sForwarding.setLayoutData(gd);
		// With exclude set, a grid layout gives the widget no space; calling setVisible(false)
		// alone would leave an empty gap.
		gd.exclude = true;
		sForwarding.setVisible(false);
		Composite forwardingComp = toolkit.createComposite(sForwarding);
		sForwarding.setClient(forwardingComp);
		forwardingComp.setLayout(new GridLayout());
		forwardingTable = new Table(forwardingComp, SWT.NONE);
		allTables = new Table[] { timerTable, timingTable, customTable, onDemandTable, onSubscriptionTable,
				forwardingTable };
		// Each table gets columns 0 and 1 for the edit and delete buttons. Every data column added
		// afterwards therefore starts at index 2, which is why visitElement writes text from index
		// 2. The forwarding table stays visible because its section is hidden instead.
		for (Table t : allTables) {
			gd = new GridData(GridData.FILL_HORIZONTAL);
			if (t != forwardingTable) {
				gd.exclude = true;
				t.setVisible(false);
			}
			t.setLayoutData(gd);
			t.setHeaderVisible(true);
			t.setLinesVisible(true);
			TableColumn cEdit = new TableColumn(t, SWT.NONE);
			cEdit.setText(""); //$NON-NLS-1$
			TableColumn cDelete = new TableColumn(t, SWT.NONE);
			cDelete.setText("");
		}
		TableColumn cPeriod = new TableColumn(timerTable, SWT.NONE);
		cPeriod.setText(Messages.get(Message.TIMER_PERIOD));

		TableColumn cTiming = new TableColumn(timingTable, SWT.NONE);
		cTiming.setText(Messages.get(Message.TIMING_EVENT));

		TableColumn cSource = new TableColumn(customTable, SWT.NONE);
		cSource.setText(Messages.get(Message.SOURCE_NAME));
		TableColumn cEvent = new TableColumn(customTable, SWT.NONE);
		cEvent.setText(Messages.get(Message.EVENT_NAME));

		TableColumn cOnDemand = new TableColumn(onDemandTable, SWT.NONE);
		cOnDemand.setText(Messages.get(Message.EVENT_SOURCE));

		TableColumn cDevice = new TableColumn(onSubscriptionTable, SWT.NONE);
		cDevice.setText(Messages.get(Message.DEVICE_NAME));
		TableColumn cContext = new TableColumn(onSubscriptionTable, SWT.NONE);
		cContext.setText(Messages.get(Message.CONTEXT));
		TableColumn cProperty = new TableColumn(onSubscriptionTable, SWT.NONE);
		cProperty.setText(Messages.get(Message.PROPERTY));

		TableColumn cClassName = new TableColumn(forwardingTable, SWT.NONE);
		cClassName.setText(Messages.get(Message.CLASS));
		TableColumn cEventConfigName = new TableColumn(forwardingTable, SWT.NONE);
		cEventConfigName.setText(Messages.get(Message.EVENT_CONFIGURATION));

		for (Table t : allTables) {
			// Starts at 2 to skip the button columns. For example, onSubscriptionTable has five
			// columns, so columns 2, 3 and 4 each get 220 pixels.
			for (int column = 2; column < t.getColumnCount(); column++) {
				t.getColumn(column).setWidth(COLUMN_DEFAULT_WIDTH);
			}
		}
	}

	private int getItemCount() {
		// Counts rows across the five element tables, forwarding events left out, so the "at least
		// one element" rule applies to the configuration as a whole rather than per table.
		return Arrays.asList(allTables).stream().filter(t -> t != forwardingTable).map(Table::getItemCount)
				.reduce(0, Integer::sum);
	}
	
	private void populateTables(MutableEventConfig<?> eventConfig) {
		// Element rows are added first, then forwarding rows.
		populateElements(eventConfig);
		populateForwardingEvents(eventConfig);
	}

	private void populateElements(MutableEventConfig<?> eventConfig) {
		for (EventConfigElement element : eventConfig.getElements()) {
			// Dispatches on the runtime type through the EventConfigElement overload, which throws
			// for any type it does not handle.
			visitElement(element);
		}
	}

	private void populateForwardingEvents(MutableEventConfig<?> eventConfig) {
		for (MutableForwardingEvent f : eventConfig.getForwardingEvents()) {
			// The static type MutableForwardingEvent selects the forwarding overload directly.
			visitElement(f);
		}
	}

	/**
	 * Overlays a packed image button on one cell of the row through a TableEditor. It then fixes
	 * that column at 1.5 times the button width and makes it non-resizable. For example, a
	 * 20-pixel button gives a 30-pixel column. Every new row sets the same width again.
	 */
	private Button createButton(TableItem item, final Image image, int column) {
		final TableEditor tableEditor = new TableEditor(item.getParent());
		final Button button = new Button(item.getParent(), SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		button.setImage(image);
		button.setLayoutData(gd);
		button.pack();

		// Draws the image centered in the button using integer division. For example, a 40x30
		// button with a 16x16 image draws it at (12, 7).
		button.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				GC gc = event.gc;
				Point p = button.getSize();
				int width = p.x;
				int height = p.y;
				gc.drawImage(image, width / 2 - image.getImageData().width / 2, height / 2
						- image.getImageData().height / 2);
			}
		});
		// Keeps the editor at least as wide as the packed button.
		tableEditor.minimumWidth = button.getSize().x;
		tableEditor.setEditor(button, item, column);
		// The editor goes with its row, and with it its listeners on the table and the column.
		item.addDisposeListener(e -> tableEditor.dispose());
		// Set from the button, so the column can only be sized once a row exists.
		item.getParent().getColumn(column).setWidth((int) (button.getSize().x * 1.5));
		item.getParent().getColumn(column).setResizable(false);
		return button;
	}

	private void showAtLeastOneElementDialog() {
		MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_WARNING);
		dialog.setText(InstanceUtils.FESA_INSTANCE);
		dialog.setMessage(Messages.get(Message.AT_LEAST_ONE_EVENT_CONFIG_ELEMENT_MSG));
		dialog.open();
	}

	/**
	 * element is the model object shown in the row. configElements is the collection of its
	 * siblings, used only for the duplicate check on edit. The lambdas come from the matching
	 * visitElement overload.
	 */
	private void addElement(final Object element, final Table table, final Consumer<TableItem> elementToItem,
			final Supplier<Object> newElement, final Consumer<Object> copyToElement, final Runnable removeElement,
			final Collection<?> configElements) {
		final TableItem item = new TableItem(table, SWT.NONE);

		final Button edit = createButton(item, InstanceGraphicalEditor.EDIT_ICON, 0);
		final Button remove = createButton(item, InstanceGraphicalEditor.DELETE_ICON, 1);

		form.addEditButton(edit);

		// Fills the data columns before the table is made visible.
		elementToItem.accept(item);

		// A forwarding row reveals the section, while an element row reveals its own table. Each
		// is only revealed if it is still hidden.
		if (table == forwardingTable) {
			if (!sForwarding.isVisible()) {
				((GridData) sForwarding.getLayoutData()).exclude = false;
				sForwarding.setVisible(true);
			}
		} else {
			if (!table.isVisible()) {
				((GridData) table.getLayoutData()).exclude = false;
				table.setVisible(true);
			}
		}

		edit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the form's dialog prefilled with the element's current values. A null
				// result leaves the row and the model untouched.
				Object newE = newElement.get();

				if (newE != null) {
					// Copies the siblings and removes this element, so that keeping its own value
					// is not reported as a duplicate. Matching uses the element type's equals and
					// hashCode. For example, with timer periods {100, 200}, editing 100 to 200
					// shows the "already exists" message, and editing 100 to 100 does nothing.
					Set<Object> elements = new HashSet<>(configElements);
					elements.remove(element);

					if (elements.contains(newE)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText(InstanceUtils.FESA_INSTANCE);
						mDialog.setMessage(Messages.get(Message.EVENT_CONFIG_ELEMENT_ALREADY_EXISTS_MSG));
						mDialog.open();
					} else if (!newE.equals(element)) {
						// Copies the new values into the existing object rather than replacing it.
						// This keeps the instance held by the configuration and by these lambdas
						// the same. The row is then redrawn from it.
						copyToElement.accept(newE);
						elementToItem.accept(item);
						editor.setDirtyFlag();
					}
				}
			}
		});
		remove.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			public void widgetSelected(SelectionEvent e) {
				// Removing the last remaining element row is refused; with two element rows in
				// different tables, either one may still be removed, and a forwarding row always.
				if (table != forwardingTable && getItemCount() == 1) {
					// getItemCount sums rows over all element tables, so this check sees the whole
					// configuration.
					showAtLeastOneElementDialog();
				} else {
					MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					dialog.setText(InstanceUtils.FESA_INSTANCE);
					dialog.setMessage(Messages.get(Message.REMOVE_EVENT_CONFIG_ELEMENT_CONFIRM_MSG));
					int result = dialog.open();

					if (result == SWT.YES) {
						// Looks up the row's current index, since earlier deletions shift
						// positions. The row leaves the table before the model is changed.
						table.remove(table.indexOf(item));
						removeElement.run();

						// The buttons are children of the table, not of the row, so they must be
						// disposed here. The TableEditor goes with the row through the dispose
						// listener added in createButton.
						edit.dispose();
						remove.dispose();

						// When the last row goes, the table, or the section for forwarding, is
						// hidden and excluded again. This mirrors how it was revealed in
						// addElement.
						if (table.getItemCount() == 0) {
							if (table == forwardingTable) {
								((GridData) sForwarding.getLayoutData()).exclude = true;
								sForwarding.setVisible(false);
							} else {
								((GridData) table.getLayoutData()).exclude = true;
								table.setVisible(false);
							}
						}
						// Deferred relayout of the form body, so that excluded widgets give up
						// their space.
						form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
						editor.setDirtyFlag();
					}
				}
			}
		});
	}

	private void visitElement(final MutableTimerEventElement element) {
		// Shows the period as text in column 2. The edit dialog is prefilled with that same
		// string.
		final Consumer<TableItem> elementToItem = x -> x.setText(2, element.getPeriod().toString());
		final Supplier<Object> newElement = () -> {
			return form.createNewTimerEventElement((MutableTimerEventConfig) element.getEventConfig(), element
					.getPeriod().toString());
		};
		final Consumer<Object> copyToElement = x -> {
			TimerEventElement e = (TimerEventElement) x;
			element.setPeriod(e.getPeriod());
		};
		final Runnable removeElement = () -> {
			((MutableTimerEventConfig) element.getEventConfig()).removeElement(element);
		};
		// Duplicates are checked only against the timer configuration's own elements.
		addElement(element, timerTable, elementToItem, newElement, copyToElement, removeElement,
				((MutableTimerEventConfig) element.getEventConfig()).getElements());
	}

	private void visitElement(final MutableTimingEventElement element) {
		// A timing element shows only its event name.
		final Consumer<TableItem> elementToItem = x -> x.setText(2, element.getEventName());
		final Supplier<Object> newElement = () -> {
			return form.createNewTimingEventElement((MutableTimingEventConfig) element.getEventConfig(),
					element.getEventName());
		};
		final Consumer<Object> copyToElement = x -> {
			TimingEventElement e = (TimingEventElement) x;
			element.setEventName(e.getEventName());
		};
		final Runnable removeElement = () -> {
			((MutableTimingEventConfig) element.getEventConfig()).removeElement(element);
		};
		addElement(element, timingTable, elementToItem, newElement, copyToElement, removeElement,
				((MutableTimingEventConfig) element.getEventConfig()).getElements());
	}

	private void visitElement(final MutableCustomEventElement element) {
		// A custom element fills two data columns, source name then event name. The copy step
		// updates both.
		final Consumer<TableItem> elementToItem = x -> {
			x.setText(2, element.getCustomEventSourceName());
			x.setText(3, element.getCustomEventName());
		};
		final Supplier<Object> newElement = () -> {
			return form.createNewCustomEventElement((MutableCustomEventConfig) element.getEventConfig(),
					element.getCustomEventSourceName(), element.getCustomEventName());
		};
		final Consumer<Object> copyToElement = x -> {
			CustomEventElement e = (CustomEventElement) x;
			element.setCustomEventSourceName(e.getCustomEventSourceName());
			element.setCustomEventName(e.getCustomEventName());
		};
		final Runnable removeElement = () -> {
			((MutableCustomEventConfig) element.getEventConfig()).removeElement(element);
		};
		addElement(element, customTable, elementToItem, newElement, copyToElement, removeElement,
				((MutableCustomEventConfig) element.getEventConfig()).getElements());
	}

	private void visitElement(final MutableOnSubscriptionEventElement element) {
		// An on-subscription element fills columns 2 to 4 with device, context and property. The
		// copy step sets all three.
		final Consumer<TableItem> elementToItem = x -> {
			x.setText(2, element.getDeviceName());
			x.setText(3, element.getContext());
			x.setText(4, element.getProperty());
		};
		final Supplier<Object> newElement = () -> {
			return form
					.createNewOnSubscriptionEventElement((MutableOnSubscriptionEventConfig) element.getEventConfig(),
							element.getDeviceName(), element.getContext(), element.getProperty());
		};
		final Consumer<Object> copyToElement = x -> {
			OnSubscriptionEventElement e = (OnSubscriptionEventElement) x;
			element.setContext(e.getContext());
			element.setDeviceName(e.getDeviceName());
			element.setProperty(e.getProperty());
		};
		final Runnable removeElement = () -> {
			((MutableOnSubscriptionEventConfig) element.getEventConfig()).removeElement(element);
		};
		addElement(element, onSubscriptionTable, elementToItem, newElement, copyToElement, removeElement,
				((MutableOnSubscriptionEventConfig) element.getEventConfig()).getElements());
	}

	private void visitElement(final MutableOnDemandEventElement element) {
		// An on-demand element shows its event reference in column 2.
		final Consumer<TableItem> elementToItem = x -> x.setText(2, element.getEventRef());
		final Supplier<Object> newElement = () -> {
			return form.createNewOnDemandEventElement((MutableOnDemandEventConfig) element.getEventConfig(),
					element.getEventRef());
		};
		final Consumer<Object> copyToElement = x -> {
			OnDemandEventElement e = (OnDemandEventElement) x;
			element.setEventRef(e.getEventRef());
		};
		final Runnable removeElement = () -> {
			((MutableOnDemandEventConfig) element.getEventConfig()).removeElement(element);
		};
		addElement(element, onDemandTable, elementToItem, newElement, copyToElement, removeElement,
				((MutableOnDemandEventConfig) element.getEventConfig()).getElements());
	}

	/**
	 * Visit a forwarding event element.
	 * 
	 * @param element
	 *            a forwarding event element
	 */
	public void visitElement(final MutableForwardingEvent element) {
		// A forwarding row shows the class name and the event configuration name.
		final Consumer<TableItem> elementToItem = x -> {
			x.setText(2, element.getClassName());
			x.setText(3, element.getEventConfigurationName());
		};
		final Supplier<Object> newElement = () -> {
			// Unlike the element overloads, no cast is needed, since the forwarding event's
			// getEventConfig is used directly.
			return form.createNewForwardingEventElement(element.getEventConfig(), element.getClassName(),
					element.getEventConfigurationName());
		};
		final Consumer<Object> copyToElement = x -> {
			ForwardingEvent e = (ForwardingEvent) x;
			element.setClassName(e.getClassName());
			element.setEventConfigurationName(e.getEventConfigurationName());
		};
		final Runnable removeElement = () -> {
			// Removed through the configuration's forwarding list, not its element list.
			element.getEventConfig().removeForwardingEvent(element);
		};
		// Duplicates are checked against the configuration's forwarding events only.
		addElement(element, forwardingTable, elementToItem, newElement, copyToElement, removeElement, element
				.getEventConfig().getForwardingEvents());
	}

	/**
	 * Visits an event configuration element.
	 * 
	 * @param element
	 *            an event configuration element
	 */
	public void visitElement(EventConfigElement element) {
		// Checks the five element types in turn and casts to the matching private overload.
		if (element instanceof MutableTimerEventElement) {
			visitElement((MutableTimerEventElement) element);
		} else if (element instanceof MutableTimingEventElement) {
			visitElement((MutableTimingEventElement) element);
		} else if (element instanceof MutableCustomEventElement) {
			visitElement((MutableCustomEventElement) element);
		} else if (element instanceof MutableOnSubscriptionEventElement) {
			visitElement((MutableOnSubscriptionEventElement) element);
		} else if (element instanceof MutableOnDemandEventElement) {
			visitElement((MutableOnDemandEventElement) element);
		} else {
			// Any other element type ends population with an unchecked exception. Rows added
			// before that point stay in place.
			throw new RuntimeException("Unknown event configuration element type");
		}
	}
}
