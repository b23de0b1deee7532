/*
 * Starts the navigator job for instance files of deploy-unit projects. These come either from an
 * encoded command parameter or, without one, from each selected file's own project. In the
 * automatic case the project's first instantiation file is used and cached by project name, and an
 * entry is dropped once its file no longer exists. LaunchParam has the same string format and
 * parsing as in the class-based launch handler. One NavigatorJob covers every instance file found,
 * and none is started when the list is empty.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchNavigatorFromDeployUnitHandler extends BaseHandler implements IHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorFromDeployUnitHandler.class);
	/**
	 * Cache from project name, or from class name for parameter launches, to the instance file to
	 * open.
	 */
	private Map<String, IFile> instanceToLaunch = new HashMap<>();

	public static class LaunchParam {
		public String className;
		public String du;
		public String fecName;
		public String instanceFile;

		public LaunchParam(String className, String du, String fecName, String instanceFile) {
			this.className = className;
			this.du = du;
			this.fecName = fecName;
			this.instanceFile = instanceFile;
		}

		@Override
		public String toString() {
			// Joins class, deploy-unit, instance file and FEC with the platform separator, e.g.
			// "A/B/C/D" with '/'.
			return new StringBuilder(String.valueOf(className)).append(File.separator).append(du).append(File.separator).append(instanceFile).append(File.separator).append(fecName).toString();
		}

		/**
		 * Inverse of toString: the first three separators split off class, deploy-unit and
		 * instance file, and the rest, separators included, is the FEC. Fewer than three
		 * separators throw a FesaException.
		 */
		public static LaunchParam fromString(String value) throws FesaException {
			int classSep = value.indexOf(File.separatorChar);
			if (classSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}
			int duSep = value.indexOf(File.separatorChar, classSep + 1);
			if (duSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}
			int instanceSep = value.indexOf(File.separatorChar, duSep + 1);
			if (instanceSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}
			return new LaunchParam(value.substring(0, classSep), value.substring(classSep + 1, duSep), value.substring(instanceSep + 1), value.substring(duSep + 1, instanceSep));
		}
	}

	private IFile getDefaultInstance(IFile classFile) {
		IProject project = classFile.getProject();

		// forget the cached instance if its file no longer exists
		if (instanceToLaunch.containsKey(project.getName())) {
			IFile instance = instanceToLaunch.get(project.getName());
			if (!instance.exists()) {
				instanceToLaunch.remove(project.getName());
			}
		}

		if (!instanceToLaunch.containsKey(project.getName())) {
			try {
				// The instances are read directly from the root of the selected file's project,
				// with no search for deploy-units.
				List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(classFile.getProject().getLocation().toFile());
				if (instances.size() > 0) {
					IFile instance = PluginUtils.getIFile(instances.get(0));
					instanceToLaunch.put(project.getName(), instance);
				}
			} catch (Exception e) {
				LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
			}
		}

		return instanceToLaunch.get(project.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String launchString = (String) event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromDeployUnit.launch");

		List<IFile> instanceFiles = null;
		// Without the parameter, each selected file's project is searched; files whose project
		// yields no instance are left out.
		if (launchString == null) {
			List<IFile> classFiles = retrieveFesaFiles(event);

			instanceFiles = new ArrayList<>(classFiles.size());

			for (IFile classFile : classFiles) {
				IFile instanceFile = getDefaultInstance(classFile);
				if (instanceFile != null) {
					instanceFiles.add(instanceFile);
				}
			}

		} else {
			try {
				final LaunchParam launch = LaunchParam.fromString(launchString);
				IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);
				instanceFiles = new ArrayList<>(1);
				instanceFiles.add(instance);
				// The explicit instance is cached under the parameter's class name, not a project
				// name.
				instanceToLaunch.put(launch.className, instance);
			} catch (FesaException e) {
				// On a parse or lookup error instanceFiles stays null and no job is scheduled.
				LOGGER.error("Error launching FESA Explorer for " + launchString, e);
			}
		}

		// Skipped when nothing was found, so an empty selection opens nothing.
		if (instanceFiles != null && instanceFiles.size() > 0) {
			NavigatorJob job = new NavigatorJob(instanceFiles);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}

		return null;
	}

}
