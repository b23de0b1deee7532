package cern.fesa.control.release;

import cern.fesa.control.resource.ResourceLocator;

import java.util.List;

/**
 * The release manager of the lab, a Spring bean: it holds the release environments and the current
 * one, both set in the bean file.
 */
public class LabReleaseManager implements ReleaseManager {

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

	/**
	 * Returns the class delivery path of the resource locator.
	 */
	@Override
	public String getClassReleasePath() {
		return ResourceLocator.getInstance().getClassDeliveryPath();
	}
}
