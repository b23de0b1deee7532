package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.plugin.wizard.FesaWizard;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Element;

/**
 * Action that makes a property refer to fields of its design: one value item per field, named as the
 * field, with a data field reference to it. From the context menu of a property it lets the user
 * choose the fields.
 */
public class ReferenceInsertionAction extends AbstractItemAction {

	/** Used as the action label and the undo description. */
	private static final String INSERT_REFERENCES = "Insert references";

	private final Element property;

	/**
	 * Creates the action on the given property of the document the manager edits.
	 */
	public ReferenceInsertionAction(AbstractNodeActionManager manager, Element property) {
		super(manager, INSERT_REFERENCES);
		this.property = property;
	}

	@Override
	public String getUndoDescription() {
		return INSERT_REFERENCES;
	}

	/**
	 * Lets the user choose the fields to refer to, then adds the references, as one node action.
	 */
	@Override
	public void run() {
		// When the edit is refused, for instance on a file that cannot be written, nothing
		// happens.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			// Begin and end bracket the dialog, so all references added on finish form one
			// undoable action.
			manager.beginNodeAction(this);
			ReferenceSelectionPage page = new ReferenceSelectionPage(property);
			FesaWizard wizard = new FesaWizard() {
				@Override
				public void addPages() {
					addPage(page);
				}

				@Override
				public boolean performFinish() {
					insertReferences(page.getFieldsToReference());
					return true;
				}
			};
			wizard.setWindowTitle(INSERT_REFERENCES);
			// Blocks until the dialog closes; the node action ends only then, whether finished or
			// cancelled.
			new WizardDialog(manager.getWorkbenchWindowShell(), wizard).open();
			manager.endNodeAction(this);
		}
	}

	/**
	 * Adds to the property a value item referring to each of the given fields, in their order.
	 */
	public void insertReferences(List<Element> fieldsToReference) {
		for (Element field : fieldsToReference) {
			String fieldName = field.getAttribute("name");
			// Adds a new value item on every call, even if the property already has one named
			// after the field.
			Element valueItem = createCompleteElement(property, "value-item");
			valueItem.setAttribute("name", fieldName);
			// The required content built for the value item may already hold a data-field-ref,
			// which is then reused rather than duplicated.
			getOrCreateChildElement(valueItem, "data-field-ref").setAttribute("field-name-ref", fieldName);
		}
	}
}
