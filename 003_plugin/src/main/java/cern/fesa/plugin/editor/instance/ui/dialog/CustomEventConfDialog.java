/*
 * Asks for an event source, plus either a custom event picked from that source's list or a runtime
 * event name typed as free text. The owning form supplies a map from source names to their event
 * lists, and the caller may give a default source and event to preselect. super.create() builds
 * the widgets through createDialogArea, and postInitialize then wires the listeners and fills the
 * combos, since it needs both the widgets and the OK button. The radio buttons choose which input
 * is active, and the listeners keep OK enabled only while the active input holds a value.
 */
package cern.fesa.plugin.editor.instance.ui.dialog;

import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.ui.EventInstanceForm;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CustomEventConfDialog extends TitleAreaDialog {

	/**
	 * Read-only combos: one for the source, one for the chosen source's custom events.
	 */
	private Combo fCustomEventSource;
	private Combo fCustomEvent;

	/**
	 * Free-text runtime event name, enabled only while the runtime radio button is selected.
	 */
	private Text fRuntimeEvent;

	private Group gEventType;

	private Button bCustomEvent;
	private Button bRuntimeEvent;

	/**
	 * Results, set only when OK is pressed and null until then.
	 */
	private String customEventSource;
	private String customEvent;

	/**
	 * Optional preselections; a null source means the first source in the form's map is used.
	 */
	private String defaultCustomEventSource;
	private String defaultCustomEvent;

	private EventInstanceForm form;

	public CustomEventConfDialog(EventInstanceForm form) {
		this(form, null, null);
	}

	public CustomEventConfDialog(EventInstanceForm form, String customEventSourceDefault, String customEventDefault) {
		super(form.getShell());
		this.form = form;
		defaultCustomEventSource = customEventSourceDefault;
		defaultCustomEvent = customEventDefault;
	}

	@Override
	public void create() {
		super.create();  
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.CUSTOM_EVENT_CONF_DIALOG_TEXT), IMessageProvider.INFORMATION);			
		// Runs after super.create() because the dialog area and the OK button exist only once that
		// call returns.
		postInitialize();
	}

	private void postInitialize() {
		final Button okButton = getButton(IDialogConstants.OK_ID);

		bCustomEvent.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fRuntimeEvent.setEnabled(false);
				fCustomEvent.setEnabled(true);				
				// With no events for the current source, the custom choice cannot be confirmed.
				okButton.setEnabled(fCustomEvent.getItemCount() > 0);
			}
		});

		bRuntimeEvent.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fRuntimeEvent.setEnabled(true);
				fCustomEvent.setEnabled(false);				
				okButton.setEnabled(!fRuntimeEvent.getText().isEmpty());
			}
		});

		fRuntimeEvent.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(!fRuntimeEvent.getText().isEmpty());
			}
		});

		// Attached before the source combo is filled below, so the initial source selection is
		// handled by this listener too.
		fCustomEventSource.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Choosing a source refills the event list from the form's map of sources to
				// events, and the first event is selected; the list and OK follow the chosen
				// event type.
				fCustomEvent.setItems(form.getCustomEventSources().get(fCustomEventSource.getText()));

				if (fCustomEvent.getItemCount() > 0) {
					fCustomEvent.setText(fCustomEvent.getItem(0));
					fCustomEvent.setEnabled(bCustomEvent.getSelection());
					// An event now exists, so OK is usable if the custom radio is selected or a
					// runtime name is already typed.
					okButton.setEnabled(bCustomEvent.getSelection() || !fRuntimeEvent.getText().isEmpty());
				} else {
					fCustomEvent.setEnabled(false);
					// With no events, OK depends only on the runtime radio being selected with a
					// non-empty name.
					okButton.setEnabled(bRuntimeEvent.getSelection() && !fRuntimeEvent.getText().isEmpty());
				}
			}
		});

		Set<String> keySet = form.getCustomEventSources().keySet();
		// If the form has no custom event sources and no default source is given, there is
		// nothing to choose: the event type and OK stay disabled.
		String[] keyArr = keySet.toArray(new String[keySet.size()]);		
		fCustomEventSource.setItems(keyArr);
		if (defaultCustomEventSource != null || keyArr.length > 0) {
			fCustomEventSource.setText(defaultCustomEventSource == null ? keyArr[0] : defaultCustomEventSource);
		} else {
			gEventType.setEnabled(false);
			okButton.setEnabled(false);
		}

		// Applied after the source is set, so it replaces the first-event selection made by the
		// source listener.
		if (defaultCustomEvent != null) {
			fCustomEvent.setText(defaultCustomEvent);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.CUSTOM_EVENT_SOURCE));

		fCustomEventSource = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		fCustomEventSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;

		gEventType = new Group(container, SWT.NONE);
		gEventType.setLayoutData(gridData);
		gEventType.setLayout(new GridLayout(2, false));
		gEventType.setText("Event type");

		bCustomEvent = new Button(gEventType, SWT.RADIO);
		// Custom event is the starting mode, which is why the runtime text box starts disabled
		// below.
		bCustomEvent.setSelection(true);
		bCustomEvent.setText(Messages.get(Message.CUSTOM_EVENT));

		fCustomEvent = new Combo(gEventType, SWT.DROP_DOWN | SWT.READ_ONLY);
		fCustomEvent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		bRuntimeEvent = new Button(gEventType, SWT.RADIO);
		bRuntimeEvent.setText(Messages.get(Message.RUNTIME_EVENT));

		fRuntimeEvent = new Text(gEventType, SWT.SINGLE | SWT.BORDER);
		fRuntimeEvent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		fRuntimeEvent.setEnabled(false);

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		customEventSource = fCustomEventSource.getText();
		// The event comes from whichever radio button is selected; the source is recorded even for
		// a runtime event.
		customEvent = bCustomEvent.getSelection() ? fCustomEvent.getText() : fRuntimeEvent.getText();
	}

	@Override
	protected void okPressed() {
		// Values are read before super.okPressed() closes the dialog and disposes its widgets.
		saveInput();
		super.okPressed();
	}

	public String getCustomEventSource() {
		return customEventSource;
	}

	public String getCustomEvent() {
		return customEvent;
	}
	
}
