package cern.fesa.plugin.core;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.toolbars.EnvironmentSelectionToolbarContribution;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.ui.internal.sharing.SharingWizard;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PluginUtils
 */
public class PluginUtils {

    /** Class logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginUtils.class);

    /**
     * Constant for color development, light gray
     */
    public static RGB ENV_DEVELOPMENT_COLOR = new RGB(192, 192, 192); // light
                                                                      // gray
    /**
     * Constant for color integration, light steel blue
     */
    public static RGB ENV_INTEGRATION_COLOR = new RGB(176, 196, 222); // light
                                                                      // steel
                                                                      // blue
    /**
     * Constant for color in-use, orange red
     */
    public static RGB ENV_INUSE_COLOR = new RGB(255, 69, 0);
    /**
     * Constant for color production, orange
     */
    public static RGB ENV_PRODUCTION_COLOR = new RGB(255, 165, 0);

    /**
     * Open file in the corresponding editor
     *
     * @param fesaFile
     * @param type
     */
    public static final void openInEditor(IFile fesaFile, FileType type) {
	IWorkbenchPage page = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow().getActivePage();
	try {

	    // File types other than the three editor kinds are ignored without opening anything.
	    switch (type) {
	    case CLASS_FILE:
		page.openEditor(new FileEditorInput(fesaFile),
			"cern.fesa.plugin.editor.designClassEditor");
		break;
	    case DEPLOY_UNIT_FILE:
		page.openEditor(new FileEditorInput(fesaFile),
			"cern.fesa.plugin.editor.deployUnitEditor");
		break;
	    case INSTANCE_FILE:
		page.openEditor(new FileEditorInput(fesaFile),
			"cern.fesa.plugin.editor.instantiationClassEditor");
		break;
	    default:
		break;
	    }
	} catch (PartInitException e) {
	    LOGGER.error("Could not open file {} in an editor",
		    fesaFile.getName());
	}
    }

    /**
     * Obtains a IFile for the instance file with the given name. The instance
     * file is looked up in the src/test/&lt;fec&gt; folder of the given
     * project.
     *
     * @param projectName
     * @param fec
     * @param file
     * @return the instance file
     */
    public static final IFile getInstanceFile(String projectName, String fec,
	    String file) throws FesaException {

	IProject project = ResourcesPlugin.getWorkspace().getRoot()
		.getProject(projectName);

	// getProject returns a handle even for names that are not in the workspace, so existence is
	// checked later through the file.
	if (project == null) {
	    throw new FesaException("Unable to find project " + projectName);
	}

	// File.separator is used inside a workspace path, so the lookup relies on "/" as the
	// separator.
	IFolder folder = project.getFolder("src" + File.separator + "test"
		+ File.separator + fec);

	IFile result = folder.getFile(file);

	// The handle can be created for a file that is not on disk, so existence is checked explicitly
	// and reported with the project-relative path.
	if (!result.exists()) {
	    throw new FesaException("Could not find file " + file + " in "
		    + projectName + File.separator + result.getProjectRelativePath());
	}

	return result;
    }

    /**
     * Obtain an IFile from a File
     *
     * @param file
     * @return
     */
    public static final IFile getIFile(File file) {
	IWorkspace workspace = ResourcesPlugin.getWorkspace();
	// getFileForLocation returns null when the absolute location lies outside every workspace
	// project.
	IPath location = Path.fromOSString(file.getAbsolutePath());
	return workspace.getRoot().getFileForLocation(location);
    }

    /**
     * Obtain an IProject from a folder file
     *
     * @param file
     * @return
     */
    public static final IProject getProject(File file) {
	IFile ifile = getIFile(file);

	// Null when the file is not inside a workspace project.
	if (ifile != null) {
	    return ifile.getProject();
	}

	return null;
    }

    /**
     * Obtain an IFile from a String
     *
     * @param filePath
     * @return
     */
    public static final IFile getIFile(String filePath) {
	IWorkspace workspace = ResourcesPlugin.getWorkspace();
	IPath location = new Path(filePath);
	return workspace.getRoot().getFileForLocation(location);
    }

    /**
     * Checks if the given project exists in the current eclipse workspace
     *
     * @param title
     * @return - true if it is, false otherwise
     */
    public static boolean workspaceContainsProject(String title) {
	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	IProject dummyProject = workspaceRoot.getProject(title);

	// getProject always returns a handle, so existence must be tested on it.
	if (dummyProject.exists()) {
	    return true;
	}

	return false;
    }

    /**
     * Fetches the workspace location of the project with the given name or null
     * if the project does not exist in the workspace
     *
     * @param title
     * @return - the workspace location
     */
    public static File getWorkspaceProject(String title) {
	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	IProject dummyProject = workspaceRoot.getProject(title);

	if (dummyProject.exists()) {
	    // getLocation is only consulted for an existing project.
	    return dummyProject.getLocation().toFile();
	}

	return null;
    }

    /**
     * Utility method: transform IFile to FesaDocument
     *
     * @param fesaFile
     * @return
     */
    public static final FesaDocument toFesaDocument(IFile fesaFile) {
	// A missing file gives null.
	if (!fesaFile.exists()) {
	    return null;
	}
	return new FesaDocument(fesaFile.getLocationURI());
    }

    /**
     * Utility method: transform IFiles to FesaDocuments
     *
     * @param fesaFiles
     * @return
     */
    public static final List<FesaDocument> toFesaDocuments(
	    Collection<IFile> fesaFiles) {
	List<FesaDocument> result = new ArrayList<FesaDocument>();
	for (IFile f : fesaFiles) {
	    // Entries for missing files are added as null, so the result has one element per input, in
	    // order.
	    result.add(toFesaDocument(f));
	}
	return result;
    }

    /**
     * Utility method: write the given content to an existing fesa
     * design/instance file and transform it to a FesaDocument
     *
     * @param fesaFile
     * @param content
     * @return
     */
    public static final FesaDocument getFesaDocumentFromString(File fesaFile,
	    String content) {
	if (!fesaFile.exists()) {
	    return null;
	}
	FileWriter fileWriter;
	try {
	    // The file must already exist, otherwise null is returned before writing. Its contents are
	    // replaced entirely. On an IOException the writer may stay open and the document is still
	    // built from whatever is on disk.
	    fileWriter = new FileWriter(fesaFile);
	    fileWriter.write(content);
	    fileWriter.flush();
	    fileWriter.close();
	} catch (IOException e) {
	    LOGGER.error(e.getMessage());
	}

	return new FesaDocument(fesaFile);
    }

    /**
     * Convert FesaDocument to IFile
     *
     * @param fesaDocument
     * @return
     */
    public static final IFile convertFesaDocumentToIFile(
	    FesaDocument fesaDocument) {
	try {
	    IProject project = ResourcesPlugin
		    .getWorkspace()
		    .getRoot()
		    .getProject(fesaDocument.getProjectPath().getName());

	    FesaEntity entity = fesaDocument.read();

	    // Instance files live one level deeper, in src/test/<fec>, so the parent directory name of
	    // the document picks the folder. Design and deploy files sit directly in src.
	    if (entity instanceof InstantiationClass) {
		// the parent directory is also a folder
		IFolder folder = project.getFolder("src" + File.separator
			+ "test" + File.separator
			+ fesaDocument.getParentFile().getName());
		return folder.getFile(fesaDocument.getName());
	    }

	    // case DESIGN and DEPLOY are in the same folder
	    IFolder folder = project.getFolder("src");
	    return folder.getFile(fesaDocument.getName());

	} catch (Exception e) {
	    // Any failure, including a failed read or an unknown project, yields null rather than an
	    // exception.
	    LOGGER.error(e.getMessage());
	    return null;
	}
    }

    /**
     * get fec name from IFile
     *
     * @param instanceFile
     * @return FECName.
     */
    public static String getFecName(IFile instanceFile) throws FesaException {

	FesaDocument fesaDocument = new FesaDocument(
		instanceFile.getLocationURI());

	if (fesaDocument.isInstantiationClass()) {
	    try {
		InstantiationClass entity = fesaDocument.read();
		return entity.getFecName();
	    } catch (Exception e) {
		File path = instanceFile.getLocation().toFile()
			.getParentFile();
		return path.getName();

	    }
	} else {
	    // Anything that is not an instantiation class is rejected here rather than falling back to
	    // the directory name.
	    throw new FesaException("Document "
		    + instanceFile.getLocation().toString()
		    + " is not an instance file.");
	}
    }

    /**
     * Method to determine the center position of the first shell's client area
     */
    public static Point getCenterPosition() {
	Display display = Display.getCurrent();
	if (display != null) {
	    // Uses the first shell's client area. Returns null when called off the UI thread, where
	    // getCurrent gives null, or when no shell is open; the point is relative to that area, not
	    // the screen.
	    Shell[] shells = display.getShells();
	    if (shells.length > 0) {
		Rectangle r = shells[0].getClientArea();
		return new Point(r.width / 2, r.height / 2);
	    }
	}
	return null;
    }

    /**
     * Find FEC directories in a given path
     *
     * @param path
     * @return List of the entries found in the path.
     */
    public static List<File> findFECDirectories(String path) {
	List<File> fileList = new ArrayList<File>();
	File directory = new File(path);
	File[] files = directory.listFiles();
	// listFiles returns null when the path is not a readable directory, which yields an empty
	// list. Otherwise the list is a fixed-size view of the array.
	if (files != null) {
	    fileList = Arrays.asList(files);
	}
	return fileList;
    }

    /**
     * Find instance files in the given FEC directory.
     *
     * @param fec
     *            - The FEC to search the instances
     * @return List of instances in the given FEC.
     */
    public static List<File> findInstanceFiles(File fec) {
	List<File> fileList = new ArrayList<File>();

	// only search for file with DeviceData prefix
	File[] files = fec.listFiles(new FilenameFilter() {

	    @Override
	    public boolean accept(File dir, String name) {
		// Both the DeviceData prefix and the .instance suffix are required.
		if (name.startsWith("DeviceData") && name.endsWith(".instance")) {
		    return true;
		}
		return false;
	    }
	});

	if (files != null) {
	    fileList = Arrays.asList(files);
	}

	return fileList;
    }

    /**
     * This method refreshes the workspace for the given directory
     *
     * @param directory
     */
    public static void refreshDirectory(File directory) {
	if (directory == null) {
	    return;
	}
	// The File is resolved to a workspace container (project or folder) and refreshed with infinite
	// depth. It is null for locations outside the workspace, which have nothing to refresh.
	IResource directoryHandle = ResourcesPlugin.getWorkspace().getRoot()
		.getContainerForLocation(Path.fromOSString(directory.getAbsolutePath()));
	if (directoryHandle == null) {
	    return;
	}
	try {
	    directoryHandle.refreshLocal(IResource.DEPTH_INFINITE,
		    new NullProgressMonitor());
	} catch (CoreException e) {
	    LOGGER.error(e.getMessage());
	}
    }

    /**
     * Creates an instance of 'Version' representing the version number of the
     * plug-in as found in the headers of the bundle.
     *
     * @return An instance of 'Version' representing the version number of the
     *         plug-in as found in the headers of the bundle.
     */
    public static Version getPluginVersion() {
	final String version = getPluginFullVersion();

	try {
	    // Splits on literal dots, e.g. "3.1.0" gives three parts and "3.1.0.qualifier" gives four.
	    // Any part that is not a number makes Integer.valueOf throw, which the catch below turns
	    // into a logged error and a null result.
	    String[] parts = version.split("\\.");

	    // Three or four parts build the same Version from the first three numbers. Any other
	    // count, such as "3.1", logs an error and returns null.
	    if (parts.length == 3) {
		/* major + minor + fix */
		return new Version(Integer.valueOf(parts[0]), Integer
			.valueOf(parts[1]), Integer.valueOf(parts[2]));
	    } else if (parts.length == 4) {
		/* drop the qualifier */
		return new Version(Integer.valueOf(parts[0]), Integer
			.valueOf(parts[1]), Integer.valueOf(parts[2]));
	    } else {
		LOGGER.error("Error creating version from string "
			+ version);
		return null;
	    }
	} catch (Exception e) {
	    /* Invalid format, something's wrong */
	    LOGGER.error("Error creating version from string " + version, e);
	    return null;
	}
    }

    /**
     * @return the Bundle-Version header of the plug-in bundle
     */
    public static String getPluginFullVersion() {
	// Throws if the bundle is not present, since getBundle then returns null.
	return (String) Platform.getBundle("fesa.plugin.ui").getHeaders()
		.get("Bundle-Version");
    }

    /**
     * Get the FesaEntity from a project
     */
    public static FesaEntity getFesaEntityFromProjectName(String title) {
	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	IProject project = workspaceRoot.getProject(title);

	if (project == null) {
	    return null;
	}

	return getFesaEntityFromProject(project);
    }

    /**
     * Get the FesaEntity from a project
     */
    public static FesaEntity getFesaEntityFromProject(IProject project) {
	try {

	    String fileName;

	    // Class projects map to <name>.design and deploy projects to <name>.deploy, both under
	    // src. Any other nature returns null.
	    if (project.hasNature(ClassProjectNature.NATURE_ID)) {
		fileName = project.getName() + ".design";
	    } else if (project.hasNature(DeployUnitProjectNature.NATURE_ID)) {
		fileName = project.getName() + ".deploy";
	    } else {
		// probably instance project..no FESA entity
		return null;
	    }

	    IFolder folder = project.getFolder("src");
	    IFile file = folder.getFile(fileName);

	    return toFesaEntity(file);

	} catch (CoreException e) {
	    LOGGER.error("Error retrieving FesaEntity from project: "
		    + project.getName(), e);
	    return null;
	}
    }

    /**
     * Get the FesaDocument from a project
     */
    public static FesaDocument getFesaDocumentFromProject(IProject project) {
	try {

	    String fileName;

	    if (project.hasNature(ClassProjectNature.NATURE_ID)) {
		fileName = project.getName() + ".design";
	    } else if (project.hasNature(DeployUnitProjectNature.NATURE_ID)) {
		fileName = project.getName() + ".deploy";
	    } else {
		// probably instance project..no FesaDocument entity
		return null;
	    }

	    IFolder folder = project.getFolder("src");
	    IFile file = folder.getFile(fileName);

	    return toFesaDocument(file);

	} catch (CoreException e) {
	    LOGGER.error("Error retrieving FesaEntity from project: "
		    + project.getName(), e);
	    return null;
	}
    }

    /**
     * Obtain a fesa entity from a file
     *
     * @param file
     * @return
     */
    public static FesaEntity toFesaEntity(IFile file) {

	FesaDocument fd = toFesaDocument(file);
	// fd is null when the file does not exist, and so is the entity
	if (fd == null) {
	    return null;
	}

	try {
	    return fd.read();
	} catch (FesaException e) {
	    LOGGER.error("Error retrieving FesaEntity from file: "
		    + file.getName(), e);
	    return null;
	}
    }

    /**
     * Obtain fesa entities from a list of files
     *
     * @param fesaFiles
     * @return
     */
    public static List<FesaEntity> toFesaEntities(List<IFile> fesaFiles) {

	List<FesaEntity> fesaEntities = new ArrayList<FesaEntity>();

	for (IFile fesaFile : fesaFiles) {
	    // Files that fail to read contribute null entries, which keeps the result aligned with the
	    // input list.
	    fesaEntities.add(PluginUtils.toFesaEntity(fesaFile));
	}

	return fesaEntities;
    }

    /**
     * Does the list of fesa documents contain DEV versions?
     *
     * @param fesaFiles
     * @return
     */
    public static boolean containsDEVversion(List<IFile> fesaFiles) {
	Version version;
	for (IFile fesaFile : fesaFiles) {
	    FesaDocument fesaDocument = PluginUtils.toFesaDocument(fesaFile);
	    try {
		FesaEntity entity = fesaDocument.read();
		version = entity.getFesaVersion();
		// Returns at the first DEV version; files that fail to read are logged and skipped, and
		// an empty list, all failures or no DEV version give false.
		if (version.isDev()) {
		    return true;
		}
	    } catch (Exception e) {
		LOGGER.error(e.getMessage());
	    }
	}

	return false;
    }

    /**
     * Open URL in the Eclipse web browser view, reusing an already open view
     * if there is one
     *
     * @param url
     * @param title
     */
    public static void openUrl(String url, String title) {

	IWorkbenchPage activePage = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow().getActivePage();

	// first try to find an already existing instance
	WebBrowserView webBrowser = (WebBrowserView) activePage
		.findView("org.eclipse.ui.browser.view");

	if (webBrowser != null) {
	    if (title != null && !title.isEmpty()) {
		webBrowser.setBrowserViewName(title);
	    }
	    webBrowser.setURL(url);
	    activePage.bringToTop(webBrowser);
	} else {
	    try {
		webBrowser = (WebBrowserView) activePage
			.showView("org.eclipse.ui.browser.view");

		if (webBrowser != null) {
		    if (title != null && !title.isEmpty()) {
			webBrowser.setBrowserViewName(title);
		    }
		    webBrowser.setURL(url);
		    activePage.bringToTop(webBrowser);
		}
	    } catch (PartInitException e) {
		LOGGER.error(e.getMessage());
	    }
	}
    }

    /**
     * Get the deploy unit for a given instance document
     *
     * @param fesaDocument
     *            the instance document
     * @return the deploy unit
     */
    public static FesaDocument getDeployUnitForInstance(
	    FesaDocument fesaDocument) {

	FesaDocument du = null;
	FesaEntity entity = null;

	try {

	    String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();
	    entity = fesaDocument.read();

	    if (entity instanceof InstantiationClass) {
		InstantiationClass instance = (InstantiationClass) entity;

		// Instance subset documents sit three directory levels below the folder whose src holds
		// the deploy unit, so the path climbs three parents. Otherwise the document's own project
		// path is used.
		if (fesaDocument.getName().endsWith(".instancesubset")) {
		    // get the correct DU path
		    File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
		    //the ../../../ points to the FESA workspace
		    DUProjectPath = f.getParentFile().getParentFile()
			    .getParentFile().getAbsolutePath();
		}

		// e.g. root /w/P and deploy unit name "du" give /w/P/src/du.deploy. The document is only
		// constructed here; whether the file exists is not checked.
		String duPath = DUProjectPath + File.separator + "src"
			+ File.separator + instance.getDeployUnitName()
			+ ".deploy";
		du = new FesaDocument(duPath);
	    } else {
		LOGGER.error("{} is not an instance document.",
			fesaDocument.getName());
	    }

	} catch (FesaException e) {
	    LOGGER.error(e.getMessage());
	}

	// Null when the document is not an instantiation class or reading it throws a FesaException.
	return du;
    }

    /**
     * This method finds an unused port for a given host.
     *
     * @param hostName
     *            The name of the host
     * @return A free port number or null if none was found within 100 tries
     */
    public static Integer getUnusedPort(String hostName) {

	// 100 tries to find a port within the given range
	int tries = 100;

	Integer port = null;
	boolean free;

	do {

	    // get a random port
	    int rnd = new Random().nextInt(20000) + 10000;

	    // A successful connect means something listens there, so the port counts as taken. Any
	    // failure, including an unknown host or a refused connection, counts as free and ends the
	    // loop.
	    try {
		// try to open a socket
		Socket s = new Socket(hostName, rnd);
		s.close();
		// if connection is possible, the port was not free
		free = false;
	    } catch (Exception e) {
		// the port was not in use
		free = true;
		port = rnd;
	    }

	    tries--;

	} while (!free && (tries != 0));

	return port;
    }

    /**
     * Correct the path on the cd command for Linux/Unix: paths under /local/
     * or /opt/ are replaced with /nfs/&lt;hostname&gt;&lt;path&gt;
     *
     * @param path
     * @return the corrected path
     */
    public static String correctCdPath(String path) {

	String correctPath = path;

	// Only paths starting with /local/ or /opt/ are rewritten, e.g. "/opt/x" on host h becomes
	// "/nfs/h/opt/x". File.separator is used, so the result only has that form on Unix-like
	// systems. If the hostname cannot be resolved, the path is returned unchanged.
	if (path.startsWith("/local/") || path.startsWith("/opt/")) {

	    try {
		String hostname = InetAddress.getLocalHost().getHostName();
		correctPath = File.separator + "nfs" + File.separator
			+ hostname + path;
	    } catch (UnknownHostException e) {
		LOGGER.error("Error trying to determine hostname");
	    }

	}

	return correctPath;
    }

    /**
     * Create an error message dialog.
     *
     * @param title
     *            the dialog title.
     * @param text
     *            the dialog text (message).
     */
    public static void createErrDialog(final String title, final String text) {

	// syncExec blocks the caller until the dialog is closed on the UI thread.
	Display.getDefault().syncExec(new Runnable() {
	    @Override
	    public void run() {
		MessageBox dialog = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		dialog.setText(title);
		dialog.setMessage(text);
		dialog.open();
	    }
	});
    }
    
    
    /**
     * Print to the FESA console.
     *
     * @param line
     *            the text to be printed.
     */
    public static void printlnToFesaConsole(String line) {

	IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager()
		.getConsoles();
	MessageConsole console = null;

	for (IConsole iConsole : consoles) {
	    // Only a console named exactly "FESA Console" is written to; without one the line is
	    // dropped. A new stream is opened and closed for each line.
	    if (iConsole.getName().equals("FESA Console")) {
		console = (MessageConsole) iConsole;
		break;
	    }
	}

	if (console != null) {
	    try {
		IOConsoleOutputStream os = console.newOutputStream();
		os.write(line + "\n");
		os.close();

	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }
    
    /**
     * Clear the Eclipse problem view (i.e. workspace problem markers).
     *
     */
    public static void clearEclipseProblemsView() {

	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	try {
	    // This removes every problem marker in the whole workspace, including subtypes and those
	    // from other builders.
	    workspaceRoot.deleteMarkers(IMarker.PROBLEM, true,
		    IResource.DEPTH_INFINITE);
	    LOGGER.info("All problem markers removed from workspace. To adjust this feature see FESA preferences.");

	} catch (CoreException e) {
	    LOGGER.error("Could not delete problem markers in workspace.");
	}
    }

    /**
     * Print validation results from the FESA design to the console.
     *
     * @param issues
     *            the validation results.
     */ 
    public static void printValidationResultsToConsole(List<FesaDocumentError> issues) {
	if (issues.isEmpty()){
	    return;
	}
	
	// Each issue is logged at info level whatever its own severity; an empty list logs nothing.
	for (FesaDocumentError issue: issues) {
	    LOGGER.info(issue.level + ": " + issue.message);
	}
    }

    /**
     * Check if the running operating system is Windows. If so, popup an error messagebox.
     *
     * @param className: the name of the caller class, used a title for the message dialog.
     * @param shell: the shell used for the popup message dialog.
     * @param popUp: 'true' if a popup message dialog should be displayed; 'false' otherwise.
     */
    public static void checkWindowsOS(String className, Shell shell, boolean popUp) {
	if (System.getProperty("os.name").startsWith("Windows")) {
	    if (popUp) {
		Status status = new Status(Status.ERROR, "fesa.plugin.ui",
			Messages.get(Message.WINDOWS_OS_ERROR));
		ErrorDialog.openError(shell, className, null, status);
		// The exception is thrown after the dialog returns to abort the caller. Without popUp,
		// only a log line is written and the caller continues.
		throw new UnsupportedOperationException();

	    } else {
		LOGGER.error(className +": "+ Messages.get(Message.WINDOWS_OS_ERROR));

	    }
	}
    }

    /**
     * Re-layout the given control within its shell.
     *
     * @param control
     */
    public static void refreshControls(Control control) {
	// SWT.DEFER postpones the layout until a later pass.
	control.getShell().layout(new Control[] { control }, SWT.DEFER);
    }

    /**
     * Updates every open FesaEditor for the selected release environment. It writes the
     * environment name to the status line, then colours the tab siblings of the editor's tree
     * viewer or resets them to the default widget background when highlighting is off.
     */
    public static void adaptGUISettingsPerEnvironment(
	    final ReleaseEnvironment selectedEnvironment) {

	IEditorReference[] refs = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow().getActivePage()
		.getEditorReferences();

	if (refs != null) {

	    for (IEditorReference e : refs) {

		if (e.getEditor(true) instanceof FesaEditor) {

		    // fetch the tab folders composite of the current
		    // design/instance and deploy editor
		    FesaEditor editor = (FesaEditor) e.getEditor(true);

		    final Composite composite = editor.getTableTreeViewer()
			    .getControl().getParent();

		    editor.getEditorSite().getActionBars()
			    .getStatusLineManager()
			    .setMessage(selectedEnvironment.getName());

		    final IPreferenceStore prefs = Activator.getDefault()
			    .getPreferenceStore();
		    boolean highlight = prefs
			    .getBoolean(LabConstants.PREF_HIGHLIGHT_SELECTED_ENVIRONMENT);

		    if (highlight) {

			if (composite != null) {

			    Composite parent = composite.getParent();
			    LOGGER.trace("Release environment: "
				    + selectedEnvironment.getName());

			    if (parent != null) {

				Control[] tabs = parent.getTabList();

				for (Control tab : tabs) {

				    // Unknown environment names leave the tab colours unchanged. A new Color is
				    // created on every call and tab.
				    switch (selectedEnvironment.getName()) {
				    case "Development":
					tab.setBackground(new Color(Display
						.getCurrent(),
						ENV_DEVELOPMENT_COLOR));
					break;
				    case "inUse":
					tab.setBackground(new Color(Display
						.getCurrent(),
						ENV_INUSE_COLOR));
					break;
				    case "Integration":
					tab.setBackground(new Color(Display
						.getCurrent(),
						ENV_INTEGRATION_COLOR));
					break;
				    case "Production":
					tab.setBackground(new Color(Display
						.getCurrent(),
						ENV_PRODUCTION_COLOR));
					break;
				    }
				}
			    }
			}

		    } else {

			// reset the color to the default
			if (composite != null) {

			    Composite parent = composite.getParent();

			    LOGGER.trace("Release environment: "
				    + selectedEnvironment.getName());

			    if (parent != null) {

				Control[] tabs = parent.getTabList();

				for (Control tab : tabs) {
				    tab.setBackground(Display.getDefault()
					    .getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			    }
			}
		    }

		    // Runs once per FesaEditor found, not once per call.
		    EnvironmentSelectionToolbarContribution
			    .updateEnvironmentSelectionCombo();
		}
	    }
	}
    }
    
    /**
     * Open the dialog to share a project via Git. Both single and multi-project wizards are considered.
     * @param projects
     */
    public static void openGitShareProjectWizard(IProject[] projects) {
	try {
	    SharingWizard sw = new SharingWizard();
	    IProject project = null;

	    // multiple projects selected
	    if (projects.length > 1 && projects[1] != null) {
		for (IProject p : projects) {
		    LOGGER.info("Open Team > Share project wizard for project {}.", p.getName());
		}
		sw.init(PlatformUI.getWorkbench(), projects);

	    } else {
		// single project
		project = projects[0];
		LOGGER.info("Open Team > Share project wizard for project {}.", project.getName());
		sw.init(PlatformUI.getWorkbench(), project);
	    }

	    Display display = Display.getDefault();
	    WizardDialog wd = new WizardDialog(display.getActiveShell(), sw);
	    wd.open();

	} catch (Exception e) {
	    LOGGER.error(e.getMessage());
	}
    }
}
