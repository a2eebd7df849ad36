/*
 * Reads units from CTRL_UNIT by code and hands them out as Unit objects with their group parsed;
 * adding, updating, deleting by object or key, and getKey are not supported. The connection is
 * injected through setConnection, and getByCode and get both run the single lookup query on it.
 */
package com.ec.revn.vo.infrastructure;

import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ICodeBasedObjectRepository;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Guard;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;

import java.sql.Connection;
import java.sql.ResultSet;

public class UnitRepository implements ICodeBasedObjectRepository<String, Unit>, IConnectionRequired {
    public static final Query<Unit> GetUnitByCodeQuery;
    /**
     * Reads only UNIT and UOM_GROUP; UOM_SUBGROUP is selected by the query but not used.
     */
    public static final RecordReader DefaultReader = new RecordReader() {
        @Override
        public Object readRow(ResultSet resultSet) throws Exception {
            String code = resultSet.getString("UNIT");
            String groupStr = resultSet.getString("UOM_GROUP");

            return new Unit(code, UnitGroup.parse(groupStr));
        }
    };

    private Connection connection;

    static {
        // Static initializers run in textual order, so DefaultReader, declared above, is already
        // built here; moving this block above it would pass null.
        GetUnitByCodeQuery = new Query<Unit>("select UNIT, UOM_GROUP, UOM_SUBGROUP from CTRL_UNIT where UNIT = ?", DefaultReader);
    }

    @Override
    public Unit getByCode(String code) {
        // Fails when no connection has been set, and rejects a null or empty code before querying.
        ConnectionHelper.checkConnection(this);
        Guard.ensureArgumentIsNotNullOrEmpty("code", code);

        return GetUnitByCodeQuery.getOne(getConnection(), code);
    }

    @Override
    public void deleteByCode(String code) throws Exception {
        //Do nothing. Stub.
    }

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void add(Unit obj) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public void update(Unit obj) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean delete(Unit obj) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean deleteByKey(String key) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public GetActionResult<Unit> get(String code) throws Exception {
        // Wraps getByCode, so the code is the key and the same checks apply.
        return new GetActionResult<Unit>(getByCode(code));
    }

    @Override
    public String getKey(Unit object) {
        throw new UnsupportedOperationException();
    }
}
