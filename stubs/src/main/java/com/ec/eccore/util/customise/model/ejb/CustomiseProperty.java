// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.customise.model.ejb;

import java.util.Date;

/**
 * One customisation property. The stand-in table holds one value per key, whatever the date.
 */
public class CustomiseProperty
{
    private final String value;

    CustomiseProperty(String value)
    {
        this.value = value;
    }

    public String getValueString(Date date)
    {
        return value;
    }
}
