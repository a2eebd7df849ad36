/*
 * Applies a batch of price-structure edits sent as an XML document. Each object with status
 * 'create' becomes a row inserted into cont_price_struct, and each object with status 'remove'
 * deletes the row matching its object, product and price concept ids. init must be called first to
 * store the UserEvent, because execute reads both the document and the user id from it. All
 * inserts run before any delete, on the connection the caller passes in. A SQLException stops the
 * batch and is returned as status 2 with the driver's message; otherwise the response carries
 * status 0.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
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

	public class InsertNewPriceStructBusinessAction implements BusinessAction{

		// Initialize the LOG instance
		private static final Logger LOG = Logger.getLogger(InsertNewPriceStructBusinessAction.class);
		/**
		 * Set by init and read by execute for the document and the user principal, so init has to
		 * run before execute.
		 */
		protected UserEvent ue = null;
		
	    public Object execute(Connection con) throws BusinessActionExecuteException {
	      
	    	UserEventResponse response = new UserEventResponse();
	    	PreparedStatement psIns = null;
	        ResultSet rs = null;
	        PreparedStatement psDel = null; 
	        
	        try {
	        	Document document = ue.getDocument();	
	        	
	        	String object_id = "";
		        String product_id = "";
		        String price_concept_id = "";
		        String company_category_code = "";
		        String daytime = "";
		        // The user id is read once from the session principal and written to CREATED_BY on
		        // every inserted row.
		        String user = ECSessionContext.getUserId(ue.getUserPrincipal());
	        	
	        	if(LOG.isDebugEnabled()) LOG.debug("-=? InsertNewPriceStructBusinessAction.java ?=-") ;
	        	
	        	// DAYTIME arrives as text shaped like YYYY-MM-DDTHH:MI:SS; the quoted "T" in the
	        	// mask lets to_date accept the literal separator.
	        	String sql = "INSERT INTO cont_price_struct (OBJECT_ID ,PRODUCT_OBJECT_ID ,PRICE_CONCEPT_OBJECT_ID ,CREATED_BY ,DAYTIME  ) " +
	        				     "VALUES (?,?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";
	        	
	        	// One prepared insert serves every created object; only its bound parameters
	        	// change between rows.
	        	psIns = con.prepareStatement(sql);
	        	
    			// *** create instances ***
	        	List<Element> list = document.selectNodes("/data/object[@status = 'create']");
	            Iterator<Element> iter = list.iterator();	  
	            while (iter.hasNext()){
		            Element object = iter.next();
		            // Reset for each object so that a property missing from one object is sent as
		            // an empty string instead of carrying over the previous object's value.
		            object_id = ""; product_id = ""; price_concept_id = ""; daytime = "";
		            // Child elements are matched on their name attribute and their value is taken
		            // from datavalue; unknown names are ignored, and if a name repeats, the last
		            // value wins.
		            Iterator<Element> pIt = object.elements().iterator();
		            
		            while(pIt.hasNext()){
		            	Element prop = pIt.next();
		            	// add attributes inserted to table
		            	if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	object_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("PRODUCT_OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	product_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("PRICE_CONCEPT_OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	price_concept_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("DAYTIME".equals(prop.attributeValue("name"))) {
			            	daytime = prop.attributeValue("datavalue");continue;
			            }		            	
		            }
		            
		            if (LOG.isDebugEnabled()) LOG.debug("OBJECT_ID: "+object_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("PRODUCT_OBJECT_ID: "+product_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("PRICE_CONCEPT_OBJECT_ID: "+price_concept_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("DAYTIME: "+daytime) ;
		            if (LOG.isDebugEnabled()) LOG.debug("USER: "+user) ;
		            		            	
		            // Binding order follows the INSERT column list: object, product, price
		            // concept, user, then daytime.
		            psIns.setString(1, object_id);	
		            psIns.setString(2, product_id);	
		            psIns.setString(3, price_concept_id);	
		            psIns.setString(4, user);
		            psIns.setString(5, daytime);	
		                                   	
	                // Rows are executed one at a time; a failure here skips the remaining creates
	                // and every remove.
	                int res = psIns.executeUpdate();
	                if (LOG.isDebugEnabled()) LOG.debug(res+" rows inserted.");
		        } // end while iter		          
	        
	            // *** remove instances ***
	            List<Element> list2 = document.selectNodes("/data/object[@status = 'remove']");
	            Iterator<Element> iter1 = list2.iterator();   
	            while (iter1.hasNext()){
		            Element object = iter1.next();
		            object_id = ""; product_id = ""; price_concept_id = ""; company_category_code = "";
		            Iterator<Element> pIt = object.elements().iterator();
		            
		            while(pIt.hasNext()){
		            	Element prop = pIt.next();		            		
		            	// add the removed attributes
		            	if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	object_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("PRODUCT_OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	product_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("PRICE_CONCEPT_OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	price_concept_id = prop.attributeValue("datavalue");continue;
			            }			       
			            if ("COMPANY_CATEGORY_CODE".equals(prop.attributeValue("name"))) {
			            	company_category_code = prop.attributeValue("datavalue");continue;
			            }		            	
		            }
		            
		            if (LOG.isDebugEnabled()) LOG.debug("OBJECT_ID: "+object_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("PRODUCT_OBJECT_ID: "+product_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("PRICE_CONCEPT_OBJECT_ID: "+price_concept_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("COMPANY_CATEGORY_CODE: "+company_category_code) ;		            	
		            		            	           	
		            // The delete matches all three ids, so only the row for that exact product and
		            // price concept under the object goes; when nothing matches, executeUpdate
		            // returns 0 and the loop continues.
		            String sql2 = "DELETE FROM CONT_PRICE_STRUCT " +
				                  "WHERE OBJECT_ID = ? " +
				                  "AND PRODUCT_OBJECT_ID = ? " +
				                  "AND PRICE_CONCEPT_OBJECT_ID = ?";
		            if(LOG.isDebugEnabled()) LOG.debug("Executing with query:\n"+sql2);                                   
	                // Closes the statement prepared for the previous removed object before a new
	                // one is prepared for this object.
	                ConnectionFactory.cleanUp(psDel, null);
	                psDel = con.prepareStatement(sql2);
	                psDel.setString(1, object_id);
	                psDel.setString(2, product_id);
	                psDel.setString(3, price_concept_id);
	                int res = psDel.executeUpdate();
	                if (LOG.isDebugEnabled()) LOG.debug("Result from delete operation:\n"+res+" rows deleted.");
	                
		        } // end while iter		            
	          	          	                                          	
	           	// Reached only when every insert and delete has run without a SQLException.
	           	response.setStatusCode(0);
	        }
	        catch (SQLException e) {
	        	// No rollback is issued here, so rows already written in this call stay on the
	        	// connection.
	        	LOG.warn("Failed update ");          
	        	response.setStatusCode(2);       
	            response.setText(e.getMessage());
	            
	            return response;
	        }
	        finally {
	            // Runs on both success and failure and closes both statements.
	            ConnectionFactory.cleanUp(psIns, null);   
	            ConnectionFactory.cleanUp(psDel, rs);
	        }
	        return response;
	    }
		
		/**
		* Store the current userEvent in a variable
		* @param userEvent UserEvent 
		*/
		public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
			// Only stores the event for the later execute call.
			ue = userEvent;
		}	
		
	}//end InsertNewPriceStructBusinessAction
