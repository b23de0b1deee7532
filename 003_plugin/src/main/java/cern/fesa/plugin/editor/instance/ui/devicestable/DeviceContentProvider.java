package cern.fesa.plugin.editor.instance.ui.devicestable;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content of the tables of the devices form: one row per device of the list given as input.
 */
public class DeviceContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		// The input must be a List. The rows are a copy of its elements as they were at this call.
		return ((List<?>) input).toArray();
	}
}
