package cern.fesa.plugin.editor.instance;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of the instance editor's tree: the text of each node.
 */
public class InstanceEditorLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		// Every element is a tree node, and the node computes its own label.
		return ((InstanceEditorTreeData) element).getText();
	}
}
