package cern.fesa.model.instance.mutable;

import java.util.List;

import cern.fesa.model.instance.TimingDomainDataInstance;

/**
 * Editable timing-domain data.
 */
public interface MutableTimingDomainDataInstance extends TimingDomainDataInstance {

	/** Returns the class instance that owns the data. */
	MutableFesaClassInstance getClassInstance();

	/**
	 * Plain fields and timing fields are kept in two separate lists. getField searches both of
	 * them.
	 */
	@Override
	List<MutableDeviceFieldInstance> getFields();

	/**
	 * Narrowed to editable timing fields.
	 */
	@Override
	List<MutableTimingFieldInstance> getTimingFields();

	/** Returns the first field or timing field with the given name, or null when there is none. */
	MutableFieldInstance getField(String name);

	/** Appends a field; null is ignored. */
	void addField(MutableDeviceFieldInstance field);

	/** Appends a timing field. */
	void addTimingField(MutableTimingFieldInstance field);
}
