package cern.fesa.model.instance;

/**
 * A timing field of timing-domain data.
 */
public interface TimingFieldInstance extends FieldInstance {
}
