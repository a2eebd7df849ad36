// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.customise.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Customisation properties by key, from the stand-in table EC_CUSTOMISE_PROPERTY(NAME, VALUE_STRING).
 */
public class CustomiseView
{
    /**
     * @throws FinderException when the table has no row for the key
     */
    public CustomiseProperty getProperty(String key) throws FinderException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("SELECT VALUE_STRING FROM EC_CUSTOMISE_PROPERTY WHERE NAME = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                throw new FinderException("No customise property " + key);
            }
            return new CustomiseProperty(rs.getString(1));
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
