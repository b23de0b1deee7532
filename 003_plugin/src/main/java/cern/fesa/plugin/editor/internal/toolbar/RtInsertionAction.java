/*
 * Toolbar action that adds a real-time action to a FESA class design. When run, it rebuilds its
 * node action manager from the viewer input, validates the class design file of the workspace
 * project, and opens RtInsertionWizard only if no errors are found. insertRT then edits the
 * design's XML document: it creates a logical event, an RT action and a scheduling unit that
 * refers to both by name, plus event sources for some event types. Any failure is logged, and
 * elements created so far are removed. addTriggeredEventSources links listed actions to an
 * on-demand source.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.LogicalEventType;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.RtInsertionWizard;

import java.io.File;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RT action insertion class.
 * 
 */
public class RtInsertionAction extends BaseToolBarAction {
	
	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(RtInsertionAction.class);

	/** Insert RT string. */
	private static final String INSERT_RT = "Insert RT";

	/**
	 * Constructor. Default image icon will be set.
	 */
	public RtInsertionAction() {
		// No manager is passed here; run() builds one from the viewer input, so setViewer must be
		// called before run().
		super(INSERT_RT);
		setImageDescriptor(UIPreferences.INSERT_RT);

	}

	/**
	 * @return the undo description
	 */
	public String getUndoDescription() {
		return INSERT_RT;
	}

	/**
	 * Insert rt action.
	 * 
	 */
	@Override
	public void run() {
		// Must come first: it casts the viewer input to IDOMDocument and sets the manager that the
		// next line uses.
		super.run();
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			// Paired with endNodeAction below, which is reached whether the wizard opens or an
			// error is logged.
			manager.beginNodeAction(this);
			DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());
			// Stays empty if getName throws, which sends control to the "could not be determined"
			// branch.
			String projectName = "";
			try {
				projectName = design.getName();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}
			if (!projectName.isEmpty()) {
				File fProject = PluginUtils.getWorkspaceProject(projectName);
				File classDesign = FesaProjectUtils.getClassDocument(projectName);

				// Built from a file path, so the check runs on the file at that path rather than
				// on the viewer's DOM.
				FesaDocument document = new FesaDocument(fProject.getAbsolutePath() + File.separator + classDesign.getPath());
				Validator validator = new Validator();
				List<FesaDocumentError> errors = validator.validate(document, false);
				// Any error found blocks the wizard; the user is told only through the log.
				if (Validator.containsError(errors)) {
					LOGGER.error("RT action insertion wizard can only be used on valid FESA class designs.");
				} else {
					RtInsertionWizard rtInsertionWizard = new RtInsertionWizard(this, design);
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					WizardDialog wizard = new WizardDialog(shell, rtInsertionWizard);
					wizard.open();
				}
			} else {
				LOGGER.error("Project name could not be determined.");
			}
			manager.endNodeAction(this);
		}
	}

	/**
	 * Insert rt method.
	 * 
	 * @param design Fesa Design Document Node
	 * @param eventName Name of new event
	 * @param eventType Type of new event
	 * @param isAbstract Whether the new rt action is abstract or not.
	 * @param actionName Name of Rt action
	 * @param schedulingUnitName Name of scheduling unit
	 * @param onDemandSourceName Name coming from the wizard for on demand on
	 *            demand event source
	 */
	public void insertRT(DesignClass design, String eventName, String eventType, boolean isAbstract, String actionName, String schedulingUnitName, String onDemandSourceName) {
		Element logicalEvent = null;
		Element rtAction = null;
		Element schedulingUnit = null;
		Element source = null;
		Element timingSource = null;
		Element timerSource = null;
		try {
			Document document = design.getXmlDocument();

			// All three are created before any attribute is set, so the catch block can remove
			// whichever of them exist.
			logicalEvent = createLogicalEvent(document);
			rtAction = createRTAction(document, isAbstract);
			schedulingUnit = createSchedulingUnit(document);

			logicalEvent.setAttribute("name", eventName);
			logicalEvent.setAttribute("type", eventType);

			// Only these three event types need sources; any other type gets a logical event with
			// no source work.
			if (eventType.equals(LogicalEventType.CUSTOM.toString()) || eventType.equals(LogicalEventType.ON_DEMAND.toString())
				|| eventType.equals(LogicalEventType.ON_SUBSCRIPTION.toString())) {
				// Makes sure events/sources exists.
				Element sources = createSources(document);
				// Fixed names, so a source a former insertion added is not added again.
				if (XmlUtils.getFirstChildElement(sources, "timing-event-source", "Timing") == null) {
					// Created at most once, because it is looked up by its fixed name first.
					timingSource = createSourceElement(document, "timing-event-source");
					timingSource.setAttribute("name", "Timing");
				}
				if (XmlUtils.getFirstChildElement(sources, "timer-event-source", "Timer") == null) {
					timerSource = createSourceElement(document, "timer-event-source");
					timerSource.setAttribute("name", "Timer");
				}
				if (eventType.equals(LogicalEventType.ON_DEMAND.toString())) {
					// Created on each on-demand insertion under the wizard-supplied name, with no
					// lookup beforehand.
					source = createSourceElement(document, "on-demand-event-source");
					source.setAttribute("name", onDemandSourceName);

				} else if (eventType.equals(LogicalEventType.ON_SUBSCRIPTION.toString())
						&& XmlUtils.getFirstChildElement(sources, "on-subscription-event-source", "OnSubscription") == null) {
					source = createSourceElement(document, "on-subscription-event-source");
					source.setAttribute("name", "OnSubscription");
				} else if (eventType.equals(LogicalEventType.CUSTOM.toString())
						&& XmlUtils.getFirstChildElement(sources, "custom-event-source", "Custom") == null) {
					source = createSourceElement(document, "custom-event-source");
					source.setAttribute("name", "Custom");
				}

			}

			// The names set here must match the references below, which link the scheduling unit
			// to this action and this event.
			rtAction.setAttribute("name", actionName);
			schedulingUnit.setAttribute("name", schedulingUnitName);
			// Adds the reference under the new scheduling unit, or reuses it if the unit already
			// has one.
			Element rtActionRef = getOrCreateChildElement(schedulingUnit, "rt-action-ref");
			rtActionRef.setAttribute("rt-action-name-ref", actionName);
			Element logicalEventRef = getOrCreateChildElement(schedulingUnit, "logical-event-ref");
			logicalEventRef.setAttribute("logical-event-name-ref", eventName);

		} catch (Exception e) {
			// Elements still null at this point were never created.
			LOGGER.error("Could not insert rt: {}", e.getMessage());
			removeElement(logicalEvent);
			removeElement(rtAction);
			removeElement(schedulingUnit);
			removeElement(source);
		}
	}

	/**
	 * Logical events live under events/logical-events; the same events element also holds sources.
	 */
	private Element createLogicalEvent(Document document) throws TransformerException {
		Element events = getOrCreateChildElement(document.getDocumentElement(), "events");
		Element logicalEvents = getOrCreateChildElement(events, "logical-events");
		return createCompleteElement(logicalEvents, "logical-event");
	}

	private Element createRTAction(Document document, boolean isAbstract) throws TransformerException {
		Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");
		// The abstract flag only changes the tag; both kinds go under actions.
		String tag = isAbstract ? "abstract-rt-action" : "rt-action";
		return createCompleteElement(actions, tag);
	}

	private Element createSchedulingUnit(Document document) throws TransformerException {
		Element schedulingUnits = getOrCreateChildElement(document.getDocumentElement(), "scheduling-units");
		return createCompleteElement(schedulingUnits, "scheduling-unit");
	}

	/**
	 * Returns events/sources, creating either level if it is absent, so repeated calls share one
	 * element.
	 */
	private Element createSources(Document document) throws TransformerException {
		Element events = getOrCreateChildElement(document.getDocumentElement(), "events");
		return getOrCreateChildElement(events, "sources");
	}

	private Element createSourceElement(Document document, String sourceTag) throws TransformerException {
		// The sources of the events are held in events/sources.
		Element sources = createSources(document);
		return createCompleteElement(sources, sourceTag);
	}

	
	/**
	 * Add On-demand event source into Triggered event action business logic.
	 * 
	 * @param actions List of actions
	 * @param onDemandSourceName Name coming from the wizard for on demand on demand event source
	 * @param design Fesa Design Document Node
	 */
	public void addTriggeredEventSources(List<String> actions, String onDemandSourceName, DesignClass design) {
		// Each named action gets its own automatic triggered-event-source that refers to the
		// on-demand source by name.
		for (String actionName : actions) {
			Element triggeredEventSource = null;
			try {
				Element action = design.getActionByName(actionName);
				triggeredEventSource = createCompleteElement(action, "triggered-event-source");
				triggeredEventSource.setAttribute("on-demand-event-source-ref", onDemandSourceName);
				triggeredEventSource.setAttribute("automatic", "true");
			} catch (FesaException e) {
				// Only a FesaException is caught here; it drops that action's partial element and
				// the loop goes on with the next name.
				LOGGER.error("Could not add triggered On-demand Event Source: {}", e);
				removeElement(triggeredEventSource);
			}
		}
	}
	
}
