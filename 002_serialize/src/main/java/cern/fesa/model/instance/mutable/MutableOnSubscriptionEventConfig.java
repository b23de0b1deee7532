package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.OnSubscriptionEventConfig;

/**
 * An editable event configuration of on-subscription elements.
 */
public interface MutableOnSubscriptionEventConfig extends MutableEventConfig<MutableOnSubscriptionEventElement>, OnSubscriptionEventConfig<MutableOnSubscriptionEventElement> {
}
