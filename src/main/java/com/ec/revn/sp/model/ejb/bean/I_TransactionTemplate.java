/*
 * Exposes the object, product, price concept and price object identifiers of a transaction
 * template as strings.
 */
package com.ec.revn.sp.model.ejb.bean;

public interface I_TransactionTemplate {
	
  String getObjectId();
  String getProductId();
  String getPriceConceptCode();
  String getPriceObjectId();
  
}
