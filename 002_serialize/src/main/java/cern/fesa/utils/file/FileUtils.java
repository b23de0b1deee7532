package cern.fesa.utils.file;

import java.io.File;

/**
 * Static helpers on file names.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Returns the file's name without its last extension, for example "Foo" for "Foo.design".
	 */
	public static String getNameWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name starting with a dot stays whole, so ".project" stays ".project",
		// while "a.b.c" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
