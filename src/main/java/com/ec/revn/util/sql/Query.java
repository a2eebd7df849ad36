/*
 * Runs a parameterised SELECT and turns each result row into a TReturn through a RecordReader,
 * either the one given at construction or one passed per call. Every public overload wraps its
 * DataSource or Connection in a new ResourceManager and hands it to _doExecute. _doExecute binds
 * the arguments by type, reads at most readNum rows, and in its finally block closes the
 * statement, the result set and any connection it opened. getOne and exists ask for a single row;
 * get reads them all.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class Query<TReturn> extends Command {

    private RecordReader defaultReader;

    /**
     * Row limit meaning "no limit"; _doExecute also treats any lower count as unlimited.
     */
    private static final int UnlimitedItemsCount = -1;

    public Query(String query, RecordReader defaultReader) {
        super(query);

        Guard.ensureArgumentIsNotNull("defaultReader", defaultReader);

        this.defaultReader = defaultReader;
    }

    public List<TReturn> get(DataSource dataSource, Object... arguments) {
        return _doExecute(new ResourceManager(dataSource), defaultReader, UnlimitedItemsCount, arguments);
    }

    public List<TReturn> get(DataSource dataSource, RecordReader reader, Object... arguments) {
        return _doExecute(new ResourceManager(dataSource), reader, UnlimitedItemsCount, arguments);
    }

    public TReturn getOne(DataSource dataSource, Object... arguments) {
        return getOne(dataSource, defaultReader, arguments);
    }

    public TReturn getOne(DataSource dataSource, RecordReader reader, Object... arguments) {
        List<TReturn> resultList = _doExecute(new ResourceManager(dataSource), reader, 1, arguments);
        // Null both when no row matched and when the reader returned null for the first row.
        if (resultList.size() > 0)
            return resultList.get(0);
        else
            return null;
    }

    public boolean exists(DataSource dataSource, Object... arguments) {
        List<TReturn> resultList = _doExecute(new ResourceManager(dataSource), new NullReader(), 1, arguments);
        // With a limit of 1 the list size is 0 or 1. NullReader still adds one null entry per row
        // read, so the size reflects whether a row matched.
        return resultList.size() == 1;
    }

    public List<TReturn> get(Connection connection, Object... arguments) {
        return _doExecute(new ResourceManager(connection), defaultReader, UnlimitedItemsCount, arguments);
    }

    public List<TReturn> get(Connection connection, RecordReader reader, Object... arguments) {
        return _doExecute(new ResourceManager(connection), reader, UnlimitedItemsCount, arguments);
    }

    public TReturn getOne(Connection connection, Object... arguments) {
        return getOne(connection, defaultReader, arguments);
    }

    public TReturn getOne(Connection connection, RecordReader reader, Object... arguments) {
        List<TReturn> resultList = _doExecute(new ResourceManager(connection), reader, 1, arguments);
        if (resultList.size() > 0)
            return resultList.get(0);
        else
            return null;
    }

    public boolean exists(Connection connection, Object... arguments) {
        List<TReturn> resultList = _doExecute(new ResourceManager(connection), new NullReader(), 1, arguments);
        return resultList.size() == 1;
    }


    private List<TReturn> _doExecute(ResourceManager manager, RecordReader reader, int readNum, Object[] arguments) {

        // The child owns a connection only if it opens one from the DataSource, so a caller's
        // Connection is left open.
        ResourceManager resourceManager = manager.newManager();

        List<TReturn> result = new ArrayList<TReturn>();
        int itemsRemaining = readNum;

        try {
            PreparedStatement statement = resourceManager.prepareStatement(getQuery());

            int argumentPosition = 0;

            for (Object arg : arguments) {

                // JDBC positions are 1-based, hence the increment before binding.
                argumentPosition++;

                if (arg instanceof String) {
                    statement.setString(argumentPosition, arg.toString());
                } else if (arg instanceof Integer) {
                    statement.setInt(argumentPosition, ((Integer) arg));
                } else if (arg instanceof Long) {
                    statement.setLong(argumentPosition, ((Long) arg));
                } else if (arg instanceof java.util.Date) {
                    // Any java.util.Date, subclasses included, is converted by Dates.toSqlDate and
                    // bound with setDate.
                    statement.setDate(argumentPosition, Dates.toSqlDate((java.util.Date) arg));
                } else if (arg instanceof BigDecimal) {
                    statement.setBigDecimal(argumentPosition, ((BigDecimal) arg));
                } else {
                    // Other types, and null, go to setObject.
                    statement.setObject(argumentPosition, arg);
                }
            }

            ResultSet resultSet = statement.executeQuery();
            // Registered so that closeAll also closes the result set.
            resourceManager.watchResultSet(resultSet);

            // itemsRemaining counts down once per row. Starting from -1 it goes to -2, -3 and so
            // on, staying at or below UnlimitedItemsCount, so reading continues. Starting from 1
            // it reaches 0 after the first row and the loop ends. next() is evaluated first, so
            // the cursor moves once more before the limit stops the loop.
            while (resultSet.next() && (itemsRemaining <= UnlimitedItemsCount || itemsRemaining > 0)) {
                try {
                    Object returnObj = reader.readRow(resultSet);
                    // The cast is unchecked and erased, so a reader returning the wrong type fails
                    // only where the caller uses the element.
                    result.add(returnObj == null ? null : (TReturn) returnObj);
                    itemsRemaining--;
                } catch (Exception e) {
                    // Reader failures are wrapped unchecked; the finally block still closes the
                    // resources.
                    throw new RuntimeException("Cannot create object for result.", e);
                }
            }

        } catch (SQLException e) {
            // The message carries the SQL text for diagnosis.
            throw new RuntimeException("Query '" + getQuery() + "' failed.", e);
        } finally {
            resourceManager.closeAll();
        }

        return result;
    }
}
