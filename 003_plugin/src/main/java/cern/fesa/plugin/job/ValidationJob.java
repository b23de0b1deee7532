package cern.fesa.plugin.job;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates framework documents and puts the results on their files as problem markers. It is the base of
 * the jobs that work on valid documents only (export, release, synchronization, explorer): they validate
 * each file with {@link #isValid}, record what failed in {@link #failures} and end with
 * {@link #computeReturnStatus()}.
 */
public class ValidationJob extends WorkspaceJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationJob.class);

	/** The source id of the problem markers this job puts on files; only these are replaced. */
	public static final String MARKER_SOURCE = "fesa.plugin.ui";

	/** One rule shared by the jobs that must run one after the other. */
	private static final ISchedulingRule FESA_PROJECT_RULE = new ISchedulingRule() {
		@Override
		public boolean contains(ISchedulingRule rule) {
			// This rule conflicts only with itself. Jobs holding it run one at a time, yet
			// alongside jobs holding any other rule.
			return rule == this;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}
	};

	/** The files the job works on. */
	protected List<IFile> fesaFiles;

	/** The files the job failed on, with the reason. */
	protected Map<IFile, Exception> failures = new LinkedHashMap<>();

	/** Whether this job has already emptied the problems view, which it does once. */
	private boolean problemsViewCleared;

	/**
	 * Creates a job validating the given files.
	 */
	public ValidationJob(List<IFile> fesaFiles) {
		this(Messages.get(Message.VALIDATION_PROCESS), fesaFiles);
	}

	/**
	 * Creates a job with the given name working on the given files, under the rule of
	 * {@link #createJobRule()}.
	 */
	public ValidationJob(String jobName, List<IFile> fesaFiles) {
		super(jobName);
		this.fesaFiles = fesaFiles;
		// This runs during construction, so a subclass's createJobRule runs before that subclass's
		// own fields are set. It may rely only on fesaFiles, which is set just above.
		setRule(createJobRule());
	}

	/**
	 * Validates each file; a file whose validation fails (not one found invalid) is a failure of the job.
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// One unit of work per file.
		SubMonitor progress = SubMonitor.convert(monitor, getName(), fesaFiles.size());
		for (IFile f : fesaFiles) {
			try {
				// The result is ignored here: an invalid document shows as markers and is not a
				// failure. Only an exception counts.
				isValid(f, new FesaDocument(f.getLocation().toFile()), progress.split(1));
			} catch (Exception e) {
				LOGGER.error("Could not validate {}: {}", f.getName(), e.getMessage());
				failures.put(f, e);
			}
		}
		return computeReturnStatus();
	}

	/**
	 * Validates the document of the file, replaces the file's problem markers by the results and tells
	 * whether the document is free of errors. The settings of {@link LabParameters} decide whether the
	 * problems view is emptied first and whether the results also go to the console.
	 */
	protected boolean isValid(IFile file, FesaDocument document, IProgressMonitor monitor) throws CoreException {
		monitor.subTask(getName() + " " + file.getName());
		// The problems view is emptied at most once per job, before the first file.
		if (LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS && !problemsViewCleared) {
			PluginUtils.clearEclipseProblemsView();
			problemsViewCleared = true;
		}
		// Validation runs before the old markers are removed, so if it throws, the file keeps its
		// previous markers.
		List<FesaDocumentError> errors = new Validator().validate(document, false);
		// Only markers on the file itself (depth zero, no subtypes) carrying this job's source id
		// are removed. Problems set by others stay.
		for (IMarker marker : file.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO)) {
			if (MARKER_SOURCE.equals(marker.getAttribute(IMarker.SOURCE_ID, null))) {
				marker.delete();
			}
		}
		for (FesaDocumentError error : errors) {
			file.createMarker(IMarker.PROBLEM, markerAttributes(error));
		}
		if (LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE) {
			PluginUtils.printValidationResultsToConsole(errors);
		}
		return !Validator.containsError(errors);
	}

	/**
	 * The attributes of the problem marker of a validation result: severity, message, line (when known)
	 * and, as location, the XPath of the node concerned (when known).
	 */
	static Map<String, Object> markerAttributes(FesaDocumentError error) {
		Map<String, Object> attributes = new HashMap<>();
		attributes.put(IMarker.SOURCE_ID, MARKER_SOURCE);
		// Every level other than ERROR becomes a warning.
		attributes.put(IMarker.SEVERITY, error.level == FesaDocumentError.ErrorLevel.ERROR ? IMarker.SEVERITY_ERROR
				: IMarker.SEVERITY_WARNING);
		attributes.put(IMarker.MESSAGE, error.message);
		// A line of 0 or below means unknown, and the marker then gets no line.
		if (error.line > 0) {
			attributes.put(IMarker.LINE_NUMBER, error.line);
		}
		if (error.xpath != null) {
			attributes.put(IMarker.LOCATION, error.xpath);
		}
		return attributes;
	}

	/**
	 * The failure recorded for a file whose document is not valid.
	 */
	protected Exception invalidDocumentException(IFile file) {
		return new FesaException("The document " + file.getFullPath() + " is not valid, see its problem markers");
	}

	/**
	 * Returns {@link Status#OK_STATUS} itself when nothing failed, else an error status with one child per
	 * failed file.
	 */
	protected IStatus computeReturnStatus() {
		// The shared OK_STATUS instance itself is returned, so callers can compare with ==.
		if (failures.isEmpty()) {
			return Status.OK_STATUS;
		}
		MultiStatus status = new MultiStatus(MARKER_SOURCE, IStatus.ERROR, getName() + ": " + failures.size()
				+ " document(s) failed", null);
		failures.forEach((f, e) -> status.add(new Status(IStatus.ERROR, MARKER_SOURCE, f.getFullPath() + ": "
				+ e.getMessage(), e)));
		return status;
	}

	/**
	 * The scheduling rule of the job, set when it is created: the files it works on, so two jobs never
	 * mark the same file at once.
	 */
	protected ISchedulingRule createJobRule() {
		return MultiRule.combine(fesaFiles.toArray(new ISchedulingRule[0]));
	}

	/**
	 * A rule shared by all jobs that return it, so they run one after the other.
	 */
	protected ISchedulingRule fesaProjectRule() {
		return FESA_PROJECT_RULE;
	}

	/**
	 * The rule of the whole workspace.
	 */
	protected ISchedulingRule workspaceRule() {
		// The root rule conflicts with the rule of every resource, so a job holding it runs alone
		// among resource jobs.
		return ResourcesPlugin.getWorkspace().getRoot();
	}
}
