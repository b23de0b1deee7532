/*
 * Starts the navigator job for device instance files. These come either from an encoded command
 * parameter or, when the parameter is absent, from the deploy-units that use each selected design
 * class. In the automatic case the first instantiation file of the first deploy-unit found is
 * taken and cached per project name; a cached file that no longer exists is dropped and looked up
 * again. LaunchParam turns the parameter string into its class, deploy-unit, instance file and FEC
 * parts. If at least one instance file results, one NavigatorJob is scheduled for all of them with
 * an error report attached.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchNavigatorForFecHandler extends BaseHandler implements IHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorForFecHandler.class);
	/**
	 * Maps a project name, or a class name when a launch parameter is given, to the instance file
	 * last chosen for it; it lives as long as the handler object.
	 */
	private Map<String, IFile> classInstanceToLaunch = new HashMap<>();
	private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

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
			// Order is class, deploy-unit, instance file, FEC, joined by the platform file
			// separator; with '/' and values A, B, C, D this gives "A/B/C/D".
			return new StringBuilder(String.valueOf(className)).append(File.separator).append(du).append(File.separator).append(instanceFile).append(File.separator)
					.append(fecName).toString();

		}

		/**
		 * Splits at the first three separators: "A/B/C/D" gives class A, deploy-unit B, instance
		 * file C and FEC D. Everything after the third separator, further separators included,
		 * goes to the FEC, which is the third constructor argument. Fewer than three separators
		 * throw a FesaException.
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
		if (classInstanceToLaunch.containsKey(project.getName())) {
			IFile instance = classInstanceToLaunch.get(project.getName());
			if (!instance.exists()) {
				classInstanceToLaunch.remove(project.getName());
			}
		}

		if (!classInstanceToLaunch.containsKey(project.getName())) {
			try {
				// Only the first deploy-unit from the returned set is used; which one that is
				// depends on the set's iteration order.
				Set<IFile> dus = deployUnitFinder.findDeployUnitsForClass(new FesaDocument(classFile.getLocation().toFile()).<DesignClass>read(), false);
				if (dus.size() > 0) {
					File duRoot = dus.iterator().next().getProject().getLocation().toFile();
					List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duRoot);
					// If the deploy-unit has no instantiation file, nothing is cached and null is
					// returned, so the next call searches again.
					if (instances.size() > 0) {
						IFile instance = PluginUtils.getIFile(instances.get(0));
						classInstanceToLaunch.put(project.getName(), instance);
					}
				}
			} catch (FesaException e) {
				LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
			}
		}

		return classInstanceToLaunch.get(project.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The parameter value is cast to String; a missing parameter gives null and selects the
		// automatic path.
		String launchString = (String) event.getParameters().get("cern.fesa.plugin.commands.navigator.launchFromClass.launch");

		List<IFile> instanceFiles = null;
		if (launchString == null) {
			/* instance is defined automatically */
			List<IFile> classFiles = retrieveFesaFiles(event);

			instanceFiles = new ArrayList<>(classFiles.size());

			for (IFile classFile : classFiles) {
				IFile instanceFile = getDefaultInstance(classFile);
				// Classes without a found instance are left out of the list.
				if (instanceFile != null) {
					instanceFiles.add(instanceFile);
				}
			}

		} else {
			/* instance is given by the command parameter */
			try {
				final LaunchParam launch = LaunchParam.fromString(launchString);
				IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);
				instanceFiles = new ArrayList<>(1);
				instanceFiles.add(instance);
				// The explicit instance is stored under the class name from the parameter.
				classInstanceToLaunch.put(launch.className, instance);
			} catch (FesaException e) {
				LOGGER.error("Error launching FESA Explorer for " + launchString, e);
			}
		}

		if (instanceFiles != null && instanceFiles.size() > 0) {
			NavigatorJob job = new NavigatorJob(instanceFiles);
			// The error report is hooked to the job before it is scheduled.
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}

		return null;
	}
}
