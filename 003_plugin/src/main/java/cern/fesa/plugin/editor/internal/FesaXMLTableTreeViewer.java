package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * The design tree of a framework editor: WST's XML table tree with the framework's drop-down
 * auto-completion, the framework's node actions in its context menu, the text colours of the editor
 * preferences, and the problem markers of the edited file shown on the nodes they concern.
 */
public class FesaXMLTableTreeViewer extends XMLTableTreeViewer {

	/**
	 * Marker reads that fail are logged at debug level only, so the tree then shows no problem
	 * icons.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreeViewer.class);

	/** The edited file, or null if the editor input is not a workspace file. */
	private final IFile file;

	/** The worst marker severity on each node, its own or one of its descendants'. */
	private final Map<Node, Integer> problems = new HashMap<>();

	/**
	 * Re-reads the problem markers of the edited file and shows them on the tree; the editor runs it on the
	 * display thread when the file's markers change.
	 */
	public class MarkerUpdater implements Runnable {

		private final IFile markedFile;

		/**
		 * Creates the updater for the markers of the given file.
		 */
		public MarkerUpdater(IFile markedFile) {
			this.markedFile = markedFile;
		}

		@Override
		public void run() {
			// The updater can run after the editor closed or before a DOM document is shown; it
			// then does nothing.
			if (getControl().isDisposed() || !(getInput() instanceof IDOMDocument)) {
				return;
			}
			// Cleared first so that markers removed since the last run lose their icons. If
			// reading fails partway, the severities merged so far are kept and the rest are not
			// shown.
			problems.clear();
			try {
				for (IMarker marker : markedFile.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
					int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
					// Walks up to the document, so every ancestor also carries the marker. A
					// marker whose node cannot be found adds nothing.
					for (Node n = markedNode((IDOMDocument) getInput(), marker); n != null; n = n.getParentNode()) {
						// Severities are ordered info 0, warning 1, error 2, so the maximum is the
						// worst one seen.
						problems.merge(n, severity, Math::max);
					}
				}
			} catch (Exception e) {
				LOGGER.debug("Could not read the markers of {}: {}", markedFile.getName(), e.getMessage());
			}
			// Refreshes even after a failure, so the labels always match the map.
			refresh();
		}
	}

	/**
	 * The content and label provider of the tree, adding the problem icons and the preference colours.
	 */
	private class FesaTableTreeProvider extends XMLTableTreeContentProvider {

		@Override
		public Image getColumnImage(Object element, int column) {
			// Only the first column gets problem icons. Info markers keep the node's normal icon.
			Integer severity = column == 0 ? problems.get(element) : null;
			if (severity != null && severity >= IMarker.SEVERITY_WARNING) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						severity == IMarker.SEVERITY_ERROR ? ISharedImages.IMG_OBJS_ERROR_TSK : ISharedImages.IMG_OBJS_WARN_TSK);
			}
			return super.getColumnImage(element, column);
		}

		/**
		 * In the value column, values are drawn in the editable colour and the content hints WST shows
		 * for nodes without a value in the content colour.
		 */
		@Override
		public Color getForeground(Object element, int column) {
			Color hint = super.getForeground(element, column);
			if (column != 1) {
				return hint;
			}
			// The preferences hold one int per component, under keys such as
			// XML_EDITOR_COLOR_CONTENT_R.
			String kind = hint != null ? "XML_EDITOR_COLOR_CONTENT_" : "XML_EDITOR_COLOR_EDITABLE_";
			IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
			return new Color(prefs.getInt(kind + "R"), prefs.getInt(kind + "G"), prefs.getInt(kind + "B"));
		}
	}

	/**
	 * Creates the tree of the given editor; the instance files the auto-completion reads are searched
	 * under src/test of the edited file's project.
	 */
	public FesaXMLTableTreeViewer(Composite parent, FesaEditor editor) {
		super(parent);
		FesaXMLTableTreePropertyDescriptorFactory factory = new FesaXMLTableTreePropertyDescriptorFactory();
		// For a non-workspace input, file is null, so there is no test directory and no marker
		// display.
		file = editor.getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) editor.getEditorInput()).getFile() : null;
		// A project outside the local file system has no location, and the factory then gets no
		// test directory.
		if (file != null && file.getProject().getLocation() != null) {
			factory.setTestDirectory(file.getProject().getLocation().append("src").append("test").toOSString());
		}
		// The superclass field is set before the providers, which build the cells with it.
		propertyDescriptorFactory = factory;
		FesaTableTreeProvider provider = new FesaTableTreeProvider();
		setContentProvider(provider);
		setLabelProvider(provider);
	}

	/**
	 * Shows the document and the problem markers its file already has.
	 */
	@Override
	public void setDocument(IDocument document) {
		super.setDocument(document);
		if (document != null && file != null) {
			// Run at once rather than waiting for a marker change, so markers the file already has
			// appear as soon as it opens.
			new MarkerUpdater(file).run();
		}
	}

	/**
	 * The context menu is filled, each time it opens, by a framework node action manager of the shown
	 * document.
	 */
	@Override
	protected void createContextMenu() {
		MenuManager contextMenu = new MenuManager("#PopUp");
		contextMenu.add(new Separator("additions"));
		// The menu is emptied before each showing. The listener builds a new manager every time,
		// so the actions see the current model and selection.
		contextMenu.setRemoveAllWhenShown(true);
		contextMenu.addMenuListener(menu -> {
			if (getInput() instanceof IDOMDocument) {
				new FesaXmlNodeActionManager(((IDOMDocument) getInput()).getModel(), this).fillContextMenu(menu, getSelection());
			}
		});
		getControl().setMenu(contextMenu.createContextMenu(getControl()));
	}

	/**
	 * The node a marker concerns: the element at the first text of its line, or else the node at the
	 * XPath of its location; null if neither is known.
	 */
	private static Node markedNode(IDOMDocument document, IMarker marker) throws Exception {
		// Marker lines count from 1, with -1 when absent. The document's lines count from 0, hence
		// line - 1.
		int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		if (line > 0) {
			IStructuredDocument text = document.getModel().getStructuredDocument();
			int offset = text.getLineOffset(line - 1);
			int end = offset + text.getLineLength(line - 1);
			// Skips the indentation but stops at the line's last character, so even a blank line
			// yields an offset on it. For example, "    <field/>" at offset 100 gives 104.
			while (offset < end - 1 && Character.isWhitespace(text.getChar(offset))) {
				offset++;
			}
			Node node = (Node) document.getModel().getIndexedRegion(offset);
			// A marker on text concerns the element holding that text.
			return node != null && node.getNodeType() == Node.TEXT_NODE ? node.getParentNode() : node;
		}
		String xpath = marker.getAttribute(IMarker.LOCATION, null);
		// The location is read as an XPath. An expression that does not parse throws, and the
		// updater catches it.
		return xpath == null ? null : (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
	}
}
