package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

/**
 * Base of the handlers that open the instance documents a menu entry names: the entry gives the
 * instance's project, the deploy-unit project and the FEC folder as an {@link OpenParam} in a
 * command parameter.
 */
public abstract class OpenBaseHandler extends BaseHandler {

	/**
	 * What to open, serialised as instanceProject, duProject and fecFolderName joined by the platform
	 * file separator, in that order.
	 */
	public static class OpenParam {
		public String instanceProject;
		public String duProject;
		public String fecFolderName;

		public OpenParam(String instanceProject, String duProject, String fecFolderName) {
			this.instanceProject = instanceProject;
			this.duProject = duProject;
			this.fecFolderName = fecFolderName;
		}

		@Override
		public String toString() {
			// A part that itself contains the separator would not read back through fromString as
			// the same three parts.
			return instanceProject + File.separator + duProject + File.separator + fecFolderName;
		}

		/**
		 * Reads the value of {@link #toString()} back.
		 *
		 * @throws FesaException if the value does not have the three parts
		 */
		public static OpenParam fromString(String value) throws FesaException {
			// The separator is quoted because on Windows it is "\", a regex escape. The limit -1
			// keeps trailing empty parts, so "p/du/" gives three parts with an empty FEC name
			// instead of two.
			String[] parts = value.split(Pattern.quote(File.separator), -1);
			if (parts.length != 3) {
				throw new FesaException("Invalid OpenParam: " + value);
			}
			return new OpenParam(parts[0], parts[1], parts[2]);
		}
	}

	/**
	 * Returns the instance documents (DeviceData*.instance) of the FEC folder src/test/&lt;fec&gt; of the
	 * instance project, by name.
	 *
	 * @throws FesaException if the project has none there
	 */
	protected List<IFile> findInstanceFiles(OpenParam param) throws FesaException {
		// An unknown project name is reported as a failure, not skipped.
		File project = PluginUtils.getWorkspaceProject(param.instanceProject);
		if (project == null) {
			throw new FesaException("Unable to find project " + param.instanceProject);
		}
		// The FEC folder is src/test/<fecFolderName> under the instance project.
		List<File> files = new ArrayList<>(PluginUtils.findInstanceFiles(new File(project, "src" + File.separator + "test" + File.separator + param.fecFolderName)));
		if (files.isEmpty()) {
			throw new FesaException("No instance in " + param.instanceProject + " for FEC " + param.fecFolderName);
		}
		// The files are sorted by name so they open in the same order every time.
		files.sort(Comparator.comparing(File::getName));
		List<IFile> instances = new ArrayList<>(files.size());
		for (File file : files) {
			instances.add(PluginUtils.getInstanceFile(param.instanceProject, param.fecFolderName, file.getName()));
		}
		return instances;
	}
}
