package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;

/**
 * Timing-domain data held in memory; it starts with no field.
 */
public class MutableTimingDomainDataInstanceImpl implements MutableTimingDomainDataInstance {

	private final String name;
	private final MutableFesaClassInstance classInstance;
	/**
	 * Device fields and timing fields are kept apart. getField searches both.
	 */
	private final List<MutableDeviceFieldInstance> fields = new ArrayList<>();
	private final List<MutableTimingFieldInstance> timingFields = new ArrayList<>();

	/**
	 * Creates the data of the named timing domain of the given class instance; it does not add
	 * itself to the class.
	 */
	public MutableTimingDomainDataInstanceImpl(String name, MutableFesaClassInstance classInstance) {
		this.name = name;
		this.classInstance = classInstance;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MutableFesaClassInstance getClassInstance() {
		return classInstance;
	}

	@Override
	public List<MutableDeviceFieldInstance> getFields() {
		return Collections.unmodifiableList(fields);
	}

	@Override
	public List<MutableTimingFieldInstance> getTimingFields() {
		return Collections.unmodifiableList(timingFields);
	}

	/**
	 * Ordinary fields are searched before timing fields, so a device field shadows a timing field
	 * of the same name. Every field needs a non-null name, or the loop throws. Returns null when
	 * nothing matches.
	 */
	@Override
	public MutableFieldInstance getField(String fieldName) {
		for (MutableFieldInstance field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		for (MutableFieldInstance field : timingFields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public void addField(MutableDeviceFieldInstance field) {
		// The reader hands over null for a default device attribute found among the fields.
		if (field != null) {
			fields.add(field);
		}
	}

	@Override
	public void addTimingField(MutableTimingFieldInstance field) {
		// Unlike addField, this adds null as given.
		timingFields.add(field);
	}
}
