/*
 * Checks whether a set of FESA files in the workspace can be released and shows the outcome on a
 * wizard page. Each time the page is shown, unless marked as seen before, runPreCheck rebuilds it:
 * a background runnable runs the release checker, the repository ignore setup, the lab-warning
 * lookup and an optional synchronization, all appending to the shared problems list. Back on the
 * UI thread, addMessages groups those problems by level into an expand bar. When files are
 * reported uncommitted, they are staged and a commit box appears; committing the recorded project
 * paths reruns the whole check.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.release.DefaultReleaseProblem;
import cern.fesa.control.release.LabWarning;
import cern.fesa.control.release.ReleaseChecker;
import cern.fesa.control.release.ReleaseProblem;
import cern.fesa.control.release.UncommittedFiles;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.extensions.RepositoryCheckPageExtension;
import cern.fesa.plugin.handler.ShareIntoRepositoryHandler;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener: handleEvent serves both the commit button's Selection events and the
 * release message's Modify events, told apart by the source widget.
 */
public class ReleasePreCheckPage extends WizardPage implements Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleasePreCheckPage.class);

    /**
     * Looked up once when the class loads, like the checker and the extension below, so every page
     * instance shares the same services.
     */
    private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    private static final ReleaseChecker RELEASE_CHECKER = ServiceLocator.getService(ReleaseChecker.class);

    /**
     * Set in createControl; runPreCheck and addMessages add their widgets to it, so it must be
     * non-null before the first check runs.
     */
    private Composite composite = null;

    /**
     * Files under check; each entry's project and location drive the ignore setup, the lab
     * warnings and the synchronization.
     */
    private final List<IFile> fesaFiles;

    /**
     * Recreated on every run of the pre-check; disposing it also disposes the status images
     * through the listener added in addMessages.
     */
    private ExpandBar projectDetails;

    private Button commit;

    private Text releaseMessage;

    private Group commitGroup;

    /**
     * When true, the pre-check synchronizes the projects and passes the job's success on to the
     * second release check.
     */
    private boolean synchronize;

    /**
     * While true, showing the page again does not rerun the pre-check; only the setter changes it.
     */
    private boolean seenBefore = false;

    /**
     * Passed unchanged to both release checks; the setter stores the given list itself.
     */
    private List<String> selectedCpus = new ArrayList<>();

    private List<String> infoMessages = new ArrayList<>();

    private List<String> warningMessages = new ArrayList<>();

    private List<String> errorMessages = new ArrayList<>();

    /**
     * Project paths of documents reported with uncommitted files; emptied at the start of each
     * run, filled by addMessages and committed one by one by commitFiles.
     */
    private List<String> uncommittedProjectPaths = new ArrayList<>();

    /**
     * Starts as the generated release text and follows every edit of the release message field;
     * commitFiles uses it as the commit text.
     */
    private String releaseCommitMessage;

    private static final RepositoryCheckPageExtension EXTENSION = ServiceLocator.getService(RepositoryCheckPageExtension.class);

    /** List of sorted documents */
    private List<FesaDocument> sortedDocuments = new ArrayList<>();

    /** List of problems */
    private List<ReleaseProblem> problems = new ArrayList<>();

    /**
     * Repository root passed to every add and commit call.
     */
    private final File projectRoot;

    /**
     * Constructs a new instance for given fesaFiles
     * 
     * @param projectRoot
     *            The root used for repository operations
     * @param fesaFiles
     *            The list of FESA files saved in the workspace
     */
    public ReleasePreCheckPage(File projectRoot, List<IFile> fesaFiles) {
        super(Messages.get(Message.REPOSITORY_VERIFICATIONS_TITLE));
        setTitle(Messages.get(Message.REPOSITORY_VERIFICATIONS_TITLE));
        setDescription(Messages.get(Message.REPOSITORY_VERIFICATIONS_DESCRIPTION));
        this.fesaFiles = fesaFiles;
        this.projectRoot = projectRoot;
        // The page starts incomplete; only a finished pre-check can mark it complete.
        setPageComplete(false);
    }

    /**
     * Builds the result display from problems, so it must run on the UI thread after the checks
     * have filled the list. With no problems it shows one expanded Ready section and returns, so
     * no commit controls appear. Otherwise it sorts each message into error, warning or
     * information text and, as a side effect, stages the files of every UncommittedFiles problem
     * and collects its project path.
     */
    private void addMessages() {
        Image[] images = { UIPreferences.ERROR.createImage(), UIPreferences.WARNING.createImage(), UIPreferences.INFO.createImage(),
                UIPreferences.VALID_DOC.createImage() };
        // The images live as long as the expand bar showing them, which each run disposes.
        projectDetails.addListener(SWT.Dispose, e -> Arrays.stream(images).forEach(Image::dispose));
        // Headers pair by index with the images above: 0 error, 1 warning, 2 information, 3 ready.
        String[] headers = { "Error", "Warning", "Information", "Ready" };

        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        StringBuilder info = new StringBuilder();
        // Starts with a fixed heading line; one line per uncommitted project is appended below it.
        StringBuilder releaseText = new StringBuilder(Messages.get(Message.PREPARE_COMMIT_FOR_RELEASE) + "\n");
        boolean commitFlag = false;
        if (problems.isEmpty()) {
            // All entities are valid
            Image image = images[3];
            String header = headers[3];
            Label l = new Label(projectDetails, SWT.LEFT | SWT.WRAP);
            String message = "Release can proceed:\n";
            message += "* All entities are valid\n";
            message += "* Release pre-check successful\n";
            message += "* Dependencies are available\n";
            message += "* Files are committed on repository\n";
            l.setText(message);
            ExpandItem item = new ExpandItem(projectDetails, SWT.MULTI);
            item.setText(header);
            item.setImage(image);
            item.setHeight(l.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setControl(l);
            item.setExpanded(true);
            return;
        }
        for (ReleaseProblem problem : problems) {
            FesaDocument document = problem.getDocument();
            // The conditional covers the whole concatenation, so a problem without a document gets
            // no prefix, while one on document A gets A, a colon and a line break.
            String documentName = document == null ? "" : document.getName() + ":\n";
            String version = "";
            // Each message is followed by a blank line; for example an error m on document A adds
            // A, a colon, a line break, m and two line breaks to the error text. A level other
            // than these three shows in no section.
            if (problem.getLevel().equals(ReleaseProblem.Level.ERROR)) {
                errors.append(documentName + problem.getMessage() + "\n\n");
            } else if (problem.getLevel().equals(ReleaseProblem.Level.WARNING)) {
                warnings.append(documentName + problem.getMessage() + "\n\n");
            } else if (problem.getLevel().equals(ReleaseProblem.Level.INFO)) {
                info.append(documentName + problem.getMessage() + "\n\n");
            }
            try {
                if (document != null) {
                    // The version is read for every problem with a document, but only
                    // uncommitted-files problems use it; if the read throws, the staging below is
                    // skipped for that problem.
                    version = document.read().getVersion().toString();
                    if (problem instanceof UncommittedFiles) {
                        commitFlag = true;    
                        // The staging result is ignored; a failure is only logged inside
                        // addFilesToCommit.
                        addFilesToCommit(((UncommittedFiles) problem).getAbsoluteFilePaths());
                        uncommittedProjectPaths.add(((UncommittedFiles) problem).getDocument().getProjectPath().getPath());
                        // Removes the colon suffix again to get the bare document name for the
                        // project-and-version line.
                        releaseText.append(Messages.get(Message.PROJECT_WITH_VERSION_FOR_RELEASE, documentName.replace(":\n", ""), version) + "\n");
                    } 
                }
            } catch (FesaException e) {
                // The message was already added to its section above, so only the staging for this
                // problem is lost.
                LOGGER.error("Could not read the document version of " + documentName, e);
            }
        }
        
        // Sections appear only when non-empty, in the order errors, warnings, information, each
        // expanded.
        if (!errors.toString().isEmpty()) {
            Image image = images[0];
            String header = headers[0];
            Label l = new Label(projectDetails, SWT.LEFT | SWT.WRAP);
            l.setText(errors.toString() + "\n");
            ExpandItem item = new ExpandItem(projectDetails, SWT.MULTI);
            item.setText(header);
            item.setImage(image);
            // The item height is the label's preferred height, so the item is as tall as the whole
            // message text.
            item.setHeight(l.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setControl(l);
            item.setExpanded(true);
        }
        if (!warnings.toString().isEmpty()) {
            Image image = images[1];
            String header = headers[1];
            Label l = new Label(projectDetails, SWT.LEFT | SWT.WRAP);
            l.setText(warnings.toString() + "\n");
            ExpandItem item = new ExpandItem(projectDetails, SWT.MULTI);
            item.setText(header);
            item.setImage(image);
            item.setHeight(l.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setControl(l);
            item.setExpanded(true);
        }
        if (!info.toString().isEmpty()) {
            Image image = images[2];
            String header = headers[2];
            Label l = new Label(projectDetails, SWT.LEFT | SWT.WRAP);
            l.setText(info.toString() + "\n");
            ExpandItem item = new ExpandItem(projectDetails, SWT.MULTI);
            item.setText(header);
            item.setImage(image);
            item.setHeight(l.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setControl(l);
            item.setExpanded(true);
        }
        // The commit group goes straight into the page composite below the expand bar;
        // clearPreviousStatus disposes it before the next run.
        if (commitFlag) {
            commitGroup = new Group(composite, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            commitGroup.setLayout(layout);
            GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
            commitGroup.setLayoutData(dataLayout);
            // Editable field shaded like the page; its Modify events copy edits into
            // releaseCommitMessage through handleEvent.
            releaseMessage = new Text(commitGroup, SWT.LEFT | SWT.WRAP);
            releaseMessage.setBackground(composite.getBackground());
            GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            releaseMessage.setLayoutData(gridData);
            LOGGER.info(releaseText.toString());
            releaseMessage.setText(releaseText.toString());
            releaseCommitMessage = releaseText.toString();
            releaseMessage.addListener(SWT.Modify, this);
            // A click reaches commitFiles through handleEvent, and a fresh pre-check follows when
            // that returns true.
            commit = new Button(commitGroup, SWT.PUSH);
            commit.setText("Commit files into repository");
            commit.setEnabled(true);
            gridData = new GridData(SWT.TRAIL, SWT.CENTER|SWT.END, true, false);
            commit.setLayoutData(gridData);
            commit.addListener(SWT.Selection, this);
        }
    }

    /**
     * Makes sure each file's project has its repository ignore setup, configuring it and
     * refreshing the project when it is missing. A failed refresh only adds a warning and the loop
     * goes on; a FesaException from the check or setup adds an error and returns false at once,
     * leaving later files unchecked. Returns true otherwise, including for an empty file list.
     */
    private boolean checkLocalFilesIgnored() {
        for (IFile f : fesaFiles) {
            IProject project = f.getProject();
            File projectFileLocation = project.getLocation().toFile();
            try {
                if (!REPOSITORY_MANAGER.isIgnoreConfigured(projectFileLocation)) {
                    REPOSITORY_MANAGER.configureIgnore(projectFileLocation);
                    try {
                        ShareIntoRepositoryHandler.refreshProject(project);
                    } catch (CoreException ex) {
                        LOGGER.warn("Error refreshing project", ex);
                        problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.WARNING, new FesaDocument(f.getLocation().toFile()),
                                "Error refreshing project" + ex.getMessage(), null));
                    }
                }
            } catch (FesaException ex) {
                LOGGER.error("Exception checking project local files ignored", ex);
                problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, new FesaDocument(f.getLocation().toFile()),
                        "Exception checking project local files ignored " + ex.getMessage(), null));
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the extension, file by file, for lab warnings and turns a non-empty answer into one
     * LabWarning problem. A FesaException for one file records an error for it and the loop moves
     * on to the next file.
     */
    public void checkForLabWarnings() {
        for (IFile f : fesaFiles) {
            FesaDocument fesaDocument = new FesaDocument(f.getLocation().toFile());
            try {
                String[] labWarnings = EXTENSION.getLabWarnings(fesaDocument);
                if (labWarnings.length > 0) {
                    StringBuilder message = new StringBuilder();
                    message.append(Messages.getError(ErrorMessage.CLASS_VERSION_EXISTS) + ":\n");
                    for (String labWarning : labWarnings) {
                        // Each warning is only prefixed with a tab; nothing separates consecutive
                        // warnings, so any line break must come from the warning text itself.
                        message.append("\t" + labWarning);
                    }
                    problems.add(new LabWarning(fesaDocument, message.toString()));
                }
            } catch (FesaException ex) {
                LOGGER.error("Exception checking lab warnings for projects ", ex);
                problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, new FesaDocument(f.getLocation().toFile()),
                        "Exception checking lab warnings for projects " + ex.getMessage(), null));
            }

        }
    }

    /**
     * Runs the synchronization job on the calling thread with the given monitor rather than
     * scheduling it, and returns whether its status is OK. A CoreException becomes an error
     * problem with no document, which addMessages shows without a name prefix, and yields false.
     */
    public static boolean synchronizeProjects(IProgressMonitor monitor, List<IFile> fesaFiles, List<ReleaseProblem> problems) {
        SynchronizationJob synchronizationJob = new SynchronizationJob("Synchronizing FesaDocuments", fesaFiles);
        try {
            IStatus status = synchronizationJob.runInWorkspace(monitor);
            return status.isOK();
        } catch (CoreException e) {
            LOGGER.error("Exception in synchronizing projects", e);
            problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null, "Exception in synchronizing projects " + e.getMessage(), null));
            return false;
        }
    }

    /**
     * Resets state before a rerun; problems itself is cleared later, inside the background
     * runnable. Disposing the expand bar also disposes its items and images, and disposing the
     * group disposes its children.
     */
    private void clearPreviousStatus() {
        warningMessages.clear();
        errorMessages.clear();
        infoMessages.clear();
        uncommittedProjectPaths.clear();
        if (projectDetails != null) {
            projectDetails.dispose();
        }
        if (commit != null) {
            commit.dispose();
        }
        if (releaseMessage != null) {
            releaseMessage.dispose();
        }
        if (commitGroup != null) {
            commitGroup.dispose();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only becoming visible triggers the check; hiding the page does nothing.
        if (visible) // if we became visible
            if (!seenBefore) {
                // Runs on every showing of the page until seenBefore is set to true through the
                // setter.
                runPreCheck();
            }
    }

    public void setSeenBefore(boolean seenBefore) {
        this.seenBefore = seenBefore;
    }

    /**
     * Runs the precheck and updates the GUI according to the information found.
     */
    public void runPreCheck() {
        try {
            // Old widgets go first, and the new expand bar is created here on the UI thread,
            // because the background runnable touches widgets only through syncExec.
            clearPreviousStatus();
            projectDetails = new ExpandBar(composite, SWT.V_SCROLL | SWT.BORDER);
            projectDetails.setLayoutData(new GridData(GridData.FILL_BOTH));
            // Runs forked and not cancelable, and returns only when the runnable finishes, so
            // problems and sortedDocuments are filled when this call returns.
            getContainer().run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.get(Message.REPOSITORY_VERIFICATIONS_TITLE), fesaFiles.size() * 2);
                    List<FesaDocument> fesaDocuments = PluginUtils.toFesaDocuments(fesaFiles);
                    problems.clear();

                    boolean complete;
                    boolean ignoreFesaDocuments = false;
                    // The first check runs without ignoring documents; only its boolean result is
                    // kept, since the next line empties the list it filled.
                    complete = RELEASE_CHECKER.isReleasePossible(fesaDocuments, selectedCpus, problems, sortedDocuments, ignoreFesaDocuments);
                    problems.clear();

                    // A failed ignore setup makes the page incomplete; lab warnings are recorded
                    // but never affect completeness.
                    complete &= checkLocalFilesIgnored();
                    checkForLabWarnings();

                    // Synchronize the projects if requested
                    if (synchronize) {
                        // A successful synchronization makes the second check run with
                        // ignoreFesaDocuments true; without synchronization it stays false.
                        ignoreFesaDocuments = synchronizeProjects(monitor, fesaFiles, problems);
                    }

                    // The page completion state joins this second check to the checks above; it
                    // also records into problems and sortedDocuments.
                    complete &= RELEASE_CHECKER.isReleasePossible(fesaDocuments, selectedCpus, problems, sortedDocuments, ignoreFesaDocuments);

                    // Copied into a final local so the anonymous UI runnable can read it.
                    final boolean completeValue = complete;
                    // syncExec waits for the UI thread, so the display is built before
                    // monitor.done is called.
                    composite.getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            addMessages();
                            setPageComplete(completeValue);
                            projectDetails.layout();
                            projectDetails.getParent().layout();
                        }
                    });
                    monitor.done();
                }
            });
        } catch (InvocationTargetException | InterruptedException ex) {
            // These exceptions are only printed; the wizard buttons are refreshed in either case.
            ex.printStackTrace();
        }
        // Lets the wizard pick up the completeness set during the run.
        getWizard().getContainer().updateButtons();
    }

    @Override
    public void createControl(Composite parent) {
        // Must exist before runPreCheck, which adds the expand bar and the commit group to this
        // composite.
        composite = new Composite(parent, SWT.NONE);
        setControl(composite);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    public void setSelectedCpus(List<String> selectedCpus) {
        this.selectedCpus = selectedCpus;
    }

    /**
     * Returns the same list that each run clears and refills.
     */
    public List<ReleaseProblem> getProblems() {
        return problems;
    }

    /**
     * This page never clears this list; its content is whatever the release checker last put
     * there.
     */
    public List<FesaDocument> getSortedDocuments() {
        return sortedDocuments;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    @Override
    public void handleEvent(Event event) {
        if (event.widget == commit) {
            // A click with no recorded project paths does nothing.
            if (!uncommittedProjectPaths.isEmpty()) {
                boolean commitDone = commitFiles();
                if (commitDone) {
                    // The rerun rebuilds the page, disposing this button and collecting the
                    // uncommitted paths afresh.
                    runPreCheck();
                }
            }
        } else if (event.widget == releaseMessage) {
            // Keeps the commit text in step with the field, since commitFiles reads this field
            // rather than the widget.
            releaseCommitMessage = releaseMessage.getText();
        }
    }

    /**
     * Turns the path strings into files and stages them in the repository under projectRoot; on a
     * FesaException it logs and returns false.
     */
    private boolean addFilesToCommit(List<String> uncommittedFiles) {
        List<File> files = new ArrayList<>();
        uncommittedFiles.forEach(f -> files.add(new File(f)));
        try {
            REPOSITORY_MANAGER.add(projectRoot, files.toArray(new File[0]));
            return true;
        } catch (FesaException e) {
            LOGGER.error("Could not add files to commit.", e);
            return false;
        }
    }

    /**
     * Commits each recorded project path in order with the current commit text, one monitor step
     * per path. A FesaException ends the loop at that path and is only logged, so later paths stay
     * uncommitted and the method still returns true; only a failure of the container run itself
     * returns false.
     */
    private boolean commitFiles() {
        try {
            getContainer().run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.get(Message.COMMIT_FOR_RELEASE_DESCRIPTION), uncommittedProjectPaths.size());
                    try {
                        for (String s : uncommittedProjectPaths) {
                            File fileToCommit = new File(s);
                            monitor.setTaskName(Messages.get(Message.COMMIT_FOR_RELEASE, fileToCommit.getName()));
                            REPOSITORY_MANAGER.commit(projectRoot, fileToCommit, releaseCommitMessage, true);
                            monitor.worked(1);
                        }
                    } catch (FesaException e) {
                        LOGGER.error(Messages.getError(ErrorMessage.COMMIT_FOR_RELEASE_NOT_POSSIBLE, ""), e);
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            LOGGER.error("Could not complete the commit for release. ", e);
            return false;
        }
        return true;
    }
}
