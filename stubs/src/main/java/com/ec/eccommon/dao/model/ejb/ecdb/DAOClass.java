// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

import java.util.Map;

/**
 * The DAO meta data of one class: its properties by name.
 */
public class DAOClass
{
    private final Map<String, DAOProperty> properties;

    DAOClass(Map<String, DAOProperty> properties)
    {
        this.properties = properties;
    }

    /**
     * Returns null when the class has no such property.
     */
    public DAOProperty getProperty(String propertyName)
    {
        return properties.get(propertyName);
    }
}
