/*
 * Stores unit conversion factors in two tables: plain factors keyed by from unit, to unit and date
 * in ctrl_unit_conversion, and per-object factors, which also carry an object id, in
 * ctrl_unit_obj_conversion. Each write method checks whether it was given an
 * ObjectConversionFactor (or its Ref) and runs the statement for that table, binding unit codes,
 * date, multiplier, number to add and precision. A connection must be handed in through
 * setConnection before any call, since every statement runs on it. Reads go through a single query
 * that builds a ConversionFactor from the plain table.
 */
package com.ec.revn.vo.infrastructure;

import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.IObjectRepository;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.util.sql.Update;
import com.ec.revn.vo.core.model.ConversionFactor;
import com.ec.revn.vo.core.model.ObjectConversionFactor;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class ConversionFactorRepository
	implements IObjectRepository<ConversionFactor.Ref, ConversionFactor>, IConnectionRequired
{
	/**
	 * Set only through setConnection and shared by every statement below; it stays null until
	 * then.
	 */
	private Connection connection;

	public static final Update InsertConversionFactor = new Update("insert into ctrl_unit_conversion (" +
			"from_unit, to_unit, daytime, mult_fact, add_numb, precision) values (?, ?, ?, ?, ?, ?)");

	/**
	 * The SET and WHERE parts are bound from the same object, so a row is found by its current
	 * from unit, to unit and date, and those key columns are rewritten with the values they
	 * already hold; changing a key takes a delete and an add.
	 */
	public static final Update UpdateConversionFactor = new Update("update ctrl_unit_conversion set " +
			"from_unit = ?, to_unit = ?, daytime = ?, mult_fact = ?, add_numb = ?, precision = ? " +
			"where from_unit = ? and to_unit = ? and daytime = ?");

	public static final Update DeleteConversionFactor = new Update("delete from ctrl_unit_conversion where " +
			"from_unit = ? and to_unit = ? and daytime = ?");

	public static final Update InsertObjectConversionFactor = new Update("insert into ctrl_unit_obj_conversion (" +
			"from_unit, to_unit, object_id, daytime, mult_fact, add_numb, precision) values (?, ?, ?, ?, ?, ?, ?)");

	public static final Update UpdateObjectConversionFactor = new Update("update ctrl_unit_obj_conversion set " +
			"from_unit = ?, to_unit = ?, object_id = ?, daytime = ?, mult_fact = ?, add_numb = ?, precision = ? " +
			"where from_unit = ? and to_unit = ? and daytime = ? and object_id = ?");

	public static final Update DeleteObjectConversionFactor = new Update("delete from ctrl_unit_obj_conversion where " +
			"from_unit = ? and to_unit = ? and daytime = ? and object_Id = ?");

	public static final Query<ConversionFactor> GetConversionFactor =
			new Query<ConversionFactor>(
					"select from_unit, to_unit, daytime, mult_fact, add_numb, precision from ctrl_unit_conversion " +
							"where from_unit = ? and to_unit = ? and daytime = ?",
					new RecordReader()
					{
						@Override
						public Object readRow(ResultSet resultSet) throws Exception
						{
							String fromUnit = resultSet.getString("from_unit");
							String toUnit = resultSet.getString("to_unit");
							Date daytime = resultSet.getDate("daytime");
							// getDouble and getInt return 0 when the column is SQL NULL, so a
							// missing multiplier, addend or precision becomes zero rather than
							// null.
							Double multiplyFact = resultSet.getDouble("mult_fact");
							Double addNumb = resultSet.getDouble("add_numb");
							Integer precision = resultSet.getInt("precision");

							// Only the unit codes are selected, so both units get UnitGroup.Other;
							// BigDecimal.valueOf goes through the double's decimal string, so a
							// stored 0.1 yields 0.1 and not the long binary expansion.
							return new ConversionFactor(new Unit(fromUnit, UnitGroup.Other), new Unit(toUnit, UnitGroup.Other), BigDecimal.valueOf(multiplyFact), daytime, BigDecimal.valueOf(addNumb), precision);
						}
					});

	@Override
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	@Override
	public Connection getConnection()
	{
		return connection;
	}

	@Override
	public void add(ConversionFactor obj) throws Exception
	{
		Guard.ensureArgumentIsNotNull("obj", obj);

		// The runtime type picks the table: an ObjectConversionFactor goes to
		// ctrl_unit_obj_conversion with its object id bound third, any other factor goes to
		// ctrl_unit_conversion.
		if(obj instanceof ObjectConversionFactor)
		{
			InsertObjectConversionFactor.update(getConnection(), obj.getFrom().getCode(), obj.getTo().getCode(),
					((ObjectConversionFactor) obj).getObjectId(),obj.getDate(),obj.getFactor(), obj.getNumberToAdd(), obj.getPrecision());
		}
		else
		{
			InsertConversionFactor.update(getConnection(), obj.getFrom().getCode(), obj.getTo().getCode(), obj.getDate(),
					obj.getFactor(), obj.getNumberToAdd(), obj.getPrecision());
		}
	}

	@Override
	public void update(ConversionFactor obj) throws Exception
	{
		Guard.ensureArgumentIsNotNull("obj", obj);

		if(obj instanceof ObjectConversionFactor)
		{
			// The seven SET values come first in column order, with the object id before the date,
			// then the four WHERE keys in the order from, to, date, object id.
			UpdateObjectConversionFactor.update(getConnection(), obj.getFrom().getCode(), obj.getTo().getCode(),
					((ObjectConversionFactor) obj).getObjectId(),obj.getDate(),obj.getFactor(), obj.getNumberToAdd(), obj.getPrecision(),
					obj.getFrom().getCode(), obj.getTo().getCode(), obj.getDate(), ((ObjectConversionFactor) obj).getObjectId());
		}
		else
		{

			UpdateConversionFactor.update(getConnection(), obj.getFrom().getCode(), obj.getTo().getCode(), obj.getDate(),
					obj.getFactor(), obj.getNumberToAdd(), obj.getPrecision(),
					obj.getFrom().getCode(), obj.getTo().getCode(), obj.getDate());
		}
	}

	@Override
	public boolean delete(ConversionFactor obj) throws Exception
	{
		// The key comes from getKey, so an ObjectConversionFactor yields an
		// ObjectConversionFactor.Ref and is deleted from the per-object table.
		return deleteByKey(getKey(obj));
	}

	@Override
	public boolean deleteByKey(ConversionFactor.Ref ref) throws Exception
	{
		if(ref instanceof ObjectConversionFactor.Ref)
		{
			DeleteObjectConversionFactor.update(getConnection(), ref.getFrom().getCode(), ref.getTo().getCode(), ref.getDate(),
					((ObjectConversionFactor.Ref) ref).getObjectId());
		}
		else
		{
			DeleteConversionFactor.update(getConnection(), ref.getFrom().getCode(), ref.getTo().getCode(), ref.getDate());
		}

		return true;
	}

	@Override
	public GetActionResult<ConversionFactor> get(ConversionFactor.Ref ref) throws Exception
	{
		Guard.ensureArgumentIsNotNull("ref", ref);

		// Whatever the Ref's type, the lookup binds only from, to and date against
		// ctrl_unit_conversion; an object id on the Ref is not used.
		return new GetActionResult<ConversionFactor>(
				GetConversionFactor.get(getConnection(), ref.getFrom().getCode(), ref.getTo().getCode(), ref.getDate()));
	}

	@Override
	public ConversionFactor.Ref getKey(ConversionFactor object)
	{
		// A null object does not match instanceof and fails on getFrom below.
		if(object instanceof ObjectConversionFactor)
		{
			return new ObjectConversionFactor.Ref(((ObjectConversionFactor) object).getObjectId(), object.getFrom(), object.getTo(),
					object.getDate());
		}
		return new ConversionFactor.Ref(object.getFrom(), object.getTo(), object.getDate());
	}
}
