/*
 * Opens the property insertion page in a real SWT shell for a design at version 7.4.0. It selects
 * entries 4 and 5 of the property type combo, which the test name calls alarm types. After each
 * selection it expects the get and set action names to be the property name followed by GetAction
 * and SetAction.
 */
package cern.fesa.plugin.wizard.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class PropertyInsertionPageTest {

	@Test
	void alarmTypesGetActionsNamedAfterTheProperty() throws Exception {
		// Display.getDefault creates a display when none exists, which needs a windowing system.
		Shell shell = new Shell(Display.getDefault());
		PropertyInsertionPage page = new PropertyInsertionPage(new DesignClass(XmlUtils.buildDocument(
				"<equipment-model><information><class-name>PowerSupply</class-name><fesa-version>7.4.0</fesa-version></information></equipment-model>")));
		page.createControl(shell);
		Combo type = combo((Composite) page.getControl());
		for (int index : List.of(4, 5)) {
			type.select(index);
			// In SWT, Combo.select fires no events, so the Modify event is sent by hand for the
			// page to react.
			type.notifyListeners(SWT.Modify, null);
			assertEquals(page.getPropertyName() + "GetAction", page.getGetActionName());
			assertEquals(page.getPropertyName() + "SetAction", page.getSetActionName());
		}
		// Disposing the shell also disposes the page controls created inside it.
		shell.dispose();
	}

	/** The property type combo, the first combo of the page. */
	private static Combo combo(Composite parent) {
		for (Control child : parent.getChildren()) {
			// A child combo is returned at once and a composite is searched recursively, so the
			// search goes depth-first in child order.
			Combo combo = child instanceof Combo ? (Combo) child : child instanceof Composite ? combo((Composite) child) : null;
			if (combo != null) {
				return combo;
			}
		}
		return null;
	}
}
