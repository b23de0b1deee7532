package cern.fesa.model.instance;

/**
 * An event configuration of on-demand elements.
 *
 * @param <E> the element kind
 */
public interface OnDemandEventConfig<E extends OnDemandEventElement> extends EventConfig<E> {
}
