package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

/**
 * A version of the form "major.minor.tiny", optionally marked as a development build by the
 * suffix "-dev" (for example "7.4.0-dev"). A development build comes before the release of the
 * same numbers. Versions are values: equal numbers and marks give equal versions.
 */
public class Version {

	private static final String DEV_SUFFIX = "-dev";

	/** The major number. */
	public final int major;

	/** The minor number. */
	public final int minor;

	/** The tiny number. */
	public final int tiny;

	private final boolean dev;

	/**
	 * Creates the release version with the given numbers.
	 */
	public Version(int major, int minor, int tiny) {
		this(major, minor, tiny, false);
	}

	private Version(int major, int minor, int tiny, boolean dev) {
		this.major = major;
		this.minor = minor;
		this.tiny = tiny;
		this.dev = dev;
	}

	/**
	 * Parses a version such as "4.2.0" or "7.4.0-dev".
	 *
	 * @throws FesaException if the text is not three dot-separated numbers, optionally followed
	 *             by "-dev"
	 */
	public Version(String version) throws FesaException {
		if (version == null) {
			throw new FesaException("No version given");
		}
		String numbers = version.trim();
		// The suffix is matched case-insensitively, so "7.4.0-DEV" is a dev build too, but
		// toString always writes "-dev" in lower case.
		this.dev = numbers.toLowerCase().endsWith(DEV_SUFFIX);
		if (dev) {
			// The suffix is stripped before splitting, so "7.4.0-dev" splits into "7", "4" and
			// "0".
			numbers = numbers.substring(0, numbers.length() - DEV_SUFFIX.length());
		}
		// Limit -1 keeps trailing empty parts, so "7.4.0." splits into four parts and is rejected
		// instead of passing as "7.4.0".
		String[] parts = numbers.split("\\.", -1);
		if (parts.length != 3) {
			throw new FesaException("Malformed version '" + version + "': expected major.minor.tiny");
		}
		int[] values = new int[3];
		for (int i = 0; i < 3; i++) {
			// Only plain digits pass this check. parseInt alone would also accept "+1" or "-1",
			// and inner spaces left after trim, as in "7. 4.0", must fail too.
			if (!parts[i].matches("[0-9]+")) {
				throw new FesaException("Malformed version '" + version + "': '" + parts[i] + "' is not a number");
			}
			try {
				// Leading zeros are allowed, so "07.04.0" equals "7.4.0".
				values[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new FesaException("Malformed version '" + version + "': " + e.getMessage(), e);
			}
		}
		this.major = values[0];
		this.minor = values[1];
		this.tiny = values[2];
	}

	/**
	 * Tells whether this is a development build ("-dev").
	 */
	public boolean isDev() {
		return dev;
	}

	/**
	 * Tells whether this version comes after the other.
	 */
	public boolean greaterThan(Version other) {
		return compare(other) > 0;
	}

	/**
	 * Tells whether this version is the other or comes after it.
	 */
	public boolean greaterOrEqual(Version other) {
		return compare(other) >= 0;
	}

	/**
	 * Tells whether this version comes before the other.
	 */
	public boolean lowerThan(Version other) {
		return compare(other) < 0;
	}

	private int compare(Version other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor) {
			return Integer.compare(minor, other.minor);
		}
		if (tiny != other.tiny) {
			return Integer.compare(tiny, other.tiny);
		}
		// The arguments are swapped so that the dev build ranks below its release: 7.4.0-dev is
		// lower than 7.4.0.
		return Boolean.compare(other.dev, dev);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		Version other = (Version) obj;
		return major == other.major && minor == other.minor && tiny == other.tiny && dev == other.dev;
	}

	@Override
	public int hashCode() {
		// Doubling keeps the low bit for the dev mark, so a release and its dev build always hash
		// differently.
		return ((major * 31 + minor) * 31 + tiny) * 2 + (dev ? 1 : 0);
	}

	/**
	 * Gives "major.minor.tiny", followed by "-dev" for a development build.
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + tiny + (dev ? DEV_SUFFIX : "");
	}
}
