/*
 * References an object by class name, ID and code. The ID, when present, is the identity: equality
 * and hashing use only the ID. When both IDs are null they fall back to class name plus code.
 */
package com.ec.revn.frmw.entity.ecClass;

public class ECObjectReference {

	private String objectID;
	private String objectCode;
	private String className;

	public ECObjectReference(String className, String objectID, String objectCode) {
		this.objectID = objectID;
		this.objectCode = objectCode;
		this.className = className;
	}

	public String getObjectID() {
		return objectID;
	}

	public String getObjectCode() {
		return objectCode;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ECObjectReference that = (ECObjectReference) o;

		// Both IDs are null, so class name and code are compared null-safely. A reference with an
		// ID never equals one without: if one ID is "A" and the other is null, the result is false
		// even when the codes match.
		if (objectID == null && that.objectID == null) {
			if (className != null ? !className.equals(that.className) : that.className != null) return false;
			if (objectCode != null ? !objectCode.equals(that.objectCode) : that.objectCode != null) return false;
			return true;
		} else {
			if (objectID != null && that.objectID != null)
				return objectID.equals(that.objectID);
			else
				return false;
		}
	}

	@Override
	public int hashCode() {
		// Mirrors equals by hashing the ID when it is set and otherwise class name and code, so
		// equal references hash alike.
		if (objectID != null) return objectID.hashCode();
		int result = className != null ? className.hashCode() : 0;
		result = 31 * result + (objectCode != null ? objectCode.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Prints the code when it is set and otherwise the ID, which may print as null.
		StringBuffer sb = new StringBuffer("EC Object Ref [").append(className).append("] ");
		if (objectCode != null) {
			sb.append("code: ").append(objectCode);
		} else {
			sb.append("id: ").append(objectID);
		}
		return sb.toString();
	}

}
