// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

/**
 * Compiled expressions over EC view documents.
 */
public class DAOEcdbMaster
{
    /**
     * The class property definitions of a view document.
     */
    public static final XPath dataClassPropertyXPath = DocumentHelper.createXPath("/data/class/property");
}
