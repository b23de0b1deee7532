package cern.fesa.control.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an output stream of a child process on its own thread, logging each line, so that the
 * child never blocks on a full pipe.
 */
public class ParallelStream extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParallelStream.class);

	private final InputStream stream;

	/**
	 * Creates the reader of the given stream; {@link #start()} starts it.
	 */
	public ParallelStream(InputStream stream) {
		this.stream = stream;
		// A daemon thread, so a child whose stream never ends cannot keep the JVM from exiting.
		setDaemon(true);
	}

	/**
	 * Reads the stream to its end.
	 */
	@Override
	public void run() {
		// Closing the reader also closes the child's stream. Bytes are decoded with the platform's
		// default charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				LOGGER.info(line);
			}
		} catch (IOException e) {
			// A read failure ends the thread after logging only its message; the try still closes
			// the stream.
			LOGGER.error(e.getMessage());
		}
	}
}
