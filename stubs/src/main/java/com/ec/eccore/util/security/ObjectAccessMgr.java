// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.security;

import com.ec.eccore.util.sql.ConnectionFactory;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The current user's access level per screen, from the stand-in table
 * EC_OBJECT_ACCESS(VIEW_ID, ACCESS_LEVEL). A screen without a row has full access, level 60.
 */
public class ObjectAccessMgr
{
    private static final int FULL_ACCESS = 60;

    private ObjectAccessMgr()
    {
    }

    public static ObjectAccessInfo getObjectAccessInfo() throws NamingException
    {
        return new ObjectAccessInfo();
    }

    public static class ObjectAccessInfo
    {
        public int getAccessLevel(String viewId)
        {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                conn = ConnectionFactory.getConnection();
                ps = conn.prepareStatement("SELECT ACCESS_LEVEL FROM EC_OBJECT_ACCESS WHERE VIEW_ID = ?");
                ps.setString(1, viewId);
                rs = ps.executeQuery();
                return rs.next() ? rs.getInt(1) : FULL_ACCESS;
            }
            catch (SQLException e)
            {
                throw new EJBException(e);
            }
            catch (NamingException e)
            {
                throw new EJBException(e);
            }
            finally
            {
                ConnectionFactory.cleanUp(conn, ps, rs);
            }
        }
    }
}
