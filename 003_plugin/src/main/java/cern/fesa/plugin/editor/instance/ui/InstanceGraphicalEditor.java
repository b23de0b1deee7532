/*
 * Eclipse editor part that shows a FESA instantiation unit as a tree on the left and, on the
 * right, a stack of forms for the selected node. The file text is parsed into a mutable model by
 * XmlSerializer in setDocument, and that model becomes the tree input; each selection change
 * rebuilds the right-hand form through changeTopForm. Context-menu actions and the drag-and-drop
 * listeners call the rename, clone, clear and remove methods, which edit the model and the tree
 * together and raise the shared dirty flag. init must run before createPartControl, which builds
 * every widget and only then loads the document. The static helpers give the form classes a common
 * look and a resizable two-column split.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorContentProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorLabelProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeData;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.editor.instance.dnd.InstanceEditorDeviceDragListener;
import cern.fesa.plugin.editor.instance.dnd.InstanceEditorDeviceDropListener;
import cern.fesa.plugin.editor.instance.ui.dialog.RenameDuplicateDeviceDialog;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class InstanceGraphicalEditor extends EditorPart {

  /**
   * Each icon is created once, when the class is loaded, from the fesa.plugin.ui bundle, and all
   * editor instances share it.
   */
  public final static Image EDIT_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/edit.png").createImage();

  public final static Image DELETE_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/delete.png").createImage();

  public final static Image ADD_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/add.png").createImage();

  private static final Logger LOGGER = LoggerFactory.getLogger(InstanceGraphicalEditor.class);

  /**
   * Created in createPartControl for the display and passed to every form so that they share its
   * colors.
   */
  private FormToolkit toolkit;

  private SashForm main;

  private TreeViewer treeViewer;

  /**
   * Right pane of the sash; its StackLayout shows one form at a time.
   */
  private Composite rightComp;

  private StackLayout stackLayout;

  /**
   * Form currently shown in the right pane, or null when the pane is empty; every replacement
   * disposes the old form first.
   */
  private ScrolledForm topForm;

  /**
   * Set by setDirtyFlag and cleared by setDocument and doSave; each change fires PROP_DIRTY so the
   * workbench updates the save state.
   */
  private boolean dirty = false;

  /**
   * Model shown in the tree; null until setDocument has deserialized the file for the first time.
   */
  private MutableInstantiationUnit instance;

  /**
   * Kept from the last readable document and passed to every XmlSerializer, so serialize and
   * deserialize use the same schema.
   */
  private String instanceSchemaLocation = null;

  public MutableInstantiationUnit getInstance() {
    return instance;
  }

  public TreeViewer getTreeViewer() {
    return treeViewer;
  }

  /**
   * Returns the location of the instantiation schema extracted from the instance file contents. It is used for the
   * serialization/deserialization of the instance. This value is initially <code>null</code>.
   *
   * @return the location of the instantiation schema or <code>null</code> if none was found
   */
  public String getInstanceSchemaLocation() {
    return instanceSchemaLocation;
  }

  /**
   * Reads the whole file behind the FileEditorInput and hands its text to setDocument(String); the
   * cast assumes the input is a file.
   */
  private void setDocument() {
    IFile document = ((FileEditorInput) getEditorInput()).getFile();
    try {
      Scanner s = new Scanner(document.getContents(), StandardCharsets.UTF_8);
      // The \A delimiter matches only at the start of input, so one next() call returns the entire
      // stream; an empty file yields the empty string.
      s.useDelimiter("\\A");
      String contents = s.hasNext() ? s.next() : "";
      s.close();
      setDocument(contents);
    }
    catch (CoreException e) {
      // A read failure is only logged, and the current model and form stay as they are.
      LOGGER.error("Error reading contents from instance file", e);
    }
  }

  /**
   * Replaces the model with the given XML text unless the text is exactly the canonical
   * serialization of the current model.
   */
  public void setDocument(String contents) {
    String instanceXml = null;
    // The current model is serialized first so that both the incoming text and the newly parsed
    // model can be compared against its canonical XML.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    if (instance != null) {
      XmlSerializer serializer = new XmlSerializer(instanceSchemaLocation);
      serializer.serialize(os, instance);
      instanceXml = os.toString(StandardCharsets.UTF_8);
    }
    // With no model yet, the text is always loaded; otherwise only text that differs from the
    // current serialization is processed.
    if (instance == null || instance != null && !contents.equals(instanceXml)) {
      // Try extracting the instantiation schema location.
      try {
        // If parsing for the schema location fails, the previous instanceSchemaLocation stays in
        // use.
        Document instanceDocument = XmlUtils.buildDocument(contents);
        instanceSchemaLocation = XmlSerializerUtils.getInstantiationSchemaLocation(instanceDocument);
      }
      catch (ParserConfigurationException | SAXException | IOException e) {
      }
      XmlSerializer serializer = new XmlSerializer(instanceSchemaLocation);
      MutableInstantiationUnit newInstance = (MutableInstantiationUnit) serializer
          .deserialize(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)));
      // Re-serializing the parsed model gives canonical XML, so edits that do not change it, such
      // as formatting only, keep the existing model and form.
      os = new ByteArrayOutputStream();
      serializer.serialize(os, newInstance);
      String newInstanceXml = os.toString(StandardCharsets.UTF_8);

      // The tree input and the right-hand form are replaced only when the canonical XML actually
      // changed; otherwise the existing model object and the open form are kept. A replaced form is
      // disposed.
      if (instance == null || !newInstanceXml.equals(instanceXml)) {
        instance = newInstance;
        treeViewer.setInput(instance);
        treeViewer.expandAll();
        if (topForm != null) {
          topForm.dispose();
        }
        topForm = new InstantiationUnitForm(instance, rightComp, toolkit, this);
        stackLayout.topControl = topForm;
        topForm.reflow(true);
        topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.ALL);
      }
      // Loading the text counts as a clean state even when the model was kept, because it matches
      // the text.
      dirty = false;
      firePropertyChange(ISaveablePart.PROP_DIRTY);

      // Runs after the dirty flag is cleared, so any correction made here leaves the editor dirty
      // again.
      checkCycleBoundAttr(instance.getFesaClassInstances());
    }
  }

  /**
   * Applies the cycle-bound check to each device and to the global device of every class instance.
   */
  private void checkCycleBoundAttr(List<MutableFesaClassInstance> classes) {
    for (MutableFesaClassInstance c : classes) {
      for (MutableDeviceInstance device : c.getDeviceInstances()) {
        checkCycleBoundAttr(device);
      }
      checkCycleBoundAttr(c.getGlobalDeviceInstance());
    }
  }

  /**
   * A device multiplexed on a criterion other than NONE with cycleBound explicitly false is
   * switched to true and the editor is marked dirty; a null cycleBound is left alone.
   */
  private void checkCycleBoundAttr(MutableDeviceInstance device) {
    if (!device.getMuxCriterion().getValue().equals("NONE") && device.getCycleBound() != null) {
      if (!device.getCycleBound()) {
        device.setCycleBound(true);
        setDirtyFlag();
      }
    }
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    dirty = false;
    firePropertyChange(ISaveablePart.PROP_DIRTY);
  }

  @Override
  public void doSaveAs() {
    // Not permitted here.
    doSave(null);
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    setSite(site);
    setInput(input);
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  public void setDirtyFlag() {
    dirty = true;
    firePropertyChange(ISaveablePart.PROP_DIRTY);
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  /**
   * Both listeners use TextTransfer and move semantics; the drop listener gets this editor so it
   * can call its device methods.
   */
  private void createDragAndDropListeners() {
    // Set drag listener
    treeViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new InstanceEditorDeviceDragListener(treeViewer));

    // Set drop listener
    treeViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new InstanceEditorDeviceDropListener(treeViewer, this));
  }

  @Override
  public void createPartControl(Composite parent) {
    toolkit = new FormToolkit(parent.getDisplay());

    main = new SashForm(parent, SWT.HORIZONTAL);
    main.setLayout(new FillLayout());
    treeViewer = new TreeViewer(main);

    rightComp = new Composite(main, SWT.NONE);
    // The tree gets two sevenths of the width and the form pane five sevenths.
    main.setWeights(new int[] { 2, 5 });

    // Set a stack layout for the right composite.
    stackLayout = new StackLayout();
    rightComp.setLayout(stackLayout);

    treeViewer.getTree().setLayout(new FillLayout());
    treeViewer.setContentProvider(new InstanceEditorContentProvider());
    treeViewer.setLabelProvider(new InstanceEditorLabelProvider());

    createDragAndDropListeners();

    // Initialize popup menu for the device instances node
    Menu devicesContextMenu = new Menu(treeViewer.getTree());
    MenuItem mAdd = new MenuItem(devicesContextMenu, SWT.NONE);
    mAdd.setText(Messages.get(Message.ADD, "new device"));
    mAdd.addListener(SWT.Selection, (evt) -> {
      // Clone first device
      createNewDevice();
    });

    // Initialize popup menu for a single device
    Menu deviceContextMenu = new Menu(treeViewer.getTree());
    MenuItem mRename = new MenuItem(deviceContextMenu, SWT.NONE);
    mRename.setText(Messages.get(Message.RENAME));
    mRename.addListener(SWT.Selection, (evt) -> {
      InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
      MutableDeviceInstance dev = (MutableDeviceInstance) data.getObject();
      renameDevice(dev);
    });

    MenuItem mDuplicate = new MenuItem(deviceContextMenu, SWT.NONE);
    mDuplicate.setText(Messages.get(Message.DUPLICATE));
    mDuplicate.addListener(SWT.Selection, (evt) -> {
      InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
      MutableDeviceInstance dev = (MutableDeviceInstance) data.getObject();
      cloneDevice(dev);
    });

    MenuItem mRemove = new MenuItem(deviceContextMenu, SWT.NONE);
    mRemove.setText(Messages.get(Message.REMOVE));
    mRemove.addListener(SWT.Selection, (evt) -> {
      InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
      MutableDeviceInstance dev = (MutableDeviceInstance) data.getObject();
      // removeDevice returns false when the user cancels, in which case the form is kept.
      if (removeDevice(dev)) {
        // After a removal, the form that showed the removed device is disposed, leaving the right
        // pane empty.
        if (topForm != null) {
          topForm.dispose();
        }
        topForm = null;
        stackLayout.topControl = null;
        rightComp.layout();
      }
    });

    // Add listeners to context menu
    treeViewer.getTree().addListener(SWT.MouseDown, (evt) -> {
      // Get the selected context menu
      Point p = new Point(evt.getBounds().x, evt.getBounds().y);
      ViewerCell cell = treeViewer.getCell(p);
      // Button 3 is the right button; menus are chosen only when the click hits a cell, and any
      // other click hides both.
      if (evt.button == 3 && cell != null) {
        InstanceEditorTreeData data = (InstanceEditorTreeData) cell.getElement();
        if (data.getObject() instanceof DeviceInstance) {
          treeViewer.getTree().setMenu(deviceContextMenu);
          // Enable/disable menu items
          if (data.getObject() instanceof GlobalDeviceInstance) {
            mRemove.setEnabled(false);
            mDuplicate.setEnabled(false);
          }
          else {
            // The last ordinary device of a class cannot be removed; with two devices Remove is
            // enabled, with one it is disabled.
            boolean lastDevice = ((DeviceInstance) data.getObject()).getFesaClassInstance().getDeviceInstances().size() == 1;
            mRemove.setEnabled(!lastDevice);
            mDuplicate.setEnabled(true);
          }
          deviceContextMenu.setVisible(true);
          devicesContextMenu.setVisible(false);
        }
        else if (data.getText().equals(Messages.get(Message.DEVICE_INSTANCES))) {
          treeViewer.getTree().setMenu(devicesContextMenu);
          devicesContextMenu.setVisible(true);
          deviceContextMenu.setVisible(false);
        }
        else {
          devicesContextMenu.setVisible(false);
          deviceContextMenu.setVisible(false);
        }
      }
      else {
        devicesContextMenu.setVisible(false);
        deviceContextMenu.setVisible(false);
      }

    });

    // Set a listener to deal with node selections
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = treeViewer.getStructuredSelection();
        InstanceEditorTreeData data = (InstanceEditorTreeData) selection.getFirstElement();
        if (data != null) {
          // An empty selection yields null and leaves the current form unchanged.
          changeTopForm(data.getType(), data.getObject());
        }
      }
    });

    // Show contents of the instance file
    setDocument();
  }

  /**
   * Expects the Device instances node to be selected: its first child device is the template that
   * cloneDevice copies under a name the user chooses, and the copy is then cleared. Returns null
   * when the user cancels or the name is rejected.
   */
  public MutableDeviceInstance createNewDevice() {
    InstanceEditorTreeData firstDeviceNode = (InstanceEditorTreeData) treeViewer.getTree().getSelection()[0].getItem(0).getData();
    MutableDeviceInstance dev = (MutableDeviceInstance) firstDeviceNode.getObject();
    MutableDeviceInstance newDev = cloneDevice(dev);
    if (newDev != null) {
      clearDevice(newDev);
    }
    return newDev;
  }

  public void clearDevice(MutableDeviceInstance device) {
    // Each event mapping of the copy is set to null.
    for (MutableEventInstance event : device.getEventMappings().keySet()) {
      device.setEventMapping(event, null);
    }

    for (MutableFieldInstance field : device.getFields()) {
      if (field instanceof MutableMultiDimFieldInstance) {
        // Empty dimension slots are skipped; a dimension bound to another field loses that link,
        // and a fixed dimension is reset to size 0.
        for (Optional<MutableDimension> o : ((MutableMultiDimFieldInstance) field).getDimensions()) {
          if (!o.isPresent()) {
            continue;
          }
          MutableDimension d = o.get();
          if (d.getField().isPresent()) {
            d.setField(null);
          }
          else {
            d.setDimension(0);
          }
        }
      }
      else if (field instanceof MutableStructuredDeviceField) {
        // Every attribute of a structured field is blanked before the field value itself.
        for (String attribute : ((MutableStructuredDeviceField) field).getAttributes()) {
          ((MutableStructuredDeviceField) field).setAttribute(attribute, "");
        }
      }
      // All fields, of any kind, end with an empty value.
      field.setValue("");
    }
  }

  /**
   * Renames the device if the dialog returns a non-empty name not used by another device of the
   * same class; returns true only in that case. It relies on the device's node being the selected
   * tree item and topForm showing that device.
   */
  public boolean renameDevice(MutableDeviceInstance dev) {
    RenameDuplicateDeviceDialog dialog = new RenameDuplicateDeviceDialog(main.getShell(), Messages.get(Message.RENAME_DEVICE_DIALOG_TEXT, dev.getName()));
    if (dialog.open() == InputDialog.OK) {
      String name = dialog.getName();
      if (name.equals("")) {
        MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
        mDialog.setText(InstanceUtils.FESA_INSTANCE);
        mDialog.setMessage(Messages.get(Message.DEVICE_NAME_EMPTY_ERR));
        mDialog.open();
      }
      else {
        if (InstanceUtils.getDeviceFromClass(dev.getFesaClassInstance(), name) == null) {
          topForm.setText(topForm.getText().replace(dev.getName(), name));
          // The tree label of a global device carries an extra tag, so its label and form title
          // are built from different messages.
          String treeTitle = name;
          String title;
          if (dev instanceof GlobalDeviceInstance) {
            title = Messages.get(Message.GLOBAL_DEVICE_FORM_TITLE, name);
            treeTitle = Messages.get(Message.TREE_GLOBAL_DEVICE_TAG, treeTitle);
          }
          else {
            title = Messages.get(Message.DEVICE_FORM_TITLE, name);
          }
          topForm.setText(title);
          topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.ALL);
          treeViewer.getTree().getSelection()[0].setText(treeTitle);
          // The model is renamed after the tree label and form title are updated; setDirtyFlag
          // then marks the change.
          dev.setName(name);
          setDirtyFlag();
          return true;
        }
        else {
          MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
          mDialog.setText(InstanceUtils.FESA_INSTANCE);
          mDialog.setMessage(Messages.get(Message.DEVICE_NAME_UNIQUE_ERR));
          mDialog.open();
        }
      }
    }
    return false;
  }

  public boolean removeDevice(MutableDeviceInstance dev) {
    return removeDevice(dev, true);
  }

  /**
   * The confirmation box is always built but only shown when ask is true; with ask false the
   * device is removed at once.
   */
  public boolean removeDevice(MutableDeviceInstance dev, boolean ask) {
    MessageBox dialog = new MessageBox(main.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
    dialog.setText(InstanceUtils.FESA_INSTANCE);
    dialog.setMessage(Messages.get(Message.REMOVE_DEVICE_CONFIRM_MSG, dev.getName()));
    if (ask && dialog.open() != SWT.OK) {
      return false;
    }

    // The tree item is found by its labels, so it is looked up and disposed directly rather than
    // through a full viewer refresh.
    dev.getFesaClassInstance().removeDeviceInstance(dev);
    getDeviceTreeItem(dev).dispose();
    setDirtyFlag();
    return true;
  }

  /**
   * One confirmation covers the whole list; on OK each device is removed from its class and its
   * tree item disposed. Returns false if the user cancels.
   */
  public boolean askRemoveDevices(List<MutableDeviceInstance> devices) {
    MessageBox dialog = new MessageBox(main.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
    dialog.setText(InstanceUtils.FESA_INSTANCE);
    dialog.setMessage(Messages.get(Message.REMOVE_DEVICES_CONFIRM_MSG));

    if (dialog.open() == SWT.OK) {
      for (MutableDeviceInstance dev : devices) {
        dev.getFesaClassInstance().removeDeviceInstance(dev);
        getDeviceTreeItem(dev).dispose();
        setDirtyFlag();
      }
      return true;
    }
    return false;
  }

  /**
   * Asks for a name, checks it is non-empty and unique in the source device's class, then adds a
   * copy from InstanceUtils.cloneDevice to the copy's class instance. Returns the new device, or
   * null on cancel or a rejected name.
   */
  public MutableDeviceInstance cloneDevice(MutableDeviceInstance dev) {
    RenameDuplicateDeviceDialog dialog = new RenameDuplicateDeviceDialog(main.getShell(), Messages.get(Message.CLONE_DEVICE_NAME_DIALOG_TEXT));
    if (dialog.open() == InputDialog.OK) {
      String name = dialog.getName();
      if (name.equals("")) {
        MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
        mDialog.setText(InstanceUtils.FESA_INSTANCE);
        mDialog.setMessage(Messages.get(Message.DEVICE_NAME_EMPTY_ERR));
        mDialog.open();
      }
      else {
        if (InstanceUtils.getDeviceFromClass(dev.getFesaClassInstance(), name) == null) {
          MutableDeviceInstance newDevice = InstanceUtils.cloneDevice(dev);
          newDevice.setName(dialog.getName());
          newDevice.getFesaClassInstance().addDeviceInstance(newDevice);
          // The viewer is refreshed and expanded so that the new device appears under its class.
          treeViewer.refresh();
          treeViewer.expandAll();
          setDirtyFlag();
          return newDevice;
        }
        else {
          MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
          mDialog.setText(InstanceUtils.FESA_INSTANCE);
          mDialog.setMessage(Messages.get(Message.DEVICE_NAME_UNIQUE_ERR));
          mDialog.open();
        }
      }
    }
    return null;
  }

  /**
   * Finds the tree item of a device by matching the labels of the class and device nodes.
   */
  public TreeItem getDeviceTreeItem(DeviceInstance dev) {
    // Walks the label structure built by the content and label providers: root item, then class
    // items, then the third child of a class, which holds the device nodes.
    Tree t = this.treeViewer.getTree();
    // Get into instantiation unit children ...
    for (TreeItem ti : t.getItems()[0].getItems()) {
      // Check if it matches with the class name
      if (ti.getText().equals(dev.getFesaClassInstance().getName())) {
        // Get into device instances children ...
        for (TreeItem devTi : ti.getItems()[2].getItems()) {
          // Matching is by label text, so a device whose tree label differs from its name is not
          // found and null is returned.
          if (devTi.getText().equals(dev.getName())) {
            return devTi;
          }
        }
      }
    }
    return null;
  }

  @Override
  public void setFocus() {
    treeViewer.getTree().setFocus();
  }

  /**
   * Change type of the current top form
   * 
   * @param type The type of the new form
   * @param object The associated FESA instance data
   */
  public void changeTopForm(InstanceEditorTreeDataType type, Object object) {
    // The old form is disposed before the new one is created in the same parent.
    if (topForm != null) {
      topForm.dispose();
    }
    ScrolledForm form = null;
    switch (type) {
      case INSTANCE:
        form = new InstantiationUnitForm((MutableInstantiationUnit) object, rightComp, toolkit, this);
        break;
      case CLASS:
        form = new ClassInstanceForm((MutableFesaClassInstance) object, rightComp, toolkit, this);
        break;
      case DEVICES:
        @SuppressWarnings("unchecked")
        Collection<MutableDeviceInstance> devices = (Collection<MutableDeviceInstance>) object;
        form = new DeviceInstancesTable(devices, rightComp, toolkit, this);
        break;
      case DEVICE:
      // Ordinary and global devices share one form class.
      case GLOBAL_DEVICE:
        form = new DeviceInstanceForm((MutableDeviceInstance) object, rightComp, toolkit, this);
        break;
      case EVENT:
        form = new EventInstanceForm((MutableEventInstance) object, rightComp, toolkit, this);
        break;
      default:
        // Any other node type leaves the right pane empty, with topForm and topControl both null.
        break;
    }
    stackLayout.topControl = form;
    topForm = form;
    if (topForm != null) {
      topForm.reflow(true);
      // Lay out the form body again
      topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.ALL);
    }
  }

  /**
   * Initialize a scrolled form with a common base
   * 
   * @param form The scrolled form
   * @param toolkit Common form tool kit
   */
  public static void initializeForm(final ScrolledForm form, FormToolkit toolkit) {
    // Expanding in both directions makes the form fill the whole stacked pane.
    form.setExpandHorizontal(true);
    form.setExpandVertical(true);
    FormColors colors = toolkit.getColors();

    form.setBackground(colors.getBackground());
    form.setForeground(colors.getColor(IFormColors.TITLE));
    form.setFont(JFaceResources.getHeaderFont());
    form.getBody().addListener(SWT.Resize, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Every resize of the body sets the minimum width to -1 again.
        form.setMinWidth(-1);
      }
    });
  }

  /**
   * Divide a composite in two composites and set the layout data.
   * 
   * @param <T> Implements {@link Composite}
   * @param parent Parent for left / right composite, that must have a GridLayout manager.
   * @param left Left panel
   * @param right Right panel
   * @param leftWidthPercentage Fraction of the width for the left panel.
   */

  public static <T extends Composite> void setGridDataSplitPanels(T parent, T left, T right, final double leftWidthPercentage) {
    // Layouts for left and right panel
    final GridData gdLeft = new GridData(SWT.FILL, SWT.FILL, true, true);
    final GridData gdRight = new GridData(SWT.FILL, SWT.FILL, true, true);

    parent.addListener(SWT.Resize, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Widths come from the parent's own parent. For example, a width of 1000 with 0.3 gives
        // 300 for the left panel and 700 for the right; the cast truncates, so 1001 with 0.33
        // gives 330 and 671.
        int x = parent.getParent().getSize().x;
        gdLeft.minimumWidth = (int) (x * leftWidthPercentage);
        gdRight.minimumWidth = x - gdLeft.minimumWidth;
      }
    });
    // GridData only works when the parent has a GridLayout, as the method requires.
    left.setLayoutData(gdLeft);
    right.setLayoutData(gdRight);
  }
}
