package cern.fesa.control.repository;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ignore settings of git working copies: the ".gitignore" files of a project and of its folders.
 */
public final class GitUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitUtils.class);

	private static final String GITIGNORE = ".gitignore";

	private GitUtils() {
	}

	/**
	 * Makes the folders of a project of the given kind ignore what the tools generate in them: in a
	 * class project, the message header the condition script makes from the conditions database
	 * ("src/&lt;class&gt;/Common/&lt;class&gt;msg.h"); in a deploy-unit project, the explorer packages made
	 * next to the instances of each FEC ("src/test/&lt;fec&gt;/&lt;deploy unit&gt;_&lt;fec&gt;.zip").
	 *
	 * @throws FesaException if a ".gitignore" file cannot be written
	 */
	public static void configureGitIgnoreSettingsFESAProjectFolders(File projectRoot, String projectName, ProjectType type) throws FesaException {
		File src = new File(projectRoot, LabConstants.SRC_FOLDER);
		if (type == ProjectType.CLASS_PROJECT) {
			addIgnorePatterns(new File(new File(src, projectName), LabConstants.COMMON_FOLDER), projectName + LabConstants.MSGH_EXTENSION);
		} else {
			addIgnorePatterns(new File(src, LabConstants.TEST_FOLDER), "*/" + projectName + "_*.zip");
		}
	}

	/**
	 * Adds the given patterns (one a line) that the ".gitignore" of the folder lacks, creating the
	 * folder and the file if needed.
	 */
	static void addIgnorePatterns(File folder, String patterns) throws FesaException {
		Set<String> missing = new LinkedHashSet<>();
		for (String pattern : patterns.split("\n")) {
			if (!pattern.isBlank()) {
				missing.add(pattern.trim());
			}
		}
		// Both sides are trimmed, so a pattern already present with other spacing is not written
		// twice. Blank or fully present input writes nothing and creates no folder or file.
		missing.removeAll(readIgnorePatterns(folder));
		if (missing.isEmpty()) {
			return;
		}
		File file = new File(folder, GITIGNORE);
		try {
			Files.createDirectories(folder.toPath());
			// The separating newline keeps the first new pattern from running into a last line
			// that has none. A missing file has length 0, so it gets none.
			String start = file.length() > 0 && !Files.readString(file.toPath()).endsWith("\n") ? "\n" : "";
			// APPEND keeps the lines already in the file; CREATE makes the file when it is absent.
			Files.writeString(file.toPath(), start + String.join("\n", missing) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			LOGGER.debug("{} ignores {} now", file, missing);
		} catch (IOException e) {
			throw new FesaException("Could not write " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the patterns of the ".gitignore" of the folder (none if it has none).
	 */
	static Set<String> readIgnorePatterns(File folder) throws FesaException {
		File file = new File(folder, GITIGNORE);
		Set<String> patterns = new LinkedHashSet<>();
		if (file.exists()) {
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					// Lines are trimmed to compare equal with the trimmed patterns of
					// addIgnorePatterns.
					patterns.add(line.trim());
				}
			} catch (IOException e) {
				throw new FesaException("Could not read " + file + ": " + e.getMessage(), e);
			}
		}
		return patterns;
	}
}
