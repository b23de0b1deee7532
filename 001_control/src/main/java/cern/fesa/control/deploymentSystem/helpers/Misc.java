package cern.fesa.control.deploymentSystem.helpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catalogue entry for one optional item of a FEC (for example the user's shortcuts), with the
 * script a FEC links to when the item is switched on.
 */
public class Misc {

	private static final Logger LOGGER = LoggerFactory.getLogger(Misc.class);

	private final String name;
	/**
	 * The only mutable field: the catalogue data stays fixed while the switch is toggled. It is
	 * stored in the info file as misc-value "true" or "false".
	 */
	private boolean value;
	private final String linkName;
	private final String script;
	private final String description;

	/**
	 * Creates the entry; value tells whether the item is switched on.
	 */
	public Misc(String name, boolean value, String linkName, String script, String description) {
		this.name = name;
		this.value = value;
		this.linkName = linkName;
		this.script = script;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the path of the script a FEC links to.
	 */
	public String getScript() {
		return script;
	}

	/**
	 * Tells whether the item is switched on.
	 */
	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	/**
	 * Logs the entry.
	 */
	public void print() {
		// Link name and description have no getters, so this log line is the only place the class
		// shows them.
		LOGGER.info("Misc: {} ({}), link {}, script {}, switched on: {}", name, description, linkName, script, value);
	}
}
