package com.ec.revn.util.sql.builder;

import com.ec.revn.util.sql.builder.elements.SqlElements;
import com.ec.revn.util.sql.builder.elements.Text;

/**
 * Builds a condition list, either on its own (to be appended after a WHERE) or written straight
 * into a parent SqlBuilder.
 */
public class ConditionBuilder extends SqlBuilderBase<ConditionBuilder> {

	public ConditionBuilder() {
		super();
	}

	/**
	 * Conditions are written into the parent's elements.
	 */
	public ConditionBuilder(SqlBuilder parent) {
		super(parent);
	}

	/**
	 * Negates the condition that follows.
	 */
	public ConditionBuilder not() {
		return add(SqlElements.NotOperator);
	}

	public ConditionBuilder isNull(String column) {
		return add(new Text(column), SqlElements.IsNullOperator);
	}

	public ConditionBuilder isNotNull(String column) {
		return add(new Text(column), SqlElements.IsNotNullOperator);
	}

	public ConditionBuilder like(String column, String pattern) {
		return add(new Text(column), SqlElements.Like, new Text(pattern));
	}

	/**
	 * Adds "column IN (list)", the list written as given.
	 */
	public ConditionBuilder in(String column, String list) {
		return in(column).startGroup().add(new Text(list)).endGroup();
	}

	public ConditionBuilder select(String columns) {
		return add(SqlElements.Select, new Text(columns));
	}

}
