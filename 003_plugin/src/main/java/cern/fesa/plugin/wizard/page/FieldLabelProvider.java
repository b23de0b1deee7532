package cern.fesa.plugin.wizard.page;

import org.eclipse.jface.viewers.LabelProvider;
import org.w3c.dom.Element;

/**
 * Labels the fields a property may refer to with their name, the text the reference lists filter
 * and sort.
 */
public class FieldLabelProvider extends LabelProvider {

	/**
	 * Returns the "name" attribute of a field element.
	 */
	@Override
	public String getText(Object element) {
		// A field without a name attribute gets an empty label; objects that are not elements get
		// the default text.
		return element instanceof Element ? ((Element) element).getAttribute("name") : super.getText(element);
	}
}
