// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.customise.model.ejb;

import javax.naming.NamingException;

/**
 * Gives the customisation view; its values are read from the stand-in table EC_CUSTOMISE_PROPERTY.
 */
public class CustomiseMgr
{
    private CustomiseMgr()
    {
    }

    public static CustomiseView getCustomiseView() throws NamingException
    {
        return new CustomiseView();
    }
}
