/*
 * Repository contract for stream item values keyed by StreamItemValue.Info. Beyond the generic
 * operations it adds a bulk read by ids and daytime, split-share and value writes, and row
 * initialisation for one daytime and stream item.
 */
package com.ec.revn.vo.cascading.provider;

import com.ec.revn.frmw.entity.IObjectRepository;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.StreamItemValue;

import java.math.BigDecimal;
import java.util.Collection;

public interface IStreamItemValueRepository extends IObjectRepository<StreamItemValue.Info, StreamItemValue> {

	Collection<StreamItemValue> getAll(Iterable<String> streamItemIds, Daytime daytime) throws Exception;
	void updateSplitShare(String streamItemId, Daytime daytime, BigDecimal newShare, String userId);
	void updateValues(StreamItemValue value, String userId);
	void initializeValues(Daytime daytime, String streamItemId); 
}
