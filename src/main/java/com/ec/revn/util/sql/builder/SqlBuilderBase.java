package com.ec.revn.util.sql.builder;

import com.ec.revn.util.sql.builder.elements.SqlElements;
import com.ec.revn.util.sql.builder.elements.Text;
import com.ec.revn.util.sql.builder.elements.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the SQL builders: an ordered list of elements, the fluent calls both builders
 * share, and the plain rendering of toString. Every call returns the concrete builder.
 *
 * @param <T> Type of the concrete builder.
 */
public abstract class SqlBuilderBase<T extends SqlBuilderBase<T>> {

	private List<Element> elements;

	protected SqlBuilderBase() {
		this.elements = new ArrayList<Element>();
	}

	/**
	 * Creates a builder that writes into the element list of the given builder.
	 */
	protected SqlBuilderBase(SqlBuilderBase<?> parent) {
		this.elements = parent.elements;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	protected List<Element> getElements() {
		return elements;
	}

	protected T add(Element... items) {
		for (Element item : items) {
			elements.add(item);
		}
		return self();
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	// ------------------------------------------ Clauses ------------------------------------------

	public T from(String tables) {
		return add(SqlElements.From, new Text(tables));
	}

	public T where() {
		return add(SqlElements.Where);
	}

	public T startGroup() {
		return add(SqlElements.LeftParentheses);
	}

	public T endGroup() {
		return add(SqlElements.RightParentheses);
	}

	/**
	 * Adds AND, except on an empty builder, so that a condition list never starts with it.
	 */
	public T and() {
		if (isEmpty()) {
			return self();
		}
		return add(SqlElements.And);
	}

	public T in(String column) {
		return add(new Text(column), SqlElements.In);
	}

	// ------------------------------------------ Comparisons ------------------------------------------

	public T equalsTo(String column, Value value) {
		return add(new Text(column), SqlElements.EqualsOperator, value);
	}

	public T equalsTo(String left, String right) {
		return compare(left, SqlElements.EqualsOperator, right);
	}

	public T notEqualsTo(String left, String right) {
		return compare(left, SqlElements.NotEqualsOperator, right);
	}

	public T lessThan(String left, String right) {
		return compare(left, SqlElements.LessThanOperator, right);
	}

	public T lessThanOrEqualsTo(String left, String right) {
		return compare(left, SqlElements.LessThanEqualsToOperator, right);
	}

	public T greaterThan(String left, String right) {
		return compare(left, SqlElements.GreaterThanOperator, right);
	}

	public T greaterThanOrEqualsTo(String left, String right) {
		return compare(left, SqlElements.GreaterThanEqualsToOperator, right);
	}

	private T compare(String left, Element operator, String right) {
		return add(new Text(left), operator, new Text(right));
	}

	/**
	 * @return The SQL text on one line, elements separated by one space.
	 */
	@Override
	public String toString() {
		return new AdvancedSqlRenderer().render(elements);
	}

}
