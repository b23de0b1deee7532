package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.OnDemandEventConfig;

/**
 * An editable event configuration of on-demand elements.
 */
public interface MutableOnDemandEventConfig extends MutableEventConfig<MutableOnDemandEventElement>, OnDemandEventConfig<MutableOnDemandEventElement> {
}
