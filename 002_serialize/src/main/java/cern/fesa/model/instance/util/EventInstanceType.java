package cern.fesa.model.instance.util;

/**
 * The type of an event instance. The design schema names it by the configuration element
 * ("Timing", "Timer", ...; "Generic" when an event allows several kinds).
 */
public enum EventInstanceType {
	TIMING("Timing"),
	TIMER("Timer"),
	ON_DEMAND("OnDemand"),
	CUSTOM("Custom"),
	ON_SUBSCRIPTION("OnSubscription"),
	GENERIC("Generic");

	private final String schemaName;

	private EventInstanceType(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * Returns the type with the given schema name or constant name, or null when there is none.
	 */
	public static EventInstanceType getEnum(String name) {
		// Matches "OnDemand" and "ON_DEMAND" alike, case-sensitively, taking the first in
		// declaration order. Both "onDemand" and null give null.
		for (EventInstanceType type : values()) {
			if (type.schemaName.equals(name) || type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
