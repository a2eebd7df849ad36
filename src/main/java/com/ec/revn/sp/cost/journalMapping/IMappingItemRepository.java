/*
 * Repository contract for mapping items keyed by ObjectEntityKey, adding two lookups by data set,
 * period, object, contract group, contract and accrual; find and findFirst take the same arguments
 * and both return a GetActionResult of MappingItem.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.GetActionResult;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.sql.ISqlEntityRepository;

import java.util.Date;

/**
 * Interface: IMappingItemRepository
 * Package: com.ec.revn.sp.cost.journalMapping
 * 
 */
@Deprecated
public interface IMappingItemRepository extends ISqlEntityRepository<ObjectEntityKey, MappingItem> {

    GetActionResult<MappingItem> find(String dataSet, Date period, String objectID, String contractGroupID, String contractId, String accrual) throws Exception;

    GetActionResult<MappingItem> findFirst(String dataSet, Date period, String objectID, String contractGroupID, String contractId, String accrual) throws Exception;

}
