package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.core.model.StreamItemValue;

/**
 * Exposes only a part of the StreamItemValueManager. For tracking StreamItem
 * dependencies.
 */
public interface IStreamItemValueCollection {
	/**
	 * May return null. SIDependencyTracker records only non-null results.
	 */
	StreamItemValue get(ECObjectReference si);
}
