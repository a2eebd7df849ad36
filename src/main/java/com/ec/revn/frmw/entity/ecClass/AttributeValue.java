/*
 * Holds one named attribute value together with an edit state and optional display text, and
 * converts the stored value to a string, a BigDecimal or display text when asked. The constructor
 * accepts any Object, but the value setter only takes a String.
 */
package com.ec.revn.frmw.entity.ecClass;

import java.math.BigDecimal;

public class AttributeValue {

	/**
	 * All fields of this shared instance are null, and it is mutable, so a setter called on it
	 * changes it for every holder.
	 */
	public static final AttributeValue Null = new AttributeValue();

	private String name;
	private Object value;
	private ValueState state;
	private String displayText;

	public AttributeValue() {}

	public AttributeValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public String getValueAsString() {
		if (getValue() == null) {
			return null;
		}
		return getValue().toString();
	}

	/**
	 * Returns null for a null value and for any type other than BigDecimal, Double, Integer or
	 * Long, so a Float or Short yields null. A Double goes through BigDecimal.valueOf, which uses
	 * Double.toString, so 0.1 becomes 0.1 rather than its full binary expansion.
	 */
	public BigDecimal getValueAsBigDecimal() {
		BigDecimal actualValue = null;
		if (value != null){
			if (value instanceof BigDecimal) {
				actualValue = (BigDecimal) value;
			} else if (value instanceof Double) {
				actualValue = BigDecimal.valueOf(((Double) value).doubleValue());
			} else if (value instanceof Integer) {
				actualValue = BigDecimal.valueOf(((Integer) value).intValue());
			} else if (value instanceof Long) {
				actualValue = BigDecimal.valueOf(((Long) value).longValue());
			}
		}
		return actualValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ValueState getState() {
		return state;
	}

	public void setState(ValueState status) {
		this.state = status;
	}

	/**
	 * ValueState.parse maps null to Unknown and throws IllegalArgumentException for any code it
	 * does not know.
	 */
	public void setState(String state) {
		setState(ValueState.parse(state));
	}

	/**
	 * Never returns null: it uses displayText if set, otherwise value.toString(), otherwise an
	 * empty string.
	 */
	public String getDisplayText() {
		if (this.displayText != null) {
			return this.displayText;
		}
		if (value != null) {
			return value.toString();
		}

		return "";
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	@Override
	public String toString() {
		return "ECDataProperty{" +
				"name='" + name + '\'' +
				", value=" + value +
				", state='" + state + '\'' +
				", displayText='" + displayText + '\'' +
				'}';
	}

}
