package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.List;

/**
 * The files of a document's project that are not committed into the repository: an error, since
 * only what the repository holds is released. The release pre-check offers to commit them.
 */
public class UncommittedFiles extends DefaultReleaseProblem {

	private final List<String> absoluteFilePaths;

	/**
	 * Creates the problem of the project of the document, for the given files (absolute paths).
	 */
	public UncommittedFiles(FesaDocument document, File projectPath, List<String> absoluteFilePaths) {
		super(Level.ERROR, document, "Files not committed into the repository:" + list(projectPath, absoluteFilePaths), null);
		// The list is kept as given, not copied: later changes to it show in getAbsoluteFilePaths
		// but not in the message.
		this.absoluteFilePaths = absoluteFilePaths;
	}

	/**
	 * Returns the uncommitted files, as absolute paths.
	 */
	public List<String> getAbsoluteFilePaths() {
		return absoluteFilePaths;
	}

	/** The files, one a line, relative to the project. */
	private static String list(File projectPath, List<String> absoluteFilePaths) {
		StringBuilder list = new StringBuilder();
		for (String path : absoluteFilePaths) {
			// Each path must be of the same kind as the project folder (both absolute), or
			// relativize throws; a file outside the project comes out as a path with "..".
			list.append("\n\t").append(projectPath.toPath().relativize(new File(path).toPath()));
		}
		return list.toString();
	}
}
