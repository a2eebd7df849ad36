/*
 * Records who created an entity and when, and compares two such records field by field, with two
 * nulls counting as a match.
 */
package com.ec.revn.frmw.entity;

import java.util.Date;

/**
 * Who created an entity instance and when. Both may be null.
 */
public class EntityMeta {

	private String createdBy;
	/**
	 * Only the two-argument constructor sets this; the class has no getter or setter for it,
	 * though equals and hashCode both read it.
	 */
	private Date createdDate;

	public EntityMeta() {
	}

	public EntityMeta(String createdBy, Date createdDate) {
		this.createdBy = createdBy;
		this.createdDate = createdDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EntityMeta that = (EntityMeta) o;

		if (createdBy != null ? !createdBy.equals(that.createdBy) : that.createdBy != null) return false;
		if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = createdBy != null ? createdBy.hashCode() : 0;
		// Example: createdBy "a" (hash 97) and no date give 31 * 97 + 0 = 3007.
		result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
		return result;
	}
}
