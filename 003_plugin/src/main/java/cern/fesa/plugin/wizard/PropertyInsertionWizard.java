/*
 * Runs a two-page wizard that inserts a property into a design class. The first page collects the
 * property's name, type, device scope, get and set action names, and multiplexing flag. When Next
 * is pressed on that page, onNextPressed copies the type's category and the flag to the reference
 * page and refreshes it. performFinish then hands the first page's values to the action's
 * insertProperty and, unless the property is an alarm, links the chosen fields to the new element
 * through insertReferences.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.wizard.page.PropertyInsertionPage;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Button;
import org.w3c.dom.Element;

/**
 * The property insertion wizard.
 */
public class PropertyInsertionWizard extends FesaWizard implements WizardWithCallbacks {

    private final DesignClass design;
    private final PropertyInsertionAction action;
    private PropertyInsertionPage propertyInsertionPage;
    private ReferenceSelectionPage referenceSelectionPage;

    public PropertyInsertionWizard(PropertyInsertionAction action, DesignClass design) {
        this.design = design;
        this.action = action;
    }

    /**
     * Pages are added in this order, so the insertion page is shown first and the reference page
     * second; onNextPressed compares against these same instances, so both must exist before
     * navigation starts.
     */
    public void addPages() {
        propertyInsertionPage = new PropertyInsertionPage(this.design);
        referenceSelectionPage = new ReferenceSelectionPage(this.design);

        addPage(propertyInsertionPage);
        addPage(referenceSelectionPage);
    }

    public PropertyInsertionAction getAction() {
        return action;
    }

    @Override
    public boolean performFinish() {
        String propertyName = propertyInsertionPage.getPropertyName();
        String propertyType = propertyInsertionPage.getPropertyType();
        boolean isGlobalDevice = propertyInsertionPage.isGlobalDevice();
        String getActionName = propertyInsertionPage.getGetActionName();
        String setActionName = propertyInsertionPage.getSetActionName();

        Element property = action.insertProperty(design, propertyName, isGlobalDevice, propertyType, getActionName, setActionName,
                        propertyInsertionPage.isMultiplexedOrCycleBound());

        // Properties named exactly AlarmDetails or Alarm finish right after insertion, so no
        // references are added to them even if fields were chosen on the second page.
        if (propertyName.equals("AlarmDetails") || propertyName.equals("Alarm")) {
            return true;
        }

        List<Element> fieldsToReference = referenceSelectionPage.getFieldsToReference();
        action.insertReferences(property, fieldsToReference);
        return true;
    }

    /**
     * This method is used to define flow of this wizard.
     */
    public boolean onNextPressed(IWizardPage currentPage) {
        boolean goToNextPage = false;

        // Only the first page advances through this path; for the reference page or any other page
        // the method returns false.
        if (currentPage == propertyInsertionPage) {

            // Update reference selection page with data provided in property insertion page
            referenceSelectionPage.setPropertyCategory(DesignClass.PropertyCategory.getValue(propertyInsertionPage.getPropertyType()));
            referenceSelectionPage.setMultiplexedOrCycleBound(propertyInsertionPage.isMultiplexedOrCycleBound());
            // The refresh runs last, after the reference page has received both the category and
            // the multiplexing flag.
            referenceSelectionPage.updateOriginalReferenceElements();

            goToNextPage = true;
        }

        return goToNextPage;
    }

    /**
     * This method performs logic on back pressed button.
     */
    @Override
    public void onBackPressed(IWizardPage currentPage) {
        // nothing to do
    }

    @Override
    public Button getNextButton() {
        // The cast assumes the wizard is hosted in a WizardDialogWithCallbacks; any other
        // container makes it throw ClassCastException.
        return ((WizardDialogWithCallbacks) getContainer()).getNextButton();
    }

}
