/*
 * Rewrites the event document in place. Objects marked create become modifications that attach an
 * adjustment stream item to an existing product row, and objects marked remove become
 * modifications that blank that row's stream item fields. Both object lists are selected before
 * any status changes, so no object is visited twice. For created objects, two count queries check
 * that the product has no stream item yet and that the chosen item is not already a field product
 * member. A failed check sets status 2 and a message but does not stop the rewrite.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateAdjustmentStreamItemBusinessAction implements
		BusinessAction {

	protected UserEvent ue = null;
	
	private Logger log = Logger.getLogger(UpdateAdjustmentStreamItemBusinessAction.class);
	private Element elm = null;
	
	/**
	 * Both validation queries of each created object reuse this statement and result set, and the
	 * finally block below closes them after that object's checks.
	 */
	PreparedStatement stmt = null;
	ResultSet  rset = null;
	
	/*******************************************************************************
	 * 
	 * Modifies the stream item properties during create and remove actions.
	 * 
	 *********************************************************************************/
	public Object execute(Connection con) throws BusinessActionExecuteException {
		
		UserEventResponse response = new UserEventResponse();
		// The status starts at 0 and can only be raised to 2 by a failed check. Nothing resets it,
		// so one bad object marks the whole response as failed even though every object is still
		// rewritten.
		response.setStatusCode(0);
		
		Document document = ue.getDocument();
		List listCreate = null;
		List listRemove = null;
		listCreate = document.selectNodes("/data/object[@status = 'create']");
		listRemove = document.selectNodes("/data/object[@status = 'remove']");
		
		// Both counts start at -1, which passes either check, and are overwritten by the single
		// row each COUNT(*) query returns.
		int noAdjStim = -1;
		int noInStim = -1;
		
		if ( !listCreate.isEmpty() ) {
			if ( log.isDebugEnabled() ) log.debug("listCreate.size() is: " + listCreate.size());
			
					
			for (Iterator iter = listCreate.iterator(); iter.hasNext(); ) {
				Element object = (Element) iter.next();
			// Set the created stream item properties to modify
					for (Iterator pIt = object.elements().iterator(); pIt.hasNext(); ) {
							Element prop = (Element) pIt.next();
							
							// Only stream item properties whose own status is create become
							// modify. A stream item property with any other status falls through
							// to the final branch and is marked unchanged.
							if ("create".equals(prop.attributeValue("status")) && "STREAM_ITEM_ID".equals(prop.attributeValue("name"))) {

								prop.addAttribute("status", "modify");
								
							}
							// Corresponding modification to STREAM_ITEM_NAME.
							else if ("create".equals(prop.attributeValue("status")) && "STREAM_ITEM_NAME".equals(prop.attributeValue("name"))) {
								
								prop.addAttribute("status", "modify");
							}
							else if ("create".equals(prop.attributeValue("status")) && "STREAM_ITEM_DESC".equals(prop.attributeValue("name"))) {
									
									prop.addAttribute("status", "modify");
							}
									
							else if ("id".equals(prop.getName()) && "".equals(prop.getText())) {
								
								Element object_id = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
								Element product_collection_type = (Element) object.selectSingleNode("property[@name=\"PRODUCT_COLLECTION_TYPE\"]");
								Element product_id = (Element) object.selectSingleNode("property[@name=\"PRODUCT_ID\"]");
								Element stream_item_id = (Element) object.selectSingleNode("property[@name=\"STREAM_ITEM_ID\"]");
								
								
								/** Checking previous Adjustment Stream Item value  **/
								if ( object_id != null && product_collection_type != null && product_id != null) {
									try {
										String statement = " SELECT Count(*) NO_ROWS FROM FCST_PRODUCT_SETUP WHERE OBJECT_ID = ?" +
													   		   " AND PRODUCT_ID = ? AND PRODUCT_COLLECTION_TYPE = ? AND STREAM_ITEM_ID IS NOT NULL";
										
										log.debug("Statment: " +statement);
										stmt = con.prepareStatement(statement);
										stmt.setString(1, object_id.attributeValue("datavalue"));
										stmt.setString(2, product_id.attributeValue("datavalue"));
										stmt.setString(3, product_collection_type.attributeValue("datavalue"));
							
							            rset = stmt.executeQuery();

							            while ( rset.next() ) {
							            	noAdjStim = rset.getInt("NO_ROWS");
							            }
							            /** Only one Adjustment Stream Item is allowed **/
							                          
							            if (noAdjStim >= 1) {
							            	response.setText("Cannot insert more than 1 Adjustment Stream Item");
											response.setStatusCode(2);
										}
							            
							            log.debug("STREAM_ITEM_ID: " + stream_item_id);
							            /** Checking if Adjustment Stream Item is already a StreamItem.**/
							            if (stream_item_id != null) {
								            String sIsInStim = " SELECT COUNT(*) NO_ADJ_ROWS FROM FCST_MEMBER" +
								            					 " WHERE OBJECT_ID = ? AND PRODUCT_ID = ? AND MEMBER_TYPE = 'FIELD_PRODUCT'" +
								            					 " AND STREAM_ITEM_ID = ?";
								            
								            log.debug("sIsInStim: " +sIsInStim);
								            
								            // The first query's statement and result set are
								            // closed before the fields are reused for the second
								            // query.
								            ConnectionFactory.cleanUp(stmt, rset );
								            stmt = con.prepareStatement(sIsInStim);
								            
								            stmt.setString(1, object_id.attributeValue("datavalue"));
								            stmt.setString(2, product_id.attributeValue("datavalue"));
								            stmt.setString(3, stream_item_id.attributeValue("datavalue"));
								            
								            rset = stmt.executeQuery();
								            
								            while ( rset.next() ) {
								            	noInStim = rset.getInt("NO_ADJ_ROWS");
								            }
								            
								            // When both checks fail, this message replaces the
								            // first one, so the response shows only the last
								            // failure.
								            if ( noInStim > 0 ) {
								            	response.setText("Adjustment Stream item is already a stream item");
												response.setStatusCode(2);
								            }
							            }
								            
									} catch (SQLException sqle) {
										log.info("Not able to find number of " +
											"Adjustment Stream Item: " + sqle.getMessage(), sqle);
									} catch (Exception e) {
										log.info("Not able to find number of " +
											"Adjustment Stream Item " + e.getMessage(), e);
									} finally {
						                ConnectionFactory.cleanUp(stmt, rset );
						            }
									
										// The empty id is filled with OBJECT_ID,
										// PRODUCT_COLLECTION_TYPE and PRODUCT_ID joined by dollar
										// signs, so the values A, B and C give A$B$C.
										String prev_id = object_id.attributeValue("datavalue") + "$" + 
												product_collection_type.attributeValue("datavalue") + "$" +
													product_id.attributeValue("datavalue");
										
								prop.setText(prev_id);
								prop.addAttribute("status", "unchanged");
								
								}
								
							}
							else {
								prop.addAttribute("status", "unchanged");
							}
						}
						// The object itself is switched from create to modify after its properties
						// are handled, whether or not a check failed.
						object.addAttribute("status", "modify");
				}
			}

		if ( !listRemove.isEmpty() ) {
			if ( log.isDebugEnabled() ) log.debug("listRemove.size() is: " + listRemove.size());
						
			for (Iterator iter = listRemove.iterator(); iter.hasNext(); ) {
				Element object = (Element) iter.next();
	
				for (Iterator pIt = object.elements().iterator(); pIt.hasNext(); ) {
					
					Element prop = (Element) pIt.next();
					
					// For removed objects, the three stream item properties are blanked and marked
					// modify whatever their current status, so only the stream item fields change.
					if ("STREAM_ITEM_ID".equals(prop.attributeValue("name"))) {
						prop.addAttribute("status", "modify");
						prop.addAttribute("datavalue", "");
					}
					// Corresponding modification to STREAM_ITEM_NAME.
					else if ("STREAM_ITEM_NAME".equals(prop.attributeValue("name"))) {
						
						prop.addAttribute("status", "modify");
						prop.addAttribute("datavalue", "");
					}
					else if ("STREAM_ITEM_DESC".equals(prop.attributeValue("name"))) {
							
							prop.addAttribute("status", "modify");
							prop.addAttribute("datavalue", "");
					}
					else							
						{
							// Set all other to unchanged.
							prop.addAttribute("status", "unchanged");
						}
					}
	
					// The object status changes from remove to modify, so no object leaves this
					// method still marked remove.
					object.addAttribute("status", "modify");
					
							
				}
			}
		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;
	}
}
