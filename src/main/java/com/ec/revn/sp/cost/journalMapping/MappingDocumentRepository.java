/*
 * Reads and creates cost-dataset documents in CONT_DOC for a connection given at construction.
 * getByDocumentKey fills a SQL template with the escaped key, runs it through get, and readRecord
 * turns each row into a MappingDocument. add calls a database function that creates the row and
 * returns the new key, which is written back into the entity. clear and
 * generateReversalJournalEntries pass their arguments to stored procedures through DbHelper.
 * Insert statements, update, delete and getKey throw instead of running.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.BooleanString;
import com.ec.revn.frmw.entity.SimpleEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.frmw.model.ejb.util.DbHelper;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.Dates;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;
import com.ec.revn.util.sql.builder.elements.StringValue;
import com.ec.revn.util.sql.builder.elements.Text;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MappingDocumentRepository extends SqlEntityRepositoryBase<SimpleEntityKey<String>, MappingDocument>
		implements IJournalMappingDocumentRepository
{

	/**
	 * The single %s receives the quote-escaped document key inside the quotes, so the query
	 * matches one exact key string.
	 */
	private static final String getByDocumentKeySql = "SELECT OBJECT_ID, DAYTIME, DOCUMENT_KEY, DATASET, PRECEDING_DOCUMENT_KEY, REVERSAL_DATE, PERIOD, IS_MANUAL_IND, CONTRACT_ID,ACCRUAL_IND "
			+ "FROM CONT_DOC " 
			+ "WHERE DOCUMENT_TYPE = 'COST_DATASET' "
			+ "AND DOCUMENT_KEY = '%s'";

	/**
	 * The first placeholder returns the generated document key. The six inputs, in order, are
	 * dataset, contract group, contract, period, accrual and created-by.
	 */
	private static final String createDocumentSQL = "{? = call ecdp_rr_revn_mapping.CreateDocument(?,?,?,?,?,?)} ";

	private static final String clearDocumentProcedureName = "EcDp_RR_Revn_Common.ClearDocument";

	public MappingDocumentRepository(Connection connection)
	{
		super(connection);
	}

	@Override
	protected SqlBuilderBase buildCondition(SimpleEntityKey<String> key) throws Exception
	{
		ConditionBuilder conditionBuilder = new ConditionBuilder();
		// Builds a DOCUMENT_KEY equality on the key's string value for the base class's lookups by
		// key.
		conditionBuilder.equalsTo("DOCUMENT_KEY", new StringValue(key.getKeyValue()));
		return conditionBuilder;
	}

	@Override
	protected void fillInsertStatement(PreparedStatement statement, MappingDocument value) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected PreparedStatement createInsertStatement() throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getUnderlyingTableName()
	{
		return "CONT_DOC";
	}

	public MappingDocument getByDocumentKey(String documentKey) throws Exception
	{
		// Quotes are doubled so the key cannot break out of the SQL string literal
		String sql = String.format(getByDocumentKeySql,
				documentKey == null ? null : documentKey.replace("'", "''"));
		// For example, a key of O'B is sent as 'O''B'. A null key is formatted as the text null
		// and so matches the literal key null.
		List<MappingDocument> documents = get(sql);
		// Returns null when nothing matches; when several rows match, only the first is used.
		if (documents.size() == 0)
			return null;

		return documents.get(0);
	}

	@Override
	@Deprecated
	public SqlBuilder generateReversalJournalEntries(String documentKey, String dataSet, String userID)
			throws Exception
	{
		SqlBuilder queryBuilder = new SqlBuilder();
		queryBuilder.append(new Text("ecdp_rr_revn_mapping.ReverseJournalEntries"));

		// The builder text is only the procedure name, and it is returned unchanged after the
		// call.
		DbHelper.callProcedure(getConnection(), queryBuilder.toString(), documentKey, dataSet, userID);

		return queryBuilder;
	}

	@Override
	public void clear(String documentKey, boolean keepReversalJournalEntries) throws Exception
	{
		ConnectionHelper.checkConnection(this);

		// The flag is sent as its BooleanString code, after the document key.
		DbHelper.callProcedure(getConnection(), clearDocumentProcedureName, documentKey,
				BooleanString.fromBoolean(keepReversalJournalEntries).getCode());
	}

	@Override
	public void add(MappingDocument value) throws Exception
	{
		CallableStatement cs = null;
		String createdBy = null;

		try
		{
			cs = getConnection().prepareCall(createDocumentSQL);

			// Registered before execute so the generated key can be read back from position 1.
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, value.getDataSet());
			cs.setString(3, value.getContractGroupID());
			cs.setString(4, value.getContractID());
			cs.setDate(5, Dates.toSqlDate(value.getPeriod()));
			cs.setString(6, value.getAccrual());

			// The creating user is taken from the entity meta when present; otherwise NULL is
			// bound explicitly.
			createdBy = value.getECInstanceMeta() == null ? null : value.getECInstanceMeta().getCreatedBy();
			if (createdBy != null)
				cs.setString(7, createdBy);
			else
				cs.setNull(7, Types.VARCHAR);

			cs.execute();

			String documentKey = cs.getString(1);
			// The caller's object receives the database-generated key, so the key is available to
			// the caller after add returns.
			value.setDocumentKey(documentKey);

		} finally
		{
			// Runs on success and failure alike; there is no result set to close here.
			ConnectionFactory.cleanUp(cs, null);
		}

	}

	@Override
	public void update(MappingDocument obj) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete(MappingDocument value) throws Exception
	{
		throw new NotImplementedException();
	}

	@Override
	public boolean deleteByKey(SimpleEntityKey<String> key) throws Exception
	{
		throw new NotImplementedException();
	}

	@Override
	public SimpleEntityKey<String> getKey(MappingDocument object)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isBulkUpdateSupported()
	{
		return false;
	}

	@Override
	protected List<MappingDocument> get(String query) throws Exception
	{
		ConnectionHelper.checkConnection(this);

		CallableStatement cs = null;
		ResultSet resultSet = null;
		ArrayList<MappingDocument> result = new ArrayList<MappingDocument>();

		try
		{
			// The query is run as a callable statement, and its result set is passed to the base
			// class's readRecords to fill the list. When no rows match, an empty list is returned.
			cs = getConnection().prepareCall(query);
			cs.execute();

			resultSet = cs.getResultSet();
			readRecords(resultSet, result, null);
		} finally
		{
			ConnectionFactory.cleanUp(cs, resultSet);
		}

		return result;
	}

	@Override
	protected MappingDocument readRecord(ResultSet resultSet) throws Exception
	{
		// Only five columns are mapped. The entity key is built from the same document key that
		// buildCondition matches on.
		MappingDocument document = new MappingDocument(resultSet.getString("DOCUMENT_KEY"));

		document.setContractID(resultSet.getString("CONTRACT_ID"));
		document.setContractGroupID(resultSet.getString("OBJECT_ID"));		
		document.setDataSet(resultSet.getString("DATASET"));
		document.setPeriod(resultSet.getDate("PERIOD"));

		document.setKey(new SimpleEntityKey<String>(document.getDocumentKey()));
		return document;
	}

}
