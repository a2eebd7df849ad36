/*
 * Tracks the JDBC resources of one operation: a connection, either supplied or lazily opened from
 * a DataSource, at most one PreparedStatement and one ResultSet, and child managers made by
 * newManager. Children share the parent's connection or data source. closeAll closes the children
 * first, then the result set and the statement, and closes the connection only when this manager
 * opened it or closing is forced. Public methods are synchronized on the instance.
 */
package com.ec.revn.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class ResourceManager {

    Connection connection;
    PreparedStatement statement;
    ResultSet resultSet;

    DataSource dataSource;

    /**
     * True when this manager opened the connection itself and therefore closes it in closeAll.
     */
    boolean internallyCreated;

    /**
     * Children created by newManager; closeSubResources closes them and drops them from the list.
     */
    List<ResourceManager> subManagers = new ArrayList<ResourceManager>();

    protected ResourceManager() {
    }

    public ResourceManager(DataSource dataSource) {
        this();
        this.dataSource = dataSource;
    }

    public ResourceManager(Connection connection) {
        this();
        this.connection = connection;
    }

    public ResourceManager newManager() {
        // The child copies the references as they are now, so it does not see a connection the
        // parent opens later.
        ResourceManager subManager = new ResourceManager();
        subManager.connection = connection;
        subManager.dataSource = dataSource;
        // a sub manager owns its connection only when it has to open one itself
        subManager.internallyCreated = subManager.connection == null;

        subManagers.add(subManager);

        return subManager;
    }


    public synchronized Connection getConnection() throws SQLException {

        if (connection == null) {
            // Opens a connection at most once per manager; with neither a connection nor a data
            // source set, this throws NullPointerException.
            connection = dataSource.getConnection();
            internallyCreated = true;
        }

        return connection;
    }

    public synchronized PreparedStatement prepareStatement(String query) throws SQLException {

        // One statement per manager; use newManager for another.
        if (statement != null)
            throw new IllegalStateException("A statement has already been created.");

        statement = getConnection().prepareStatement(query);

        return statement;
    }


    public synchronized void watchResultSet(ResultSet resultSet) {

        if (this.resultSet != null)
            throw new IllegalStateException("A result set has already been added.");

        this.resultSet = resultSet;
    }

    public synchronized void closeSubResources(){
        // Children are closed before this manager's own resources, since they may use the same
        // connection.
        for (ResourceManager manager : subManagers) {
            manager.closeAll();
        }
        subManagers.clear();
    }

    public synchronized void closeAll(boolean forceCloseConnection) {

        closeSubResources();

        // Closing follows the dependency order result set, statement, connection. Each step
        // swallows SQLException so a failure in one does not stop the later ones.
        try {
            if (resultSet != null && !resultSet.isClosed()) {
                resultSet.close();
                resultSet = null;
            }
        } catch (SQLException e) {
        }

        try {
            if (statement != null && !statement.isClosed()) {
                statement.close();
                statement = null;
            }
        } catch (SQLException e) {
        }

        try {
            // Example: new ResourceManager(conn).newManager() has internallyCreated false and
            // leaves conn open. A child of new ResourceManager(dataSource) opens its own
            // connection and closes it here. forceCloseConnection closes a supplied connection
            // too.
            if ((forceCloseConnection || internallyCreated) && connection != null && !connection.isClosed()) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
        }
    }

    public synchronized void closeAll() {
        closeAll(false);
    }
}
