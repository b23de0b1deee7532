package cern.fesa.model.instance;

/**
 * An element of an event configuration.
 */
public interface EventConfigElement {
}
