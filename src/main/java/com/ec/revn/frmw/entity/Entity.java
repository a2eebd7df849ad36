package com.ec.revn.frmw.entity;

/**
 * Base of the entities that repositories load and store. Two entities are equal when they are of
 * the same class and carry equal keys; an entity without a key equals only itself.
 */
public abstract class Entity<TKey extends EntityKey> {

	private TKey key;

	public TKey getKey() {
		return key;
	}

	public void setKey(TKey key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (key == null) return false;

		Entity that = (Entity) o;

		return key.equals(that.key);
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : System.identityHashCode(this);
	}
}
