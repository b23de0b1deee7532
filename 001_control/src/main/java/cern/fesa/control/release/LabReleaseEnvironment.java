/*
 * Adds a release location to the default release environment, plus one call that sets its name and
 * version format.
 */
package cern.fesa.control.release;

import cern.fesa.control.version.VersionFormat;

public class LabReleaseEnvironment extends DefaultReleaseEnvironment {

    private String releaseLocation;

    /**
     * Only sets the name and version format; the release location is set on its own.
     */
    public void setEnvironment (String envName, VersionFormat verFormat) {
    	setName(envName);
    	setVersionFormat(verFormat);
    }

    public String getReleaseLocation() {
        return this.releaseLocation;
    }

    public void setReleaseLocation(String location) {
        this.releaseLocation = location;
    }
}
