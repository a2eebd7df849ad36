/*
 * Base for configuration objects that load themselves from, and save themselves to,
 * java.util.Properties. Subclasses implement read and write, and toProperties builds a fresh
 * Properties by calling write. readProperties lets subclasses layer an optional properties stream
 * underneath the system properties.
 */
package com.ec.revn.util.model.config;

import java.io.InputStream;
import java.util.Properties;

public abstract class Configuration implements Cloneable {

    public abstract void read(Properties properties) throws ConfigurationException;

    public abstract void write(Properties properties);

    public Properties toProperties() {
        Properties properties = new Properties();
        write(properties);
        return properties;
    }

    /**
     * Does nothing by default, so validation passes unless a subclass overrides it.
     */
    public void validate() throws ConfigurationException {

    }

    @Override
    public Configuration clone() {
        try {
            // Shallow copy from Object.clone: the fields of the copy refer to the same objects as
            // the original's.
            return (Configuration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    protected static Properties readProperties(InputStream propertiesStream, boolean addSystemPropertyLayer) throws Exception {
        Properties propertiesInConfig = new Properties();
        if (propertiesStream != null)
            propertiesInConfig.load(propertiesStream);

        // The loaded values become the defaults of a new Properties, so getProperty first looks at
        // the entries added below and then falls back to the stream's values. For example, a key
        // "url" present in both resolves to the system property.
        Properties properties = new Properties(propertiesInConfig);

        if (addSystemPropertyLayer) {
            properties.putAll(System.getProperties());
        }

        return properties;
    }

    protected void validateMandatoryProperty(final String propertyName, final Object propertyValue) {
        // Only null fails here, with PropertyMissingException naming the property; an empty string
        // passes.
        if (propertyValue == null)
            throw new PropertyMissingException(propertyName);
    }
}
