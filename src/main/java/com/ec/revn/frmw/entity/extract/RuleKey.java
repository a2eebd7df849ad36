package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.util.Guard;

import java.util.Date;

/**
 * Identifies a rule by its data filter, the filter version and the rule number.
 */
public class RuleKey extends DataEntityKey {

	private Long ruleNumber;

	public RuleKey(String parentObjectID, Date daytime, Long ruleNumber) {
		super(parentObjectID, daytime);

		// Required, so equals and hashCode need no null checks.
		Guard.ensureArgumentIsNotNull("ruleNumber", ruleNumber);

		this.ruleNumber = ruleNumber;
	}

	public Long getRuleNumber() {
		return ruleNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		RuleKey that = (RuleKey) o;

		if (!ruleNumber.equals(that.ruleNumber)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + ruleNumber.hashCode();
		return result;
	}
}
