package cern.fesa.model.instance;

/**
 * An event configuration of on-subscription elements.
 *
 * @param <E> the element kind
 */
public interface OnSubscriptionEventConfig<E extends OnSubscriptionEventElement> extends EventConfig<E> {
}
