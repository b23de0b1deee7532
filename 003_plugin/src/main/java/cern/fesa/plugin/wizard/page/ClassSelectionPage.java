/*
 * Lets the user pick one local FESA class and turns the choice into a FesaDocument. createControl
 * asks the class finder for local classes once, keys each one by its name followed by its FESA
 * version in parentheses, and fills a read-only combo with those keys. getFesaClass later maps the
 * chosen key back to a class file by matching the file's base name against the start of the key.
 * Selection changes are only logged.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wizard page for selecting a local FESA class.
 */
public class ClassSelectionPage extends WizardPage implements Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassSelectionPage.class);

    /**
     * Resolved once per page instance; both createControl and getFesaClass go through this finder.
     */
    ClassFinder classFinder = ServiceLocator.getService(ClassFinder.class);
    private Combo fesaClassCombo;
    /**
     * Keys are the text shown in the combo, in the form name (version); two classes with the same
     * name and version share a key, so the later one replaces the earlier.
     */
    private Map<String, DesignClass> designClasses = new HashMap<String, DesignClass>();

    public ClassSelectionPage() {
        super(Messages.get(Message.SELECT_CLASS_TITLE));
        setTitle(Messages.get(Message.SELECT_CLASS_TITLE));
        setDescription(Messages.get(Message.SELECT_CLASS_DESCRIPTION));
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        container.setLayout(layout);
        setControl(container);

        Group fesaClass = new Group(container, SWT.NONE);
        GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        fesaClass.setLayoutData(dataLayout);
        layout = new GridLayout(1, true);
        fesaClass.setLayout(layout);
        fesaClass.setText(Messages.get(Message.SELECT_CLASS_TITLE));

        fesaClassCombo = new Combo(fesaClass, SWT.READ_ONLY);
        dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        fesaClassCombo.setLayoutData(dataLayout);
        fesaClassCombo.addListener(SWT.Modify, this);

        // If the finder fails, the error is only logged and the combo stays empty, so getFesaClass
        // then returns null.
        try {
            Set<DesignClass> set = classFinder.findLocalClasses();
            for (DesignClass d : set) {
                designClasses.put(new StringBuilder(String.valueOf(d.getName())).append(" (").append(d.getFesaVersion().toString()).append(")").toString(), d);
            }
        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }
        // Items are added in HashMap iteration order, so the list is not sorted by name or
        // version.
        for (Map.Entry<String, DesignClass> entry : designClasses.entrySet()) {
            fesaClassCombo.add(entry.getKey());
        }

        fesaClass.layout();
        container.layout();
        getShell().pack();
    }

    public FesaDocument getFesaClass() {
        // Must be called after createControl, since the combo is created there.
        String fesaClassSelection = fesaClassCombo.getText();
        if (fesaClassSelection.isEmpty()) {
            return null;
        }
        // Files are scanned in the finder's order and the first whose base name leads the selected
        // key wins; the inner loop only confirms that the selection is one of the known keys.
        for (IFile f : classFinder.getClasses()) {
            for (Map.Entry<String, DesignClass> entry : designClasses.entrySet()) {
                // The file name loses its last extension before the check, so "Foo.design" becomes
                // "Foo". That text must be the whole name in the selected key, "Foo (version)".
                if (entry.getKey().equals(fesaClassSelection) && entry.getKey().startsWith(f.getName().replaceFirst("[.][^.]+$", "") + " (")) {
                    return new FesaDocument(PluginUtils.toFesaDocument(f));
                }
            }
        }

        // No class file matches the selection.
        return null;
    }

    @Override
    public void handleEvent(Event event) {
        // Only an actual choice is logged; an empty combo text, as before any selection, is
        // ignored.
        if (event.widget == fesaClassCombo) {
            String fesaClass = fesaClassCombo.getText();
            if (!fesaClass.isEmpty()) {
                LOGGER.debug(new StringBuilder("FESA class ").append(fesaClass).append(
                        " has been selected for automatic inclusion in deploy-unit.").toString());
            }
        }
    }
}
