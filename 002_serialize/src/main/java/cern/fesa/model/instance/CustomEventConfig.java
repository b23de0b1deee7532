package cern.fesa.model.instance;

/**
 * An event configuration of custom elements.
 *
 * @param <E> the element kind
 */
public interface CustomEventConfig<E extends CustomEventElement> extends EventConfig<E> {
}
