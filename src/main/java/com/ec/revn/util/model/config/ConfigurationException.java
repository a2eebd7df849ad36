package com.ec.revn.util.model.config;

/**
 * Unchecked, so a configuration fault needs no throws clause on the way up.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }
}
