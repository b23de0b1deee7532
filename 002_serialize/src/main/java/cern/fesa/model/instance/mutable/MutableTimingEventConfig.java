package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimingEventConfig;

/**
 * An editable event configuration of timing elements.
 */
public interface MutableTimingEventConfig extends MutableEventConfig<MutableTimingEventElement>, TimingEventConfig<MutableTimingEventElement> {
}
