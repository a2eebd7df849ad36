/*
 * Reads and writes stream item values for daily and monthly periods over a connection held by the
 * instance. Every method looks up a per-period bundle of SQL from a static map keyed by the
 * daytime's period type: view and table names, a lookup query, update scripts, an instantiate call
 * and a record reader. Only Day and Month work. Single values are fetched by key and lists by id
 * set. updateValues sends measurements only for values carrying an update event and then clears
 * their events. update also writes changed attributes to the value table.
 */
package com.ec.revn.vo.cascading.provider;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.UserSession;
import com.ec.revn.frmw.entity.AttributeUpdatedEvent;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.util.sql.Update;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.SqlElements;
import com.ec.revn.util.sql.builder.elements.StringValue;
import com.ec.revn.util.sql.builder.elements.Text;
import com.ec.revn.util.sql.builder.elements.Values;
import com.ec.revn.vo.core.events.StreamItemValueUpdatedEvent;
import com.ec.revn.vo.core.model.ConversionMethod;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultStreamItemValueRepository implements IStreamItemValueRepository, IConnectionRequired {

    /**
     * Immutable bundle of SQL text, scripts and the record reader for one period type. The daily
     * and monthly bundles share this shape, so each method is written once and varies only by
     * bundle.
     */
    static class SqlResources
    {
    	final Update UpdateSplitShareCommand; 
    	final Update UpdateMassValueCommand;
    	final Update UpdateVolumeValueCommand;
    	final Update UpdateEnergyValueCommand;
    	final Update UpdateAllValuesCommand;
    	final String InitValueSql;
    	final Query<StreamItemValue> GetByInfoQuery;
    	final String CascadeValuesTable;
    	final String StimValuesTable;
    	final RecordReader RecordReader;
    	
    	public SqlResources(String cascadeValuesTable, String stimValuesTable,
    			Query<StreamItemValue> getByInfoQuery, String initValueSql, Update updateAllValuesCommand,
    			Update updateEnergyValueCommand, Update updateVolumeValueCommand, Update updateMassValueCommand,
    			Update updateSplitShareCommand, RecordReader recordReader) {
    		super();
    		CascadeValuesTable = cascadeValuesTable;
    		StimValuesTable = stimValuesTable;
			GetByInfoQuery = getByInfoQuery;
			InitValueSql = initValueSql;
			UpdateAllValuesCommand = updateAllValuesCommand;
			UpdateEnergyValueCommand = updateEnergyValueCommand;
			UpdateVolumeValueCommand = updateVolumeValueCommand;
			UpdateMassValueCommand = updateMassValueCommand;
			UpdateSplitShareCommand = updateSplitShareCommand;
			RecordReader = recordReader;
		}    	
    }
	
	/**
	 * Holds only Day and Month entries, filled once in the static block and only read afterwards.
	 */
	private static final Map<PeriodType, SqlResources> sqlResources = new HashMap<PeriodType, DefaultStreamItemValueRepository.SqlResources>(2);
    static {
    	// Update scripts load from classpath SQL resources when the class initialises. Their
    	// placeholder order must match the parameter arrays built in updateValues and
    	// updateSplitShare.
    	sqlResources.put(PeriodType.Day, new SqlResources("v_cascading_daily_values", "stim_day_value", 
    			new Query<StreamItemValue>("select * from v_cascading_daily_values where object_id = ? and daytime = ?", new StreamItemValueRecordReader(PeriodType.Day)),
    			"{call ecdp_stream_item.InstantiateDay(?, null, ?)}",
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateDailyAllValues.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateDailyEnergyValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateDailyVolumeValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateDailyMassValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateDailySplitShare.sql"),
    			new StreamItemValueRecordReader(PeriodType.Day)));
    	sqlResources.put(PeriodType.Month, new SqlResources("v_cascading_monthly_values", "stim_mth_value", 
    			new Query<StreamItemValue>("select * from v_cascading_monthly_values where object_id = ? and daytime = ?", new StreamItemValueRecordReader(PeriodType.Month)),
    			"{call ecdp_stream_item.InstantiateMth(?, null, ?)}",
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateMonthlyAllValues.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateMonthlyEnergyValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateMonthlyVolumeValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateMonthlyMassValue.sql"),
    			SqlResource.getUpdate("com/ec/revn/vo/model/ejb/CascadeBusinessAction/UpdateMonthlySplitShare.sql"),
    			new StreamItemValueRecordReader(PeriodType.Month)));    	
    }

    /**
     * Throws IllegalArgumentException for any period type other than Day or Month, for example
     * ForecastMonth, before any database work.
     */
    private SqlResources getSqlResources(PeriodType periodType)
    {
    	SqlResources resources = sqlResources.get(periodType);
    	if (resources == null)
    		throw new IllegalArgumentException("Period type '" + periodType + "' is not supported");
    	
    	return resources;
    }
    
	/**
	 * Supplied by the caller through the constructor or setConnection; this class does not open
	 * it.
	 */
	private Connection connection;
	
	public DefaultStreamItemValueRepository() {
	}

	public DefaultStreamItemValueRepository(Connection connection) {
		this();
		setConnection(connection);
	}

	@Override
	public List<StreamItemValue> getAll(Iterable<String> streamItemIds, Daytime daytime)
			throws Exception {

		// Builds a select on the period's cascading values view, filtered by the daytime date and
		// an object_id IN group. The ids and the date are embedded as literal values.
		SqlResources resources = getSqlResources(daytime.getPeriodType());
		SqlBuilder builder = new SqlBuilder().selectAll().from(resources.CascadeValuesTable)
				.where().equalsTo("daytime", new DateValue(daytime.getDate())).and().in("object_id").startGroup();

		// Ids are comma-separated inside the group: ids A and B give A, a comma, then B. isFirst
		// stays true only when the iterable is empty.
		boolean isFirst = true;
		for (String id : streamItemIds) {
			if (!isFirst)
				builder.append(new Text(","));

			isFirst = false;
			builder.append(new StringValue(id));
		}
		
		// With no ids, returns an empty list before closing the group or querying, since an empty
		// IN list is not valid SQL.
		if (isFirst)
			return new LinkedList<StreamItemValue>();

		builder.endGroup();
			
		Query<StreamItemValue> query = new Query<StreamItemValue>(builder.toString(), resources.RecordReader);
		return query.get(getConnection());
	}

	@Override
	public void updateSplitShare(String streamItemId, Daytime daytime,
			BigDecimal newShare, String userId) {
		SqlResources resources = getSqlResources(daytime.getPeriodType());
		// Binds the new share, user id, stream item id and daytime date in that order, which the
		// split-share script's placeholders must follow.
		resources.UpdateSplitShareCommand.update(getConnection(), newShare, userId, streamItemId, daytime.getDate());
	}

	/**
	 * True when the value holds at least one StreamItemValueUpdatedEvent; other event types do not
	 * count.
	 */
	protected boolean hasValueUpdated(StreamItemValue value)
	{
		List<StreamItemValueUpdatedEvent> events = value.getEvents().findEvents(StreamItemValueUpdatedEvent.class);
		if (events.size() == 0)
			return false;
		return true;
	}
	
	/**
	 * Writes measurements, conversion factors and status in one statement, only when
	 * hasValueUpdated. On a normal return the value's events are cleared either way, so a second
	 * call sends nothing.
	 */
	@Override
	public void updateValues(StreamItemValue value, String userId) {
		SqlResources resources = getSqlResources(value.getDaytime().getPeriodType());
		if (hasValueUpdated(value)) {
			Update update = null;
			Object[] parameters = null;
			int parameterPos = 0;
			
			// ConversionFactor writes only the master unit's value. The script is chosen by master
			// unit group, and the 19 slots hold 14 values plus status, record status, user, object
			// id and daytime.
			if (value.getConversionMethod() == ConversionMethod.ConversionFactor)
			{
				parameters = new Object[19];
				if (value.getMasterUnitGroup() == UnitGroup.Mass)
					update = resources.UpdateMassValueCommand;
				else if (value.getMasterUnitGroup() == UnitGroup.Volume)
					update = resources.UpdateVolumeValueCommand;
				else if (value.getMasterUnitGroup() == UnitGroup.Energy)
					update = resources.UpdateEnergyValueCommand;
				
				// A master unit group other than Mass, Volume or Energy leaves update null and is
				// rejected.
				if (update == null)
					throw new IllegalStateException("Master UOM group '" + value.getMasterUnitGroup() + "' is not supported");
				
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getValue(value.getMasterUnit()), null); // val_vol or val_enrg or val_mass
				parameters[parameterPos++] = value.getSplitShare(); // split share
				parameters[parameterPos++] = value.getDensity(); // density
				parameters[parameterPos++] = value.getDensityVolumeUOM(); // density_vol_unit
				parameters[parameterPos++] = value.getDensityMassUOM(); // density_mass_unit
				parameters[parameterPos++] = value.getGCV(); // calc_gcv
				parameters[parameterPos++] = value.getGCVEnergyUOM(); // gcv_enrg_unit
				parameters[parameterPos++] = value.getGCVVolumeUOM(); // gcv_vol_unit
				parameters[parameterPos++] = value.getMCV(); // calc_mcv
				parameters[parameterPos++] = value.getMCVEnergyUOM(); // mcv_enrg_unit
				parameters[parameterPos++] = value.getMCVMassUOM(); // mcv_mass_unit
				parameters[parameterPos++] = value.getBoeFactor();
				parameters[parameterPos++] = value.getBoeFromUom();
				parameters[parameterPos++] = value.getBoeUom();
			}
			else if (value.getConversionMethod() == ConversionMethod.Calculated)
			{
				// Not a master value update whatsoever so we always update them all
				update = resources.UpdateAllValuesCommand;
				// 24 slots: 6 measured values, the 13 shared factor fields, then the same 5
				// trailing slots.
				parameters = new Object[24];
				
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getMainValue(UnitGroup.Mass), null); //@val_mass
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getMainValue(UnitGroup.Volume), null); //@val_vol,
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getMainValue(UnitGroup.Energy), null); //@val_enrg,
				// Extra values 1 to 3 fill the vol_2 to vol_4 slots in that order.
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getExtraValue(1), null); // @vol_2,
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getExtraValue(2), null); // @vol_3,
				parameters[parameterPos++] = Value.getMeasurementFrom(value.getExtraValue(3), null); // @vol_4,

				parameters[parameterPos++] = value.getSplitShare(); // split share
				parameters[parameterPos++] = value.getDensity(); // density
				parameters[parameterPos++] = value.getDensityVolumeUOM(); // density_vol_unit
				parameters[parameterPos++] = value.getDensityMassUOM(); // density_mass_unit
				parameters[parameterPos++] = value.getGCV(); // calc_gcv
				parameters[parameterPos++] = value.getGCVEnergyUOM(); // gcv_enrg_unit
				parameters[parameterPos++] = value.getGCVVolumeUOM(); // gcv_vol_unit
				parameters[parameterPos++] = value.getMCV(); // calc_mcv
				parameters[parameterPos++] = value.getMCVEnergyUOM(); // mcv_enrg_unit
				parameters[parameterPos++] = value.getMCVMassUOM(); // mcv_mass_unit
				parameters[parameterPos++] = value.getBoeFactor();
				parameters[parameterPos++] = value.getBoeFromUom();
				parameters[parameterPos++] = value.getBoeUom();
			}			
			
			// Any conversion method other than ConversionFactor or Calculated leaves parameters
			// null and is rejected before the database is touched.
			if (parameters == null)
				throw new IllegalStateException("Conversion Method '" + value.getConversionMethod() + "' is not supported");
			
			// The trailing slots are still null here, so only the filled values decide. For
			// example, a ConversionFactor value whose 14 filled slots are all null leaves both
			// status slots null.
			if (!areAllValuesNull(parameters))
			{
				parameters[parameterPos++] = value.getStatus(); // status
				parameters[parameterPos++] = value.getRecordStatus(); // record status
			}
			else
			{
				// Both status and recordstatus stay untouched, becauses
				// all values are null. So every caller who wants to null some values
				// has to decide itself what to do with the status.
				parameterPos += 2;
			}			
			
			// The last three slots are always user id, object id and daytime, filling the array
			// exactly to 19 or 24.
			parameters[parameterPos++] = userId; //last_updated_by
			parameters[parameterPos++] = value.getStreamItem().getObjectID(); // object id
			parameters[parameterPos++] = value.getDaytime().getDate(); // daytime
			update.update(getConnection(), parameters);			
		}
		
		// Clear out events so this value step is kind of reset.
		// (if you'd call update twice on the same object.)
		value.getEvents().clear();
	}

	/**
	 * Runs the period's instantiate procedure for one stream item and daytime. A null daytime or a
	 * null or empty id is rejected by Guard first.
	 */
	@Override
	public void initializeValues(Daytime daytime, String streamItemId) {
		Guard.ensureArgumentIsNotNull("daytime", daytime);
		Guard.ensureArgumentIsNotNullOrEmpty("streamItemId", streamItemId);
		SqlResources resources = getSqlResources(daytime.getPeriodType());
		CallableStatement statement = null;
		
		try {
			statement = getConnection().prepareCall(resources.InitValueSql);
			// Parameter 1 is the daytime as a SQL date and parameter 2 is the id, matching the two
			// placeholders on either side of the literal null in the call text.
			statement.setDate(1, Dates.toSqlDate(daytime.getDate()));
			statement.setString(2, streamItemId);
			statement.execute();
		} catch (SQLException e) {
			// SQL failures surface as an unchecked IllegalStateException wrapping the original,
			// since the method declares no checked exceptions.
			throw new IllegalStateException(e);
		} finally {
			// Runs on both success and failure, so the statement is always handed to cleanup.
			ConnectionFactory.cleanUp(statement, null);
		}
	}
	
	/**
	 * Also returns true for an empty array; any non-null slot makes it false.
	 */
	private boolean areAllValuesNull(Object[] parameters)
	{
		for (int i = 0; i < parameters.length; i++)
			if (parameters[i] != null)
				return false;
		
		return true;
	}

	/**
	 * Not supported here; delete and deleteByKey likewise always throw NotImplementedException.
	 */
	@Override
	public void add(StreamItemValue obj) throws Exception {
		throw new NotImplementedException();
	}

	/**
	 * Makes two writes: the value update, then an UPDATE on the period's value table for changed
	 * attributes plus last_updated_by. Both take the current user from UserSession.
	 */
	@Override
	public void update(StreamItemValue obj) throws Exception {
		SqlResources resources = getSqlResources(obj.getDaytime().getPeriodType());
		// Insertion-ordered and keyed by column, so repeated events for one attribute collapse
		// into a single assignment holding the object's current value.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		
		// Attribute events must be read before updateValues, because it clears all of the value's
		// events. Only Attribute_CalculationMethod and Attribute_SplitShare are written, and other
		// codes are ignored.
		for (AttributeUpdatedEvent e : obj.getEvents().findEvents(AttributeUpdatedEvent.class)) {
			switch(e.getAttributeCode()) {
				case StreamItemValue.Attribute_CalculationMethod: {
					attributes.put("calc_method", obj.getCalcMethod().getCode());
					break;
				}
				case StreamItemValue.Attribute_SplitShare: {
					attributes.put("split_share", obj.getSplitShare());
					break;
				}
			}
		}
	
		updateValues(obj, UserSession.getPrincipal().getName()); // Update values value wise
		
		// Each attribute becomes column = value followed by a comma, and last_updated_by closes
		// the list, so no comma trails it. With no attribute events the statement sets only
		// last_updated_by.
		SqlBuilder sql = new SqlBuilder().update(resources.StimValuesTable).set();
		for (Map.Entry<String, Object> att : attributes.entrySet()) {
			sql.append(new Text(att.getKey()));
			sql.append(SqlElements.EqualsOperator);
			sql.append(Values.toValue(att.getValue()));
			sql.append(SqlElements.Comma);
		}
		sql.append(new Text("last_updated_by"));
		sql.append(SqlElements.EqualsOperator);
		sql.append(new StringValue(UserSession.getPrincipal().getName()));
		// Limits the update to this object id and daytime, both embedded as literals.
		sql.where().equalsTo("object_id", new StringValue(obj.getStreamItem().getObjectID())).and().equalsTo("daytime", new DateValue(obj.getDaytime().getDate()));
		Update updateToOtherAttributes = new Update(sql.toString());
		updateToOtherAttributes.update(getConnection());
	}

	@Override
	public boolean delete(StreamItemValue obj) throws Exception {
		throw new NotImplementedException();
	}

	@Override
	public boolean deleteByKey(StreamItemValue.Info info) throws Exception {
		throw new NotImplementedException();
	}

	/**
	 * Fails early if no connection is set, then looks up one row by stream item id and daytime
	 * date.
	 */
	@Override
	public GetActionResult<StreamItemValue> get(StreamItemValue.Info info) throws Exception {
		ConnectionHelper.checkConnection(this);
		SqlResources resources = getSqlResources(info.getDaytime().getPeriodType());
		StreamItemValue value = resources.GetByInfoQuery.getOne(getConnection(), resources.RecordReader, new Object[] { info.getStreamItemId(), info.getDaytime().getDate() });
		// A missing row yields an empty GetActionResult rather than null.
		return value == null ? new GetActionResult<StreamItemValue>() : new GetActionResult<StreamItemValue>(value);
	}

	/**
	 * The key pairs the stream item's object id with the daytime, which are the same two values
	 * get looks up by.
	 */
	@Override
	public StreamItemValue.Info getKey(StreamItemValue object) {
		return new StreamItemValue.Info(object.getStreamItem().getObjectID(), object.getDaytime());
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
