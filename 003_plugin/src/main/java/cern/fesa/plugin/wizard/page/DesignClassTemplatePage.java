/*
 * Shows the design-class templates available for the chosen FESA version as radio buttons, plus a
 * Custom option with a path field and a browse button. Each time the page becomes visible,
 * setVisible reads the version from the version selection page and rebuilds the radio list through
 * displayTemplates. handleEvent tracks the chosen button in selectedButton and keeps the page
 * complete only while a custom path names an existing file. getTemplate turns the current choice
 * into a FesaDocument, and a checkbox records whether a default deploy-unit project should be
 * created.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewClassProjectWizard;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The template selection page for the {@link NewClassProjectWizard} wizard.
 */
public class DesignClassTemplatePage extends WizardPage implements Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignClassTemplatePage.class);
    private Composite templates;
    private Text customTemplatePath;
    private Button customTemplateBrowse;
    private Button customSelection;
    /**
     * Holds the radio currently chosen; it stays null until displayTemplates has run with at least
     * one template, and getTemplate treats null as the version's first template.
     */
    private Button selectedButton;
    private Button automaticDUCreation;

    /**
     * Reads the checkbox directly, so it is only valid after createControl has built the page.
     */
    public boolean getAutomaticDUCreation() {
        return automaticDUCreation.getSelection();
    }

    public DesignClassTemplatePage() {
        super(Messages.get(Message.SELECT_TEMPLATE_TITLE));

        setTitle(Messages.get(Message.SELECT_TEMPLATE_TITLE));
        setDescription(Messages.get(Message.SELECT_TEMPLATE_DESCRIPTION));
    }

    /**
     * The templates changes with the FESA version so when the page becomes
     * visible we refresh them. There is no way of knowing when the page is
     * becoming visible so we override the setVisible method and refresh the
     * templates.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            NewClassProjectWizard wizard = (NewClassProjectWizard) getWizard();
            // The version page is found by its title, which serves as its page name; the cast
            // fails if that page is of another type.
            VersionSelectionPage versionSelectionPage = (VersionSelectionPage) wizard.getPage(Messages.get(Message.SELECT_VERSION_TITLE));
            try {
                Version fesaVersion = versionSelectionPage.getFesaVersion();
                displayTemplates(fesaVersion);
            } catch (FesaException e) {
                LOGGER.error("Could not get templates: {}", e.getMessage());
            }
        }

        super.setVisible(visible);
    }

    public void displayTemplates(Version fesaVersion) {
        try {
            // Old buttons, including the previous Custom radio, are disposed first so that
            // switching versions leaves no stale templates in the list.
            for (Control template : templates.getChildren()) {
                template.dispose();
            }

            List<FesaDocument> templateDocuments = ResourceLocator.getInstance().getDesignClassTemplates(fesaVersion);
            for (int i = 0; i < templateDocuments.size(); ++i) {
                File template = templateDocuments.get(i);
                Button templateButton = new Button(templates, SWT.RADIO);
                templateButton.setText(FileUtils.getNameWithoutExtension(template));
                templateButton.setData(template);
                templateButton.addListener(SWT.Selection, this);

                // The first template starts selected and becomes selectedButton, so the page can
                // finish without any click.
                if (i == 0) {
                    templateButton.setSelection(true);
                    selectedButton = templateButton;
                }
            }

            // Custom is always added last, after the version's templates, and starts unselected.
            customSelection = new Button(templates, SWT.RADIO);
            customSelection.setText("Custom");
            customSelection.addListener(SWT.Selection, this);

            templates.pack();
            templates.getParent().layout();

            // Rebuilding always returns to a non-custom state: the custom controls are disabled
            // and any earlier invalid-file error is cleared.
            customTemplatePath.setEnabled(false);
            customTemplateBrowse.setEnabled(false);
            setErrorMessage(null);
            setPageComplete(true);

        } catch (FesaException e) {
            // On failure the page shows the error but keeps whatever completeness state it had
            // before.
            setErrorMessage(e.getMessage());
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        templates = new Composite(container, SWT.NONE);
        layout = new GridLayout(1, false);
        templates.setLayout(layout);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The template list spans both columns; the path text and browse button then share the
        // next row, and the checkbox takes the first cell of the row after that.
        gridData.horizontalSpan = 2;
        templates.setLayoutData(gridData);

        try {
            customTemplatePath = new Text(container, SWT.BORDER | SWT.SINGLE);
            gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            customTemplatePath.setLayoutData(gridData);

            customTemplateBrowse = new Button(container, SWT.PUSH);
            customTemplateBrowse.setText(Messages.get(Message.BROWSE));

            customTemplatePath.addListener(SWT.Modify, this);
            customTemplateBrowse.addListener(SWT.Selection, this);

            // The custom controls start disabled and are enabled only when the Custom radio is
            // picked in handleEvent.
            customTemplatePath.setEnabled(false);
            customTemplateBrowse.setEnabled(false);

            // automatic deploy unit project creation checkbox
            automaticDUCreation = new Button(container, SWT.CHECK);
            automaticDUCreation.setText("Create default deploy-unit project");

            getShell().pack();
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
        }
    }

    /**
     * For Custom, the document is built from whatever path is typed; no check is made here that
     * the path exists.
     */
    public FesaDocument getTemplate(Version fesaVersion) throws FesaException {
        if (selectedButton == null) {
            return ResourceLocator.getInstance().getDesignClassTemplates(fesaVersion).get(0);
        } else if (selectedButton == customSelection) {
            return new FesaDocument(customTemplatePath.getText());
        } else {
            return (FesaDocument) selectedButton.getData();
        }
    }

    /**
     * For example, a path naming a directory makes isFile false, so the page turns incomplete and
     * the error shows its absolute path; a path to an existing file clears the error and completes
     * the page.
     */
    private void ensureCustomTemplateExists() {
        final File customTemplate = new File(customTemplatePath.getText());
        final boolean templateExists = customTemplate.isFile();
        setPageComplete(templateExists);

        if (!templateExists) {
            setErrorMessage(Messages.getError(ErrorMessage.INVALID_FILE, customTemplate.getAbsolutePath()));
        } else {
            setErrorMessage(null);
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event.widget == customTemplateBrowse) {
            FileDialog fileDialog = new FileDialog(getShell());
            fileDialog.setFilterExtensions(new String[] { "*.design", "*.xml" });
            // Cancelling the dialog returns null and leaves the path unchanged; setting the text
            // fires the Modify listener on the field, which re-runs the existence check.
            String path = fileDialog.open();

            if (path != null) {
                customTemplatePath.setText(path);
            }
        } else if (event.widget == customTemplatePath) {
            ensureCustomTemplateExists();
        } else {
            // Any other sender is one of the radio buttons, since only they, the path field and
            // the browse button have this listener.
            selectedButton = (Button) event.widget;
            boolean isCustom = selectedButton == customSelection;

            customTemplatePath.setEnabled(isCustom);
            customTemplateBrowse.setEnabled(isCustom);

            // Picking Custom validates the current path at once; picking a stored template makes
            // the page complete whatever the path holds.
            if (isCustom) {
                ensureCustomTemplateExists();
            } else {
                setPageComplete(true);
                setErrorMessage(null);
            }
        }
    }
}
