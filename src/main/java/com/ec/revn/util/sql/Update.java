/*
 * Runs one parameterised data-changing statement and returns executeUpdate's count, taking either
 * a DataSource or an existing Connection. Like Query, it works in a child ResourceManager that
 * closes its statement and any connection it opened itself, leaving a caller's Connection open.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import javax.sql.DataSource;

public class Update extends Command {

    public Update(String query) {
        super(query);

        // Rejects an empty query, beyond Command's null check.
        Guard.ensureArgumentIsNotNullOrEmpty("query", query);
    }

    public int update(DataSource dataSource, Object... arguments) {
        return _doExecute(new ResourceManager(dataSource), arguments);
    }

    public int update(Connection connection, Object... arguments) {
        return _doExecute(new ResourceManager(connection), arguments);
    }

    private int _doExecute(ResourceManager manager, Object[] arguments) {

        ResourceManager resourceManager = manager.newManager();

        int result = 0;

        try {
            PreparedStatement statement = resourceManager.prepareStatement(getQuery());

            int argumentPosition = 0;

            for (Object arg : arguments) {

                // JDBC positions start at 1, so the counter is raised before binding.
                argumentPosition++;
                
                // A null argument is bound through setString with null.
                if (arg == null) {
                    statement.setString(argumentPosition, null);
                }else if (arg instanceof String) {
                    statement.setString(argumentPosition, arg.toString());
                } else if (arg instanceof Integer) {
                    statement.setInt(argumentPosition, ((Integer) arg));
                } else if (arg instanceof Long) {
                    statement.setLong(argumentPosition, ((Long) arg));
                } else if (arg instanceof java.util.Date) {
                    // Any java.util.Date goes through Dates.toSqlDate and setDate.
                    statement.setDate(argumentPosition, Dates.toSqlDate((java.util.Date) arg));
                } else {
                    // Any other type goes to setObject.
                    statement.setObject(argumentPosition, arg);
                }
            }

            result = statement.executeUpdate();
        } catch (SQLException e) {
            // Rethrown unchecked with the SQL text; the finally block still releases the
            // resources.
            throw new RuntimeException("Query '" + getQuery() + "' failed.", e);
        } finally {
            resourceManager.closeAll();
        }

        return result;
    }
}
