/*
 * Three choices for the document creation option a mapping run carries.
 */
package com.ec.revn.sp.cost.journalMapping;

/**
 * Enum: DocumentCreationOption
 * Package: com.ec.revn.sp.cost.journalMapping
 * 
 */   
public enum DocumentCreationOption {
    Create,
    ClearAndUseExisting,
    UseExisting
}
