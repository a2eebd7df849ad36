/*
 * Creates a new version of a price element set by calling EcDp_Contract.insNewPriceElementSet once
 * for each product and price-concept pair stored in CONT_PRICE_STRUCT for the object. The request
 * may hold at most one object with status 'create'; its OBJECT_ID, DAYTIME, START_DATE and
 * END_DATE properties drive the calls. Before each call, DAYTIME is checked against the start date
 * and, when one is given, the end date. init must store the UserEvent first. SQL errors,
 * unparseable dates, date-range violations and a second create object all end as status 2 with an
 * ERR-00001 prefixed message.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Automate pge - all elements in one price element set.
 */
	public class InsertPriceElementSetAllBusinessAction implements BusinessAction{

		// Initialize the LOG instance
		private static final Logger LOG = Logger.getLogger(InsertPriceElementSetAllBusinessAction.class);
		protected UserEvent ue = null;
		
	    public Object execute(Connection con) throws BusinessActionExecuteException {
	      
	    	UserEventResponse response = new UserEventResponse();
	        CallableStatement cstmt = null;
	        ResultSet rs = null;
	        PreparedStatement ps = null; 
	        
	        try {
	        	Document document = ue.getDocument();	
	        	       			
				// ------------------------
				// --- start creation ---
				// ------------------------
	            cstmt = con.prepareCall("{call EcDp_Contract.insNewPriceElementSet(?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");
				
	            // need only 1 (one) object per call.
	            List<Element> list = document.selectNodes("/data/object[@status = 'create']");
	            // An empty list is allowed; the loop is then skipped and the response reports
	            // status 0 with no procedure called.
	            if(list.size() > 1)
	            	throw new GenericException("Can only create one version at a time.");
	            
	            // These start empty, so missing properties stay empty strings; an empty start_date
	            // then makes dateFormat.parse throw ParseException, which is reported as status 2.
	            String object_id = "";
	            String daytime = "";
	            String start_date = "";
	            String end_date = "";
	            	            	            	            				          
	            Iterator<Element> iter = list.iterator();	            
	            while (iter.hasNext()){
		            Element object = iter.next();		            		            	
		            Iterator<Element> pIt = object.elements().iterator();		            
		            while(pIt.hasNext()){
		            	Element prop = pIt.next();
		            	// add attributes inserted to table
		            	if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
			            	object_id = prop.attributeValue("datavalue");continue;
			            }
			            if ("DAYTIME".equals(prop.attributeValue("name"))) {
			            	daytime = prop.attributeValue("datavalue");continue;
			            }
			            if ("START_DATE".equals(prop.attributeValue("name"))) {
			            	start_date = prop.attributeValue("datavalue");continue;
			            }
			            if ("END_DATE".equals(prop.attributeValue("name"))) {
			            	end_date = prop.attributeValue("datavalue");continue;
			            }		            	
		            }
		            
		            if (LOG.isDebugEnabled()) LOG.debug("OBJECT_ID: "+object_id) ;
		            if (LOG.isDebugEnabled()) LOG.debug("DAYTIME: "+daytime) ;
		            if (LOG.isDebugEnabled()) LOG.debug("START_DATE: "+start_date) ;
		            if (LOG.isDebugEnabled()) LOG.debug("END_DATE: "+end_date) ;
		            	            
		            // Lists every product and price-concept pair under the object, and each row
		            // becomes one procedure call; when there are no rows, nothing is called and no
		            // date check runs.
		            String sql2 = "SELECT PRODUCT_OBJECT_ID, PRICE_CONCEPT_OBJECT_ID  FROM CONT_PRICE_STRUCT " +
				                  "WHERE OBJECT_ID = ?";
	                ps = con.prepareStatement(sql2);	                
	                ps.setString(1, object_id);
	                rs = ps.executeQuery();
	                
	                cstmt.setString(1, object_id);
	                cstmt.setString(4, daytime);
	                // The user id from the session principal fills the procedure's last parameter.
	                cstmt.setString(5, ECSessionContext.getUserId(ue.getUserPrincipal()));
	                	                
	                boolean verified_date = false;
		            while(rs.next()){	
		            	if(!verified_date){
		            		// This pattern mirrors the to_date mask used in the call, so DAYTIME
		            		// text shaped like yyyy-MM-ddTHH:mm:ss parses the same way on both
		            		// sides.
		            		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		            		Date daytime_d = dateFormat.parse(daytime);
		            		// Check if chosen date is before contract's start date
		            		Date start_date_d = dateFormat.parse(start_date);		            		
		            		// before is strict, so a DAYTIME equal to the start date passes.
		            		if(daytime_d.before(start_date_d))		            			
		            			throw new IllegalDateException("Chosen valid from date is before the contract's start date.");
		            		
		            		// A null or empty END_DATE skips the upper-bound check; after is also
		            		// strict, so a DAYTIME equal to the end date passes.
		            		if(end_date != null && end_date.length() > 0){
			            		// Check if chosen date is after contract's end date (if one is set)
			            		Date end_date_d = dateFormat.parse(end_date);
			            		if(daytime_d.after(end_date_d))
			            			throw new IllegalDateException("Chosen valid from date is after the contract's end date.");		            			
		            		}
		            		
		            		
		            	}
		            	
		            	// Only the product and the price concept change between calls; the object,
		            	// daytime and user stay bound from above.
		            	cstmt.setString(2, rs.getString("PRODUCT_OBJECT_ID"));
		            	cstmt.setString(3,  rs.getString("PRICE_CONCEPT_OBJECT_ID"));
		            	// Each call runs on its own, so a failure part way through stops the rest
		            	// while the earlier calls' effects stay on the connection.
		            	cstmt.execute();
		            }			            		            	                                  	
		        } // end while iter		          	          	                                          	
	           	response.setStatusCode(0);
	        }
	        catch (SQLException e) {
	        	LOG.warn("Failed update ");          
	        	response.setStatusCode(2);       
	            // Every failure path sets the same ERR-00001 prefix and status 2 and differs only
	            // in the message appended.
	            response.setText("ERR-00001: "+e.getMessage());            
	            return response;
	        } catch (GenericException e) {
	        	LOG.warn("Failed update ");          
	        	response.setStatusCode(2);       
	            response.setText("ERR-00001: "+e.getMessage());            
	            return response;				
			} catch (ParseException e) {
				LOG.warn("Failed update ");          
	        	response.setStatusCode(2);       
	            response.setText("ERR-00001: "+e.getMessage());            
	            return response;				
			} catch (IllegalDateException e) {
				LOG.warn("Failed update ");          
	        	response.setStatusCode(2);       
	            response.setText("ERR-00001: "+e.getMessage());            
	            return response;
			}
	        finally {
	            // Closes the query statement, then the callable statement together with the last
	            // result set.
	            ConnectionFactory.cleanUp(null, ps, null);        
	            ConnectionFactory.cleanUp(null, cstmt, rs);
	        }
	        return response;
	    }
		
		/**
		* Store the current userEvent in a variable
		* @param userEvent UserEvent 
		*/
		public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
			ue = userEvent;
		}	
		
	}
