/*
 * Holds shared UI constants: icon image descriptors, taken from the fesa.plugin.ui bundle's icons
 * folder or from the workbench's shared task images, plus a margin and a maximum dialog size.
 * Interface fields are implicitly public static final, so each descriptor is created once, when
 * the interface is first initialized, and every user shares the same instances.
 */
package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * User Interface related constants.
 */
public interface UIPreferences {
    /** FESA icon image */
    final ImageDescriptor FESA = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/fesa_small.png");
    /**
     * Each bundle icon path is resolved against the fesa.plugin.ui bundle, so a renamed bundle or
     * moved file shows up only at runtime, as a null descriptor, not as a compile error.
     */
    final ImageDescriptor ASSOCIATION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/makefile.gif");
    final ImageDescriptor COMPOSITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/file_obj.gif");
    final ImageDescriptor CLASS_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/classproject.png");
    final ImageDescriptor DEPLOY_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/deployproject.png");
    /**
     * These three come from the running workbench, so the interface must not be first touched
     * before the workbench exists; otherwise PlatformUI.getWorkbench() throws and initialization
     * of every constant here fails with it.
     */
    final ImageDescriptor ERROR = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
    final ImageDescriptor WARNING = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
    final ImageDescriptor INFO = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);
    final ImageDescriptor VALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/ok.png");
    final ImageDescriptor WARNING_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/warning.png");
    final ImageDescriptor INVALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/error.png");
    final ImageDescriptor INSERT_PROPERTY = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/property.png");
    final ImageDescriptor INSERT_RT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/rt.png");
    final ImageDescriptor INSERT_SUBSETDEFINITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/createsubsetdefinition.png");
    final ImageDescriptor EXPAND_COLLAPSE_SELECTED_ITEM = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/eye.png");
    final ImageDescriptor EXPORT_TO_DEV_ENVIRONMENT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/exportinstance.png");
    final ImageDescriptor REMOVE = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/remove.png");
    int MARGIN = 20;
    /** Maximum size of dialog */
    int MAX_DIALOG_WIDTH = 640;
    /** Height cap paired with MAX_DIALOG_WIDTH */
    int MAX_DIALOG_HEIGHT = 400;
}
