package cern.fesa.plugin.editor;

import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.preference.PreferencesConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.ui.PartInitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor of instantiation units (".instance", ".instancesubset"), registered as
 * cern.fesa.plugin.editor.instantiationClassEditor: the design and source pages of the other
 * editors, and a graphical page (InstanceGraphicalEditor) that edits the unit as a model. The model
 * is read from the source text when the graphical page is shown after the text changed, and written
 * back into it when another page is shown or the editor is saved after the model changed.
 */
public class InstantiationClassEditor extends FesaEditor {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationClassEditor.class);

	private InstanceGraphicalEditor graphicalEditor;

	/**
	 * Stays -1 while there is no graphical page; pageChange then does no syncing.
	 */
	private int graphicalPageIndex = -1;

	/** The source text changed since the model was last read from it or written into it. */
	private boolean sourceChanged;

	/**
	 * Creates the editor with its key-binding context.
	 */
	public InstantiationClassEditor() {
		contextId = "cern.fesa.plugin.context.instantiationClassEditor";
	}

	/**
	 * Adds the graphical page after the design and source pages, and shows it first when the
	 * preference asks for the graphical editor.
	 */
	@Override
	protected void createPages() {
		super.createPages();
		graphicalEditor = new InstanceGraphicalEditor();
		try {
			// Added after the design and source pages, so its index comes after theirs.
			graphicalPageIndex = addPage(graphicalEditor, getEditorInput());
			setPageText(graphicalPageIndex, "Graphical");
		} catch (PartInitException e) {
			LOGGER.error("Could not create the graphical page of the instance editor", e);
			// Without the page the editor works on the text pages alone, and the index stays -1.
			return;
		}
		if (Activator.getDefault().getPreferenceStore().getBoolean(PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT)) {
			setActivePage(graphicalPageIndex);
		}
	}

	/**
	 * Brings the model and the source text together before the new page shows.
	 */
	@Override
	protected void pageChange(int newPageIndex) {
		if (graphicalEditor != null && graphicalPageIndex >= 0) {
			if (newPageIndex == graphicalPageIndex) {
				if (sourceChanged) {
					try {
						// Rebuilds the model only when the text means another model.
						graphicalEditor.setDocument(getDocument().get());
						// Cleared only after a successful read, so a failed read is tried again
						// the next time the page shows.
						sourceChanged = false;
					} catch (RuntimeException e) {
						LOGGER.error("The source is not a readable instantiation unit; the graphical page keeps the last one read", e);
					}
				}
			} else {
				// Leaving for any other page writes the model's changes into the text first.
				writeModelToSource();
			}
		}
		// Called after syncing, so the new page shows content that agrees with the other pages.
		super.pageChange(newPageIndex);
	}

	/**
	 * Writes the model into the source text first when it changed, then saves the text.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The model must reach the text before the text is saved, or changes made in the graphical
		// page are lost.
		writeModelToSource();
		super.doSave(monitor);
	}

	/**
	 * Changes made in the graphical page only count as well.
	 */
	@Override
	public boolean isSaveOnCloseNeeded() {
		// && binds tighter than ||: either dirty state is enough.
		return graphicalEditor != null && graphicalEditor.isDirty() || super.isSaveOnCloseNeeded();
	}

	/**
	 * Replaces the source text with the serialized model when the model changed, and clears the
	 * graphical page's dirty flag: from then on the text holds the changes.
	 */
	private void writeModelToSource() {
		if (graphicalEditor != null && graphicalEditor.isDirty()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			new XmlSerializer(graphicalEditor.getInstanceSchemaLocation()).serialize(os, graphicalEditor.getInstance());
			getDocument().set(os.toString(StandardCharsets.UTF_8));
			// The text now holds the model. Any change report from setting it is undone, so the
			// model is not read back from its own output.
			sourceChanged = false;
			// Clears the graphical page's dirty flag only, since the text now carries its changes.
			graphicalEditor.doSave(null);
		}
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		// Any edit counts, even one that is undone later. The model is read again on the next
		// visit to the graphical page.
		sourceChanged = true;
	}
}
