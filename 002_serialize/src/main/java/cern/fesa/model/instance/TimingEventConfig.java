package cern.fesa.model.instance;

/**
 * An event configuration of timing elements.
 *
 * @param <E> the element kind
 */
public interface TimingEventConfig<E extends TimingEventElement> extends EventConfig<E> {
}
