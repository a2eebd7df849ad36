/*
 * Applies a user's edits to split key rows, given as /data/object elements in the event's XML
 * document, to the split_key_setup table. init stores the event and must run before execute.
 * execute deletes removed rows and inserts created ones, and rejects edits unless any
 * DOCUMENT_LEVEL_CODE is OPEN or empty. Then, for the day and month periods, it recalculates,
 * rounds and saves shares, values and comments, adding dated revision rows as needed. The XML is
 * edited in place and handed back to the event. Inserts, updates and deletes are paired with
 * four-eyes approval handling, and conn and recalc are fields shared by execute and its helpers.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Called through the business action contract: init receives the UserEvent, and execute works on a
 * connection owned by the caller. execute reports exceptions in the returned UserEventResponse
 * rather than throwing them.
 */
public class SplitKeyBusinessAction implements BusinessAction {
	/**
	 * Set by execute. The private save helpers and makeRevision use this field rather than a
	 * parameter, so they only work once execute has stored it.
	 */
	Connection conn = null;	
	/**
	 * Template shared by the save helpers. executeSqlFunction replaces the word COLUMN with an
	 * attribute name such as SPLIT_SHARE_MTH, then binds value, object id, member id and daytime
	 * as parameters 1 to 4.
	 */
	String sqlSetAttr = "UPDATE split_key_setup "
					+ "SET COLUMN = ? "
					+ "WHERE object_id = ? "
					+ "AND split_member_id = ? "
					+ "AND daytime = ?";
	
	String sqlSetAttrValue = "";
	
	private static final Logger LOG = Logger.getLogger(SplitKeyBusinessAction.class);
	
    /**
     * Stored by init and read by execute. If init has not run, execute hits a
     * NullPointerException, which its last catch reports as status 2.
     */
    protected UserEvent ue = null;
    /**
     * True when shares in the XML have already been derived from values in this call: delete sets
     * it after rebalancing, and execute sets it after a value-driven recalculation. While it is
     * true, a share edit no longer clears the member's value.
     */
    boolean recalc = false;
    
	@Override
	public Object execute(Connection connection) throws BusinessActionExecuteException {
		// execute itself never commits, rolls back or closes this connection, so transaction
		// handling stays with the caller.
		this.conn = connection;

		LOG.debug("Running SplitKeyBusinessAction.execute()");
		
		UserEventResponse response = new UserEventResponse();
		
		// isSingle chooses, in the four-argument isSplitModified, between checking one object and
		// scanning all changed objects; rowCounter counts changed objects to decide it.
		boolean isSingle = true;
		int rowCounter = 0;
		
		// Pairs each period's value attribute with its share attribute. The while loop below walks
		// these keys, so each period is processed once, in the Hashtable's key order rather than
		// insertion order.
		Hashtable splitPeriod = new Hashtable();
		splitPeriod.put("SPLIT_VALUE_DAY", "SPLIT_SHARE_DAY");
		splitPeriod.put("SPLIT_VALUE_MTH", "SPLIT_SHARE_MTH");

		Enumeration splitPeriodEnum = splitPeriod.keys();

		// Pairs each value attribute with the comment attribute that is saved for the same period.
		Hashtable splitPeriodComments = new Hashtable();
		splitPeriodComments.put("SPLIT_VALUE_DAY", "COMMENTS_DAY");
		splitPeriodComments.put("SPLIT_VALUE_MTH", "COMMENTS_MTH");
	
		try {

			String skObjectId = null;
			Date skDaytime = null;
			Document document = ue.getDocument();
			Element object = null;

			// recalc is cleared before delete so that only a rebalance caused by this call's
			// removals is remembered; insert does not change it.
			recalc = false;
			delete(conn, document);
			insert(conn, document);
			boolean recalcAfterDelete = recalc;
						
			// Get changes done to data since last call.
			List list = document.selectNodes("/data/object[@status != '']");
			
			/*
				Only allow modifications when DOCUMENT_LEVEL_CODE is OPEN or empty
			 */
			
			if (document.selectSingleNode("/data/object/property[@name=\"DOCUMENT_LEVEL_CODE\"]") != null) {
				// Only the first object carrying DOCUMENT_LEVEL_CODE is checked. A missing
				// datavalue gives null, which is neither OPEN nor empty, so it is rejected too,
				// and the SQLException ends as status 2. The deletes and inserts above have
				// already been executed on the connection by this point.
				String doc_level = ((Element) document.selectSingleNode("/data/object/property[@name=\"DOCUMENT_LEVEL_CODE\"]")).attributeValue("datavalue");

				if (!"OPEN".equals(doc_level) && !("".equals(doc_level))) {
					throw new SQLException("Can not modify a split on a document which is not open");
				}
			}
			
			// Runs once per call, before the period loop, and only touches objects whose status is
			// modify.
			updateSourceMemberID(document, conn);
			
			while(splitPeriodEnum.hasMoreElements()) {
			
				String splitValueName = (String)splitPeriodEnum.nextElement();
				// Each period starts from the flag saved after delete, so a share recalculation in
				// one period does not carry into the next.
				recalc = recalcAfterDelete;
				String splitPercentName = (String)splitPeriod.get(splitValueName);
	
				// Determine if only 1 row is changed, single or all rows changed
					for (Iterator iter = list.iterator(); iter.hasNext(); iter.next(), rowCounter++)
						LOG.debug("Inside loop : " + rowCounter);
					// Once two or more objects have been counted, isSingle becomes false and stays
					// false for the remaining periods.
					if (rowCounter > 1) {
						isSingle = false;
					}
				LOG.debug("isSingle: " + isSingle);
				
				if (list != null && !list.isEmpty()) {
						
					// On the first period object is still null, so this scans every changed
					// object; in later periods it holds the last object from the previous period's
					// loop. When any value changed, blank values are filled first and shares are
					// then rederived from the values.
					if (isSplitModified(document, object, splitValueName, isSingle)) {
						updateSplitValue(list, splitValueName);
						LOG.debug("Recalculating splits...");
						recalculateSplitShareOnValue(list, splitValueName, splitPercentName);
						recalc = true;
					}
					
						for (Iterator iter = list.iterator(); iter.hasNext(); ) {
							object = (Element)iter.next();
			
							// OBJ_NAME and OBJECT_ID must be present on every changed object; a
							// missing one throws NullPointerException, which execute reports as
							// status 2.
							Element objectNameNode = (Element)object.selectSingleNode("property[@name=\"OBJ_NAME\"]");
							String objectNameString = objectNameNode.attributeValue("datavalue");
							skObjectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
							
							LOG.debug("Processing object: " + objectNameString);
			
							// This is the object_start date for the row we are processing;
							Date relAttrDaytime = getDateValue(object, "DAYTIME");
							
							skDaytime = relAttrDaytime;
							
							// These read the datadaytime attribute of the comment properties,
							// which carries the date of the stored data, as opposed to the DAYTIME
							// datavalue read above.
							Date relAttrMthDaytime = getDataDaytime(object, "COMMENTS_MTH");
							Date relAttrDayDaytime = getDataDaytime(object, "COMMENTS_DAY");
			
							// A row without DAYTIME borrows the month data date, or failing that
							// the day data date; when all three are absent every date stays null.
							if (relAttrDaytime == null) {
								if (relAttrMthDaytime != null) {
									relAttrDaytime = relAttrMthDaytime;
								} else {
									relAttrDaytime = relAttrDayDaytime;
								}
							}						
							
							// If no data daytime is present, fall back to the row daytime
							if (relAttrMthDaytime == null)
								relAttrMthDaytime = relAttrDaytime;
							
							if (relAttrDayDaytime == null)
								relAttrDayDaytime = relAttrDaytime;
			
							String relAttrDayDaytimeString = null;
							String relAttrMthDaytimeString = null;						
							String relAttrDaytimeString = null;
			
							if (relAttrDaytime != null && relAttrDayDaytime != null) {
								LOG.debug("relAttrDayDaytimeString: " + relAttrDayDaytime.toString());
								relAttrDayDaytimeString = relAttrDayDaytime.toString();
							}
			
							if (relAttrMthDaytime != null) {
								relAttrMthDaytimeString = relAttrMthDaytime.toString();
							}
			
							if (relAttrDaytime != null) {
								relAttrDaytimeString = relAttrDaytime.toString();
							}
			
							LOG.debug("relAttrDayDaytimeString: " + relAttrDayDaytimeString);
							LOG.debug("relAttrMthDaytimeString: " + relAttrMthDaytimeString);
							LOG.debug("relAttrDaytimeString: " + relAttrDaytimeString);
			
							// When the valid from date differs from the data daytime, create a revision for the new date.
							if (!"".equals(relAttrMthDaytimeString) && relAttrMthDaytimeString != null && 
									!(relAttrMthDaytimeString.equals(relAttrDaytimeString))) {
								// Reached when the month data date differs from the row daytime.
								// makeRevision copies the latest stored row at or before the row
								// daytime onto that date, so the saves below, which all use
								// relAttrDaytime, update the new row instead of the older one.
								LOG.debug("Valid from date has changed - creating new revision of the attributes");
								makeRevision(object, relAttrDaytime);
			
								relAttrMthDaytime = relAttrDaytime;
			
							} // IF - rel attribute
			
							// Same check for the day data date. makeRevision counts rows at that
							// date first, so when both checks fire only one revision row is
							// inserted.
							if (!"".equals(relAttrDayDaytimeString) && relAttrDayDaytimeString != null && 
									!(relAttrDaytimeString.equals(relAttrDayDaytimeString))) {
								LOG.debug("Valid from date has changed - creating new revision of the attributes");
								makeRevision(object, relAttrDaytime);
			
								relAttrDayDaytime = relAttrDaytime;
			
							} // IF - rel attribute
			
				
							// Runs when this object's share property has any status other than
							// unchanged.
							if (isSplitModified(object, splitPercentName)) {
								// If all split shares are empty and split values exist, recalculate the shares from the values
								if(isAllSplitNull(list, splitPercentName) && !(isAllSplitNull(list, splitValueName))) {
									LOG.debug("All the split shares are NULL and the split values are not, this means that recalculation should be done based on split values.");
									LOG.debug("Recalculating splits...");
									recalculateSplitShareOnValue(list, splitValueName, splitPercentName);
									// Shares were derived from the values, so the values are kept
									recalc = true;
								} else {
									LOG.debug(splitValueName + " has been changed => If shares are NULL change to 0.");
									// Otherwise blank shares across the list become 0.0 with
									// status modify, so every member holds a number before
									// rounding.
									updateSplitShare(list, splitPercentName);
								}
								
								// Round the split percent after a modification.
								LOG.debug("Rounding splits...");
								// roundSplitShare trims every share to 9 decimals and gives the
								// rounding remainder to the member with the largest share, keeping
								// the total close to its unrounded sum.
								roundSplitShare(list, splitPercentName);
							}
			
			
							// Split share has been edited but not value
							if (isSplitModified(object, splitPercentName) && !(isSplitModified(object, splitValueName))) {								
								LOG.debug(splitPercentName + " has been changed. "+ splitValueName + " has not been changed => Saving " + splitPercentName + " and COMMENTS.");
								// saveSplitShare stores the percentage divided by 100, so 25 in
								// the XML becomes 0.25 in the table.
								saveSplitShare(object, splitPercentName, relAttrDaytime);
								// Unless the shares were recalculated from the values, the value no longer matches the edited share and is cleared
								if (!recalc && !(isAllSplitNull(list, splitValueName))) {
									// The value is blanked in the XML and marked modify, so the
									// saveSplitValue call below writes NULL for it.
									clearSplitValue(object, splitValueName);
								}
								saveSplitValue(object, splitValueName, relAttrDaytime);
								saveSplitComment(object, (String)splitPeriodComments.get(splitValueName), relAttrDaytime);
							} else if (isSplitModified(object, splitValueName) && !(isAllSplitNull(list, splitValueName))) {					
								LOG.debug("Save split share...");
								saveSplitShare(object, splitPercentName, relAttrDaytime);
								LOG.debug("Save split value...");
								saveSplitValue(object, splitValueName, relAttrDaytime);
								LOG.debug("Save split comment...");
								saveSplitComment(object, (String)splitPeriodComments.get(splitValueName), relAttrDaytime);
				
								LOG.debug("Executing sqlGenericRounding...");
								Element firstObject = ((Element)list.get(0));
								LOG.debug("object: " + firstObject);
								Element fromObjectid = null;
								fromObjectid = ((Element)firstObject.selectSingleNode("property[@name=\"FROM_OBJECT_ID\"]"));
								LOG.debug("fromObjectid element: " + fromObjectid);		
				
							} else if (isSplitModified(object, splitValueName) && isAllSplitNull(list, splitValueName)) {
								// If all split values are null and at least one of them has been edited and the user triers to save it, it is
								// ok to save all the information but not make any recalculations
								LOG.debug("Save split value. All values are NULL.");
								// When every value is blank nothing is recalculated. The blank
								// value is stored as NULL, and the share is stored only if it was
								// edited too.
								saveSplitValue(object, splitValueName, relAttrDaytime);
								LOG.debug("Save split comment...");
								saveSplitComment(object, (String)splitPeriodComments.get(splitValueName), relAttrDaytime);
								if (isSplitModified(object, splitPercentName)) {
									LOG.debug("Save split percent...");
									saveSplitShare(object, splitPercentName, relAttrDaytime);
								}
							}
			
							// Save changed comments
							if(isSplitModified(object,(String)splitPeriodComments.get(splitValueName))) {
								LOG.debug(splitValueName + " has not been changed. " + splitPercentName + " has not been changed => Saving COMMENTS.");
								// saveSplitComment writes whenever the comment's status is not
								// unchanged, so a comment already saved by a branch above is
								// written again with the same text.
								saveSplitComment(object, (String)splitPeriodComments.get(splitValueName), relAttrDaytime);
							}
			
				
						} // FOR Object Loop
	
			// IF - list not empty
				
				}
			} // WHILE - split periods
            
			// Hands the edited XML back to the event. The caller then sees recalculated and
			// rounded shares, filled or cleared values, updated statuses, and the removed objects
			// that were detached.
			ue.setDocument(document);
            // Status 0 marks success; every catch below uses 2 with an ERR-00001 message.
            response.setStatusCode(0);
		} catch (NumberFormatException nfe) {
            LOG.warn("Failed split key update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + nfe.getMessage());
			nfe.printStackTrace();
		} catch (SQLException e) {
	        LOG.warn("Failed split key update ");
	        response.setStatusCode(2);
	        response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (DocumentException e) {
	        LOG.warn("Failed split key update ");
	        response.setStatusCode(2);
	        response.setText("ERR-00001: " + e.getMessage());
		} catch (ParseException e) {
	        LOG.warn("Split key, could not parse expression");
	        response.setStatusCode(2);
	        response.setText("ERR-00001: " + e.getMessage());	        
		} catch (Exception e) {
	        // Catches everything else, such as the required-argument error from insert or a
	        // NullPointerException from a missing property, and logs the message with the full
	        // stack trace.
	        LOG.warn(e.getMessage() + getStackTrace(e));
	        response.setStatusCode(2);
	        response.setText("ERR-00001: " + e.getMessage());	        
		}
		return response;

	}
	
	/**
	 * Updates one column of the split_key_setup row keyed by object, member and exact daytime,
	 * then runs the four-eyes update step. A null object id or daytime is rejected before any
	 * statement is prepared. split_class is only normalised for the log: X becomes SPLIT_X, and
	 * SPLIT_X stays as it is. attr_type becomes part of the SQL text, so it has to be a column
	 * name; the callers pass fixed attribute names.
	 */
	protected void executeSqlFunction(	Connection conn, 
										String sql, 
										String object_id,
										String member_id,
										String split_class,
										Date   daytime,
										String attr_type,
										Object   attr_value) throws SQLException {
		
		if (object_id == null) 
			throw new SQLException("Split key : Object_id is NULL");
	
		if (daytime == null) 
			throw new SQLException("Split key : Daytime is NULL");
		
		String strClass = "";
		if (!split_class.startsWith("SPLIT_"))
			strClass = "SPLIT_" + split_class;
		else
			strClass = split_class;
		
        String strSql = sql.replace("COLUMN", attr_type);	
		LOG.debug("SQL : " + strSql);
		LOG.debug("Object_id : " + object_id);
		LOG.debug("Member_id : " + member_id);
		LOG.debug("Class : " + strClass);
		LOG.debug("attr_type : " + attr_type);
		LOG.debug("attr_value : " + attr_value);
		LOG.debug("Daytime : " + daytime);
		
        PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareCall(strSql);
			// Shares and values arrive as Double and comments as String; a null of either kind is
			// bound as SQL NULL of type DOUBLE.
			if (attr_value == null) 
			   pstmt.setNull(1, Types.DOUBLE);
			else if (attr_value instanceof Double)
			   pstmt.setDouble(1, ((Double) attr_value).doubleValue());
			else
			   pstmt.setString(1, (String)attr_value);
			
			pstmt.setString(2, object_id);
			pstmt.setString(3, member_id);
			pstmt.setDate(4, daytime);
			pstmt.execute();
			LOG.debug("ROWS UPDATED:" + pstmt.getUpdateCount());
		}
		catch (SQLException e) {
			throw e;
		} finally { // clean up

			// cleanUp runs whether or not the update failed. A failure skips the four-eyes step
			// below, because the exception propagates first.
			ConnectionFactory.cleanUp(pstmt, null);

		}		
		
		// Register to task list if approval is initiated on table
		handle4EyesUpdate(conn, object_id, member_id, daytime);
	
	}
	
	/**
	 * Creates a revision row at newDaytime by copying the share, value and comment columns of the
	 * latest row for the same object and member dated at or before newDaytime; if no such row
	 * exists, nothing is inserted. Given rows at an earlier and a later date, the copy comes from
	 * the earlier one. The four-eyes insert step then runs with the class prefixed by SPLIT_ when
	 * it lacks the prefix.
	 */
	protected void executeSqlFunctionRevision(	Connection conn, 
												String object_id,
												String member_id,
												String split_class,
												Date   newDaytime) throws SQLException {
		
		if (object_id == null) 
			throw new SQLException("Split key : Object_id is NULL");

		if (member_id == null) 
			throw new SQLException("Split key : Member_id is NULL");		
		
		if (newDaytime == null) 
			throw new SQLException("Split key : Daytime is NULL");
		
		// Parameter order: the new daytime first, as the copied row's daytime. Then object and
		// member for the outer filter, object and member again for the MAX subquery, and finally
		// the new daytime as the subquery's upper bound.
		String sql = 
					"INSERT INTO split_key_setup (object_id, split_member_id, class_name, daytime,    " + 
					"split_share_mth, split_value_mth, comments_mth, split_share_day,     " +
					"split_value_day, comments_day, comments)    " + 
					"SELECT object_id, split_member_id, class_name, ? daytime,     " +
					"split_share_mth, split_value_mth, comments_mth, split_share_day,     " +
					"split_value_day, comments_day, comments  " +
					"FROM split_key_setup WHERE  " +
					"object_id = ? AND split_member_id = ? AND daytime = (  " +
					"SELECT MAX(daytime) FROM split_key_setup WHERE object_id = ? AND split_member_id = ?    " +
					"AND daytime <= ? ) ";

		
		LOG.debug("SQL : " + sql);
		LOG.debug("Object_id : " + object_id);
		LOG.debug("Member object_id : " + member_id);
		LOG.debug("New Daytime : " + newDaytime);
		
        PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(sql);
			
			pstmt.setDate(1, newDaytime);
			pstmt.setString(2, object_id);
			pstmt.setString(3, member_id);
			pstmt.setString(4, object_id);
			pstmt.setString(5, member_id);
			pstmt.setDate(6, newDaytime);
			
			pstmt.execute();
			LOG.debug("ROWS UPDATED:" + pstmt.getUpdateCount());
			
		}
		catch (SQLException e) {
			throw e;
		} finally { // clean up

			ConnectionFactory.cleanUp(pstmt, null);

		}
		
		// Register to task list if approval is initiated on table
		handle4EyesInsert(conn, object_id, member_id, split_class != null && !split_class.startsWith("SPLIT_") ? "SPLIT_" + split_class : split_class, newDaytime);
		
	}	
	
	/**
	 * <p>
	 * Updates source_member_id in split_key_setup for every modified row
	 * whose SOURCE_MEMBER_ID property has the status modify.
	 * </p>
	 */
	
protected void updateSourceMemberID(	Document document,  Connection conn)  throws SQLException, ParseException
	{
	
		// Only objects whose own status is modify are considered. Among them, only those with a
		// SOURCE_MEMBER_ID property whose status is also modify get an update.
		List modified = document.selectNodes("/data/object[@status = 'modify']");
	   
		Element object = null;
	    Date sqlDayTime = null;
		PreparedStatement pstmt = null;
	    
	    for (Iterator iter = modified.iterator(); iter.hasNext(); ) 
			{    
		        object       = (Element)iter.next();
		        Element sourceMemberID         = (Element)object.selectSingleNode("property[@name=\"SOURCE_MEMBER_ID\"]");
		        if(sourceMemberID != null )
		        {
		        String sourceMemberIDV = sourceMemberID.attributeValue("datavalue");
		        String status =    sourceMemberID.attributeValue("status");
			        
		        Element objectID  = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
		        String  objectIDV = objectID.attributeValue("datavalue");
			     
		        
		        Element daytime           = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]"); 
			    String  daytimeV        = daytime.attributeValue("datavalue");  
			    // The DAYTIME text is parsed here for the four-eyes lookup. The update passes the
			    // same text to to_date, which expects the form YYYY-MM-DD, a literal T, then
			    // HH24:MI:SS.
			    sqlDayTime = DateHelper.toDate(daytimeV);
			    
			    Element splitMemberID   = (Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]"); 
		        String  splitMemberIDV  = splitMemberID.attributeValue("datavalue");
			    
			    // The property needs a status attribute; without one this line throws
			    // NullPointerException.
			    if(status.equals("modify"))
				    {
				    LOG.debug("Source Member ID has been modified. Updating...");
				    
					try
					 {
					    String sql = "update split_key_setup " 
				                    + " set source_member_id = ? "
								    + " where object_id = ? "
								    + " and split_member_id = ? "								 
								    + " and daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ";
					              
					    
		        		// pstmt is reused across objects, but a new statement is prepared and
		        		// cleaned up for each updated object.
		        		pstmt = conn.prepareStatement(sql);
		        		pstmt.setString(1,sourceMemberIDV);
		        		pstmt.setString(2,objectIDV);
		        		pstmt.setString(3,splitMemberIDV);
		        		pstmt.setString(4,daytimeV);
			    		pstmt.execute();
			    		
						// Register to task list if approval is initiated on table
			    		handle4EyesUpdate(conn, objectIDV, splitMemberIDV, sqlDayTime);
					    			    		
					 } 
				     catch (SQLException e) 
					 {
					   throw e;
					 } 
					 finally 
					  { 
				        ConnectionFactory.cleanUp(pstmt, null);
				      }
				    }
		        }
			}
	}
	
	
	/**
	 * Binds table, column, total and where clause as parameters 1 to 4 of the caller's SQL,
	 * executes it and returns the still-open statement, which the caller must clean up. On failure
	 * the statement is cleaned up here before the exception is rethrown.
	 */
	protected CallableStatement executeSqlGenericRounding(	Connection conn, 
															String sql, 
															String table,
															String column,
															double total,
															String where) throws SQLException {
		
		LOG.debug("table : " + table);
		LOG.debug("column : " + column);
		LOG.debug("total : " + total);
		LOG.debug("where : " + where);
		
		CallableStatement cstmt = null;
      
		try {
			cstmt = conn.prepareCall(sql);
			cstmt.setString(1, table);
			cstmt.setString(2, column);
			cstmt.setDouble(3, total);
			cstmt.setString(4, where);
			
			cstmt.execute();
			return cstmt;
		}
		catch (SQLException e) {
			ConnectionFactory.cleanUp(cstmt, null);
			throw e;
		}
		
	}
	
	@Override
	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		LOG.debug("Initialize split key business action.");
		this.ue = ue;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(this.ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}	
	}
	
	/**
	 * Rounds to at most 11 fraction digits by formatting and parsing back. Locale.US gives a dot
	 * as the decimal separator and grouping is off, so parseDouble can read the text.
	 * DecimalFormat rounds half-even by default, so 0.123456789012345 becomes 0.12345678901.
	 */
	private double setSignificantDecimals(double value) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		DecimalFormat df = (DecimalFormat) nf;
		df.setGroupingUsed(false);
		df.applyPattern("#.###########");
		String formattedValue = df.format(value);
		LOG.debug("Formatting to 11 significant decimals: " + value + " => " + formattedValue);
		return Double.parseDouble(formattedValue);
	}
	
	/**
	 * Stores one share on the row at relAttrDaytime when its status is not unchanged. A blank
	 * share is written as NULL. Otherwise the percentage is divided by 100 and cut to 11 decimals,
	 * so 33.3333333333 becomes 0.33333333333.
	 */
	private void saveSplitShare(Element object, String attributeName, Date relAttrDaytime) throws NumberFormatException, DocumentException, ParseException, SQLException {
		
		Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		// These three properties are read before the status check, so each must exist even when
		// nothing is saved.
		String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
		String split_class = ((Element)object.selectSingleNode("property[@name=\"SPLIT_CLASS\"]")).attributeValue("datavalue");
		String member_id = ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");
		
		if (splitShareNode != null && !splitShareNode.attributeValue("status").equals("unchanged")) {
			Double splitShareValue = null;
			String splitShareString = splitShareNode.attributeValue("datavalue");
			LOG.debug("Split share %: " + splitShareString);
			LOG.debug("Split share string length: " + splitShareString.length());
			if (splitShareString != null && !"".equals(splitShareString) && splitShareString.length() > 0) {
				splitShareValue = new Double(setSignificantDecimals(Double.parseDouble(splitShareNode.attributeValue("datavalue")) / 100));
			}
						
			executeSqlFunction(conn, sqlSetAttr, object_id, member_id, split_class, relAttrDaytime, attributeName, splitShareValue);
		}		
	}

	/**
	 * Stores one value at its own scale when its status is not unchanged. Blank or missing text
	 * becomes NULL, and non-numeric text throws NumberFormatException, which execute reports as
	 * status 2.
	 */
	private void saveSplitValue(Element object, String attributeName, Date relAttrDaytime) throws NumberFormatException, DocumentException, ParseException, SQLException {
		
		LOG.debug("Looking up attributeName = " + attributeName);
		
		Element splitValueNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
		String split_class = ((Element)object.selectSingleNode("property[@name=\"SPLIT_CLASS\"]")).attributeValue("datavalue");
		String member_id = ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");
		
		if (splitValueNode != null && !splitValueNode.attributeValue("status").equals("unchanged")) {
			Double splitValueValue;
			String datavalue = splitValueNode.attributeValue("datavalue");
			if("".equals(datavalue) || datavalue == null) {
				splitValueValue = null;
				LOG.debug("Split share value is null");
			} else {
				splitValueValue = new Double(splitValueNode.attributeValue("datavalue"));
				LOG.debug("Split share value: " + splitValueValue);
			}
			executeSqlFunction(conn, sqlSetAttr, object_id, member_id, split_class, relAttrDaytime, attributeName, splitValueValue);
		}
	}
	
	/**
	 * Fills blank values in the XML before shares are derived from them. If the values in the list
	 * add up to more than zero, each blank becomes 0.0; otherwise blanks stay empty, and both
	 * cases are marked modify. For values 5 and blank the sum is 5, so the blank becomes 0.0.
	 * Objects with an empty OBJECT_ID are left alone but still count in the sum.
	 */
	public static void updateSplitValue(List list, String attributeName) throws NumberFormatException, DocumentException, ParseException, SQLException {
		double splitValueSum = getSum(list, attributeName);
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element object = (Element)iter.next();
			Element splitValueNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
						
			if(!("".equals(object_id)) && object_id != null) {
				if(splitValueNode != null) {
					String datavalue = splitValueNode.attributeValue("datavalue");
						if("".equals(datavalue) || datavalue == null) {
							if(splitValueSum > 0) {
								Double splitValueValue = new Double("0");
								splitValueNode.addAttribute("datavalue", splitValueValue.toString());
							} else {
								splitValueNode.addAttribute("datavalue", "");
							}
							splitValueNode.addAttribute("status", "modify");
						}
				}
			}
		}
	}
	
	/**
	 * Turns blank shares into 0.0 and marks them modify, for objects with a non-empty OBJECT_ID.
	 */
	public static void updateSplitShare(List list, String attributeName) throws NumberFormatException, DocumentException, ParseException, SQLException {
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element object = (Element)iter.next();
			Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			if(splitShareNode==null) {
				return;
			}
			LOG.debug("splitShareNode:"+splitShareNode.asXML());
			String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
						
			if(!("".equals(object_id)) && object_id != null) {
				if(splitShareNode != null) {
					String datavalue = splitShareNode.attributeValue("datavalue");
					LOG.debug("datavalue:"+datavalue);
						if("".equals(datavalue) || datavalue == null) {

								Double splitShareValue = new Double("0");
								splitShareNode.addAttribute("datavalue", splitShareValue.toString());
							splitShareNode.addAttribute("status", "modify");
						}
				}
			}
		}
	}
	
	/**
	 * Inserts a revision row at relAttrDaytime through executeSqlFunctionRevision, unless a row
	 * for the same object and member already exists at exactly that date.
	 */
	private void makeRevision(Element object,	Date relAttrDaytime) throws NumberFormatException, DocumentException, ParseException, SQLException {

			String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
			String split_class = ((Element)object.selectSingleNode("property[@name=\"SPLIT_CLASS\"]")).attributeValue("datavalue");
			String member_id = ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");			

			// Only create the revision if it does not already exist on db level
			ResultSet rs2 = null;
			PreparedStatement ps = null;
			// A COUNT query always returns one row, so the single next() call below always lands
			// on a row.
			String sql = "SELECT count('x') FROM split_key_setup " +
			             " WHERE object_id = ? AND split_member_id = ? AND daytime = ?";
			try {
				ps = conn.prepareStatement(sql);				
				ps.setString(1, object_id);
				ps.setString(2, member_id);
				ps.setDate(3,relAttrDaytime);
				
				rs2 = ps.executeQuery();
				rs2.next();
				
				int checkInt = rs2.getInt(1);
				if (checkInt == 0) {
					executeSqlFunctionRevision(conn, object_id, member_id, split_class, relAttrDaytime);
				} else {
					LOG.debug("Revision already existing, ignoring...");
				}
							
				
			} catch (SQLException e) {
				throw e;
			} finally {
				ConnectionFactory.cleanUp(ps, rs2);
			}
		}	
	
	/**
	 * Stores the comment text when its status is not unchanged; a missing datavalue reaches
	 * executeSqlFunction as null and is written as NULL.
	 */
	private void saveSplitComment(Element object, String attributeName, Date relAttrDaytime) throws DocumentException, ParseException, SQLException {		
		Element splitComments = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
		String split_class = ((Element)object.selectSingleNode("property[@name=\"SPLIT_CLASS\"]")).attributeValue("datavalue");
		String member_id = ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");			
		
		if (splitComments != null && !splitComments.attributeValue("status").equals("unchanged")) {
			String splitCommentsText = splitComments.attributeValue("datavalue");
			
			executeSqlFunction(conn, sqlSetAttr, object_id, member_id, split_class, relAttrDaytime, attributeName, splitCommentsText);
		}		
	}

	/**
	 * Parses the datavalue of the named property with DateHelper; a missing property or empty text
	 * yields null rather than an error.
	 */
	private Date getDateValue(Element object, String attributeName) throws ParseException {
		
		Date                daytime = null;
		Object obj            = object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		Element propertyNode = null;

		if (obj != null) {
			propertyNode = (Element)obj;
		}
		if (propertyNode != null) {
			String daytimeString = propertyNode.attributeValue("datavalue");
			LOG.debug("Attr_start_date daytime: " + daytimeString);
			if(daytimeString != null && !(daytimeString.equals(""))) {
				daytime = DateHelper.toDate(daytimeString);
			}
		}
		if (daytime == null) {
			LOG.debug("attr_start_date is null.");
		}
		
		return daytime;
	}

	/**
	 * Same as getDateValue, but reads the datadaytime attribute, the date the property's data
	 * belongs to.
	 */
	private Date getDataDaytime(Element object, String attributeName) throws ParseException {
		
		Date                daytime = null;
		Object obj            = object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		Element propertyNode = null;

		if (obj != null) {
			propertyNode = (Element)obj;
		}
		if (propertyNode != null) {
			String daytimeString = propertyNode.attributeValue("datadaytime");
			LOG.debug("Datadaytime: " + daytimeString);
			if(daytimeString != null && !(daytimeString.equals(""))) {
				daytime = DateHelper.toDate(daytimeString);
			}
		}
		if (daytime == null) {
			LOG.debug("datadaytime is null.");
		}
		
		return daytime;
	}
		
	/**
	 * Blanks the value in the XML and marks it modify, so the next save writes NULL; nothing is
	 * written to the database here.
	 */
	private void clearSplitValue(Element object, String attributeName) throws NumberFormatException, DocumentException, ParseException, SQLException {
		Element splitNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		if (splitNode != null) {
			splitNode.addAttribute("datavalue", "");
			splitNode.addAttribute("status", "modify");
		}
	}		
	
	/**
	 * Reports whether the named property has changed. With isSingle and a non-null object only
	 * that object is checked; otherwise every object with a non-empty status in the document is
	 * scanned, and one changed property is enough. A property without a status attribute throws
	 * NullPointerException.
	 */
	private boolean isSplitModified(Document document, Element object, String splitType, boolean isSingle) {
		List list = document.selectNodes("/data/object[@status != '']");
		boolean modified = false;
		LOG.debug("Is modified check...; " + splitType + ", singleRow: " + isSingle);
		if (isSingle && object != null) {
			Element splitNode = (Element)object.selectSingleNode("property[@name=\"" + splitType + "\"]");
			if (splitNode != null && !splitNode.attributeValue("status").equals("unchanged")) {
				modified = true;
			}
		} else {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element obj = (Element)iter.next();
				Element splitNode = (Element)obj.selectSingleNode("property[@name=\"" + splitType + "\"]");
				if (splitNode != null && !splitNode.attributeValue("status").equals("unchanged")) {
					modified = true;
				}
			}
		}
		return modified;
	}		
	
	
	/**
	 * Checks only the given object. A missing property counts as unchanged, and a missing status
	 * attribute throws NullPointerException.
	 */
	private boolean isSplitModified(Element object, String attributeName) {
		boolean modified = false;
		Element checkNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
		if (checkNode != null && !checkNode.attributeValue("status").equals("unchanged")) {
			modified = true;
		}
		LOG.debug("Is modified check, single object...; " + attributeName + "; modified: " + modified);
		return modified;
	}

	/**
	 * Rounds every non-blank share in the XML to 9 fraction digits and sums both the unrounded and
	 * the rounded shares. It remembers the first member with the largest unrounded share; shares
	 * of zero or less are never chosen. The difference between the sums is added to that member's
	 * unrounded share, which is rounded again. For three shares of 33.3333333333, each is stored
	 * as 33.333333333, the difference is 0.0000000009, and the largest member becomes
	 * 33.333333334.
	 */
	private void roundSplitShare(List list, String attributeName) throws NumberFormatException, DocumentException, ParseException {
		double splitShareTotal = 0;
		double splitShareTotal9 = 0;
		double splitShareDelta = 0;
		double splitShareDelta9 = 0;
        double splitShareNodeValueMax = 0;
        double splitShareNodeValue = 0;
        String splitMemberIdMax = null;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		DecimalFormat formatter = (DecimalFormat)nf;  
		formatter.setGroupingUsed(false);
		// US locale with no grouping, so the formatted text parses back with Double.parseDouble;
		// rounding is half-even.
		formatter.setMaximumFractionDigits(9);
		
		LOG.debug("Rounding split share...");
		
		Iterator iter = list.iterator();
		
		while (iter.hasNext()) {
			Element object = (Element)iter.next();
			Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			if(splitShareNode != null) {
				
				String splitShareString = splitShareNode.attributeValue("datavalue");
				if (!"".equals(splitShareString) && splitShareString.length() > 0) {
					double splitShareNodeValue9 = 0;				
					splitShareNodeValue = Double.parseDouble(splitShareNode.attributeValue("datavalue"));
					String splitShareNodeValue9String = formatter.format(splitShareNodeValue);
					splitShareNodeValue9 = Double.parseDouble(splitShareNodeValue9String);

					splitShareTotal9 = splitShareTotal9 + splitShareNodeValue9;
					// Unrounded total
					splitShareTotal = splitShareTotal + splitShareNodeValue;
				
					LOG.debug("Storing => XML rounded split: " + splitShareNodeValue + " => " + splitShareNodeValue9);
					splitShareNode.addAttribute("datavalue", Double.toString(splitShareNodeValue9));

					if (splitShareNodeValue > splitShareNodeValueMax) {
						splitMemberIdMax = ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue");
						splitShareNodeValueMax = splitShareNodeValue;
					}
				}
			}
		}
		
		splitShareDelta = splitShareTotal - splitShareTotal9;
		String splitShareDelta9String = formatter.format(splitShareDelta);
		splitShareDelta9 = Double.parseDouble(splitShareDelta9String);
		LOG.debug("splitShareDelta = splitShareTotal - splitShareTotal9 = " + splitShareDelta);
		LOG.debug("splitShareDelta9 = " + splitShareDelta9);
		
		Iterator iter1 = list.iterator();
		
		while (iter1.hasNext()) {
			Element object = (Element)iter1.next();
			Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			if(splitShareNode != null) {
				
				String splitShareString = splitShareNode.attributeValue("datavalue");
				if (!"".equals(splitShareString) && splitShareString.length() > 0) {

					// Add the rounding delta to the member with the largest split share
					if (splitMemberIdMax == ((Element)object.selectSingleNode("property[@name=\"SPLIT_MEMBER_ID\"]")).attributeValue("datavalue")) {
						splitShareNodeValueMax = Double.parseDouble(formatter.format(splitShareDelta + splitShareNodeValueMax));
						splitShareNode.addAttribute("datavalue", Double.toString(splitShareNodeValueMax));
						LOG.debug("Adding delta after rounding: " + splitShareNodeValueMax);
					}

				}
			}
		}
		
		
	}

	/**
	 * True unless some object with a non-empty OBJECT_ID has a non-blank value for the attribute.
	 * Missing properties count as null, an empty list gives true, and the scan stops at the first
	 * value found.
	 */
	private boolean isAllSplitNull(List list, String attributeName) {
		boolean isAllNull=true;
		Iterator iter = list.iterator();
		while (iter.hasNext() && isAllNull) {
			Element object = (Element)iter.next();
			Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			String object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
			if(!("".equals(object_id)) && object_id != null) {
				if(splitShareNode != null) {
					String datavalue = splitShareNode.attributeValue("datavalue");
					if(!("".equals(datavalue)) && datavalue != null) {
						isAllNull = false;
					}
				}
			}
		}
		return isAllNull;
	}
	
    /**
     * Rederives each share as its value divided by the total of all values, times 100, and marks
     * it modify. In the first pass, any object whose value property holds blank text cancels the
     * whole recalculation, while objects without the property are ignored. Values 30 and 10 give a
     * total of 40 and shares 75.0 and 25.0.
     */
    public static void recalculateSplitShareOnValue(List list, String valueAttributeName, String shareAttributeName) throws NumberFormatException, DocumentException, ParseException {
		double splitValueTotal=0;
		double splitShareValue;		
		boolean breakRecalc=false;
		
		Iterator iter = list.iterator();
		while (iter.hasNext() && !(breakRecalc)) {
			Element object = (Element)iter.next();
			Element splitValueNode = (Element)object.selectSingleNode("property[@name=\"" + valueAttributeName + "\"]");
			
			if(splitValueNode != null) {
				String splitValueString = splitValueNode.attributeValue("datavalue");
				if (!"".equals(splitValueString) && splitValueString.length() > 0) {
					splitValueTotal = splitValueTotal + Double.parseDouble(splitValueString);
				} else {
					breakRecalc = true;
				}
			}
		}
		
		Iterator iter1 = list.iterator();
		while (iter1.hasNext() && !(breakRecalc)) {
			Element object = (Element)iter1.next();
			Element splitValueNode = (Element)object.selectSingleNode("property[@name=\"" + valueAttributeName + "\"]");
			Element splitShareNode = (Element)object.selectSingleNode("property[@name=\"" + shareAttributeName + "\"]");
			if(splitShareNode != null) {
				String splitValueString = splitValueNode.attributeValue("datavalue");
				if (!"".equals(splitValueString) && splitValueString.length() > 0) {
					splitShareValue = Double.parseDouble(splitValueString) / splitValueTotal;
					splitShareNode.addAttribute("datavalue", Double.toString(splitShareValue * 100));
					splitShareNode.addAttribute("status", "modify");
				}
			}
		}	
    }
    
    /**
     * Adds up non-blank values; blanks and missing properties add nothing, and non-numeric text
     * throws NumberFormatException.
     */
    private static double getSum(List list, String attributeName) {
		double sum = 0;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element object = (Element)iter.next();
			Element splitNode = (Element)object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			if (splitNode != null) {
				String datavalue = splitNode.attributeValue("datavalue");
				if(!("".equals(datavalue)) && datavalue != null) {
					sum = sum + Double.parseDouble(datavalue);
				}
			}
		}
		return sum;
    }
    
	/**
	 * Returns the text printStackTrace would print, for the log entry in execute's last catch.
	 */
	public static String getStackTrace( Throwable t ) {
		
		StringWriter sw = new StringWriter();
	    
		PrintWriter pw = new PrintWriter( sw );
	    
		t.printStackTrace( pw );
	    
		pw.flush();
	    
		return( sw.toString() );
	}

    
	/**
	 * Removes the rows whose objects have status remove, after asking handle4EyesDelete whether
	 * each may be deleted. Deleted objects are detached from the XML; refused ones stay in place.
	 * If anything was listed for removal and the document still has a share or value property,
	 * checkShares runs for both periods, shares are rederived from values, and recalc is set.
	 */
	private void delete(Connection conn, Document document) throws SQLException, NumberFormatException, DocumentException, ParseException {
		
    	// Get changes "delete rows"
		List listRemove = document.selectNodes("/data/object[@status = 'remove']");
		PreparedStatement pstmt = null;
		
		if (!listRemove.isEmpty()) {							
			
			String object_id = "";			
			String member_id = "";
			String attr_start_date = "";
			Date sqlDayTime = null;
			
			Boolean deleteAllowed = true;
			
			pstmt = conn.prepareStatement(
				"DELETE FROM split_key_setup " + 
				"WHERE " +
				"object_id = ? AND " +
				"split_member_id = ? AND " +
				"daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')"
				);
			
			try {
			for (Iterator iter = listRemove.iterator(); iter.hasNext();) {
				
				Element object = (Element)iter.next();
				
				for (Iterator pIt = object.elementIterator("property"); pIt.hasNext();) {
					
					Element prop = (Element) pIt.next();							
										
                    if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
                    	object_id = prop.attributeValue("datavalue");
                    } else if ("DAYTIME".equals(prop.attributeValue("name"))) {
                    	attr_start_date = prop.attributeValue("datavalue");
                    	sqlDayTime = DateHelper.toDate(attr_start_date);
                    } else if ("SPLIT_MEMBER_ID".equals(prop.attributeValue("name"))) {
                    	member_id = prop.attributeValue("datavalue");
                    }				
					
				} // FOR - properties	
				
				// False means four-eyes approval marked the row as pending deletion, so both the
				// row and its XML object are kept.
				deleteAllowed = handle4EyesDelete(conn, object_id, member_id, sqlDayTime);

				if (deleteAllowed) {
					try {
						
						LOG.debug("OBJECT_ID: " + object_id);
						LOG.debug("MEMBER_ID: " + member_id);
						LOG.debug("DAYTIME: " + attr_start_date);		
			
						pstmt.setString(1, object_id);	
						pstmt.setString(2, member_id);	
						pstmt.setString(3, attr_start_date);						
						// After this, the detached object drops out of later XPath selections,
						// including the changed-object list that execute builds.
						pstmt.execute();							
			
						//Detach the xml object - for the datachangeevent
						object.detach();	
					} catch (SQLException e) {
						throw e;
					}
				}				
			} // FOR - iter Delete list
			} finally {
			
			ConnectionFactory.cleanUp(pstmt, null);
			
			}
		// Rebalance the remaining objects after the deletion.
			
			Element elem = (Element)document.selectSingleNode("/data/object/property[@name=\"SPLIT_SHARE_MTH\"]");

			if( elem==null)
			{
				elem = (Element)document.selectSingleNode("/data/object/property[@name=\"SPLIT_VALUE_MTH\"]");
			}
			if( elem==null)
			{
				elem = (Element)document.selectSingleNode("/data/object/property[@name=\"SPLIT_SHARE_DAY\"]");			
			}
			if( elem==null)
			{
				elem = (Element)document.selectSingleNode("/data/object/property[@name=\"SPLIT_VALUE_DAY\"]");
			}
			
			// Rebalancing runs only if some object still carries one of the four share or value
			// properties.
			if(elem!=null)
			{
				checkShares(document, "SPLIT_VALUE_DAY", "SPLIT_SHARE_DAY");
				checkShares(document, "SPLIT_VALUE_MTH", "SPLIT_SHARE_MTH");
		
				List list = document.selectNodes("/data/object[@status != '']");
				recalculateSplitShareOnValue(list, "SPLIT_VALUE_DAY", "SPLIT_SHARE_DAY");
				recalculateSplitShareOnValue(list, "SPLIT_VALUE_MTH", "SPLIT_SHARE_MTH");
				recalc = true;
			}
		} // Delete section	
	}
    
    /**
     * Inserts a key-only row (object, member, class, daytime) for each object with status create,
     * then runs the four-eyes insert step for it. After all inserts, blank shares in the created
     * objects become 0.0, and blank values become 0.0 or stay empty, all marked modify, so
     * execute's period loop sees them as changed.
     */
    public void insert(Connection conn, Document document)
            throws NumberFormatException, DocumentException, ParseException, SQLException, RequiredArgumentException {
    	
    	PreparedStatement pstmt = null;
				
				// Get the changes "create rows"
				List listCreate = document.selectNodes("/data/object[@status = 'create']");
				
				if (!listCreate.isEmpty()) {			
	
					String from_id = "";
					String member_id = "";
					String start_date = "";
					String split_class = "";
					Date dayTime = null;
					PreparedStatement stmt = null;
					ResultSet rset = null;
					
					pstmt = conn.prepareStatement(
							"INSERT INTO split_key_setup (" + 
							"object_id, " +
							"split_member_id, " + 
							"class_name, " +
							"daytime) " + 						
							"VALUES (?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))"
					);		
					
					try {
					for (Iterator iter = listCreate.iterator(); iter.hasNext();) {
						
						Element object = (Element)iter.next();
						
						for (Iterator pIt = object.elementIterator("property"); pIt.hasNext();) {
							
							Element prop = (Element) pIt.next();
							
							pstmt.clearParameters();
							
							if ("OBJECT_ID".equals(prop.attributeValue("name"))) {
								from_id = prop.attributeValue("datavalue");
							} else if ("SPLIT_MEMBER_ID".equals(prop.attributeValue("name"))) {
								member_id = prop.attributeValue("datavalue");
							} else if ("DAYTIME".equals(prop.attributeValue("name"))) {
								start_date = prop.attributeValue("datavalue");
								dayTime = DateHelper.toDate(start_date);
							} else if ("SPLIT_CLASS".equals(prop.attributeValue("name"))) {
								split_class = "SPLIT_" + prop.attributeValue("datavalue");
							} // IF - Determine property to set
							
						} // FOR - properties
							
						// Without a SPLIT_CLASS value, the class is looked up from the member id
						// by a database function, and the last returned row wins.
						if (split_class == null || "SPLIT_".equals(split_class)) {
							try {
								stmt = conn.prepareStatement("SELECT ecdp_objects.GetObjClassName(?) FROM dual");
								stmt.setString(1, member_id);
								rset = stmt.executeQuery();
								while (rset.next()) {
									split_class = "SPLIT_" + rset.getString(1);
								}
							} catch (SQLException e) {
								throw e;
							} finally {
								ConnectionFactory.cleanUp(stmt, rset);
							}
						}
						
						
						LOG.debug("OBJECT_ID: " + from_id);
						LOG.debug("SPLIT_MEMBER_ID: " + member_id);
						LOG.debug("DAYTIME: " + start_date);
						
						// An empty object, member or date stops the whole insert with
						// RequiredArgumentException; rows for earlier objects have already been
						// inserted.
						if (from_id.length() == 0) {
			                throw new RequiredArgumentException("'Object Name' cannot be empty.");
			            }
						if (member_id.length() == 0) {
			                throw new RequiredArgumentException("'Member Object Name' cannot be empty.");
			            }
						if (start_date.length() == 0) {
			                throw new RequiredArgumentException("'Date' cannot be empty.");
			            }
						
						try {				
							pstmt.setString(1, from_id);
							pstmt.setString(2, member_id);
							pstmt.setString(3, split_class);
							pstmt.setString(4, start_date);
							pstmt.execute();
						} catch (SQLException e) {
							throw e;
						}

						// Register to task list if approval is initiated on table
						handle4EyesInsert(conn, from_id, member_id, split_class, dayTime);
					} // FOR - listCreate
					} finally {
					
					ConnectionFactory.cleanUp(pstmt, null);

					}
						updateSplitShare(listCreate, "SPLIT_SHARE_MTH");
                        updateSplitValue(listCreate, "SPLIT_VALUE_MTH");
						updateSplitShare(listCreate, "SPLIT_SHARE_DAY");
                        updateSplitValue(listCreate, "SPLIT_VALUE_DAY");
				} // IF - list not empty
  	}
    
    /**
     * Looks for a changed object whose value is blank with a status other than remove or
     * unchanged. Such a value is marked unchanged and flags the shares for clearing. A later
     * non-blank value with a changing status cancels the flag and stops the scan. If the flag
     * survives, every changed object's share is blanked and marked modify. A blank value on one
     * object followed by 5 on the next leaves the shares as they are.
     */
    private boolean checkShares(Document document, String valueName, String shareName) {
    	List list = document.selectNodes("/data/object[@status != '']");
        System.out.println("checkShares; " + valueName + ", " + shareName);
        boolean delShares = false;
    	Iterator iter = list.iterator();
    	
        while (iter.hasNext()) {
        	Element object = (Element)iter.next();
        	Element objectIdObject = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
			Element valueObject = (Element)object.selectSingleNode("property[@name=\"" + valueName + "\"]");
			String object_id = objectIdObject.attributeValue("datavalue");
			String datavalue = valueObject.attributeValue("datavalue");
			String status = valueObject.attributeValue("status");
			System.out.println("cS; object_id: " + object_id + ", " + valueName + ", datavalue: " + datavalue + ", status: " + status);

			if(("".equals(datavalue) || datavalue.length() == 0) 
					&& !valueObject.attributeValue("status").equals("remove") && !valueObject.attributeValue("status").equals("unchanged")) {
				System.out.println("checkShares: delshares = true");
				
				// Mark the empty value as unchanged
				valueObject.addAttribute("status", "unchanged");
				
				delShares = true;
			}
			if (delShares){
				if( datavalue.length() > 0 && !valueObject.attributeValue("status").equals("remove") && !valueObject.attributeValue("status").equals("unchanged") ){
					delShares = false;
					break;
				}
			}
			
        }
        if (delShares){
            Iterator iter1 = list.iterator();
            while (iter1.hasNext()) {
            	Element object = (Element)iter1.next();
            	
            	Element shareObject = (Element)object.selectSingleNode("property[@name=\"" + shareName + "\"]");
    			shareObject.addAttribute("datavalue", "");
    			shareObject.addAttribute("status", "modify");
            }
        }
    	
		return delShares;   
    }
    
	/*
	 *  Handle 4 eyes update of super record.
	 *  Sets the approval state to U.
	 */
	private void handle4EyesUpdate(Connection conn, String objectID, String memberID, Date daytime){
		
		LOG.debug("Running handle4EyesUpdate... objectID: " + objectID + ", memberID: " + memberID);
		
		// Looks up the row at the exact key together with the approval indicator and the
		// application user. Only when the indicator is Y and the row is official (O) is it set to
		// U, with approval cleared and rev_no raised, and then registered as an approval task. SQL
		// errors are printed and swallowed, so approval handling never fails the save.
		String sqlGetRecord = 
			" SELECT rec_id, approval_state, " +
			" NVL(Ec_Class.approval_ind('SPLIT_KEY_SETUP'),'N') approval_ind, " +
			" NVL(EcDp_Context.getAppUser,User) app_user " +
			" FROM split_key_setup WHERE object_id = ? AND split_member_id = ? AND daytime = ? ";

		String sqlUpdate = 
			" UPDATE split_key_setup " +
			" SET last_updated_by = Nvl(EcDp_Context.getAppUser,User), " +
			"     last_updated_date = ecdp_date_time.getCurrentSysdate, " +
			"     approval_state = 'U', "+
			"     approval_by = null, " +
			"     approval_date = null, " +
			"     rev_no = (nvl(rev_no,0) + 1) " +
			" WHERE rec_id = ? ";

		String sqlRegister = "call Ecdp_Approval.registerTaskDetail(?,?,?)";
		
		CallableStatement cs = null;
		PreparedStatement ps = null;
		ResultSet rset = null;

		try {
			ps = conn.prepareStatement(sqlGetRecord);
	    	ps.setString(1, objectID);
	    	ps.setString(2, memberID);
	    	ps.setDate(3, daytime);

	    	rset = ps.executeQuery();       

	    	while(rset.next()) {
	    		if("Y".equals(rset.getString("approval_ind"))) { // 4 eyes in class-method is enabled for this class
	    			LOG.debug("4-Eyes approval is enabled for class SPLIT_KEY_SETUP.");
	    			if("O".equals(rset.getString("approval_state"))) { // Only update official records
		    			LOG.debug("Registering current split_key_setup record for 4-Eyes approval of update. Rec_ID: " + rset.getString("rec_id") + ", User: " + rset.getString("app_user"));
						PreparedStatement psUpdate = conn.prepareStatement(sqlUpdate);
						try {
							psUpdate.setString(1, rset.getString("rec_id"));
							psUpdate.executeUpdate();
						} finally {
							ConnectionFactory.cleanUp(psUpdate, null);
						}
		    			
		    			cs = conn.prepareCall(sqlRegister);
		    			cs.setString(1, rset.getString("rec_id"));
		    			cs.setString(2, "SPLIT_KEY_SETUP");
		    			cs.setString(3, rset.getString("app_user"));
		    			cs.execute();
	    			} else {
	        			LOG.debug("Updated record is not official. Skipping registering of 4-eyes approval.");	    				
	    			}
	    		} else {
	    			LOG.debug("4-Eyes approval is NOT enabled for class SPLIT_KEY_SETUP.");
	    		}
	    	}
		    
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(cs, null);
			ConnectionFactory.cleanUp(ps, rset);
		}	

	}


	/*
	 *  Handle 4 eyes insert of super record.
	 *  Sets the approval state to N.
	 */
	private void handle4EyesInsert(Connection conn, String objectID, String memberID, String splitClass, Date daytime){
		
		LOG.debug("Running handle4EyesInsert... objectID: " + objectID + ", memberID: " + memberID + ", splitClass: " + splitClass);
		
		// Gets one row from DUAL with a freshly generated rec_id. When approval is on, the latest
		// row for object, member and class at or before daytime is stamped with that rec_id and
		// state N, then registered as an approval task. SQL errors are printed and swallowed.
		String sqlGetRecord = 
			" SELECT SYS_GUID() rec_id, " +
			" NVL(Ec_Class.approval_ind('SPLIT_KEY_SETUP'),'N') approval_ind, " +
			" NVL(EcDp_Context.getAppUser,User) app_user " +
			" FROM DUAL ";
		
		// class_name must match here, which is why the callers pass the class with its SPLIT_
		// prefix.
		String sqlUpdate = 
			" UPDATE split_key_setup sks " +
			" SET sks.last_updated_by = Nvl(EcDp_Context.getAppUser,User), " +
			"     sks.last_updated_date = ecdp_date_time.getCurrentSysdate, " +
			"     sks.approval_state = 'N', "+
			"     sks.rec_id = ?, " +			
			"     sks.rev_no = (nvl(rev_no,0) + 1) " +
			" WHERE sks.object_id = ? " +
			" AND sks.split_member_id = ? " +
			" AND sks.class_name = ? " +
			" AND sks.daytime = (  " +
			"		SELECT MAX(daytime) " +
			"		FROM split_key_setup  " +
			"		WHERE object_id = sks.object_id " +
			"		AND split_member_id = sks.split_member_id   " +
			" 		AND daytime <= ? " +
			")" ;
	
		String sqlRegister = "call Ecdp_Approval.registerTaskDetail(?,?,?)";
		
		CallableStatement cs = null;
		PreparedStatement ps = null;
		ResultSet rset = null;

		try {
			ps = conn.prepareStatement(sqlGetRecord);

	    	rset = ps.executeQuery();       

	    	while(rset.next()) {
	    		if("Y".equals(rset.getString("approval_ind"))) { // 4 eyes in class-method is enabled for this class
	    			LOG.debug("4-Eyes approval is enabled for class SPLIT_KEY_SETUP.");
	    			LOG.debug("Registering current split_key_setup record for 4-Eyes approval of insert. Rec_ID: " + rset.getString("rec_id") + ", User: " + rset.getString("app_user"));
					PreparedStatement psUpdate = conn.prepareStatement(sqlUpdate);
					try {
						psUpdate.setString(1, rset.getString("rec_id"));
						psUpdate.setString(2, objectID);
						psUpdate.setString(3, memberID);
						psUpdate.setString(4, splitClass);
						psUpdate.setDate(5, daytime);
						psUpdate.executeUpdate();
					} finally {
						ConnectionFactory.cleanUp(psUpdate, null);
					}
	    			
	    			cs = conn.prepareCall(sqlRegister);
	    			cs.setString(1, rset.getString("rec_id"));
	    			cs.setString(2, "SPLIT_KEY_SETUP");
	    			cs.setString(3, rset.getString("app_user"));
	    			cs.execute();
	    		} else {
	    			LOG.debug("4-Eyes approval is NOT enabled for class SPLIT_KEY_SETUP.");
	    		}
	    	}
		    
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(cs, null);
			ConnectionFactory.cleanUp(ps, rset);
		}	

	}	
	
    /**
     * Handle 4 eyes delete of super record.
     * If currently official or updated, register to task list with Delete status (D)
     * and do not delete (return false).
     * Otherwise the record may be deleted (return true).
     * 
     * @param conn Database connection
     * @param objectID Object ID
     * @param memberID Member Object ID
     * @param daytime Daytime 
     * @return boolean if deletion of record allowed
     */
	private Boolean handle4EyesDelete(Connection conn, String objectID, String memberID, Date daytime){
		
		LOG.debug("Running handle4EyesDelete... objectID: " + objectID + ", memberID: " + memberID);
		
		// Stays true when approval is off, when the row is not found, when its state is neither O
		// nor U, or when the lookup fails before any row is read, since SQL errors are printed and
		// swallowed.
		Boolean allowDeletion = true;
		
		String sqlGetRecord = 
			" SELECT rec_id, approval_state, " +
			" NVL(Ec_Class.approval_ind('SPLIT_KEY_SETUP'),'N') approval_ind, " +
			" NVL(EcDp_Context.getAppUser,User) app_user " +
			" FROM split_key_setup WHERE object_id = ? AND split_member_id = ? AND daytime = ? ";

		String sqlUpdate = 
			" UPDATE split_key_setup " +
			" SET last_updated_by = Nvl(EcDp_Context.getAppUser,User), " +
			"     last_updated_date = ecdp_date_time.getCurrentSysdate, " +
			"     approval_state = 'D', "+
			"     approval_by = null, " +
			"     approval_date = null, " +
			"     rev_no = (nvl(rev_no,0) + 1) " +
			" WHERE rec_id = ? ";

		String sqlRegister = "call Ecdp_Approval.registerTaskDetail(?,?,?)";
		
		CallableStatement cs = null;
		PreparedStatement ps = null;
		ResultSet rset = null;

		try {
			ps = conn.prepareStatement(sqlGetRecord);
	    	ps.setString(1, objectID);
	    	ps.setString(2, memberID);
	    	ps.setDate(3, daytime);

	    	rset = ps.executeQuery();       

	    	while(rset.next()) {
	    		if("Y".equals(rset.getString("approval_ind"))) { // 4 eyes in class-method is enabled for this class
	    			LOG.debug("4-Eyes approval is enabled for class SPLIT_KEY_SETUP.");
	    			if("O".equals(rset.getString("approval_state")) || "U".equals(rset.getString("approval_state"))) { // Only update official or updated records
		    			LOG.debug("Registering current split_key_setup record for 4-Eyes approval of deletion. Rec_ID: " + rset.getString("rec_id") + ", User: " + rset.getString("app_user"));
		    			allowDeletion = false;
						PreparedStatement psUpdate = conn.prepareStatement(sqlUpdate);
						try {
							psUpdate.setString(1, rset.getString("rec_id"));
							psUpdate.executeUpdate();
						} finally {
							ConnectionFactory.cleanUp(psUpdate, null);
						}
		    			
		    			cs = conn.prepareCall(sqlRegister);
		    			cs.setString(1, rset.getString("rec_id"));
		    			cs.setString(2, "SPLIT_KEY_SETUP");
		    			cs.setString(3, rset.getString("app_user"));
		    			cs.execute();
	    			} else {
	        			LOG.debug("Deleted record is not official or updated. Skipping registering of 4-eyes approval.");	    				
	    			}
	    		} else {
	    			LOG.debug("4-Eyes approval is NOT enabled for class SPLIT_KEY_SETUP.");
	    		}
	    	}
		    
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(cs, null);
			ConnectionFactory.cleanUp(ps, rset);
		}	

		return allowDeletion;
		
	}
    
}
