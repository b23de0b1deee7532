package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.LogicalEventType;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.AbstractInsertionPage;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The real-time action insertion wizard: a logical event of a type, the real-time action (abstract or
 * not) it runs and the scheduling unit that joins them; for an on-demand event, a second page names its
 * on-demand event source and the actions that trigger it.
 */
public class RtInsertionWizard extends FesaWizard {

	private static final Logger LOGGER = LoggerFactory.getLogger(RtInsertionWizard.class);

	/** Names of events, scheduling units and event sources: a letter, then letters, digits, underscores. */
	private static final String NAME_REGEX = "[A-Za-z][A-Za-z0-9_]*";

	/** Action names, as on the property insertion page. */
	private static final String ACTION_REGEX = "[A-Z]([A-Za-z0-9_]|:{2})*";

	/**
	 * Longest name any field accepts. The length is checked before the pattern, so a 65-letter
	 * name reports the length.
	 */
	private static final int NAME_MAX_LENGTH = 64;

	private final RtInsertionAction action;

	private final DesignClass design;

	private RtPage rtPage;

	private OnDemandSourcePage sourcePage;

	/**
	 * Creates the wizard inserting into the given design through the given action.
	 */
	public RtInsertionWizard(RtInsertionAction action, DesignClass design) {
		this.action = action;
		this.design = design;
		setWindowTitle(Messages.get(Message.INSERT_RT_TITLE));
	}

	@Override
	public void addPages() {
		rtPage = new RtPage();
		// Both pages are always added; RtPage.getNextPage hides the second one unless the event is
		// on demand.
		sourcePage = new OnDemandSourcePage();
		addPage(rtPage);
		addPage(sourcePage);
	}

	/**
	 * The second page counts only for an on-demand event.
	 */
	@Override
	public boolean canFinish() {
		// The source page is only required for an on-demand event. Otherwise its empty source name
		// does not hold back Finish.
		return rtPage.isPageComplete() && (!rtPage.isOnDemand() || sourcePage.isPageComplete());
	}

	/**
	 * Inserts the event, the action and the scheduling unit, then for an on-demand event makes the chosen
	 * actions trigger its source.
	 */
	@Override
	public boolean performFinish() {
		// Only an on-demand event passes a source name; for any other type it is null.
		String onDemandSourceName = rtPage.isOnDemand() ? sourcePage.source.getText() : null;
		action.insertRT(design, rtPage.event.getText(), rtPage.type.getText(), rtPage.abstractRt.getSelection(), rtPage.rtAction.getText(),
				rtPage.schedulingUnit.getText(), onDemandSourceName);
		if (rtPage.isOnDemand()) {
			// An empty selection passes an empty list of actions.
			action.addTriggeredEventSources(Arrays.asList(sourcePage.actions.getSelection()), onDemandSourceName, design);
		}
		return true;
	}

	/**
	 * Returns the names of the design's elements the XPath selects; none if the design cannot be read.
	 */
	private Set<String> names(String xpath) {
		// Keeps the document order and drops repeated names.
		Set<String> names = new LinkedHashSet<>();
		try {
			for (Element element : design.getElements(xpath)) {
				names.add(element.getAttribute("name"));
			}
		} catch (FesaException e) {
			// Only logged: the field then checks against no taken names, and the page still opens.
			LOGGER.error("Could not read the names of {}: {}", xpath, e.getMessage());
		}
		return names;
	}

	private Set<String> actionNames() {
		try {
			return design.getActionNames();
		} catch (FesaException e) {
			LOGGER.error("Could not read the action names: {}", e.getMessage());
			// Same fallback as names(): nothing counts as taken, and the action list on the source
			// page is empty.
			return Collections.emptySet();
		}
	}

	/**
	 * Adds a label and a name field with its rules to the parent.
	 */
	private Text nameField(AbstractInsertionPage page, Composite parent, Message label, String regex, Set<String> existing) {
		Label nameLabel = new Label(parent, SWT.NONE);
		nameLabel.setText(Messages.get(label));
		Text text = new Text(parent, SWT.BORDER);
		// The rules ride on the field as data. AbstractInsertionPage.checkPageComplete reads them
		// back under these keys and casts them, so keys and value types must match there.
		text.setData("NAME_LABEL", nameLabel.getText());
		text.setData("NAME_MAX_LENGTH", NAME_MAX_LENGTH);
		text.setData("NAME_REGEX", regex);
		text.setData("NAME_EXISTING", existing);
		text.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, nameLabel.getText()));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every keystroke rechecks the whole page, not only this field.
		text.addListener(SWT.Modify, page);
		return text;
	}

	/**
	 * The event, action and scheduling unit page.
	 */
	private class RtPage extends AbstractInsertionPage {

		private Text event;

		private Combo type;

		private Button abstractRt;

		private Text rtAction;

		private Text schedulingUnit;

		RtPage() {
			super(Messages.get(Message.INSERT_RT_TITLE));
			setTitle(Messages.get(Message.INSERT_RT_TITLE));
			setDescription(Messages.get(Message.INSERT_RT_DESCRIPTION));
		}

		@Override
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			setControl(container);
			container.setLayout(new GridLayout(2, false));

			// Existing logical event names, compared without case, e.g. "Tick" is refused when
			// "tick" exists.
			event = nameField(this, container, Message.LOGICAL_EVENT_NAME, NAME_REGEX, names("/equipment-model/events/logical-events/logical-event"));
			new Label(container, SWT.NONE).setText(Messages.get(Message.LOGICAL_EVENT_TYPE));
			type = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
			for (LogicalEventType eventType : LogicalEventType.values()) {
				type.add(eventType.toString());
			}
			// Selecting the first type up front means isOnDemand never compares an empty text,
			// provided the enum has a value.
			type.select(0);
			// Changing the type rechecks the page. When the page is shown, setPageComplete also
			// refreshes the buttons, so Next and Finish follow isOnDemand.
			type.addListener(SWT.Selection, this);

			abstractRt = new Button(container, SWT.CHECK);
			abstractRt.setText(Messages.get(Message.ABSTRACT_RT));
			GridData span = new GridData(SWT.FILL, SWT.CENTER, true, false);
			span.horizontalSpan = 2;
			abstractRt.setLayoutData(span);
			// Action names follow ACTION_REGEX and are checked against the design's actions, not
			// its elements.
			rtAction = nameField(this, container, Message.RT_ACTION_NAME, ACTION_REGEX, actionNames());
			schedulingUnit = nameField(this, container, Message.SCHEDULING_UNIT_NAME, NAME_REGEX,
					names("/equipment-model/scheduling-units/scheduling-unit"));
			// Run once at creation, so the empty form starts incomplete with the first field's
			// error shown.
			checkPageComplete();
		}

		@Override
		protected Text[] getTexts() {
			// This order decides which field's error is shown first.
			return new Text[] { event, rtAction, schedulingUnit };
		}

		/**
		 * Only an on-demand event has a second page.
		 */
		@Override
		public IWizardPage getNextPage() {
			// Null leaves the dialog with no Next page for the other event types.
			return isOnDemand() ? super.getNextPage() : null;
		}

		boolean isOnDemand() {
			// Compared by display text, since the combo holds the enum's toString values.
			return type.getText().equals(LogicalEventType.ON_DEMAND.toString());
		}
	}

	/**
	 * The on-demand event source page.
	 */
	private class OnDemandSourcePage extends AbstractInsertionPage {

		private Text source;

		private List actions;

		OnDemandSourcePage() {
			super(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
			setTitle(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
			setDescription(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_DESCRIPTION));
		}

		@Override
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NONE);
			setControl(container);
			container.setLayout(new GridLayout(2, false));

			source = nameField(this, container, Message.ON_DEMAND_EVENT_NAME, NAME_REGEX,
					names("/equipment-model/sources/on-demand-event-source | /equipment-model/events/sources/on-demand-event-source"));
			Group actionGroup = new Group(container, SWT.NONE);
			actionGroup.setText("Actions");
			actionGroup.setLayout(new GridLayout(1, false));
			GridData span = new GridData(SWT.FILL, SWT.FILL, true, true);
			span.horizontalSpan = 2;
			actionGroup.setLayoutData(span);
			actions = new List(actionGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			// The same names actionNames() found; none if the design could not be read.
			actions.setItems(actionNames().toArray(new String[0]));
			actions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			checkPageComplete();
		}

		@Override
		protected Text[] getTexts() {
			// The action list is not checked, so choosing no action still completes the page.
			return new Text[] { source };
		}
	}
}
