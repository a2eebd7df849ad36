/*
 * Ordered list of rules for one DataFilter. The create methods build rules attached to that filter
 * but do not add them. add, add at an index, addAll and set accept only rules whose filter is this
 * exact instance, while removal, lookup and index access pass straight to the list.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.extract.exceptions.DataFilterConflictException;
import com.ec.revn.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RuleCollection implements Iterable<Rule> {

	private DataFilter dataFilter;
	/**
	 * Keeps insertion order and allows the same rule to be added more than once.
	 */
	private ArrayList<Rule> rules;

	public RuleCollection(DataFilter dataFilter) {
		Guard.ensureArgumentIsNotNull("dataFilter", dataFilter);
		this.dataFilter = dataFilter;
		this.rules = new ArrayList<Rule>();
	}

	public Rule create() {
		Rule rule = new Rule();
		rule.setFilter(dataFilter);
		return rule;
	}

	public Rule create(String attributeName, Operator operator, ValueCategory valueCategory, String value, Integer groupNumber) {
		Rule rule = new Rule(attributeName, operator, valueCategory, value, groupNumber);
		rule.setFilter(dataFilter);
		return rule;
	}

	public int size() {
		return rules.size();
	}

	public boolean isEmpty() {
		return rules.isEmpty();
	}

	public boolean contains(Rule o) {
		return rules.contains(o);
	}

	@Override
	public Iterator<Rule> iterator() {
		return rules.iterator();
	}

	public Object[] toArray() {
		return rules.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return rules.toArray(a);
	}

	public boolean add(Rule rule) throws Exception {
		Guard.ensureArgumentIsNotNull("rule", rule);
		checkDataFilter(rule);
		return rules.add(rule);
	}

	public boolean remove(Rule o) {
		return rules.remove(o);
	}

	/**
	 * Unlike the other adders, this throws IllegalArgumentException, covers a null element in the
	 * same check, and declares no checked exception. An index out of range throws
	 * IndexOutOfBoundsException from the list.
	 */
	public void add(int index, Rule element) {
		if (element == null || element.getFilter() != dataFilter) throw new IllegalArgumentException(
				"Rule is null or belongs to another data filter. Make sure it is created by calling the create() method.");
		rules.add(index, element);
	}

	public Rule remove(int index) {
		return rules.remove(index);
	}

	public int indexOf(Rule o) {
		return rules.indexOf(o);
	}

	/**
	 * Every rule is checked before any is added, so one mismatched rule leaves the list unchanged.
	 * A null element throws NullPointerException from getFilter.
	 */
	public boolean addAll(Collection<Rule> c) throws Exception {
		Guard.ensureArgumentIsNotNull("c", c);
		for (Rule rule : c) {
			checkDataFilter(rule);
		}
		return rules.addAll(c);
	}


	public void clear() {
		rules.clear();
	}

	public Rule get(int index) {
		return rules.get(index);
	}

	/**
	 * Replaces the rule at the index and returns the one it displaced.
	 */
	public Rule set(int index, Rule rule) throws Exception {
		Guard.ensureArgumentIsNotNull("rule", rule);
		checkDataFilter(rule);
		return rules.set(index, rule);
	}


	private void checkDataFilter(Rule rule) throws Exception {
		// Identity comparison, so only rules built through this collection's create methods, or
		// given this exact filter, pass.
		if (rule.getFilter() != dataFilter) throw new DataFilterConflictException(
				"Rule belongs to another data filter. Make sure it is created by calling the create() method.");
	}

}
