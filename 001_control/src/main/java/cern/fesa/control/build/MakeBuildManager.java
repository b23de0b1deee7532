package cern.fesa.control.build;

import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The build service over the machine's make, a Spring bean: make runs in the project folder, whose
 * Makefile includes the framework's make include (see the synchronization), and its output goes to
 * the log line by line.
 */
public class MakeBuildManager implements BuildManager {

	/**
	 * Make's output is logged through this logger at info level, one entry per line.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MakeBuildManager.class);

	private static final String MAKE = "make";

	/**
	 * Returns the number of processors of the machine.
	 */
	@Override
	public int getDefaultNumberOfThreads() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public void build(File projectDir, String makeArguments) throws FesaException {
		List<String> command = new ArrayList<>();
		command.add(MAKE);
		// Arguments are split on runs of whitespace with no shell quoting, so "-j4 CPU=x86_64 all"
		// becomes three arguments after "make". No single argument can contain a space.
		command.addAll(Arrays.asList(makeArguments.trim().split("\\s+")));
		LOGGER.info("Building {}: {}", projectDir, String.join(" ", command));
		int exitCode;
		try {
			// Standard error is merged into standard output so one reader drains both streams.
			// Reading until end of stream before waitFor keeps make from blocking on a full pipe.
			Process process = new ProcessBuilder(command).directory(projectDir).redirectErrorStream(true).start();
			try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = output.readLine(); line != null; line = output.readLine()) {
					LOGGER.info(line);
				}
			}
			exitCode = process.waitFor();
		} catch (IOException e) {
			throw new FesaException("Could not run make in " + projectDir + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new FesaException("The build of " + projectDir + " was interrupted", e);
		}
		if (exitCode != 0) {
			throw new FesaException("The build of " + projectDir + " failed: make " + makeArguments + " ended with " + exitCode);
		}
		LOGGER.info("{} built: make {}", projectDir.getName(), makeArguments);
	}
}
