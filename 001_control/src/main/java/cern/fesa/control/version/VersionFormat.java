package cern.fesa.control.version;

/**
 * The form of the versions a release environment accepts: plain release versions ("1.2.0") or
 * development builds ("1.2.0-dev", see {@link cern.fesa.model.version.Version#isDev()}).
 */
public enum VersionFormat {
	/** Release versions, "major.minor.tiny". */
	RELEASE,
	/** Development builds, "major.minor.tiny-dev". */
	DEVELOPMENT
}
