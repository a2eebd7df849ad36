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
     * Runs the reversal procedure for the document straight away and returns a query builder
     * that holds only the procedure name, not any result of the call.
     */
    SqlBuilder generateReversalJournalEntries(String documentKey, String dataSet, String userID) throws Exception;
    
    void clear(String documentKey, boolean keepReversalJournalEntries) throws Exception;

}
