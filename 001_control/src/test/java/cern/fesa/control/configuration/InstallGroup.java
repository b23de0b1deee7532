package cern.fesa.control.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The group the install command of {@link LabParameters} gives delivered files ("fesa"): the tests
 * that install files create it on this machine when it is missing (with sudo when not root).
 */
public final class InstallGroup {

	private InstallGroup() {
	}

	public static void create() throws Exception {
		// getent exits with 0 when the group exists; then nothing is run.
		if (new ProcessBuilder("getent", "group", LabParameters.INSTALL_GROUP).start().waitFor() == 0) {
			return;
		}
		// With -f, groupadd still succeeds if the group appeared in the meantime.
		List<String> command = new ArrayList<>(List.of("groupadd", "-f", LabParameters.INSTALL_GROUP));
		if (!"root".equals(System.getProperty("user.name"))) {
			// sudo -n fails instead of asking for a password, so an unattended run errors out
			// rather than hanging.
			command.addAll(0, List.of("sudo", "-n"));
		}
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("Could not create the group " + LabParameters.INSTALL_GROUP + ": " + command);
		}
	}
}
