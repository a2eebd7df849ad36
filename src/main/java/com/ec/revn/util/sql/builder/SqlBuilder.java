package com.ec.revn.util.sql.builder;

import com.ec.revn.util.sql.builder.elements.SqlElements;
import com.ec.revn.util.sql.builder.elements.Text;

/**
 * Builds a whole SQL statement. toString gives the statement to run; render gives it formatted
 * for display.
 */
public class SqlBuilder extends SqlBuilderBase<SqlBuilder> {

	public SqlBuilder() {
		super();
	}

	public SqlBuilder selectAll() {
		return add(SqlElements.Select, SqlElements.AllColumnSymbol);
	}

	public SqlBuilder update(String table) {
		return add(SqlElements.Update, new Text(table));
	}

	public SqlBuilder set() {
		return add(SqlElements.Set);
	}

	/**
	 * Adds OR, except on an empty builder.
	 */
	public SqlBuilder or() {
		if (isEmpty()) {
			return this;
		}
		return add(SqlElements.Or);
	}

	/**
	 * Adds AND and the condition as written. On an empty builder only the condition is added.
	 */
	public SqlBuilder and(String condition) {
		return and().append(new Text(condition));
	}

	public SqlBuilder append(Element element) {
		return add(element);
	}

	/**
	 * Appends the elements of the other builder.
	 */
	public SqlBuilder append(SqlBuilderBase<?> builder) {
		getElements().addAll(builder.getElements());
		return this;
	}

	public String render(AdvancedSqlRenderer renderer) {
		return renderer.render(getElements());
	}

}
