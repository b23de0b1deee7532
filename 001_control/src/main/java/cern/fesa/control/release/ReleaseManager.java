package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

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
	 * Releases the explorer's input prepared for the given instance file, so the explorer can be
	 * started from the release area.
	 *
	 * @throws FesaException if nothing was prepared or it cannot be delivered
	 */
	void releaseNavigator(FesaDocument instanceDoc) throws FesaException;

	/**
	 * Returns the folder the release puts the released classes in, as
	 * "&lt;class&gt;/&lt;version&gt;/&lt;class&gt;.design".
	 */
	String getClassReleasePath();
}
