package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.core.model.StreamItemValue;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Allows to get StreamItemValue partially and adds references to tracking list
 * automatically. If manager does not a have the reference, reference will be
 * not in the tracking list so tracking list will have exact dependencies
 */
public class SIDependencyTracker implements IStreamItemValueCollection {

	private StreamItemValueManager manager;
	private Collection<ECObjectReference> references;

	private ECObjectReference ownerStreamItemRef;

	public SIDependencyTracker(ECObjectReference ownerStreamItemRef,
			StreamItemValueManager manager) {
		Guard.ensureArgumentIsNotNull("ownerStreamItemRef", ownerStreamItemRef);
		Guard.ensureArgumentIsNotNull("manager", manager);

		this.ownerStreamItemRef = ownerStreamItemRef;
		this.manager = manager;
		this.references = new LinkedList<ECObjectReference>();
	}

	@Override
	public StreamItemValue get(ECObjectReference si) {
		StreamItemValue value = manager.get(si);

		// only adds actual references to the underlying collection
		if (value != null) {
			// Records the stream item of the value found, which may differ from si. Reading the
			// same item twice records it twice.
			references.add(value.getStreamItem());
		}

		return value;
	}

	public Collection<ECObjectReference> getDependencies() {
		// Returns a copy, so callers cannot change the tracked list.
		return new LinkedList<ECObjectReference>(references);
	}

	public void clear() {
		references.clear();
	}

	public StreamItemValueManager getManager() {
		return manager;
	}

	/**
	 * Returns ACCRUAL if any tracked value other than the owner's has status ACCRUAL, otherwise
	 * FINAL. No dependencies gives FINAL. The owner check compares instances, so it relies on the
	 * manager returning the same object for the same reference.
	 */
	public String decideStatus() {
		StreamItemValue owner = manager.get(ownerStreamItemRef);

		for (ECObjectReference ref : references) {
			// The manager must still hold every tracked reference; a null here fails on getStatus.
			StreamItemValue val = manager.get(ref);

			if ("ACCRUAL".equals(val.getStatus())
					&& (val != owner)) {
				return "ACCRUAL";
			}

		}

		return "FINAL";
	}
	
	/**
	 * Defaults to P. The last matching dependency wins, not the strictest: dependencies with V
	 * then A give A.
	 */
	public String decideRecordStatus() {
		StreamItemValue owner = manager.get(ownerStreamItemRef);
		
		String status = "P";
		for (ECObjectReference ref : references) {
			StreamItemValue val = manager.get(ref);

			if ("V".equals(val.getRecordStatus())
					&& (val != owner)) {
				status = "V";
			}
			else if ("A".equals(val.getRecordStatus())
					&& (val != owner)) {
				status = "A";
			}
		}

		return status;

	}

}
