/*
 * Holds one event of a class instance. Its name and owner are fixed; its type, design reference
 * and unused-configuration name are editable, and it keeps an ordered list of configurations.
 * Configurations are looked up by name in list order and removed by equality.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.util.EventInstanceType;

/**
 * An event instance held in memory; it starts with no type, reference or configuration.
 */
public class MutableEventInstanceImpl implements MutableEventInstance {

	private final String name;
	private final MutableFesaClassInstance classInstance;
	private EventInstanceType eventType;
	private String idRef;
	private String unusedEventConfigName;
	private final List<MutableEventConfig<?>> eventConfigs = new ArrayList<>();

	/**
	 * Creates the named event of the given class instance; it does not add itself to the class.
	 */
	public MutableEventInstanceImpl(String name, MutableFesaClassInstance classInstance) {
		this.name = name;
		this.classInstance = classInstance;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MutableFesaClassInstance getFesaClassInstance() {
		return classInstance;
	}

	@Override
	public EventInstanceType getEventType() {
		return eventType;
	}

	@Override
	public void setEventType(EventInstanceType eventType) {
		this.eventType = eventType;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	@Override
	public String getUnusedEventConfigName() {
		return unusedEventConfigName;
	}

	@Override
	public void setUnusedEventConfigName(String name) {
		this.unusedEventConfigName = name;
	}

	@Override
	public List<MutableEventConfig<?>> getEventConfigs() {
		return Collections.unmodifiableList(eventConfigs);
	}

	@Override
	public MutableEventConfig<?> getEventConfig(String configName) {
		for (MutableEventConfig<?> config : eventConfigs) {
			// The first configuration with this name wins, so when two configurations share a name
			// only the earlier one is ever returned.
			if (config.getName().equals(configName)) {
				return config;
			}
		}
		return null;
	}

	@Override
	public void addEventConfig(MutableEventConfig<?> config) {
		// Neither duplicates nor clashing names are checked. The configuration already received
		// its event when it was constructed.
		eventConfigs.add(config);
	}

	@Override
	public void removeEventConfig(MutableEventConfig<?> config) {
		// AbstractMutableEventConfig keeps Object equality, so this removes that exact object,
		// first occurrence only. An absent configuration is ignored.
		eventConfigs.remove(config);
	}
}
