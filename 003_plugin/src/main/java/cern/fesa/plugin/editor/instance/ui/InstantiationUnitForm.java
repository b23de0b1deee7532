/*
 * Builds a two-column form over one instantiation unit and binds each widget to the model through
 * listeners. The constructor stores the unit, toolkit and editor, then lays out the form. The left
 * column holds labelled texts whose changes go straight to setters of the unit's information. The
 * right column hands each non-empty thread list of the priority management to one shared
 * ThreadSection.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.PrioManagement;
import cern.fesa.model.instance.mutable.MutableInformation;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutableThread;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form of the instantiation unit: its information on the left, the thread priorities of the deploy
 * unit on the right. Each edit is written to the model at once and marks the editor dirty.
 */
public class InstantiationUnitForm extends ScrolledForm {

	private MutableInstantiationUnit instance;

	private FormToolkit toolkit;

	private InstanceGraphicalEditor editor;

	public InstantiationUnitForm(MutableInstantiationUnit instance, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
		super(parent, SWT.V_SCROLL);
		// Uses only this form and the toolkit argument, so it may run before the fields are
		// assigned.
		InstanceGraphicalEditor.initializeForm(this, toolkit);
		this.instance = instance;
		this.toolkit = toolkit;
		this.editor = editor;
		// Must come after the three assignments, since building the sections reads instance,
		// toolkit and editor.
		createForm();
	}

	private void createForm() {
		setText(Messages.get(Message.INSTANCE));
		toolkit.decorateFormHeading(getForm());
		getBody().setLayout(new GridLayout(2, false));

		Composite leftComposite = toolkit.createComposite(getBody());
		leftComposite.setLayout(new GridLayout());
		createInfoSection(leftComposite);

		Composite rightComposite = toolkit.createComposite(getBody());
		rightComposite.setLayout(new GridLayout());
		createPrioSection(rightComposite);

		InstanceGraphicalEditor.setGridDataSplitPanels(getBody(), leftComposite, rightComposite, 0.5);
	}

	private void createInfoSection(Composite parent) {
		Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		s.setText(Messages.get(Message.INFORMATION));
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c = toolkit.createComposite(s);
		c.setLayout(new GridLayout(2, true));
		s.setClient(c);

		// The cast gives access to the setters passed below; it throws if the unit holds
		// information of another type.
		MutableInformation information = (MutableInformation) instance.getInformation();
		createText(c, Message.DEPLOY_UNIT_NAME, information.getDeployUnitName(), information::setDeployUnitName);
		createText(c, Message.DEPLOY_UNIT_VERSION, information.getDeployUnitVersion(), information::setDeployUnitVersion);
		createText(c, Message.FEC_NAME, information.getFecName(), information::setFecName);
		createText(c, Message.SERVER_NAME, information.getServerName(), information::setServerName);
		// Shown as the file writes it; not edited here.
		Text fTimestamp = createText(c, Message.TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(information.getTimestamp())), null);
		// A null setter adds no listener, so nothing typed here would reach the model; both calls
		// keep it read-only. The timestamp is read as milliseconds since the epoch and shown in
		// the local time zone.
		fTimestamp.setEditable(false);
		fTimestamp.setEnabled(false);
		createText(c, Message.FESA_VERSION, information.getFesaVersion(), information::setFesaVersion);
	}

	/**
	 * A labelled text holding the value (empty for none); each change goes to the setter, if any.
	 */
	private Text createText(Composite parent, Message label, String value, Consumer<String> setter) {
		toolkit.createLabel(parent, Messages.get(label));
		// A null value shows as empty, so clearing a field later hands the setter an empty string
		// rather than null.
		Text text = toolkit.createText(parent, value == null ? "" : value, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (setter != null) {
			// Added after the initial text is set, so building the form does not mark the editor
			// dirty; each keystroke then writes the whole text.
			text.addModifyListener(evt -> {
				setter.accept(text.getText());
				editor.setDirtyFlag();
			});
		}
		// Returned so the caller can change the widget, as the timestamp field does.
		return text;
	}

	/**
	 * The thread lists are cast to List<MutableThread> unchecked; an element of another type would
	 * fail only when it is read as one.
	 */
	@SuppressWarnings("unchecked")
	private void createPrioSection(Composite parent) {
		Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		s.setText(Messages.get(Message.PRIO_MANAGEMENT));
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c = toolkit.createComposite(s);
		c.setLayout(new GridLayout());
		s.setClient(c);

		// One ThreadSection builds all three groups, each call adding its group to the same
		// composite.
		ThreadSection ts = new ThreadSection(toolkit, editor);
		PrioManagement prio = instance.getPrioManagement();
		// As for a class, a group is shown only when it has threads.
		if (!prio.getConcurrencyLayerThreads().isEmpty()) {
			ts.threadGroup(Messages.get(Message.CONCURRENCY_LAYERS), (List<MutableThread>) prio.getConcurrencyLayerThreads(), c);
		}
		if (!prio.getCommonEventSourceThreads().isEmpty()) {
			ts.threadGroup(Messages.get(Message.COMMON_EVENT_SOURCES), (List<MutableThread>) prio.getCommonEventSourceThreads(), c);
		}
		if (!prio.getCommonManagementThreads().isEmpty()) {
			ts.threadGroup(Messages.get(Message.COMMON_MANAGEMENT), (List<MutableThread>) prio.getCommonManagementThreads(), c);
		}
	}
}
