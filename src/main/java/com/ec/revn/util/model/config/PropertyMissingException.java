/*
 * Configuration error naming a missing property, for example "Property 'url' is missing.".
 */
package com.ec.revn.util.model.config;

public class PropertyMissingException extends ConfigurationException {

    public PropertyMissingException(String configName) {
        super(String.format("Property '%s' is missing.", configName));
    }
}
