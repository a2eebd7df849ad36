/*
 * Applies user edits to split shares in either cont_line_item_dist or cont_li_dist_company, chosen
 * by the class name in the event XML, then checks the shares and touches the affected rows. init
 * stores the UserEvent and must run before execute. execute reads the modified objects twice:
 * first to learn whether any percentage was edited, then to issue one parameterised update per
 * object. When no percentage was edited, shares are recomputed from split values; then each line
 * item's share sum is checked against 1 and a no-op update is run. resetUOM2to4Share clears the
 * qty2 to qty4 shares for the transaction.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ReallocationSplitKeyBusinessAction implements BusinessAction {

	/**
	 * Logger for this class
	 */
	private static final Logger LOG = Logger
			.getLogger(ReallocationSplitKeyBusinessAction.class);

	/**
	 * Event holding the XML document; set by init and dereferenced by execute, so init must run
	 * first.
	 */
	protected UserEvent ue = null;
	
	/**
	 * Response built by execute and kept in a field so resetUOM2to4Share can set status 2 and an
	 * error text on it.
	 */
	private UserEventResponse response;
	
	/**
	 * Maps stream item id concatenated with vendor id to the modified object element; filled
	 * during the first pass.
	 */
	private HashMap objects;
	
	/**
	 * Set after the first successful reset so later calls on the same instance return at once;
	 * nothing clears it, so a reused instance skips the reset.
	 */
	private boolean uomSharesIsReset = false;

	/** @see BusinessAction#execute(Connection) */
	public Object execute(Connection con) throws BusinessActionExecuteException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Running ReallocationSplitKeyBusinessAction");
			// The whole document is serialised only when debug logging is on.
			LOG.debug("XML: " + ue.getDocument().asXML());
		}
		response = new UserEventResponse();
		String className = "";
		boolean pctUpdate = false;
		PreparedStatement pDistSql = null;
		PreparedStatement pCompDistSql = null;
		Statement stmt = null;
		CallableStatement cstmt = null;
		objects = new HashMap();
		
		try {
			Document document = ue.getDocument();
			// The share arrives as a percentage and is stored as a fraction, so a share of 25
			// becomes split_share 0.25.
			String distSql = "UPDATE cont_line_item_dist SET split_share = ? / 100, split_value = ?, comments = ? "
				+ " WHERE transaction_key = ? AND stream_item_id  = ? ";
			pDistSql = con.prepareStatement(distSql);

			// One percentage feeds two columns: with 40 and a customer_share of 0.5, vendor_share
			// becomes 0.4 and split_share 0.2.
			String compDistSql = "UPDATE cont_li_dist_company SET vendor_share = ? / 100, split_share = ( ? / 100 ) * customer_share, split_value = ?, comments = ? "
				+ " WHERE transaction_key = ? AND stream_item_id  = ? AND vendor_id = ? ";
			pCompDistSql = con.prepareStatement(compDistSql);

			// Only CONT_LINE_ITEM_DIST_SUM and CONT_LI_DIST_COMP_SUM select a table; every later
			// statement branches on this name.
			className = ((Element) document
				.selectSingleNode("/data/class")).attributeValue("name");
			
			// Scale used to round the share sums before they are compared with 1.
			int decimalPoint = 9;
			List listModify = document
				.selectNodes("/data/object[@status = 'modify']");
			
//			Get properties count
			int listModifySize = listModify.size();

			if (LOG.isDebugEnabled()) {
				LOG.debug("-=: listModifySize: "+listModifySize);
			}
			
			// An event with no modified objects skips all database work and still reports status
			// 0.
			if (!listModify.isEmpty()) {
				
//				Extract properties to find out if pct walk was used
				String vendor_id = "";
				String streamItemId = "";
				String transactionId = "";
				Iterator iter = listModify.iterator();
				// First pass: pctUpdate becomes true if any modified object has a SPLIT_SHARE or
				// VENDOR_SHARE property with status modify. The flag then applies to every object
				// in the second pass, so this pass must finish first.
				while (iter.hasNext()) {
					Element object = (Element) iter.next();
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						Element prop = (Element) pIt.next();
						if("STREAM_ITEM_ID".equals(prop.attributeValue("name"))){
							streamItemId = prop.attributeValue("datavalue");
						}
						if("VENDOR_ID".equals(prop.attributeValue("name"))){
							vendor_id = prop.attributeValue("datavalue");
						}
						if("TRANSACTION_KEY".equals(prop.attributeValue("name"))){
							transactionId = prop.attributeValue("datavalue");
						}
						if("SPLIT_SHARE".equals(prop.attributeValue("name"))
								&& "modify".equals(prop.attributeValue("status"))){
							pctUpdate = true;
						}
						if("VENDOR_SHARE".equals(prop.attributeValue("name"))
								&& "modify".equals(prop.attributeValue("status"))){
							pctUpdate = true;
						}
					}
					// The ids carry over between objects, so a property missing from this object
					// leaves the value read from the previous one.
					objects.put(streamItemId+vendor_id, object);
				}

				listModify = document.selectNodes("/data/object[@status = 'modify']");
				Iterator iter1 = listModify.iterator();
				// Second pass: builds one update per object from its share, split value, comment
				// and ids.
				while (iter1.hasNext()) {
					BigDecimal share = new BigDecimal(0);
					BigDecimal value = new BigDecimal(0);
					String comment = "";
					String vendorId = "";
					// Stays true when SPLIT_VALUE is absent, null or blank; the update then writes
					// NULL rather than 0.
					boolean isEmptySplitValue = true;
					Element object = (Element) iter1.next();
					Iterator pIt = object.elements().iterator();
					while (pIt.hasNext()) {
						Element prop = (Element) pIt.next();
						
						if("COMMENTS".equals(prop.attributeValue("name"))){
							comment = prop.attributeValue("datavalue");
						}
						
						if("CONT_LINE_ITEM_DIST_SUM".equals(className)){
							if("SPLIT_SHARE".equals(prop.attributeValue("name"))){
								// An empty datavalue is read as 0, so a cleared share writes 0
								// rather than NULL.
								share = new BigDecimal("".equals(prop.attributeValue("datavalue"))?"0":prop.attributeValue("datavalue"));
								}
						}else if("CONT_LI_DIST_COMP_SUM".equals(className)){
							if("VENDOR_SHARE".equals(prop.attributeValue("name"))){
								share = new BigDecimal("".equals(prop.attributeValue("datavalue"))?"0":prop.attributeValue("datavalue"));
								}
						} 
						if("SPLIT_VALUE".equals(prop.attributeValue("name"))){
							String splitValue = prop.attributeValue("datavalue");
							if(splitValue != null){
								if(splitValue.trim().length() > 0){
									isEmptySplitValue = false;
								}
								
							}
							// Blank text parses as 0 here, while isEmptySplitValue decides whether
							// the update writes this value or NULL.
							value = new BigDecimal("".equals(prop.attributeValue("datavalue"))?"0":prop.attributeValue("datavalue"));
						}
						
						
						if("STREAM_ITEM_ID".equals(prop.attributeValue("name"))){
							streamItemId = prop.attributeValue("datavalue");
						}
						
						if("VENDOR_ID".equals(prop.attributeValue("name"))){
							vendorId = prop.attributeValue("datavalue");
						}
						
					}
					if("CONT_LINE_ITEM_DIST_SUM".equals(className)){
						LOG.debug("CONT_LINE_ITEM_DIST Update");
						// strDebug only mirrors the statement for the log and is never executed.
						String strDebug = "UPDATE cont_line_item_dist SET ";
						pDistSql.clearParameters();
						pDistSql.setBigDecimal(1, share);
						strDebug += " split_share = "+share+" / 100 ";
						if(pctUpdate){
							LOG.debug("CONT_LINE_ITEM_DIST Update");
							// If percentage was walked then split value is nulled out
							pDistSql.setNull(2, java.sql.Types.NUMERIC);
							strDebug += " ,split_value = NULL";
						}else{
							// Without a percentage edit, a blank split value is written as NULL;
							// the share set above is then replaced by the recalculation below.
							pDistSql.setBigDecimal(2, isEmptySplitValue?null:value);
							strDebug += " ,split_value = " + ((value.longValue() == 0)?"NULL":value);
						}
						pDistSql.setString(3, comment);
						strDebug += " ,comments = '"+comment+"' ";
						pDistSql.setString(4, transactionId);
						strDebug += " WHERE transaction_key = '"+transactionId+"' ";
						pDistSql.setString(5, streamItemId);
						strDebug += " AND stream_item_id  = '"+streamItemId+"' ";
						
						LOG.debug("Executing Update: " + strDebug);
						
						pDistSql.executeUpdate();
						// Clears the qty2 to qty4 shares after the first write; later calls on
						// this instance return at once.
						resetUOM2to4Share(con, transactionId);
	
					}else if("CONT_LI_DIST_COMP_SUM".equals(className)){
						LOG.debug("CONT_LI_DIST_COMPANY Update");
						String strDebug = "UPDATE cont_li_dist_company SET ";
						pCompDistSql.clearParameters();
						pCompDistSql.setBigDecimal(1, share);
						strDebug += " vendor_share = "+share;
						pCompDistSql.setBigDecimal(2, share);
						strDebug += " / 100 ,split_share = ("+share+"/ 100) * customer_share";
						if(pctUpdate){
							pCompDistSql.setNull(3, java.sql.Types.NUMERIC);
							strDebug += " ,split_value = NULL";
						}else{
							pCompDistSql.setBigDecimal(3, isEmptySplitValue?null:value);
							strDebug += " ,split_value = " + ((value.longValue() == 0)?"NULL":value);
						}
						pCompDistSql.setString(4, comment);
						strDebug += " ,comments = '"+comment+"' ";
						pCompDistSql.setString(5, transactionId);
						strDebug += " WHERE transaction_key = '"+transactionId+"' ";
						pCompDistSql.setString(6, streamItemId);
						strDebug += " AND stream_item_id  = '"+streamItemId+"' ";
						pCompDistSql.setString(7, vendorId);
						strDebug += " AND vendor_id  = '"+vendorId+"' ";
						
						LOG.debug("Executing Update: " + strDebug);
						
						pCompDistSql.executeUpdate();
						resetUOM2to4Share(con, transactionId);
					}
				}
				
				// Percent walk is not used, so split share is recalculated from split values
				String sql = "";				
				// Set for the company table, whose statements also filter by stream item and so
				// take a second parameter.
				boolean byStreamItem = false;
				if(!pctUpdate){
					if("CONT_LINE_ITEM_DIST_SUM".equals(className)){
						// Each row's share becomes its split value over the total for its line
						// item: values 300 and 100 give 0.75 and 0.25.
						String sumSQL = "(SELECT SUM(split_value) FROM cont_line_item_dist WHERE line_item_key = t.line_item_key)";
						String splitValueSQL = " CASE ";
						splitValueSQL += "(" + sumSQL + ")";
						// A zero total yields 0 instead of dividing by zero.
						splitValueSQL += " WHEN 0 THEN 0 ";
						splitValueSQL += " ELSE ";
						splitValueSQL += " (NVL(split_value / " + sumSQL + ", 0)) ";
						splitValueSQL += " END ";
						// NVL2 keeps the existing split_share for rows whose split_value is NULL,
						// so shares entered as percentages survive the recalculation.
						sql = "UPDATE cont_line_item_dist t "
							+ "SET split_share = NVL2(split_value, " + splitValueSQL + ", split_share) "
							+ "WHERE transaction_key = ? ";
					}else if("CONT_LI_DIST_COMP_SUM".equals(className)){
						// Company totals are taken per line item and stream item, so the vendors
						// within one stream item share 100 percent between them.
						String sumSQL = "(SELECT SUM(split_value) FROM cont_li_dist_company WHERE line_item_key = t.line_item_key AND stream_item_id  = t.stream_item_id )";
						String splitValueSQL = " CASE ";
						splitValueSQL += "(" + sumSQL + ")";
						splitValueSQL += " WHEN 0 THEN 0 ";
						splitValueSQL += " ELSE ";
						splitValueSQL += " (NVL(split_value / " + sumSQL + ", 0)) ";
						splitValueSQL += " END ";
						sql = "UPDATE cont_li_dist_company t "
							+ "SET vendor_share = NVL2(split_value, " + splitValueSQL + ", vendor_share), "
							+ " split_share = " + splitValueSQL + " * customer_share "
							+ " WHERE transaction_key = ? AND stream_item_id  = ? ";
						byStreamItem = true;
					}						
					PreparedStatement recalcStmt = con.prepareStatement(sql);
					stmt = recalcStmt;
					// The keys are the ones last read from the objects, so the recalculation
					// covers one transaction and, for the company table, one stream item.
					recalcStmt.setString(1, transactionId);
					if(byStreamItem){
						recalcStmt.setString(2, streamItemId);
					}
					LOG.debug("Running update: " + sql);
					recalcStmt.executeUpdate();
					resetUOM2to4Share(con, transactionId);
				}
				
				// Check that the shares sum up to 100%
				byStreamItem = false;
				// This check runs whether or not the shares were recalculated.
				if("CONT_LINE_ITEM_DIST_SUM".equals(className)){
					sql = "SELECT round(SUM(split_share)," + decimalPoint
					+ "), line_item_key FROM cont_line_item_dist WHERE transaction_key = ? GROUP BY line_item_key ";
				}else if("CONT_LI_DIST_COMP_SUM".equals(className)){
					sql = "SELECT round(SUM(vendor_share)," + decimalPoint
					+ "), line_item_key FROM cont_li_dist_company WHERE transaction_key = ? AND stream_item_id  = ? GROUP BY line_item_key ";	
					byStreamItem = true;
				}
				
				LOG.debug("Decimals is: " + decimalPoint);
				PreparedStatement sumStmt = con.prepareStatement(sql);
				stmt = sumStmt;
				sumStmt.setString(1, transactionId);
				if(byStreamItem){
					sumStmt.setString(2, streamItemId);
				}
				LOG.debug("Running query: " + sql);
				ResultSet rset = sumStmt.executeQuery();
				boolean correctSum  = true;
				while (rset.next()) {
					BigDecimal bd = rset.getBigDecimal(1);
					LOG.debug("Percent is : " + bd);
					// compareTo ignores scale, so 1.000000000 counts as equal to 1, while shares
					// of 0.6 and 0.3 sum to 0.9 and fail.
					if (bd.compareTo(new BigDecimal(1)) != 0) {
						correctSum  = false;
					}
				}
				rset.close();
				if (!correctSum ) {
					// Caught below and reported as status 2; this method issues no rollback of the
					// updates already run.
					throw new GenericException("Split share must be 100 percent");
				} 	

				// Recalculate formulas when updates were applied
				byStreamItem = false;
				if("CONT_LINE_ITEM_DIST_SUM".equals(className)){
					// Assigning qty1 to itself changes no data but still counts as an update of
					// every matched row.
					sql = "UPDATE cont_line_item SET qty1 = qty1 WHERE transaction_key = ? ";
				}else if("CONT_LI_DIST_COMP_SUM".equals(className)){
					sql = "UPDATE cont_line_item_dist SET qty1 = qty1 WHERE transaction_key = ? AND stream_item_id  = ? ";	
					byStreamItem = true;
				}					
				PreparedStatement touchStmt = con.prepareStatement(sql);
				stmt = touchStmt;
				touchStmt.setString(1, transactionId);
				if(byStreamItem){
					touchStmt.setString(2, streamItemId);
				}
				LOG.debug("Running update: " + sql);
				touchStmt.executeUpdate();
				resetUOM2to4Share(con, transactionId);

			}
			
			// Reached only when no exception escaped the statements above.
			response.setStatusCode(0);
			
		} catch (SQLException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (GenericException ge) {
			ge.printStackTrace();
			LOG.warn(ge.getMessage());
			response.setStatusCode(2);
			response.setText("ERR-00001: " + ge.getMessage());
		} finally {
			// Runs on success and after either caught failure.
			ConnectionFactory.cleanUp(null, cstmt, null);
			ConnectionFactory.cleanUp(null, stmt, null);
			ConnectionFactory.cleanUp(null, pDistSql, null);
			ConnectionFactory.cleanUp(null, pCompDistSql, null);
		}		

		return response;
	}
	
    /**
     * Nulls the qty2, qty3 and qty4 share columns in both distribution tables for the given
     * transaction, whichever table was edited. On SQLException it sets status 2 and an error text,
     * and leaves the flag false, so the next call tries again.
     */
    private void resetUOM2to4Share(Connection c, String tKey) { 
        if (uomSharesIsReset){
            return;
        }
        PreparedStatement compLevelStmt = null;
        PreparedStatement fieldLevelStmt = null;
            
        try { 
            String compString = "update cont_li_dist_company set vendor_share_qty2 = null," +
                    "vendor_share_qty3 = null,vendor_share_qty4 = null where transaction_key = ?";
            
            String fieldString = "update cont_line_item_dist set split_share_qty2 = null," +
                    "split_share_qty3 = null,split_share_qty4 = null where transaction_key = ?";                            
                            
            compLevelStmt = c.prepareStatement(compString);
            compLevelStmt.setString(1, tKey);
            compLevelStmt.executeUpdate();
            
            fieldLevelStmt = c.prepareStatement(fieldString);
            fieldLevelStmt.setString(1, tKey);
            fieldLevelStmt.executeUpdate();
         
            uomSharesIsReset = true;
            
        } catch (SQLException ex) {
            LOG.warn("Failed update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + ex.getMessage() + "ERR-00001: " +
            		ExceptionHelper.getExceptionStackTraceString(ex.getStackTrace()));
            ex.printStackTrace();
        } finally {
            ConnectionFactory.cleanUp(compLevelStmt, null);
            ConnectionFactory.cleanUp(fieldLevelStmt, null);
        }
          
    }
	/**
	 * Only stores the event; execute reads everything from it later.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent; 
	}  

}
