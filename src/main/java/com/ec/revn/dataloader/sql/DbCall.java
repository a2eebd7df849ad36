package com.ec.revn.dataloader.sql;

import com.ec.revn.dataloader.IObjectRelease;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 *  Class to provide a wrapper to stored procedure calls.
 *
 */
public final class DbCall implements IObjectRelease, IDbCnShare {

    
    private static final Logger LOG = Logger.getLogger(DbCall.class);
    
    /**
     *  Standard constructor using the supplied connection.
     *
     * @exception  Exception  Standard exception
     */
    public DbCall(Connection conn)
        throws Exception
    {
        // Only wraps the given connection; no statement exists until setProcedure is called.
        lDbConnection = new DbConnection(conn);
    }


    /**
     *  Override constructor supplying the connection and the procedure.
     *
     * @param  sqlProcedure       SQL statement to act as a procedure.  This MUST contain
     *      the parenthesis for the arguments.
     * @exception  Exception  Standard exception
     */
    public DbCall(Connection conn, String sqlProcedure)
        throws Exception {
        
        lDbConnection = new DbConnection(conn);
        setProcedure(sqlProcedure);
    }


    /**
     *  Override constructor supplying the connection configuration element.
     *
     * @exception  Exception  Standard exception
     */
    public DbCall(Connection conn, Element eCn)
        throws Exception {
        LOG.debug("******************DbCall");
        
        lDbConnection = new DbConnection(conn, eCn);
    }


    /**
     *  Override constructor supplying the connection configuration element and
     *  the procedure.
     *
     * @param  sqlProcedure       SQL statement to act as a procedure.  This MUST contain
     *      the parenthesis for the arguments.
     * @exception  Exception  Standard exception
     */
    public DbCall(Connection conn, Element eCn, String sqlProcedure)
        throws Exception {
        lDbConnection = new DbConnection(conn, eCn);
        setProcedure(sqlProcedure);
    }


    /**
     *  Constructor sharing the DbConnection of an existing DbCall.
     *
     * @exception  Exception  Standard exception
     */
    public DbCall(DbCall dbCall)
        throws Exception {
        // Both objects share one DbConnection and so one Connection, while each keeps its own
        // statement and type list.
        lDbConnection = dbCall.getDbConnection();
    }


    /**
     *  Constructor sharing the DbConnection of an existing DbCall.
     *
     * @param  sqlProcedure       SQL statement to act as a procedure.  This MUST contain
     *      the parenthesis for the arguments.
     * @exception  Exception  Standard exception
     */
    public DbCall(DbCall dbCall, String sqlProcedure)
        throws Exception {
        lDbConnection = dbCall.getDbConnection();
        setProcedure(sqlProcedure);
    }


    /**
     *  Initialize the object. Does nothing.
     *
     * @exception  Exception  Standard exception
     */
    public void init()
        throws Exception {
    }


    /**
     *  Release class resources.
     *
     * @exception  Exception  Standard exception
     */
    @Override
    public void release()
        throws Exception {
        closeAll();
        // Set after closeAll so that finalize does not release a second time.
        releaseCalled = true;
    }


    /**
     *  Calls the release() method if it was not called.
     *
     *@exception  Throwable  Standard exception
     */
    @Override
    public void finalize()
        throws Throwable {
        // A DbCall that was never released reports this on standard output and is released during
        // garbage collection.
        if (!releaseCalled) {
            System.out.println("release() not called on " + this.getClass().getName() + " having hashCode " + this.hashCode());
            release();
        }
        super.finalize();
    }


    /**
     *  Get the DbCall used to manage a connection to the database.
     *
     * @return  DbCall
     */
    @Override
    public DbCall getDbCall() throws Exception
    {
        // A DbCall is its own connection holder for IDbCnShare.
        return this;
    }


    /**
     *  Close the statement and reset values to defaults.
     *
     * @exception  Exception  Standard exception
     */
    public void close()
        throws Exception {
        closeAll();
    }


    /**
     *  Close the statement and reset values to defaults.
     *
     * @exception  Exception  Standard exception
     */
    public void disconnect()
        throws Exception {
        closeAll();
    }


    /**
     *  Close the statement and reset values to defaults.
     *
     * @exception  Exception  Standard exception
     */
    public void closeAll()
        throws Exception {
        // Nulling the statement makes the next setProcedure prepare a new one instead of matching
        // the old SQL.
        if (stmt != null) {
            stmt.close();
            stmt = null;
        }

        // Type data and cached SQL belong to the closed statement and are dropped with it.
        dataTypes = null;
        notNulls = null;

        lastSql = null;
    }


    /**
     *  Sets the procedure to be executed by this object.
     *
     * @param  sqlProcedure       SQL procedure to execute. Must include the () at the end.
     * @exception  Exception  Standard exception
     */
    public void setProcedure(String sqlProcedure)
        throws Exception {
        // The same SQL on a live statement keeps the prepared call and its type list unchanged.
        if (stmt != null) {
            if (sqlProcedure.equals(lastSql)) {
                return;
            }
            stmt.close();
            stmt = null;
        }
        
        // prepareCall returns a CallableStatement, held here through its PreparedStatement type.
        stmt = lDbConnection.getConnection().prepareCall(sqlProcedure);

        LOG.debug("DbCall - Procedure : ");
        LOG.debug(sqlProcedure);
        
        lastSql = sqlProcedure;
        // Rebuilt for each newly prepared procedure; entries follow metadata row order.
        dataTypes = new Vector();
        notNulls = new Vector();

        DatabaseMetaData meta = lDbConnection.getConnection().getMetaData();
        // If this returns no rows, the type list stays empty and every parameter is later bound as
        // VARCHAR.
        ResultSet dbCols = meta.getProcedureColumns(null, "*", sqlProcedure, "*");

        int paramCount = 0;
        int argCount = 0;

        while (dbCols.next()) {
            short colType = dbCols.getShort("COLUMN_TYPE");

            // setParams matches entry j to parameter j + 1, so metadata row order must follow the
            // placeholder order.
            dataTypes.addElement(new Short(dbCols.getShort("DATA_TYPE")));
            if (dbCols.getShort("NULLABLE") == DatabaseMetaData.procedureNoNulls) {
                notNulls.addElement(Boolean.valueOf("true"));
            }
            else {
                notNulls.addElement(Boolean.valueOf("false"));
            }

            switch (colType) {
                case DatabaseMetaData.procedureColumnIn:
                    argCount++;
                    break;
                case DatabaseMetaData.procedureColumnOut:
                case DatabaseMetaData.procedureColumnInOut:
                case DatabaseMetaData.procedureColumnReturn:
                case DatabaseMetaData.procedureColumnResult:
                    paramCount++;
                    break;
            }
        }

        // Closes only the metadata result set; the prepared statement stays open.
        dbCols.close();
    }


    /**
     *  Executes the procedure, as a prepared statement.
     *
     * @param  cols         Replaces the values "?" within the procedure.
     * @return              int number of rows affected
     * @exception  Exception  Standard exception
     */
    public int callProcedure(List cols)
        throws Exception {

        // A null list binds no parameters and skips the log output.
        if (cols != null)
        {
            LOG.debug("DbCall - columns used : ");
            LOG.debug(cols.toString());
        }
        
        setParams(cols);

        stmt.execute();
        // Under JDBC this is -1 when the result is a ResultSet or there is no update count.
        iRecsModified = stmt.getUpdateCount();

        return iRecsModified;
    }


    /**
     *  Executes a prepared statement.
     *
     * @param  cols         Replaces the values "?" within the procedure.
     * @return              ResultSet
     * @exception  Exception  Standard exception
     */
    public ResultSet execSql(List cols)
        throws Exception {

        if (cols != null)
        {
            LOG.debug("DbCall - columns used : ");
            LOG.debug(cols.toString());
        }
        
        setParams(cols);
        stmt.execute();
        // Null when the first result is an update count rather than rows.
        return stmt.getResultSet();
    }


    /**
     *  Sets the parameters for an execution.
     *
     * @param  cols         Replaces the values "?" within the procedure.
     * @exception  Exception  Standard exception
     */
    private void setParams(List cols)
        throws Exception {

        boolean done = false;
        short dt = (short) Types.VARCHAR;
        long colSize = 0;
        if (cols != null) {
            colSize = cols.size();
            for (int j = 0; j < colSize; j++) {
                dt = (short) Types.VARCHAR;
                done = false;
                // Positions past the known types default to VARCHAR and are bound with setString.
                if (dataTypes.size() > j) {
                    dt = ((Short) dataTypes.elementAt(j)).shortValue();
                }

                // empty strings are sent as NULL
                if (cols.get(j) instanceof String) {
                    // An empty string binds SQL NULL whatever the declared type, so "" never
                    // reaches the number or date parsing.
                    if (((String) cols.get(j)).length() == 0) {
                        stmt.setNull(j + 1, Types.VARCHAR);
                        done = true;
                    }
                }

                if (!done) {

                    switch (dt) {
                        case Types.BIGINT:
                            stmt.setLong(j + 1, Long.parseLong((String) cols.get(j)));
                            break;
                        case Types.TINYINT:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                            // Integer types need String values inside int range; "42" binds 42,
                            // and "3000000000" throws NumberFormatException.
                            stmt.setInt(j + 1, new Integer((String) cols.get(j)).intValue());
                            break;
                        case Types.NUMERIC:
                        case Types.DECIMAL:
                        case Types.FLOAT:
                        case Types.DOUBLE:
                        case Types.REAL:
                            // "12.50" binds 12.5; text that is not a number throws
                            // NumberFormatException.
                            stmt.setDouble(j + 1, new Double((String) cols.get(j)).doubleValue());
                            break;
                        case Types.DATE:
                        case Types.TIME:
                        case Types.TIMESTAMP:
                            // JDBC escape formats are tried first, then the default locale's
                            // date style; the value is bound with the declared type.
                            Timestamp ts = parseDateValue((String) cols.get(j));
                            if (dt == Types.TIMESTAMP) {
                                stmt.setTimestamp(j + 1, ts);
                            }
                            else if (dt == Types.TIME) {
                                stmt.setTime(j + 1, new Time(ts.getTime()));
                            }
                            else {
                                stmt.setDate(j + 1, new Date(ts.getTime()));
                            }
                            break;

                        default:
                            // Any object is accepted here, bound as its toString().
                            stmt.setString(j + 1, cols.get(j).toString());
                    }
                }
            }
        }
    }


    /**
     *  Parses a date, time or timestamp text.
     */
    private static Timestamp parseDateValue(String s)
        throws Exception {
        try {
            return Timestamp.valueOf(s);
        }
        catch (IllegalArgumentException e) {
        }
        try {
            return new Timestamp(Date.valueOf(s).getTime());
        }
        catch (IllegalArgumentException e) {
        }
        try {
            return new Timestamp(Time.valueOf(s).getTime());
        }
        catch (IllegalArgumentException e) {
        }
        return new Timestamp(DateFormat.getDateInstance().parse(s).getTime());
    }


    /**  Commit. Does nothing.
     *
     *@exception  Exception  Standard exception
     */

    public void commit()
        throws Exception {
    }


    /**
     *  Rollback. Does nothing.
     *
     * @exception  Exception  Standard exception
     */

    public void rollback()
        throws Exception {
    }


    /**
     *  Gets the DbConnection attribute of the DbCall object
     *
     * @return    The DbConnection value
     */
    public DbConnection getDbConnection() {
        return lDbConnection;
    }


    private PreparedStatement stmt = null;
    private Vector dataTypes = null;
    private Vector notNulls = null;


    private DbConnection lDbConnection = null;
    private int iRecsModified = 0;
    private String lastSql = null;
    private boolean releaseCalled = false;

}
