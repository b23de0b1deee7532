package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimerEventConfig;

/**
 * An editable event configuration of timer elements.
 */
public interface MutableTimerEventConfig extends MutableEventConfig<MutableTimerEventElement>, TimerEventConfig<MutableTimerEventElement> {
}
