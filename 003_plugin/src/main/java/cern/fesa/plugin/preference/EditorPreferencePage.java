/*
 * Preference page for editor settings: two validation checkboxes, the content and editable text
 * colours, documentation and generated-content options, release-environment highlighting and
 * whether the graphical editor is the default. init binds the page to the plug-in's preference
 * store, and createContents builds the widgets and loads each one from that store. performOk
 * writes every widget back under the same keys. performDefaults only changes the widgets, so its
 * values reach the store only when OK or Apply follows. Each colour is kept as three separate
 * integer keys.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * Show editor preference
 * 
 */
public class EditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The string values, not the constant names, are the persisted keys, so changing a value makes
     * previously saved settings unreachable under the new key.
     */
    public static final String VALIDATE_ON_SAVE = "VALIDATE_ON_SAVE";
    public static final String VALIDATE_AT_OPENING = "VALIDATE_ON_OPEN";

    /**
     * Each colour is split across R, G and B integer keys: createContents rebuilds an RGB from the
     * three, and performOk stores its red, green and blue parts separately.
     */
    public static final String EDITABLE_COLOR_R = "XML_EDITOR_COLOR_EDITABLE_R";
    public static final String EDITABLE_COLOR_G = "XML_EDITOR_COLOR_EDITABLE_G";
    public static final String EDITABLE_COLOR_B = "XML_EDITOR_COLOR_EDITABLE_B";

    public static final String CONTENT_COLOR_R = "XML_EDITOR_COLOR_CONTENT_R";
    public static final String CONTENT_COLOR_G = "XML_EDITOR_COLOR_CONTENT_G";
    public static final String CONTENT_COLOR_B = "XML_EDITOR_COLOR_CONTENT_B";

    public static final String LINK_DOCUMENTATION = "DISPLAY_DOCUMENTATION";
    public static final String BRING_DOCUMENTATION_TO_FRONT = "DOCUMENTATION_TO_FRONT";
    public static final String SHOW_GENERATED = "SHOW_GENERATED";
    public static final String GRAPHICAL_EDITOR_AS_DEFAULT = "GRAPHICAL_EDITOR_AS_DEFAULT";

    /**
     * Colour pairs applied by the scheme buttons; the DEFAULT pair is also what performDefaults
     * restores. Each component must lie between 0 and 255, as RGB requires.
     */
    public static final RGB DEFAULT_EDITABLE = new RGB(0, 0, 0);
    public static final RGB DEFAULT_CONTENT = new RGB(130, 170, 150);
    
    public static final RGB OCEAN_EDITABLE = new RGB(0, 0, 128);
    public static final RGB OCEAN_CONTENT = new RGB(0, 206, 209);
    
    public static final RGB FIRE_EDITABLE = new RGB(205, 79, 57);
    public static final RGB FIRE_CONTENT = new RGB(205, 205, 0);
    
    private Button validationOnSave;
    private Button validationAtOpening;
    private ColorSelector editableColorSelector;
    private ColorSelector contentColorSelector;

    private Button linkDocumentation;
    private Button bringDocumentationToFront;
    private Button showGeneratedContent;
    /**
     * Loaded and saved under LabConstants.PREF_HIGHLIGHT_SELECTED_ENVIRONMENT rather than a key of
     * this class.
     */
    private Button highlightSelectedReleaseEnvironment;
    private Button graphicalEditorAsDefault;

    @Override
    public void init(IWorkbench workbench) {
        // Must run before createContents, which reads every initial value through
        // getPreferenceStore.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription(Messages.get(Message.EDITOR_PREFERENCE_PAGE_DESCRIPTION));
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);

        // get preferences
        IPreferenceStore prefs = getPreferenceStore();

        // set the layout of the main container
        GridLayout layout = new GridLayout(1, false);
        // The container stacks its groups vertically in a single column.
        container.setLayout(layout);

        // validation group
        Group validationGroup = new Group(container, SWT.NONE);
        validationGroup.setText(Messages.get(Message.EDITOR_VALIDATION));
        validationGroup.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        layout = new GridLayout(1, false);
        validationGroup.setLayout(layout);

        // validation on save
        validationOnSave = new Button(validationGroup, SWT.CHECK);
        validationOnSave.setText(Messages.get(Message.EDITOR_VALIDATION_AFTER_SAVE));
        // For a key never saved, getBoolean returns the store's registered default, or false when
        // none is registered.
        validationOnSave.setSelection(prefs.getBoolean(VALIDATE_ON_SAVE));

        // validation on opening
        validationAtOpening = new Button(validationGroup, SWT.CHECK);
        validationAtOpening.setText(Messages.get(Message.EDITOR_VALIDATION_AT_OPENING));
        validationAtOpening.setSelection(prefs.getBoolean(VALIDATE_AT_OPENING));

        // color group
        Group colorGroup = new Group(container, SWT.NONE);
        colorGroup.setText(Messages.get(Message.EDITOR_COLORS));
        colorGroup.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        layout = new GridLayout(2, false);
        colorGroup.setLayout(layout);

        // content color
        Label contentColorLabel = new Label(colorGroup, SWT.NONE);
        contentColorLabel.setText(Messages.get(Message.CONTENT_TEXT_COLOR));
        contentColorSelector = new ColorSelector(colorGroup);
        // getInt returns 0 for an unset key with no registered default, so a store holding neither
        // would show black, (0,0,0).
        RGB contentColor = new RGB(prefs.getInt(CONTENT_COLOR_R), prefs.getInt(CONTENT_COLOR_G),
                prefs.getInt(CONTENT_COLOR_B));
        contentColorSelector.setColorValue(contentColor);

        // editable color
        Label editableColorLabel = new Label(colorGroup, SWT.NONE);
        editableColorLabel.setText(Messages.get(Message.EDITABLE_TEXT_COLOR));
        editableColorSelector = new ColorSelector(colorGroup);
        RGB editableColor = new RGB(prefs.getInt(EDITABLE_COLOR_R), prefs.getInt(EDITABLE_COLOR_G),
                prefs.getInt(EDITABLE_COLOR_B));
        editableColorSelector.setColorValue(editableColor);

        // group for predefined color scheme buttons
        Group buttonGroup = new Group(colorGroup, SWT.NONE);
        buttonGroup.setText(Messages.get(Message.PREDIFINED_COLOR_SCHEME));
        RowLayout buttonLayout = new RowLayout(SWT.HORIZONTAL);
        buttonLayout.marginLeft = 5;
        buttonLayout.marginRight = 5;
        buttonLayout.marginTop = 5;
        buttonLayout.marginBottom = 5;
        buttonLayout.spacing = 5;
        // With pack false the three buttons get equal size, and justify spreads them across the
        // row.
        buttonLayout.pack = false;
        buttonLayout.justify = true;

        buttonGroup.setLayout(buttonLayout);
        // put over the sum of both columns
        GridData buttonGridData = new GridData(GridData.FILL, SWT.FILL, true, false);
        // Spans both columns of the colour grid, so the scheme row sits below the label/selector
        // pairs instead of filling one cell.
        buttonGridData.horizontalSpan = 2;
        buttonGroup.setLayoutData(buttonGridData);

        Button defaultScheme = new Button(buttonGroup, SWT.PUSH);
        defaultScheme.setText("default");
        Button oceanScheme = new Button(buttonGroup, SWT.PUSH);
        oceanScheme.setText("ocean");
        Button fireScheme = new Button(buttonGroup, SWT.PUSH);
        fireScheme.setText("fire");
        
        defaultScheme.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only the selectors change here; nothing is stored until performOk reads them
                // back. For example, pressing fire and then OK writes CONTENT_COLOR_R=205,
                // CONTENT_COLOR_G=205 and CONTENT_COLOR_B=0.
                contentColorSelector.setColorValue(DEFAULT_CONTENT);
                editableColorSelector.setColorValue(DEFAULT_EDITABLE);
            }
        });
        oceanScheme.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Same pattern with the ocean pair; the store is untouched until performOk.
                contentColorSelector.setColorValue(OCEAN_CONTENT);
                editableColorSelector.setColorValue(OCEAN_EDITABLE);
            }
        });
        fireScheme.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Same pattern with the fire pair.
                contentColorSelector.setColorValue(FIRE_CONTENT);
                editableColorSelector.setColorValue(FIRE_EDITABLE);
            }
        });

        // One-column group holding the documentation and generated-content checkboxes.
        Group others = new Group(container, SWT.NONE);
        others.setText(Messages.get(Message.OTHERS));
        others.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        layout = new GridLayout(1, false);
        others.setLayout(layout);

        // auto link to documentation
        linkDocumentation = new Button(others, SWT.CHECK);
        linkDocumentation.setText(Messages.get(Message.LINK_DOCUMENTATION));
        linkDocumentation.setSelection(prefs.getBoolean(LINK_DOCUMENTATION));

        // bring view to front option
        bringDocumentationToFront = new Button(others, SWT.CHECK);
        bringDocumentationToFront.setText(Messages.get(Message.BRING_DOCUMENTATION_TO_FRONT));
        bringDocumentationToFront.setSelection(prefs.getBoolean(BRING_DOCUMENTATION_TO_FRONT));

        // show generated content option
        showGeneratedContent = new Button(others, SWT.CHECK);
        showGeneratedContent.setText(Messages.get(Message.SHOW_GENERATED_CONTENT));
        showGeneratedContent.setSelection(prefs.getBoolean(SHOW_GENERATED));

        // group for release environment selection
        Group releaseEnv = new Group(container, SWT.NONE);
        // Separate one-column group for the single environment-highlight checkbox.
        releaseEnv.setText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        releaseEnv.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        layout = new GridLayout(1, false);
        releaseEnv.setLayout(layout);
        // highlight selected environment
        highlightSelectedReleaseEnvironment = new Button(releaseEnv, SWT.CHECK);
        highlightSelectedReleaseEnvironment.setText(Messages.get(Message.HIGHLIGHT_SELECTED_ENVIRONMENT));
        highlightSelectedReleaseEnvironment.setSelection(prefs.getBoolean(LabConstants.PREF_HIGHLIGHT_SELECTED_ENVIRONMENT));

        // The group title and its only checkbox use the same message text.
        Group instanceEditor = new Group(container, SWT.NONE);
        instanceEditor.setText(Messages.get(Message.GRAPHICAL_EDITOR_AS_DEFAULT));
        instanceEditor.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        layout = new GridLayout(1, false);
        instanceEditor.setLayout(layout);
        graphicalEditorAsDefault = new Button(instanceEditor, SWT.CHECK);
        graphicalEditorAsDefault.setText(Messages.get(Message.GRAPHICAL_EDITOR_AS_DEFAULT));
        // This uses PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT, not the value of the
        // GRAPHICAL_EDITOR_AS_DEFAULT constant. performOk writes the same key.
        graphicalEditorAsDefault.setSelection(prefs.getBoolean(PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT));


        return container;
    }

    /**
     * Writes every control unconditionally and returns true, so OK and Apply always accept the
     * page; super.performOk is not called.
     */
    @Override
    public boolean performOk() {
        // get preferences
        IPreferenceStore prefs = getPreferenceStore();
        // get color values
        RGB content = contentColorSelector.getColorValue();
        // Both colours are read from the selectors' current values, which are whatever a scheme
        // button or the user last set.
        RGB editable = editableColorSelector.getColorValue();

        // save the userInput in the preferenceStore
        prefs.setValue(VALIDATE_ON_SAVE, validationOnSave.getSelection());
        prefs.setValue(VALIDATE_AT_OPENING, validationAtOpening.getSelection());

        // Example: the ocean content colour (0,206,209) is stored as CONTENT_COLOR_R=0,
        // CONTENT_COLOR_G=206 and CONTENT_COLOR_B=209.
        prefs.setValue(CONTENT_COLOR_R, content.red);
        prefs.setValue(CONTENT_COLOR_G, content.green);
        prefs.setValue(CONTENT_COLOR_B, content.blue);

        prefs.setValue(EDITABLE_COLOR_R, editable.red);
        prefs.setValue(EDITABLE_COLOR_G, editable.green);
        prefs.setValue(EDITABLE_COLOR_B, editable.blue);

        prefs.setValue(LINK_DOCUMENTATION, linkDocumentation.getSelection());
        prefs.setValue(BRING_DOCUMENTATION_TO_FRONT, bringDocumentationToFront.getSelection());
        prefs.setValue(SHOW_GENERATED, showGeneratedContent.getSelection());
        // Uses the same LabConstants key that createContents reads, so the value loaded next time
        // is the one saved here.
        prefs.setValue(LabConstants.PREF_HIGHLIGHT_SELECTED_ENVIRONMENT, highlightSelectedReleaseEnvironment.getSelection());
        prefs.setValue(PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT, graphicalEditorAsDefault.getSelection());

        return true;
    }

    /**
     * Sets the widgets to fixed values instead of the store's registered defaults. For example,
     * validation on save becomes checked and validation at opening unchecked, whatever the store
     * holds. The store changes only if performOk follows.
     */
    @Override
    protected void performDefaults() {
        // reset all fields to their default values
        validationOnSave.setSelection(true);
        validationAtOpening.setSelection(false);

        // Colours return to the same pair that the default scheme button applies.
        contentColorSelector.setColorValue(DEFAULT_CONTENT);
        editableColorSelector.setColorValue(DEFAULT_EDITABLE);

        linkDocumentation.setSelection(true);
        bringDocumentationToFront.setSelection(false);
        showGeneratedContent.setSelection(false);
        // Both the environment highlight and the graphical-editor option default to checked here.
        highlightSelectedReleaseEnvironment.setSelection(true);
        graphicalEditorAsDefault.setSelection(true);
    }
}
