package com.ec.revn.frmw.entity.sql;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.frmw.entity.FlushOption;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for repositories that works with SQL-compliant repositories.
 * 
 * @param <TEntityKey>
 *            Type of the key that uniquely identify an entity.
 * @param <TEntity>
 *            Type of entities that the repository can contain.
 */
public abstract class SqlEntityRepositoryBase<TEntityKey extends EntityKey, TEntity extends Entity<TEntityKey>> 
	implements ISqlEntityRepository<TEntityKey, TEntity> {
	/**
	 * The logger is bound to this base class rather than getClass(), so every subclass logs under
	 * the base class's category.
	 */
	protected Logger serverLogger = Logger.getLogger(SqlEntityRepositoryBase.class);
	private boolean isBulkUpdating;
	private Connection connection;	
	private FlushOption flushOption;
	private PreparedStatement insertStatement;	
	/**
	 * Counts addBatch calls since the last flush. flush() resets it to 0, including when
	 * executeBatch fails.
	 */
	private int batchedCommandCount = 0;
	
	/**
	 * Initializes the repository.
	 * @param connection - Connection of repository with the database.
	 */
	protected SqlEntityRepositoryBase(Connection connection) {
		// The connection is logged before it is stored, so a null connection is accepted here and
		// only rejected later by ConnectionHelper.checkConnection.
		this.serverLogger.debug(String.format("Provider has been created with connection {%s}.", connection));
		setConnection(connection);
	}	
	
	/**
	 * @return Name of the table where the repository map to.
	 */
	protected abstract String getUnderlyingTableName();
	
	/**
	 * Builds filter condition to get the row for the entity key.
	 * @param key - Entity key to build the filter condition for.
	 * @return Filter condition to get the row for the entity key.
	 */
	protected abstract SqlBuilderBase buildCondition(TEntityKey key) throws Exception;
	
	/**
	 * Reads a record from the given result set.
	 * @param resultSet - Result set with data retrieved from data base.
	 * @return entity read from the current row of the result set.
	 * @throws Exception if error occurred.
	 */
	protected abstract TEntity readRecord(ResultSet resultSet) throws Exception;
	
	/**
	 * Creates insert statement.
	 * @return Insert statement.
	 * @throws Exception if error occurred.
	 */
	protected abstract PreparedStatement createInsertStatement() throws Exception;
	
	/**
	 * Fills the values part of the given insert statement.
	 * @param insertStatement - Insert statement to fill.
	 * @param value - Value that going to be inserted.
	 * @throws Exception
	 */
	protected abstract void fillInsertStatement(PreparedStatement insertStatement, TEntity value) throws Exception;
	
	/**
	 * Adds an extra filter condition for any requested read. This method can be overriden.
	 * If this method is overriden, it must call itself on the super.
	 * @param sqlConditions - Conditions to add extra filters to it.
	 */
	protected void addExtraFilterCondition(SqlBuilderBase sqlConditions) {
	}
	
	@Override
	public SqlBuilder buildSql(SqlBuilderBase filterConditions) throws Exception {
		SqlBuilder builder = new SqlBuilder();
		builder.selectAll().from(getUnderlyingTableName());
		// This runs before the emptiness check, so extra filters added by an override still
		// produce a WHERE clause. It changes the builder the caller passed in, so an override that
		// appends will append again each time the same builder is reused.
		addExtraFilterCondition(filterConditions);
		if(!filterConditions.isEmpty())
			builder.where().append(filterConditions);
		return builder;
	}

	@Override
	public GetActionResult<TEntity> getAll() throws Exception {
		// An empty builder yields a bare SELECT on the table unless addExtraFilterCondition adds
		// conditions.
		return get(new SqlBuilder());
	}
	
	@Override
	public GetActionResult<TEntity> get(SqlBuilderBase filterConditions) throws Exception {
		SqlBuilder sql = buildSql(filterConditions);
		
		return new SqlGetActionResult<TEntity>(sql, get(sql.toString()));
	}
	
	@Override
	public GetActionResult<TEntity> get(TEntityKey key) throws Exception {
		// Checked before buildCondition so subclasses never receive a null key.
		Guard.ensureArgumentIsNotNull("key", key);
		return get(buildCondition(key));
	}
	
	@Override
	public void add(TEntity value) throws Exception {
		serverLogger.debug(String.format("Adding entity {%s}", value));
		ConnectionHelper.checkConnection(this);
		try{			
			// The statement is created lazily and reused for every add until flush or cleanup
			// closes it and sets it to null.
			if(insertStatement == null)
				insertStatement = createInsertStatement();
			fillInsertStatement(insertStatement, value);
			insertStatement.addBatch();			
			batchedCommandCount++;
			serverLogger.debug(String.format("Added insert command to batch, now %s commands in the batch.", batchedCommandCount));
			// Outside bulk mode every add executes at once. In bulk mode the batch runs only when
			// no flush option is set or the option asks for it.
			if(!isBulkUpdating || getFlushOption() == null || getFlushOption().shouldFlush(this))
				flush();
		}
		finally{
			// Outside bulk mode the statement is closed even when filling or executing throws. In
			// bulk mode it stays open for the next add.
			if(!isBulkUpdating())
				cleanUpStatements();				
		}
		serverLogger.debug("Entity added.");
	}
	
	@Override
	public void endBulkUpdate() throws Exception {
		makeSureBulkUpdateIsSupported();		
		// The remaining batch is executed first. If it throws, bulk mode and the flush option stay
		// in place.
		flush();
		flushOption = null;		
		setBulkUpdating(false);
	}
	
	@Override
	public void beginBulkUpdate(FlushOption flushOption) throws Exception {
		// The already-bulk check runs before the support and null checks, so a second begin always
		// reports the state error.
		if(isBulkUpdating)
			throw new IllegalStateException("This provider is already in bulk update mode.");
		makeSureBulkUpdateIsSupported();
		Guard.ensureArgumentIsNotNull("flushOption", flushOption);
		this.flushOption = flushOption;
		setBulkUpdating(true);
	}
	
	@Override
	public void flush() throws SQLException {
		serverLogger.debug(String.format("Flushing the batch (%s commands in the batch).", batchedCommandCount()));
		// The finally block discards the batch even when executeBatch fails, so failed commands
		// are not retried by a later flush.
		try{
			if(insertStatement != null)
				insertStatement.executeBatch();
		}
		finally{
			cleanUpStatements();
			insertStatement = null;
			batchedCommandCount = 0;
		}		
	}
	
	@Override
	public boolean isBulkUpdating() {
		return isBulkUpdating;
	}

	@Override
	public FlushOption getFlushOption() {
		// The flush option is visible only while bulk updating, which lets add treat non-bulk mode
		// like "no option".
		if(isBulkUpdating)
			return flushOption;
		return null;
	}
	
	@Override
	public int batchedCommandCount() {
		return batchedCommandCount;
	}
	
	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getConnection() {		
		return connection;
	}	
	
	/**
	 * Gets entities that met given SQL query.
	 * @param sql - SQL query.
	 * @return entities retrieved from data store.
	 * @throws Exception
	 */
	protected List<TEntity> get(String sql) throws Exception {
		ConnectionHelper.checkConnection(this);
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ArrayList<TEntity> result = new ArrayList<TEntity>();
		try{
			statement = getConnection().prepareStatement(sql);
			resultSet = statement.executeQuery();
			readRecords(resultSet, result, null);
		}
		finally{
			ConnectionFactory.cleanUp(statement, resultSet);
		}		
		return result;
	}
	
	/**
	 * A null or negative maxItemCount reads all rows. next() is evaluated before the limit, so
	 * once the limit is reached one more row is consumed from the cursor without being read. For
	 * example, a limit of 2 reads rows 1–2 and advances past row 3.
	 */
	protected void readRecords(ResultSet resultSet, List<TEntity> items, Integer maxItemCount) throws Exception{
		if(maxItemCount == null)
			maxItemCount = -1;
		boolean readAll = maxItemCount < 0;
		while(resultSet.next() && (readAll || maxItemCount > 0) ){
			TEntity obj=  readRecord(resultSet);
			items.add(obj);
			maxItemCount --;
		}		
	}
	
	/**
	 * Only flips the flag and logs; it neither flushes nor changes the flush option.
	 */
	protected void setBulkUpdating(boolean isBulkUpdating) {
		this.isBulkUpdating = isBulkUpdating;
		if(this.isBulkUpdating)
			serverLogger.debug("Bulk updating started.");
		else
			serverLogger.debug("Bulk updating ended.");
	}
		
	private void cleanUpStatements() {
		ConnectionFactory.cleanUp(insertStatement, null);
		insertStatement = null;
		this.serverLogger.debug("Insert statements are cleaned.");
	}
	
	private void makeSureBulkUpdateIsSupported() {
		if(!isBulkUpdateSupported())
			throw new UnsupportedOperationException("Bulk update is not supported.");
	}
}
