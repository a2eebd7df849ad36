/*
 * Repository of entities keyed by ObjectEntityKey that can also resolve an object code into an
 * ECObjectReference.
 */
package com.ec.revn.frmw.entity.ecClass;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.IEntityRepository;

public interface IECObjectRepository<TValue extends Entity<ObjectEntityKey>> extends IEntityRepository<ObjectEntityKey, TValue> {

	public ECObjectReference getReferenceByCode(String objectCode);

}
