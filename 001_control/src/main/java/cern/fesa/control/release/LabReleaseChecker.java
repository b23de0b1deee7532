package cern.fesa.control.release;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseProblem.Level;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The release pre-check of the lab, a Spring bean. Each document must be valid; the classes it
 * relates to (a class) or deploys (a deploy unit) must be released in the current environment for
 * each CPU, or be released with it; and its project must be a working copy of the repository with
 * all its files committed (unless {@link LabParameters#DONT_CHECK_REPOSITORY}). Validation warnings
 * are reported as warnings. Documents a synchronization has just validated are not validated again.
 */
public class LabReleaseChecker implements ReleaseChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseChecker.class);

	private LabReleaseManager releaseManager;

	private RepositoryManager repositoryManager;

	public void setReleaseManager(LabReleaseManager releaseManager) {
		this.releaseManager = releaseManager;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	@Override
	public boolean isReleasePossible(List<FesaDocument> documents, List<String> cpus, List<ReleaseProblem> problems,
			List<FesaDocument> sortedDocuments, boolean ignoreFesaDocuments) {
		// Problems are collected apart from the caller's list and added at the end. The verdict
		// therefore counts only this check's problems, not any the caller passed in.
		List<ReleaseProblem> found = new ArrayList<>();
		// Each project's repository is checked once, however many of its documents are in the
		// release.
		Set<File> checkedProjects = new HashSet<>();
		for (FesaDocument document : documents) {
			try {
				// ignoreFesaDocuments skips only validation; dependencies and the repository are
				// still checked.
				if (!ignoreFesaDocuments) {
					checkValidity(document, found);
				}
				checkDependencies(document, documents, cpus, found);
				// Set.add returns false for a project that has already been checked.
				if (!LabParameters.DONT_CHECK_REPOSITORY && checkedProjects.add(document.getProjectPath())) {
					checkRepository(document, found);
				}
			} catch (FesaException e) {
				// A document that cannot be checked becomes an error of its own, and the remaining
				// documents are still checked.
				found.add(new DefaultReleaseProblem(Level.ERROR, document, "Could not check the document", e));
			}
		}
		// The caller's sorted list is replaced even when the release is refused.
		sortedDocuments.clear();
		sortedDocuments.addAll(releaseManager.sortForRelease(documents));
		problems.addAll(found);
		// Warnings never refuse the release; a single ERROR does.
		boolean possible = found.stream().noneMatch(p -> p.getLevel() == Level.ERROR);
		LOGGER.info("Release pre-check of {} document(s) for CPU(s) {}: {} problem(s), release {}", documents.size(), cpus, found.size(),
				possible ? "possible" : "refused");
		return possible;
	}

	private static void checkValidity(FesaDocument document, List<ReleaseProblem> problems) {
		List<FesaDocumentError> errors = new Validator().validate(document, false);
		// At most one problem is made per level, with each message on its own indented line.
		for (FesaDocumentError.ErrorLevel level : FesaDocumentError.ErrorLevel.values()) {
			String messages = errors.stream().filter(e -> e.level == level).map(e -> "\n\t" + e.message).collect(Collectors.joining());
			if (!messages.isEmpty()) {
				// Every level other than ERROR is reported as a warning.
				boolean error = level == FesaDocumentError.ErrorLevel.ERROR;
				problems.add(new DefaultReleaseProblem(error ? Level.ERROR : Level.WARNING, document,
						(error ? "The document is not valid:" : "Validation warnings:") + messages, null));
			}
		}
	}

	/**
	 * Each class the document depends on must be selected for release too, or released for every
	 * CPU; a missing one whose project is in the workspace is named so.
	 */
	private void checkDependencies(FesaDocument document, List<FesaDocument> documents, List<String> cpus, List<ReleaseProblem> problems)
			throws FesaException {
		FesaEntity entity = document.read();
		// Only classes and deploy units have dependencies; any other document has none to check.
		List<DesignClassHeader> classes = entity instanceof DesignClass ? LabReleaseManager.getRelatedClasses((DesignClass) entity)
				: entity instanceof DeployUnit ? ((DeployUnit) entity).getClasses() : List.of();
		for (DesignClassHeader c : classes) {
			String name = c.getName();
			Version version = new Version(c.getMajorVersion(), c.getMinorVersion(), c.getTinyVersion());
			// A class released in the same batch, at the same version, counts as available for
			// every CPU.
			if (isDesign(documents, name, version)) {
				continue;
			}
			// A class counts as released for a CPU when its library file exists in the current
			// environment. The message names each CPU where it is missing.
			List<String> missing = cpus.stream().filter(cpu -> !releaseManager.getReleasedLibrary(name, version.toString(), cpu).isFile()).toList();
			if (!missing.isEmpty()) {
				// The design a workspace project would hold: "<workspace>/<class>/<src
				// folder>/<class><design extension>", beside the document's project.
				File localDesign = new File(new File(new File(document.getProjectPath().getParentFile(), name), LabConstants.SRC_FOLDER),
						name + LabConstants.DESIGN_EXTENSION);
				String message = "The class " + name + " " + version + " is not released in " + releaseManager.getCurrentReleaseEnvironment().getName()
						+ " for CPU " + String.join(", ", missing);
				// isDesign also matches the version and ignores files it cannot read, so an absent
				// or other design just gives the plain message.
				if (isDesign(List.of(new FesaDocument(localDesign)), name, version)) {
					message += ": its project is in the workspace, release it first or with this document";
				}
				problems.add(new DefaultReleaseProblem(Level.ERROR, document, message, null));
			}
		}
	}

	private void checkRepository(FesaDocument document, List<ReleaseProblem> problems) throws FesaException {
		File project = document.getProjectPath();
		if (!repositoryManager.isProjectWorkingCopy(project)) {
			problems.add(new DefaultReleaseProblem(Level.ERROR, document, "The project " + project.getName()
					+ " is not in the repository: share it first", null));
			// Uncommitted files are not listed for a project that is not in the repository.
			return;
		}
		List<String> files = new ArrayList<>();
		for (File file : repositoryManager.getUncommittedFiles(project)) {
			files.add(file.getAbsolutePath());
		}
		if (!files.isEmpty()) {
			problems.add(new UncommittedFiles(document, project, files));
		}
	}

	/** Whether one of the documents is the design of the given version of the class. */
	private static boolean isDesign(List<FesaDocument> documents, String className, Version version) {
		for (FesaDocument document : documents) {
			try {
				// Only existing design files are read. Failures are logged at debug level and
				// count as no match.
				if (document.isDesignClass() && document.isFile()) {
					DesignClass design = document.read();
					if (design.getName().equals(className) && design.getVersion().equals(version)) {
						return true;
					}
				}
			} catch (FesaException e) {
				LOGGER.debug("{} is no design of {}: {}", document, className, e.getMessage());
			}
		}
		return false;
	}
}
