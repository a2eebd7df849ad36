package com.ec.revn.frmw.entity.sql;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.IEntityRepository;
import com.ec.revn.frmw.sql.IConnectionRequired;
import com.ec.revn.util.sql.builder.SqlBuilder;
import com.ec.revn.util.sql.builder.SqlBuilderBase;

/**
 * Type of repositories that works with SQL data.
 * 
 * @param <TEntityKey>
 *            Type of the key that uniquely identify an entity.
 * @param <TEntity>
 *            Type of entities that the repository can contain.
 */
public interface ISqlEntityRepository<TEntityKey extends EntityKey, TEntity extends Entity<TEntityKey>> 
	extends IEntityRepository<TEntityKey, TEntity>, IConnectionRequired {
		
	/**
	 * Gets entities that meet the given filter conditions.
	 * @param filterConditions - Filter conditions of te query.
	 * @return Get action result produced.
	 * @throws Exception
	 */
	GetActionResult<TEntity> get(SqlBuilderBase filterConditions) throws Exception;
	
	/**
	 * Builds the SQL query for the given filter conditions.
	 */
	SqlBuilder buildSql(SqlBuilderBase filterConditions) throws Exception;
}
