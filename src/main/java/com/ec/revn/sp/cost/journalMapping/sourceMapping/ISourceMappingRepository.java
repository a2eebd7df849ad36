/*
 * Declares a deprecated repository of source mappings keyed by SourceMappingKey. It reads an
 * item's mappings either by the item or by object id and date, and it can fill the item's mapping
 * setup.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.revn.frmw.entity.sql.ISqlEntityRepository;
import com.ec.revn.sp.cost.journalMapping.MappingItem;

import java.sql.Date;
import java.util.List;

@Deprecated
public interface ISourceMappingRepository extends ISqlEntityRepository<SourceMappingKey,SourceMapping>
{
	List<SourceMapping> getByMappingSetup(MappingItem costJournalMapping) throws Exception;
	void fillMappingSetup(MappingItem costJournalMapping) throws Exception;

    List<SourceMapping> getByMappingSetup(String costJournalMappingObjectId, Date daytime) throws Exception;
}
