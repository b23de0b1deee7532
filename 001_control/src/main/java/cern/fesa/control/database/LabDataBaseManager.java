package cern.fesa.control.database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration database service of the lab, a Spring bean: it keeps the selected database.
 */
public class LabDataBaseManager implements DataBaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);

	private DatabaseEnvironment releaseDatabase;

	@Override
	public void setReleaseDatabase(DatabaseEnvironment database) {
		LOGGER.info("Release database: {}", database);
		this.releaseDatabase = database;
	}
}
