// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

/**
 * Thrown when DAO meta data does not allow the requested conversion or query.
 */
public class DAOException extends Exception
{
    public DAOException(String message)
    {
        super(message);
    }

    public DAOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
