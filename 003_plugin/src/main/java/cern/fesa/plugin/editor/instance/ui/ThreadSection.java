/*
 * Builds Eclipse Forms widgets that show and edit the priority and affinity of threads. Each edit
 * is written straight into the MutableThread and marks the owning editor dirty. threadGroup makes
 * a titled section with a one-column grid and calls thread once per thread to fill it. Each text
 * field has a modify listener that stores the parsed number, or null when the text does not parse.
 * A focus listener clears text that still fails to parse when focus leaves the field. The toolkit
 * and editor are fixed at construction and shared by every section this object builds.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableThread;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ThreadSection {

    /**
     * Creates every Forms widget, so all sections get the same look.
     */
    private FormToolkit toolkit;
    
    /**
     * Receives setDirtyFlag on every text change in any field built here.
     */
    private InstanceGraphicalEditor editor;
    
    public ThreadSection(FormToolkit toolkit, InstanceGraphicalEditor editor) {
        this.toolkit = toolkit;
        this.editor = editor;
    }
    
    /**
     * Creates thread group section
     * @param name
     * @param threads
     * @param parent
     */
    public Section threadGroup(String name, Collection<MutableThread> threads, Composite parent) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.setText(name);
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite composite = toolkit.createComposite(section);
        composite.setLayout(new GridLayout());
        // The composite becomes the section's body, and thread widgets are added to it rather than
        // to the section; an empty collection leaves a titled section with an empty body.
        section.setClient(composite);
        
        for (MutableThread thread : threads) {
            thread(thread, composite);
        }
        
        return section;
    }
    
    /**
     * Creates gui elements for thread
     * @param thread
     * @param parent
     */
    public void thread(final MutableThread thread, Composite parent) {
        // The bold 11-point font takes its face name from the first FontData of the parent's font.
        // It is created again on every call and is disposed with the label that shows it.
        Font font = new Font(parent.getDisplay(), 
                new FontData(parent.getFont().getFontData()[0].getName(), 11, SWT.BOLD));

        Label lThreadName = toolkit.createLabel(parent, thread.getName());
        lThreadName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lThreadName.setFont(font);
        lThreadName.addDisposeListener(e -> font.dispose());
        // The colour is looked up by this key in the toolkit's FormColors registry.
        lThreadName.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TB_TOGGLE"));
                
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
       
        Composite comp = toolkit.createComposite(parent);
        // Two equal-width columns, so each row holds a caption label and then its text field.
        comp.setLayout(new GridLayout(2, true));
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label lPriority = new Label(comp, SWT.NONE);
        lPriority.setText(Messages.get(Message.PRIORITY));
        lPriority.setLayoutData(new GridData());
        
        final Text fPriority = new Text(comp, SWT.SINGLE | SWT.BORDER);
        // A null priority leaves the field empty. The text is set before the listener below is
        // added, so filling it does not mark the editor dirty.
        if (thread.getPriority() != null) {
            fPriority.setText(thread.getPriority().toString());
        }
        fPriority.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fPriority.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent evt) {
                try {
                    // Integer.decode accepts signed decimal, hex ("0x10" or "#10") and octal
                    // ("010" gives 8). Empty or out-of-range text throws, and the priority is then
                    // stored as null.
                    Integer priority = Integer.decode(fPriority.getText());
                    thread.setPriority(priority);
                } catch (NumberFormatException e) {
                    thread.setPriority(null);
                }
                // Runs on every modification, including clearing by the focus listener and
                // retyping the same value.
                editor.setDirtyFlag();
            }
        });
        fPriority.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    // The parsed value is discarded; this only tests the text. Clearing it fires
                    // the modify listener again, which stores null and marks the editor dirty.
                    Integer.decode(fPriority.getText());
                } catch (NumberFormatException ex) {
                    fPriority.setText("");
                }
            }
            @Override
            public void focusGained(FocusEvent e) {
            }
        });
        
        Label lAffinity = new Label(comp, SWT.NONE);
        lAffinity.setText(Messages.get(Message.AFFINITY));
        lAffinity.setLayoutData(new GridData());
        
        final Text fAffinity = new Text(comp, SWT.SINGLE | SWT.BORDER);
        if (thread.getAffinity() != null) {
            // Affinity is shown as signed hex, e.g. 5 becomes "0x5" and -1 "-0x1". Long.decode
            // reads this back to the same value.
            fAffinity.setText((thread.getAffinity() < 0 ? "-0x" : "0x") + Long.toHexString(Math.abs(thread.getAffinity())));
        }
        fAffinity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fAffinity.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent evt) {
                try {
                    // The same rules as for priority, with a long range: "0x5" stores 5, and "0xZ"
                    // stores null.
                    Long affinity = Long.decode(fAffinity.getText());
                    thread.setAffinity(affinity);
                } catch (NumberFormatException e) {
                    thread.setAffinity(null);
                }
                editor.setDirtyFlag();
            }
        });
        fAffinity.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    // Invalid text is cleared on focus loss, which again sets the affinity to null
                    // through the modify listener.
                    Long.decode(fAffinity.getText());
                } catch (NumberFormatException ex) {
                    fAffinity.setText("");
                }
            }
            @Override
            public void focusGained(FocusEvent e) {
            }
        });
    }
}
