/*
 * Tests a thread group that ThreadSection builds for one thread whose affinity is -1, which as a
 * signed long has every bit set, the top one included. Leaving the affinity field must keep -1
 * both in the text, read back with Long.decode, and in the thread. Disposing the shell must also
 * dispose the font of the group's first label.
 */
package cern.fesa.plugin.editor.instance.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.instance.mutable.impl.MutableThreadImpl;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;

class ThreadSectionTest {

	@Test
	void affinityMaskWithTheTopBitSetIsKeptAndTheNameFontFreedWithTheForm() {
		Shell shell = new Shell(Display.getDefault());
		MutableThreadImpl thread = new MutableThreadImpl("RTLayer");
		thread.setAffinity(-1L);
		Composite threads = (Composite) new ThreadSection(new FormToolkit(shell.getDisplay()), null)
				.threadGroup("Threads", List.of(thread), shell).getClient();

		// Finds the affinity field by position, the fourth child of the client's third child, so a
		// layout change in the section breaks this lookup.
		Text affinity = (Text) ((Composite) threads.getChildren()[2]).getChildren()[3];
		affinity.notifyListeners(SWT.FocusOut, null);
		assertEquals(-1L, Long.decode(affinity.getText()));
		assertEquals(-1L, thread.getAffinity());

		Font font = ((Label) threads.getChildren()[0]).getFont();
		shell.dispose();
		assertTrue(font.isDisposed());
	}
}
