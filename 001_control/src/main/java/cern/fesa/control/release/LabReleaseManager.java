package cern.fesa.control.release;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The release manager of the lab, a Spring bean: it holds the release environments and the current
 * one, both set in the bean file.
 */
public class LabReleaseManager implements ReleaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);

	private List<ReleaseEnvironment> releaseEnvironments;

	private ReleaseEnvironment currentReleaseEnvironment;

	@Override
	public ReleaseEnvironment getCurrentReleaseEnvironment() {
		return currentReleaseEnvironment;
	}

	@Override
	public void setCurrentReleaseEnvironment(ReleaseEnvironment environment) {
		this.currentReleaseEnvironment = environment;
	}

	@Override
	public List<ReleaseEnvironment> getReleaseEnvironments() {
		return releaseEnvironments;
	}

	public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
		this.releaseEnvironments = releaseEnvironments;
	}

	/** Where the explorer's zip files are released, a setting. */
	private String navigatorReleaseLocation = LabConstants.FEX_ZIP_FILE_LOCATION;

	public void setNavigatorReleaseLocation(String navigatorReleaseLocation) {
		this.navigatorReleaseLocation = navigatorReleaseLocation;
	}

	/**
	 * Copies the explorer's zip file of the instance, "&lt;deploy unit&gt;_&lt;FEC&gt;.zip" in its FEC
	 * folder (the deploy-unit project holds the FEC folder in src/test), into the release location,
	 * replacing an earlier one.
	 */
	@Override
	public void releaseNavigator(FesaDocument instanceDoc) throws FesaException {
		File fec = instanceDoc.getParentFile();
		File deployUnit = fec.getParentFile().getParentFile().getParentFile();
		File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
		if (!zipFile.isFile()) {
			throw new FesaException("No zip file for the FEX to release: " + zipFile + " was not prepared");
		}
		try {
			Path target = Files.createDirectories(Path.of(navigatorReleaseLocation)).resolve(zipFile.getName());
			Files.copy(zipFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("FEX zip file {} released to {}", zipFile, target);
		} catch (IOException e) {
			throw new FesaException("Could not release " + zipFile + " to " + navigatorReleaseLocation + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the class delivery path of the resource locator.
	 */
	@Override
	public String getClassReleasePath() {
		return ResourceLocator.getInstance().getClassDeliveryPath();
	}
}
