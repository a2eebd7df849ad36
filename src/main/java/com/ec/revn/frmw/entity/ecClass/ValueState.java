/*
 * Edit states of a value, each carrying the text code that parse matches against.
 */
package com.ec.revn.frmw.entity.ecClass;

public enum ValueState {
	Normal("unchanged"),
	Modified("modify"),
	New("create"),
	Deleted("remove"),
	Unknown(""),;

	String code;

	ValueState(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Matching ignores case, so "MODIFY" gives Modified. Null is treated as the empty code, which
	 * Unknown carries, and an unmatched code throws.
	 */
	public static ValueState parse(String code) {
		if (code == null) {
			code = "";
		}

		for (ValueState item: ValueState.values()) {
			if (item.getCode().equalsIgnoreCase(code)) {
				return item;
			}
		}

		throw new IllegalArgumentException("Code cannot be parsed.");
	}
}
