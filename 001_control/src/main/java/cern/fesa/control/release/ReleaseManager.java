package cern.fesa.control.release;

import java.util.List;

/**
 * The release service: it knows the release environments and which one is current.
 */
public interface ReleaseManager {

	/**
	 * Returns the current release environment (never null).
	 */
	ReleaseEnvironment getCurrentReleaseEnvironment();

	/**
	 * Makes the given environment the current one.
	 */
	void setCurrentReleaseEnvironment(ReleaseEnvironment environment);

	/**
	 * Returns the release environments, in the order they are offered.
	 */
	List<ReleaseEnvironment> getReleaseEnvironments();

	/**
	 * Returns the folder the release puts the released classes in, as
	 * "&lt;class&gt;/&lt;version&gt;/&lt;class&gt;.design".
	 */
	String getClassReleasePath();
}
