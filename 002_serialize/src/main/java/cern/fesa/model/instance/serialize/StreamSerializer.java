package cern.fesa.model.instance.serialize;

import cern.fesa.model.instance.InstantiationUnit;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is responsible for serializing and deserializing the {@link InstantiationUnit}s objects
 */
public interface StreamSerializer {

    /**
     * Serializes an InstantiationUnit
     * 
     * @param stream
     * @param instance
     */
    void serialize(OutputStream stream, InstantiationUnit instance);

    /**
     * Deserialize an InstantiationUnit
     * 
     * @param stream
     * @return The resulting instantiationUnit
     */
    InstantiationUnit deserialize(InputStream stream);

}
