/*
 * Identifies one version of an object by object ID and version date. The constructor rejects a
 * null or empty ID and a null date, so equals and hashCode use both fields without null checks.
 */
package com.ec.revn.frmw.entity.ecClass;

import com.ec.revn.frmw.entity.EntityKey;
import com.ec.revn.util.Guard;

import java.util.Date;

public class ObjectEntityKey extends EntityKey {

	/**
	 * Seeding the hash with the class name separates these hashes from other EntityKey subclasses
	 * that have the same field values.
	 */
	private static final int classNameHashCode = ObjectEntityKey.class.getName().hashCode();

	private String objectID;
	private Date version;

	public ObjectEntityKey(String objectID, Date version) {

		Guard.ensureArgumentIsNotNullOrEmpty("objectID", objectID);
		Guard.ensureArgumentIsNotNull("version", version);

		this.objectID = objectID;
		this.version = version;
	}

	public String getObjectID() {
		return objectID;
	}

	public Date getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ObjectEntityKey that = (ObjectEntityKey) o;

		if (!objectID.equals(that.objectID)) return false;
		// Versions match only at the same millisecond, so dates for the same day at different
		// times are different keys.
		if (!version.equals(that.version)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = classNameHashCode;
		result = 31 * result + objectID.hashCode();
		result = 31 * result + version.hashCode();
		return result;
	}

}
