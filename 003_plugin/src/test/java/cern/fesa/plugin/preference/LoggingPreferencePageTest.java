/*
 * Tests LoggingPreferencePage.configureLogging, which takes a level number and a log file. The
 * expectations map 0 to FATAL, 3 to INFO, 4 to DEBUG and 5 to TRACE, and a second call sends
 * output to the new file. Messages are written through SLF4J and read back from the files log4j
 * writes, so the SLF4J binding on the test class path must lead to log4j.
 */
package cern.fesa.plugin.preference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingPreferencePageTest {

	/**
	 * JUnit creates this folder before the test and deletes it afterwards. The subfolders first
	 * and second do not exist until logging is configured into them.
	 */
	@TempDir
	Path dir;

	@Test
	void theLoggingPreferencesGiveTheLevelAndTheLogFile() throws Exception {
		Logger logger = LoggerFactory.getLogger(LoggingPreferencePageTest.class);
		// the default level 3 is INFO: success lines are logged, details are not
		LoggingPreferencePage.configureLogging(3, dir.resolve("first/plugin.log").toFile());
		logger.debug("detail 1");
		logger.info("plug-in started successfully");
		// another level and directory: the new file replaces the first one
		LoggingPreferencePage.configureLogging(4, dir.resolve("second/plugin.log").toFile());
		logger.debug("detail 2");

		// Both files are read only after the switch; the first must keep its INFO line and get
		// nothing logged later.
		String first = Files.readString(dir.resolve("first/plugin.log"));
		assertTrue(first.contains("INFO") && first.contains("plug-in started successfully"), first);
		assertFalse(first.contains("detail"), first);
		String second = Files.readString(dir.resolve("second/plugin.log"));
		assertTrue(second.contains("DEBUG") && second.contains("detail 2"), second);
		// The INFO line written before the switch must not appear in the new file.
		assertFalse(second.contains("started"), second);
		// the ends of the scale
		LoggingPreferencePage.configureLogging(0, dir.resolve("second/plugin.log").toFile());
		assertEquals(Level.FATAL, LogManager.getRootLogger().getLevel());
		LoggingPreferencePage.configureLogging(5, dir.resolve("second/plugin.log").toFile());
		assertEquals(Level.TRACE, LogManager.getRootLogger().getLevel());
	}
}
