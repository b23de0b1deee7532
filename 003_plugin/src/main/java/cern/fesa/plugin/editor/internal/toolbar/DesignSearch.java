package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Locale;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The search field of the design tree's toolbar: Enter selects and reveals the next element, after the
 * selected one and round to the start, whose tag name, an attribute (name and value) or text holds the
 * words typed (case ignored).
 */
public class DesignSearch extends ControlContribution {

	/** The id of the search field in the editor's toolbar. */
	public static final String ID = "cern.fesa.plugin.editor.designSearch";

	private AbstractTreeViewer viewer;

	private Text text;

	/**
	 * Creates the search field.
	 */
	public DesignSearch() {
		super(ID);
	}

	/**
	 * Sets the tree searched.
	 */
	public void setViewer(AbstractTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	protected Control createControl(Composite parent) {
		text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.setMessage(Messages.get(Message.SEARCH_ELEMENT));
		text.setToolTipText(Messages.get(Message.SEARCH_ELEMENT_HELP));
		text.addListener(SWT.DefaultSelection, event -> searchNext());
		return text;
	}

	@Override
	protected int computeWidth(Control control) {
		// Width in pixels.
		return 200;
	}

	/**
	 * Puts the keyboard focus in the search field.
	 */
	public void setFocus() {
		// May be called before the control is created or after it was disposed.
		if (text != null && !text.isDisposed()) {
			text.setFocus();
		}
	}

	private void searchNext() {
		if (viewer == null || !(viewer.getInput() instanceof Document)) {
			return;
		}
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// A selection that is not a DOM node starts the search from the first element.
		Element found = findNext((Document) viewer.getInput(), selected instanceof Node ? (Node) selected : null,
				text.getText());
		if (found != null) {
			viewer.setSelection(new StructuredSelection(found), true);
		} else {
			// A beep is the only feedback, both for blank words and for no match.
			text.getDisplay().beep();
		}
	}

	/**
	 * Returns the first element after the given node in document order, going round to the start, that
	 * holds the words; null if none does or the words are blank.
	 */
	static Element findNext(Document document, Node after, String words) {
		// Only the ends are trimmed, so inner spaces are part of the phrase searched. Locale.ROOT
		// keeps the lower-casing independent of the user's locale.
		String query = words.trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty()) {
			return null;
		}
		// An attribute has no parent node, so its owner element is used. Text and other nodes are
		// replaced by their parent.
		if (after instanceof Attr) {
			after = ((Attr) after).getOwnerElement();
		} else if (after != null && after.getNodeType() != Node.ELEMENT_NODE) {
			after = after.getParentNode();
		}
		// Every element in document order, the root included.
		NodeList elements = document.getElementsByTagName("*");
		int start = 0;
		// If the node is not among the elements, or is null, the search starts at the first
		// element.
		for (int i = 0; i < elements.getLength(); i++) {
			if (elements.item(i) == after) {
				start = i + 1;
			}
		}
		for (int i = 0; i < elements.getLength(); i++) {
			// The modulo wraps round. With 10 elements and the selection at index 7, the
			// candidates run 8, 9, 0, …, 7, so the selected element comes last and a sole match is
			// found again.
			Element candidate = (Element) elements.item((start + i) % elements.getLength());
			if (holds(candidate, query)) {
				return candidate;
			}
		}
		return null;
	}

	private static boolean holds(Element element, String query) {
		if (element.getTagName().toLowerCase(Locale.ROOT).contains(query)) {
			return true;
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			// Name and value are joined by a space, so "name pulse" matches name="pulse".
			if ((attribute.getNodeName() + " " + attribute.getNodeValue()).toLowerCase(Locale.ROOT).contains(query)) {
				return true;
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only the element's own text children count; deeper text is matched at the elements
			// holding it.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().toLowerCase(Locale.ROOT).contains(query)) {
				return true;
			}
		}
		return false;
	}
}
