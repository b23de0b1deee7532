package cern.fesa.plugin.editor;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.DesignSearch;
import cern.fesa.plugin.editor.internal.toolbar.WikiSearch;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.preference.EditorPreferencePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.XMLUIPlugin;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.eclipse.wst.xml.ui.internal.tabletree.ViewerExpandCollapseAction;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GUI editor for the FESA design files.
 */
public abstract class FesaEditor extends XMLMultiPageEditorPart implements IResourceChangeListener, IDocumentListener {

    /**
     * Logger shared by all editor instances.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaEditor.class);
    /**
     * Prefix for key-binding contexts; the design page context is derived from it by appending
     * ".fesaeditor.designView".
     */
    private static final String GLOBAL_CONTEXT_ID = "cern.fesa.plugin.context";
    private boolean validateOnSave;
    private boolean validateAtOpening;
    private IPropertyChangeListener propListener;
    /**
     * Subclasses must assign this before init runs, because activateContext passes it straight to
     * the context service.
     */
    protected String contextId;
    private FesaXMLTableTreeViewer tableTreeViewer;
    protected ToolBarManager toolBarManager;
    protected ToolBarManager editorWizardManager;

    /**
     * Handle of the design page context, kept so pageChange can deactivate the same activation
     * later.
     */
    private IContextActivation designPageContext;

    /**
     * Listener on properties change.
     */
    private class CustomPropertyChangeListener implements IPropertyChangeListener {
        /**
         * Cached validation flags are updated from the event's new value, a Boolean or, when the
         * store resets or imports it, its text; colour changes only need a repaint of the viewer.
         */
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            String prop = event.getProperty();
            if (prop.equals(EditorPreferencePage.VALIDATE_ON_SAVE)) {
                validateOnSave = Boolean.parseBoolean(String.valueOf(event.getNewValue()));
            } else if (prop.equals(EditorPreferencePage.VALIDATE_AT_OPENING)) {
                validateAtOpening = Boolean.parseBoolean(String.valueOf(event.getNewValue()));
            } else if (prop.equals(EditorPreferencePage.CONTENT_COLOR_R)
                    || prop.equals(EditorPreferencePage.CONTENT_COLOR_G)
                    || prop.equals(EditorPreferencePage.CONTENT_COLOR_B)
                    || prop.equals(EditorPreferencePage.EDITABLE_COLOR_R)
                    || prop.equals(EditorPreferencePage.EDITABLE_COLOR_G)
                    || prop.equals(EditorPreferencePage.EDITABLE_COLOR_B)) {
                // Assumes the design page already exists; a colour change before createDesignPage
                // would find no viewer.
                getTableTreeViewer().refresh();
            }
        }

    };

    /**
     * Called when files changed: updates the markers for the file currently open
     * in this editor for display purpose.
     * @param event The changes event.
     */
    public void resourceChanged(final IResourceChangeEvent event) {
        IEditorInput editorInput = this.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile inputFile = ((IFileEditorInput) editorInput).getFile();
            // Only deltas touching this editor's own file matter; changes to other resources give
            // a null delta and are ignored.
            IResourceDelta delta = event.getDelta().findMember(inputFile.getFullPath());
            if (delta != null) {
                final int flag = delta.getFlags();
                if ((flag & IResourceDelta.MARKERS) != 0) {
                    IMarkerDelta[] md = delta.getMarkerDeltas();
                    if (md.length != 0) {
                        // Resource events arrive on a non-UI thread, so the marker refresh is
                        // posted to the display thread.
                        getContainer().getDisplay().asyncExec(getTableTreeViewer().new MarkerUpdater(inputFile));
                    }
                }
            }
        }
    }

    /**
     * Initialization.
     * @param site the current site
     * @param input tied to the editor
     * @throws PartInitException if initialization fails
     */
    @Override
    public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
        // The base initialisation must run first so the site is available for activateContext.
        super.init(site, input);
        final IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        validateOnSave = prefs.getBoolean(EditorPreferencePage.VALIDATE_ON_SAVE);
        validateAtOpening = prefs.getBoolean(EditorPreferencePage.VALIDATE_AT_OPENING);
        // Validation runs as a background job so opening the editor is not blocked.
        if (validateAtOpening && input instanceof IFileEditorInput) {
            IFile fesaFile = ((IFileEditorInput) input).getFile();
            ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
            job.schedule();
        }
        // The listener is kept in a field so dispose can remove exactly this instance.
        propListener = new CustomPropertyChangeListener();
        prefs.addPropertyChangeListener(propListener);
        activateContext();
    }

    /**
     * Disposes of this editor part.
     */
    @Override
    public void dispose() {
        // Mirrors the registration in createPages; without it the workspace keeps calling a
        // disposed editor.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        final IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        prefs.removePropertyChangeListener(propListener);
        super.dispose();
    }

    /**
     * Creates the pages of the multi-page editor.
     */
    @Override
    protected void createPages() {
        super.createPages();
        // Registered only after the pages exist, because the handler needs the container display
        // and table viewer.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        // Assumes the source page gives a text editor; if getDocument returns null this throws.
        getDocument().addDocumentListener(this);
    }

    /**
     * Create the design (active) page.
     * @return the active design viewer
     */
    @Override
    protected IDesignViewer createDesignPage() {
        // Uses the customised container so the toolbar managers exist before addToolBarActions
        // runs.
        Composite container = getDesignContainer(getContainer());
        setTableTreeViewer(new FesaXMLTableTreeViewer(container, this));
        getTableTreeViewer().getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        XMLUIPlugin.getInstance().getWorkbench().getHelpSystem()
                .setHelp(getTableTreeViewer().getControl(), "org.eclipse.wst.xml.ui.xmlm3000");
        addToolBarActions(getTableTreeViewer());
        return getTableTreeViewer();
    }

    /**
     * Get the design editor container (the composite that hosts our actions).
     * @param defaultContainer default container
     */
    @Override
    protected Composite getDesignContainer(final Composite defaultContainer) {
        Composite container = super.getDesignContainer(defaultContainer);
        // Relies on the first child of the base container being the toolbar host with GridData
        // layout data.
        Composite toolBarContainer = (Composite) container.getChildren()[0];
        GridData layout = (GridData) toolBarContainer.getLayoutData();
        layout.horizontalAlignment = GridData.FILL;
        // Removes the default toolbar
        for (Control toolBar : toolBarContainer.getChildren()) {
            // The inherited toolbar is replaced by two managed toolbars created below.
            toolBar.dispose();
        }
        // Left toolbar fills spare width and holds editor wizards; the second one is right-aligned
        // for view actions.
        ToolBar tb = new ToolBar(toolBarContainer, SWT.FLAT);
        editorWizardManager = new ToolBarManager(tb);
        tb.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        tb = new ToolBar(toolBarContainer, SWT.FLAT);
        toolBarManager = new ToolBarManager(tb);
        tb.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        return container;
    }

    /**
     * Add actions to the toolbar for the editor.
     * @param viewer the design view.
     */
    protected void addToolBarActions(final IDesignViewer viewer) {
        if (viewer instanceof FesaXMLTableTreeViewer) {
            FesaXMLTableTreeViewer treeViewer = (FesaXMLTableTreeViewer) viewer;
            ViewerExpandCollapseAction expand = new ViewerExpandCollapseAction(true);
            this.toolBarManager.add(expand);
            expand.setViewer(treeViewer);
            ViewerExpandCollapseAction collapse = new ViewerExpandCollapseAction(false);
            this.toolBarManager.add(collapse);
            collapse.setViewer(treeViewer);
            DesignSearch search = new DesignSearch();
            this.toolBarManager.add(search);
            search.setViewer(treeViewer);
            WikiSearch wikisearch = new WikiSearch();
            this.toolBarManager.add(wikisearch);
            // Forces the newly added items to be shown immediately.
            this.toolBarManager.update(true);
        }
    }

    /**
     * Set search focus in the editor.
     */
    public void setSearchFocus() {
        // Throws if the search action was not added, which happens when the design viewer is not a
        // FesaXMLTableTreeViewer.
        DesignSearch search = (DesignSearch) this.toolBarManager.find(DesignSearch.ID);
        search.setFocus();
    }

    /**
     * Saves the editor content, restoring forbidden changes first and validating
     * afterwards if enabled.
     */
    @Override
    public void doSave(final IProgressMonitor monitor) {
        IEditorInput editorInput = this.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile fesaFile = ((IFileEditorInput) editorInput).getFile();
            // Runs before the save so the restored values are the ones written to disk.
            this.overwriteForbiddenChanges(fesaFile);
            super.doSave(monitor);
            // Validation follows the save so the job reads the new file content.
            if (this.validateOnSave) {
                ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
                job.schedule();
            }
        } else {
            super.doSave(monitor);
        }
    }

    /**
     * Restores the schema, name and FESA version of the saved file into the edited
     * document if they were changed, and reports it to the user.
     */
    private void overwriteForbiddenChanges(final IFile fesaFile) {
        try {
            // Reads the version currently on disk to compare with the in-memory tree.
            FesaDocument fesaDocument = new FesaDocument(fesaFile.getLocationURI());
            FesaEntity savedEntity = fesaDocument.read();
            File savedSchema = savedEntity.getSchema();
            String savedName = savedEntity.getName();
            Version savedFesaVersion = savedEntity.getFesaVersion();
            IDOMDocument document = (IDOMDocument) getTableTreeViewer().getInput();
            FesaEntity dirtyEntity = FesaEntityFactory.newFesaEntity(document);
            File dirtySchema = dirtyEntity.getSchema();
            String dirtyName = dirtyEntity.getName();
            Version dirtyFesaVersion = dirtyEntity.getFesaVersion();
            // Schema, name and FESA version must stay identical to the saved file; any difference
            // restores all three.
            boolean hadForbiddenChange = (!savedSchema.equals(dirtySchema) || !savedName.equals(dirtyName) || !savedFesaVersion.equals(dirtyFesaVersion));
            if (hadForbiddenChange) {
                dirtyEntity.setSchema(savedSchema);
                dirtyEntity.setName(savedName);
                dirtyEntity.setFesaVersion(savedFesaVersion);
                MessageDialog.openError(getSite().getShell(), "Error", Messages.getError(ErrorMessage.FORBIDDEN_CHANGES));
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is logged as an error and the save still
            // goes ahead.
            LOGGER.error("Could not overwrite forbidden changes", e);
        }
    }

    /**
     * Method retrieving the FESA design for this editor.
     *
     * @return the currently in memory FESA design (not necessarily saved).
     * @throws FesaException if error
     */
    public FesaEntity getFesaEntity() throws FesaException {
        IDOMDocument document = (IDOMDocument) getTableTreeViewer().getInput();
        if (document == null) {
            LOGGER.error("Could not retrieve document tree from editor.");
            // Callers must handle null when the viewer has no input yet.
            return null;
        }
        return FesaEntityFactory.newFesaEntity(document);
    }

    /**
     * Returns IDocument associated to the edit source.
     *
     * @return IDocument
     */
    protected IDocument getDocument() {
        IDocument document = null;
        // Returns null when no structured text editor is available, e.g. before pages are created.
        StructuredTextEditor textEditor = getAdapter(StructuredTextEditor.class);
        if (textEditor != null) {
            document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
        }
        return document;
    }

    /**
     * Activates the design view context when the design page is shown, deactivates
     * it otherwise.
     * @param newPageIndex the new page index
     */
    @Override
    protected void pageChange(final int newPageIndex) {
        super.pageChange(newPageIndex);
        IContextService contextService = getSite().getService(IContextService.class);
        // Page 0 is the design page; only there the design-specific key bindings apply.
        if (newPageIndex == 0) {
            designPageContext = contextService.activateContext(GLOBAL_CONTEXT_ID
                    + ".fesaeditor.designView");
        } else {
            // Leaving the design page before ever visiting it passes a null handle.
            contextService.deactivateContext(designPageContext);
        }
    }

    /**
     * Looks up the FESA editor opened on the given file in any workbench window.
     * @param file the file
     * @return the editor, or null if the file is not opened in a FESA editor
     */
    public static FesaEditor getOpenedEditor(final IFile file) {
        List<IEditorReference> editors = new ArrayList<IEditorReference>();
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                editors.addAll(Arrays.asList(page.getEditorReferences()));
            }
        }
        for (IEditorReference er : editors) {
            // Passing false avoids restoring editors that were never materialised; such editors
            // are null and skipped.
            IEditorPart editor = er.getEditor(false);
            try {
                IEditorInput editorInput = er.getEditorInput();
                if (editor instanceof FesaEditor && editorInput instanceof IFileEditorInput) {
                    IFileEditorInput input = (IFileEditorInput) editorInput;
                    if (input.getFile().equals(file)) {
                        return (FesaEditor) editor;
                    }
                }
            } catch (PartInitException e) {
                // A reference whose input cannot be obtained is skipped and the search continues.
                LOGGER.trace("Could not open the file " + file.getFullPath() + ".");
            }
        }
        LOGGER.trace("Document " + file.getName() + " is not opened");
        return null;
    }

    /**
     * Activates global and context specific key bindings.
     */
    private void activateContext() {
        IContextService contextService = getSite().getService(IContextService.class);
        contextService.activateContext(GLOBAL_CONTEXT_ID);
        contextService.activateContext(contextId);
    }

    /**
     * Getter method for field tableTreeViewer.
     *
     * @return the tableTreeViewer
     */
    public FesaXMLTableTreeViewer getTableTreeViewer() {
        return this.tableTreeViewer;
    }

    /**
     * Setter method for field tableTreeViewer.
     *
     * @param tableTreeViewer the TableTreeViewer to set
     */
    public void setTableTreeViewer(final FesaXMLTableTreeViewer tableTreeViewer) {
        this.tableTreeViewer = tableTreeViewer;
    }

    /**
     * Override, adapt GUI before setting the focus each time.
     */
    @Override
    public void setFocus() {
        // The GUI is adapted to the current release environment on every focus, so environment
        // changes take effect without reopening the editor.
        PluginUtils.adaptGUISettingsPerEnvironment(ServiceLocator.getService(ReleaseManager.class)
                .getCurrentReleaseEnvironment());
        super.setFocus();
    }
}
