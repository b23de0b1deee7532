package cern.fesa.model.instance.util;

/**
 * The state of a device; toString returns the value used in the file and in the editor.
 */
public enum DeviceState {
	DEVELOPMENT("development"),
	OPERATIONAL("operational"),
	EXPERT("expert"),
	OBSOLETE("obsolete");

	private final String value;

	private DeviceState(String value) {
		this.value = value;
	}

	/**
	 * Returns the state with the given value, or null when there is none.
	 */
	public static DeviceState getEnum(String value) {
		// This is an exact, case-sensitive match on the lowercase value. "Operational",
		// "OPERATIONAL" and null all give null.
		for (DeviceState state : values()) {
			if (state.value.equals(value)) {
				return state;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return value;
	}
}
