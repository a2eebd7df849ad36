package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.SimpleEntityKey;
import com.ec.revn.frmw.entity.sql.ISqlEntityRepository;
import com.ec.revn.util.sql.builder.SqlBuilder;

/**
 * Interface: IJournalMappingDocumentRepository
 * Package: com.ec.revn.sp.cost.journalMapping
 * 
 */ 
@Deprecated  
public interface IJournalMappingDocumentRepository extends ISqlEntityRepository<SimpleEntityKey<String>, MappingDocument> {

    /**
     * Returns a query builder rather than running anything, so the caller decides when and where
     * it executes.
     */
    SqlBuilder generateReversalJournalEntries(String dataSet, String contractID, String accrual) throws Exception;
    
    void clear(String dataSet, boolean deleteEntries) throws Exception;

}
