package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.CustomEventConfig;

/**
 * An editable event configuration of custom elements.
 */
public interface MutableCustomEventConfig extends MutableEventConfig<MutableCustomEventElement>, CustomEventConfig<MutableCustomEventElement> {
}
