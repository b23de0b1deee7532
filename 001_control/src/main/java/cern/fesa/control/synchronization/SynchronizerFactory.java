package cern.fesa.control.synchronization;

import cern.fesa.model.version.Version;

/**
 * Gives the synchronizer of a framework version.
 */
public final class SynchronizerFactory {

	/**
	 * One instance serves every caller.
	 */
	private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

	private final Synchronizer defaultSynchronizer = new DefaultSynchronizer();

	private SynchronizerFactory() {
	}

	/**
	 * Returns the factory.
	 */
	public static SynchronizerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the synchronizer of documents of the given framework version: every version is
	 * synchronized by the default synchronizer, with the code generation configuration of that
	 * version.
	 */
	public Synchronizer getSynchronizer(Version fesaVersion) {
		// The version is not consulted: every version gets the same instance, so it must keep no
		// state tied to one version.
		return defaultSynchronizer;
	}
}
