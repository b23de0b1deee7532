package cern.fesa.model.type;

/**
 * The kinds of framework document a file can hold.
 */
public enum FileType {
	/** A class design (".design"). */
	CLASS_FILE,
	/** A deploy unit (".deploy"). */
	DEPLOY_UNIT_FILE,
	/** An instantiation unit (".instance"). */
	INSTANCE_FILE
}
