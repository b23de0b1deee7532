package cern.fesa.control.version;

/**
 * The service that updates the versions of the framework documents; the document fixer is given
 * it. Its operations come with their callers.
 */
public interface VersionManager {
}
