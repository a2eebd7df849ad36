// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

import java.util.Map;

/**
 * The DAO meta data of one property: its view attributes (name to value), as stored in DAO_META.
 */
public class DAOProperty
{
    private final Map<String, String> attributes;

    DAOProperty(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}
