package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the documents of a deploy-unit project on disk.
 */
public final class DeployUnitProjectLocator {

	private static final String TEST_FOLDER = "src" + File.separator + "test";

	private static final String INSTANCE_PREFIX = "DeviceData";

	private static final String INSTANCE_EXTENSION = ".instance";

	private DeployUnitProjectLocator() {
	}

	/**
	 * Returns the instance documents of the project, "src/test/&lt;fec&gt;/DeviceData*.instance",
	 * sorted by FEC and then by name; none if the project has no FEC.
	 */
	public static List<FesaDocument> getInstantiationClasses(File deployUnitProjectRoot) {
		List<FesaDocument> instances = new ArrayList<>();
		// listFiles gives null when "src/test" does not exist, so the result is then empty.
		File[] fecs = new File(deployUnitProjectRoot, TEST_FOLDER).listFiles(File::isDirectory);
		if (fecs != null) {
			Arrays.sort(fecs);
			for (File fec : fecs) {
				// Takes names like "DeviceData_x.instance"; other files in the FEC folder are
				// ignored.
				File[] files = fec.listFiles((dir, name) -> name.startsWith(INSTANCE_PREFIX) && name.endsWith(INSTANCE_EXTENSION));
				// File order is by path, so the FECs and the files within each come by name,
				// independent of the file system.
				Arrays.sort(files);
				for (File file : files) {
					instances.add(new FesaDocument(file));
				}
			}
		}
		return instances;
	}
}
