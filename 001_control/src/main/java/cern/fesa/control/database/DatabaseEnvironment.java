package cern.fesa.control.database;

/**
 * The configuration databases a release environment exports to: the integration one and the
 * production one (see LabConstants.BASE_URL_INT_DB and BASE_URL_PRO_DB).
 */
public enum DatabaseEnvironment {
	/** The integration database. */
	INT,
	/** The production database. */
	PRO
}
