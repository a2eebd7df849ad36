// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.genericmodel.model.ejb;

import java.sql.SQLException;
import java.util.ArrayList;

import org.dom4j.Document;

/**
 * The run-SQL bean, looked up by JNDI under JNDI_GLOBAL_NAME.
 */
public interface RunSqlEJB
{
    String JNDI_GLOBAL_NAME = "java:global/ec-app/revn/RunSqlEJB";

    /**
     * Runs a query with the given bind values and returns its rows as a view document.
     */
    Document getXml(String sql, ArrayList<?> binds) throws SQLException;
}
