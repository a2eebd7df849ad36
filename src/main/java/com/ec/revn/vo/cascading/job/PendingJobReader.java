/*
 * Reads pending cascade requests from the database and turns each row into a single-item
 * CascadeJob. The job type selects the stored query and clear command. Sync uses the synchronous
 * pair without parameters. Async and AsyncInBulk share the asynchronous pair and pass the false or
 * true boolean code respectively. After the rows are read, the matching clear command runs on the
 * same connection, so a readAll consumes the requests it returns.
 */
package com.ec.revn.vo.cascading.job;

import com.ec.revn.frmw.BooleanString;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Guard;
import com.ec.revn.util.model.Tuple;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.util.sql.Update;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PendingJobReader extends CascadeJobReader implements IConnectionRequired {

    public static final Query<Tuple> GetPendingSyncQuery;
    public static final Query<Tuple> GetPendingAsyncQuery;
    public static final Update ClearPendingAsyncCascade;
    public static final Update ClearPendingSyncCascade;

    /**
     * Maps one row to a tuple of (Daytime, user_id, object_id, forecast_id); readAll reads
     * positions in that order, so the two must change together.
     */
    public static final RecordReader recordReader = new RecordReader() {

        @Override
        public Object readRow(ResultSet resultSet) throws Exception {
            String objectId = resultSet.getString("object_id");
            String period = resultSet.getString("period");
            Date daytime = resultSet.getDate("daytime");
            String forecast_id = resultSet.getString("forecast_id");
            String user_id = resultSet.getString("user_id");

            // The period column is parsed into the period type that, together with the date, forms
            // the Daytime.
            Daytime daytimeObj = new Daytime(daytime, PeriodType.parse(period));
            return new Tuple(daytimeObj, user_id, objectId, forecast_id);
        }

    };

    static {
        // Statements are loaded once, at class initialization, and shared by all instances.
        GetPendingSyncQuery = SqlResource.getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/GetSyncPendingCalculations.sql", Tuple.class, recordReader);
        GetPendingAsyncQuery = SqlResource
                .getQuery("com/ec/revn/vo/model/ejb/CascadeBusinessAction/GetAsyncPendingCalculations.sql", Tuple.class, recordReader);
        ClearPendingSyncCascade = SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/ClearPendingSyncCascade.sql");
        ClearPendingAsyncCascade = SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/ClearPendingAsyncCascade.sql");
    }

    private Connection connection;
    private PendingJobType jobType;
    private String defaultUserId;

    /**
     * connection may be null here and supplied later through setConnection; defaultUserId stands
     * in for a missing user id in rows.
     */
    public PendingJobReader(String defaultUserId, Connection connection, PendingJobType jobType) {
        super();
        Guard.ensureArgumentIsNotNull("jobType", jobType);
        this.defaultUserId = defaultUserId;
        this.connection = connection;
        this.jobType = jobType;
    }

    @Override
    public List<CascadeJob> readAll() {
        ConnectionHelper.checkConnection(this);
        List<CascadeJob> result = new LinkedList<>();
        Query<Tuple> query = null;
        Update clearCommand = null;
        Object[] queryParameters;
        Object[] clearCommandParameters;

        switch (jobType) {
            case Sync:
                query = GetPendingSyncQuery;
                clearCommand = ClearPendingSyncCascade;
                queryParameters = new Object[] { };
                clearCommandParameters = new Object[] { };
                break;
            case Async:
                query = GetPendingAsyncQuery;
                clearCommand = ClearPendingAsyncCascade;
                // The same boolean code is passed to both the query and the clear command.
                queryParameters = new Object[] { BooleanString.False.getCode() };
                clearCommandParameters = new Object[] { BooleanString.False.getCode() };
                break;
            case AsyncInBulk:
                query = GetPendingAsyncQuery;
                clearCommand = ClearPendingAsyncCascade;
                queryParameters = new Object[] { BooleanString.True.getCode() };
                clearCommandParameters = new Object[] { BooleanString.True.getCode() };
                break;
            // Every current PendingJobType value is handled above, so this is reached only if a
            // constant is added without a case.
            default:
                throw new IllegalStateException("Pending job type '" + this.jobType + "' is not supported");
        }

        for (Tuple t : query.get(this.getConnection(), queryParameters)) {
            // Column positions are 0 daytime, 1 user id (defaultUserId when null), 3 forecast id
            // and 2 stream item id. The four-argument constructor guards the user id and stream
            // item id, so a row with no user relies on defaultUserId being set.
            result.add(new CascadeJob(t.get(0, Daytime.class), t.getString(1) == null ? this.defaultUserId : t.getString(1), t.getString(3), t.getString(2)));
        }

        // The clear runs only after every row has become a job; if reading or building a job
        // throws, the clear is skipped and the rows stay pending.
        clearCommand.update(this.getConnection(), clearCommandParameters);

        return result;
    }

    @Override
    public void setConnection(Connection connection) {
        // Replaces the connection used by later readAll calls.
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    public String getDefaultUserId(){
    	return this.defaultUserId;
    }
    
    /**
     * Affects only rows read after the change.
     */
    public void setDefaultUserId(String defaultUserId ){
    	this.defaultUserId = defaultUserId;
    }
}
