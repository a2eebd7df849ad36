// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.util;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;

import org.dom4j.Document;

/**
 * The DAO bean, looked up by JNDI under JNDI_GLOBAL_NAME.
 */
public interface DAO
{
    String JNDI_GLOBAL_NAME = "java:global/ec-app/revn/DAO";

    /**
     * For a query document (/data/class/@name names the class) returns the class definition with
     * one empty object.
     */
    Document getEmptyRow(Document query) throws DAOException;
}
