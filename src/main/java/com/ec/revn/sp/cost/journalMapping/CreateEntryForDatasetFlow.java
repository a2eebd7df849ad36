/*
 * Wraps one stored-procedure call that takes a document key, run through insert on a connection
 * the caller supplies. It extends the SQL repository base only to fit that type: each inherited
 * repository operation here throws UnsupportedOperationException or NotImplementedException, and
 * isBulkUpdateSupported reports false, so insert is the only method that does any work.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.entity.SimpleEntityKey;
import com.ec.revn.frmw.entity.sql.SqlEntityRepositoryBase;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.builder.SqlBuilderBase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Class: CreateEntryForDatasetFlow
 * Package: com.ec.revn.sp.cost.journalMapping
 * 
 */
@Deprecated
public class CreateEntryForDatasetFlow extends SqlEntityRepositoryBase<SimpleEntityKey<String>, MappingDocument> {

    /**
     * JDBC call escape syntax with a single parameter placeholder, which insert binds to the
     * document key.
     */
    private final static String createDocumentSQL = "{call ecdp_dataset_flow.InsJMDataToDS(?)} ";

    /**
     * The connection is handed to the base class, but insert does not use it; insert runs on the
     * connection passed to it instead.
     */
    public CreateEntryForDatasetFlow(Connection connection) throws Exception {

        super(connection);

    }

    @Override
    protected SqlBuilderBase buildCondition(SimpleEntityKey<String> key) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void fillInsertStatement(PreparedStatement statement, MappingDocument value) throws Exception {
        throw new UnsupportedOperationException();

    }

    @Override
    protected PreparedStatement createInsertStatement() throws Exception {
        throw new UnsupportedOperationException();

    }

    @Override
    protected String getUnderlyingTableName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(MappingDocument value) throws Exception {
        throw new UnsupportedOperationException();

    }
	
    @Override
    public void update(MappingDocument value) throws Exception {
        throw new UnsupportedOperationException();
    }
	@Override
    public boolean delete(MappingDocument value) throws Exception {
        throw new NotImplementedException();
    }
	@Override
    public boolean deleteByKey(SimpleEntityKey<String> key) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public SimpleEntityKey<String> getKey(MappingDocument value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBulkUpdateSupported() {
        // Reports no bulk update support, in line with the other write operations here, which all
        // throw.
        return false;
    }

    @Override
    protected List<MappingDocument> get(String query) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected MappingDocument readRecord(ResultSet resultSet) throws Exception {
        throw new UnsupportedOperationException();
    }

	/**
	 * Prepares the call on conn, sets document_key as parameter 1 and executes it. cs starts as
	 * null so that the finally block can reach it even when prepareCall throws. The statement is
	 * passed to cleanUp whatever the outcome, with null in place of a connection, so conn stays
	 * with the caller.
	 */
	public void insert(final Connection conn, String document_key) throws Exception {
        CallableStatement cs = null;

		try {

            cs = conn.prepareCall(createDocumentSQL);
            cs.setString(1, document_key);

			cs.execute();

		} catch (SQLException e) {

			// An SQLException is printed and then rethrown unchanged, so callers still see the
			// failure; exceptions of other types skip this block.
			e.printStackTrace();
			throw e;

        } finally {
			
            ConnectionFactory.cleanUp(cs, null);

		}
	}

}
