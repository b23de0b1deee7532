package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.util.List;

/**
 * The release service: it knows the release environments and which one is current, and releases
 * class designs and deploy units into the current one.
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

	/**
	 * Builds the project of the document for the CPU with the given make arguments and delivers it
	 * into the current release environment: a class, or a deploy unit on the given FEC ("" for none).
	 *
	 * @throws FesaException if the release is refused or fails
	 */
	void release(FesaDocument document, String cpu, String buildArguments, String fec, boolean rtUsage) throws FesaException;

	/**
	 * Releases the document as above, a deploy unit on each of the given FECs, building it once.
	 *
	 * @throws FesaException if the release is refused or fails
	 */
	void release(FesaDocument document, String cpu, String buildArguments, List<String> fecs, boolean rtUsage) throws FesaException;

	/**
	 * Returns the documents in the order of their release: the classes, each after the classes it
	 * relates to, then the deploy units, then the rest.
	 */
	List<FesaDocument> sortForRelease(List<FesaDocument> documents);
}
