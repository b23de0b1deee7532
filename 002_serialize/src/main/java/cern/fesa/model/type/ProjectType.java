package cern.fesa.model.type;

/**
 * The kinds of framework project.
 */
public enum ProjectType {
	/** A project holding one class design. */
	CLASS_PROJECT,
	/** A project holding one deploy unit and its instances. */
	DEPLOY_UNIT_PROJECT
}
