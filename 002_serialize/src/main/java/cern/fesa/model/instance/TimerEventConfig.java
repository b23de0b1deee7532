package cern.fesa.model.instance;

/**
 * An event configuration of timer elements.
 *
 * @param <E> the element kind
 */
public interface TimerEventConfig<E extends TimerEventElement> extends EventConfig<E> {
}
