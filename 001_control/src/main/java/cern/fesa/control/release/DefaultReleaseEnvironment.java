package cern.fesa.control.release;

import cern.fesa.control.database.DatabaseEnvironment;
import cern.fesa.control.version.VersionFormat;

/**
 * A release environment set up as a bean: its name, the form of the versions it accepts and its
 * configuration database.
 */
public class DefaultReleaseEnvironment implements ReleaseEnvironment {

	/**
	 * These are bean properties that stay null until their setters run, so getName and
	 * getDatabaseEnvironment return null before that.
	 */
	private String name;

	private VersionFormat versionFormat;

	private DatabaseEnvironment databaseEnvironment;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersionFormat(VersionFormat versionFormat) {
		this.versionFormat = versionFormat;
	}

	@Override
	public DatabaseEnvironment getDatabaseEnvironment() {
		return databaseEnvironment;
	}

	public void setDatabaseEnvironment(DatabaseEnvironment databaseEnvironment) {
		this.databaseEnvironment = databaseEnvironment;
	}
}
