/*
 * Identifies a data record by a parent object ID and a daytime. The constructor requires both to
 * be non-null, which lets equals and hashCode dereference them without checks.
 */
package com.ec.revn.frmw.entity.ecClass;

import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.util.Guard;

import java.util.Date;

public class DataEntityKey extends EntityKey {

	/**
	 * Starting the hash from the class name keeps this key's hashes apart from other EntityKey
	 * subclasses that hold the same field values.
	 */
	private static final int classNameHashCode = DataEntityKey.class.getName().hashCode();

	private String parentObjectID;
	private Date daytime;

	public DataEntityKey(String parentObjectID, Date daytime) {

		Guard.ensureArgumentIsNotNull("parentObjectID", parentObjectID);
		Guard.ensureArgumentIsNotNull("daytime", daytime);

		this.parentObjectID = parentObjectID;
		this.daytime = daytime;
	}

	public String getParentObjectID() {
		return parentObjectID;
	}

	public Date getDaytime() {
		return daytime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DataEntityKey that = (DataEntityKey) o;

		// Date.equals compares millisecond instants, so two separate Date objects for the same
		// instant count as equal.
		if (!daytime.equals(that.daytime)) return false;
		if (!parentObjectID.equals(that.parentObjectID)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = classNameHashCode;
		result = 31 * result + parentObjectID.hashCode();
		result = 31 * result + daytime.hashCode();
		return result;
	}

}
