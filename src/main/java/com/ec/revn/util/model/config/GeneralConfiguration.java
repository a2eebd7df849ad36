/*
 * Configuration whose whole state is one Properties object: read swaps it in, setItem adds
 * entries, and write copies them into the caller's Properties.
 */
package com.ec.revn.util.model.config;

import java.util.Properties;

public class GeneralConfiguration extends Configuration {

    Properties properties;

    public GeneralConfiguration() {
        properties = new Properties();
    }

    public GeneralConfiguration(Properties properties) {
        this.properties = properties;
        // A null argument is replaced with an empty Properties, so setItem and write always have a
        // map to use.
        if (this.properties == null) {
            this.properties = new Properties();
        }
    }

    @Override
    public void read(Properties properties)
            throws ConfigurationException {

        // Keeps the given object itself, not a copy, so later changes made to it are seen here.
        this.properties = properties;
    }

    @Override
    public void write(Properties properties) {
        // Copies only the entries held directly in the wrapped object, overwriting equal keys in
        // the target. Values reachable only through its defaults are not copied.
        properties.putAll(this.properties);
    }

    public void setItem(String name, String value) {
        properties.setProperty(name, value);
    }


    @Override
    public Configuration clone() {
        // Copies the Properties table, so setItem on the clone leaves the original unchanged.
        return new GeneralConfiguration((Properties) properties.clone());
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("GeneralConfiguration{");
        sb.append("properties=").append(properties);
        sb.append('}');
        return sb.toString();
    }
}
