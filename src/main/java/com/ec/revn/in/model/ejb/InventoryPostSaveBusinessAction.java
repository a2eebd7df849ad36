/*
 * Runs after an inventory save. It takes the single object that was created or modified from the
 * event's XML document and reads its distribution code. If that code was itself created or
 * modified, it rebuilds the inventory-field relation rows for the save date and sets the
 * inventory's valuation level. Otherwise, for a pool inventory on a field group, it asks a stored
 * procedure to bring the relations in line with the group's current members. init stores the
 * event, execute stores the connection, user and distribution-code status in fields, and
 * postSaveExecute then reads those fields, so it depends on execute having run first.
 */
package com.ec.revn.in.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Post save Business action that ensures IN module specific rules are being adhered to.
 * It also updates inventory -field relations.
 *
 */

public class InventoryPostSaveBusinessAction implements BusinessAction {
	
	private static final Logger LOG = Logger.getLogger(InventoryPostSaveBusinessAction.class);
	protected UserEvent ue = null;
	private Connection conn = null;
	private String user = null;
	/**
	 * Status attribute of the DIST_CODE property; set by execute and used by postSaveExecute to
	 * choose between rebuilding relations and only checking pool membership.
	 */
	private String poolStatus = "";


    /**
     * Method executes the Inventory post save rule logic. 
     * Using a parsed document, the single created or modified inventory object is
     * used to update the inventory - field relations and the valuation level.
     * @param	conn	A connection to the database determined by the BP context.
     * @return  A UserEventResponse determining the status of the save operation.
     * @throws	BusinessActionExecuteException
     */	
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException{
		UserEventResponse response = new UserEventResponse();
		this.conn = conn;
		this.user = ECSessionContext.getUserId();
		Element object = null; 
		try{			
			Document document = ue.getDocument();			
			List created = document.selectNodes("/data/object[@status = 'create']");
			created.addAll(document.selectNodes("/data/object[@status = 'modify']"));
            // With nothing created or modified, every object is taken as long as the DAYTIME
            // parameter is not the empty string; a null parameter also passes this test.
            if((created.isEmpty() && !"".equals(ue.getParameter("DAYTIME")))){
                created = document.selectNodes("/data/object");
            }
			LOG.debug("-=:listSize: " + created.size());
			// At most one object may be handled per save; two or more abort before any database
			// work.
			if (created.size() > 1) { throw new GenericException("Too many objects, aborting..."); }	
			if (!created.isEmpty()) {
				object = (Element)created.get(0);
				Element poolStatusElement = (Element)object.selectSingleNode("property[@name=\"DIST_CODE\"]");
				// The DIST_CODE property must be present here, since its status is read without a
				// check.
				poolStatus = poolStatusElement.attributeValue("status");
				postSaveExecute(object);
			}
			
			// Status 0 is also returned when the document held no object to process.
			response.setStatusCode(0);
		} catch (SQLException e) {
			// SQL and date-parse failures from postSaveExecute both become status 2, with the
			// message prefixed by ERR-00001.
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e) {
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}
	 
    /**
     * Method will store the UserEvent.
     *
     * @param   	userEvent	The user event that will be analyzed in the execute
     *                   		method.
     * @throws		UnableToMakeBusinessAction
     */		
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
	
	/**
	 * Inventory object id of the current object, overwritten on each call.
	 */
	private String object_id;
	public void postSaveExecute(Element object) throws SQLException, ParseException {
		LOG.debug("In postSaveExecute...");
		
		// Each of these properties must exist on the object, since their elements are dereferenced
		// directly.
		object_id = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
		String daytime = ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
		String objStartDate = ((Element)object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]")).attributeValue("datavalue");
		String distCode = ((Element)object.selectSingleNode("property[@name=\"DIST_CODE\"]")).attributeValue("datavalue");
		String distClass = ((Element)object.selectSingleNode("property[@name=\"DIST_CLASS\"]")).attributeValue("datavalue");
		String invCode = ((Element)object.selectSingleNode("property[@name=\"CODE\"]")).attributeValue("datavalue");
		// An empty DAYTIME falls back to OBJECT_START_DATE, so relations are keyed on the
		// inventory's start date.
		if (daytime == null || "".equals(daytime)) daytime = objStartDate;

		// Only a new or changed distribution code causes the relations to be rebuilt; otherwise
		// the else branch handles pool membership.
		if ("create".equals(poolStatus) || "modify".equals(poolStatus)) {
			
			String attrCodeObjId = null;
			// Version rows go first because they are found through inventory_field rows with the
			// same start date; deleting the relations first would leave the subquery empty and the
			// versions behind. The date must be written as year-month-day, a literal T, then
			// hours:minutes:seconds.
			String sqlDel = "DELETE FROM inventory_field_version infv WHERE infv.object_id IN( " + 
								" SELECT inf.object_id" +
								" FROM inventory_field inf " +
								" WHERE inf.inventory_id = ? " +
								" AND inf.start_date = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Deleting existing INVENTORY_FIELD_VERSION rows: " + sqlDel + " with parameters: "+ object_id +  ",  " + daytime);
			}					
			try(PreparedStatement stmtDelVersion =  conn.prepareStatement(sqlDel)) {
					stmtDelVersion.setString(1, object_id);
					stmtDelVersion.setString(2, daytime);
					stmtDelVersion.executeUpdate();
			} 
			
			sqlDel = "DELETE FROM inventory_field inf " +
					" WHERE inf.inventory_id = ? " +
					" AND inf.start_date = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Deleting existing INVENTORY_FIELD relations: " + sqlDel + " with parameters: "+ object_id +  ",  " + daytime);
			}					
			try(PreparedStatement stmtDelRelation =  conn.prepareStatement(sqlDel)) {
					stmtDelRelation.setString(1, object_id);
					stmtDelRelation.setString(2, daytime);
					stmtDelRelation.executeUpdate();
			} 
				
			
			// Resolves the distribution code to an object id within its class; a null or empty
			// result rejects the code before anything is inserted.
			try(CallableStatement cstmtObjIdFromCode = conn.prepareCall("{?= call EcDp_Objects.getObjIdFromCode(?,?)}")) {
					cstmtObjIdFromCode.registerOutParameter(1, java.sql.Types.VARCHAR);
					cstmtObjIdFromCode.setString(2, distClass);
					cstmtObjIdFromCode.setString(3, distCode);
					cstmtObjIdFromCode.execute();
					attrCodeObjId = cstmtObjIdFromCode.getString(1);
					if (attrCodeObjId == null || attrCodeObjId.length() == 0) {
						throw new GenericException("'"+distCode+"' is not a valid Distribution Code");					
					}
					
					if (LOG.isDebugEnabled())
						LOG.debug("== attrCodeObjId: " + attrCodeObjId);
			}
			
			// Field ids to link: the group's members for FIELD_GROUP, the single resolved id for
			// FIELD, and none for any other class, so other classes get no relation rows.
			Vector fieldObjIds = new Vector();
			if ("FIELD_GROUP".equals(distClass)) {
				
				LOG.debug("== " + distCode + " : FIELD_GROUP");
				// Takes members from the setup row with the latest daytime on or before the save
				// date, so the group as it stood on that date is used.
				String sqlFieldGroupMembers =  "SELECT fgs.object_id " +
				" FROM field_group_setup fgs " +
				" WHERE fgs.field_group_id = ? " +
				" AND fgs.daytime = ( " +
				" SELECT MAX(f.daytime) " +
				" FROM field_group_setup f " +
				" WHERE f.field_group_id = fgs.field_group_id " +
				" AND f.daytime <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";				
				
				try(PreparedStatement stmtFieldGroupMembers = conn.prepareStatement(sqlFieldGroupMembers)) {
					stmtFieldGroupMembers.setString(1, attrCodeObjId);
					stmtFieldGroupMembers.setString(2, daytime);
					ResultSet rs = stmtFieldGroupMembers.executeQuery();
					
					while (rs.next()) {
						fieldObjIds.addElement(rs.getString("OBJECT_ID"));
						if (LOG.isDebugEnabled()) {
							LOG.debug("== FG: OBJECT_ID: " + rs.getString("OBJECT_ID"));
						}
					}
				}
			} else if ("FIELD".equals(distClass)) {
				LOG.debug("== " + distCode + " : FIELD");
				fieldObjIds.addElement(attrCodeObjId);
			}
			
			// Code is the first 15 characters of the inventory code, a dash, then the first 15 of
			// the field code; for inventory INV1 and field F1 this gives INV1-F1. The name uses
			// the full codes, and the inventory id is looked up by code.
			String sqlInvFld =  "INSERT INTO ov_inventory_field(CODE, NAME, INVENTORY_ID, FIELD_ID, OBJECT_START_DATE, DAYTIME) " +
					" VALUES(SubStr(?, 1, 15) || '-' || SubStr(ec_field.object_code(?), 1, 15), ? || '-' || ec_field.object_code(?), " +
					"ec_inventory.object_id_by_uk(?), ?, " +
					"to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), " +
					"to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";
			// One prepared statement is rebound and executed for each field, and it is closed in
			// the finally block even when an insert fails.
			PreparedStatement stmtInsRel =  conn.prepareStatement(sqlInvFld);
			try {
				for (int i = 0; i <= fieldObjIds.size()-1; i++) {	
					try {
						String fieldId = (String) fieldObjIds.elementAt(i);
						if (LOG.isDebugEnabled()) {
							LOG.debug("-=: Inserting INVENTORY_FIELD relation: " + sqlInvFld + " with parameters: "+ invCode +
								", " + fieldId + ", " + invCode + ", " + fieldId + ", " + invCode + ", " + fieldId + ", " + daytime + ", " + daytime);
						}					
							stmtInsRel.setString(1, invCode);
							stmtInsRel.setString(2, fieldId);
							stmtInsRel.setString(3, invCode);
							stmtInsRel.setString(4, fieldId);
							stmtInsRel.setString(5, invCode);
							stmtInsRel.setString(6, fieldId);
							stmtInsRel.setString(7, daytime);
							stmtInsRel.setString(8, daytime);
							stmtInsRel.executeUpdate();	
							
					} catch (SQLException ex) {
						throw ex;
					} 
				}
			} finally {
				ConnectionFactory.cleanUp(stmtInsRel, null);
			}		
			
			// FIELD and PROFIT_CENTER map to Single Field, FIELD_GROUP and
			// PROFIT_CENTER_COLLECTION map to Pool; any other class leaves this empty and skips
			// the update.
			String valLevel = "";
			if ("FIELD".equals(distClass) || "PROFIT_CENTER".equals(distClass)) {
				valLevel = "Single Field";
			} else if ("FIELD_GROUP".equals(distClass) || "PROFIT_CENTER_COLLECTION".equals(distClass)) {
					valLevel = "Pool";
			}				
			
			// UPDATE INVENTORY
			if (!"".equals(valLevel)) {
				PreparedStatement stmt = null;
				try {
					// Updates only the inventory version whose daytime is the latest on or before
					// the save date.
					String sqlValLev =  "UPDATE ov_inventory i SET i.VALUATION_LEVEL = ? " +
							" WHERE i.OBJECT_ID = ec_inventory.object_id_by_uk(?) " +
							" AND i.DAYTIME = ( " +
								" SELECT MAX(inv.daytime) " +
								" FROM ov_inventory inv " + 
								" WHERE inv.OBJECT_ID = i.OBJECT_ID " +
								" AND inv.daytime <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("-=: Updating VALUATION_LEVEL on Inventory: " + sqlValLev + " with parameters: "+ valLevel +
							", " + invCode + ", " + daytime);
					}	
					stmt = conn.prepareStatement(sqlValLev);	
						stmt.setString(1, valLevel);
						stmt.setString(2, invCode);
						stmt.setString(3, daytime);
						stmt.executeUpdate();			
						
				} catch (SQLException ex) {
					throw ex;
				} finally {
					ConnectionFactory.cleanUp(stmt, null);
				}
				
				
			}
			
		} else {
			// Reached when the distribution code is unchanged; only a pooled inventory on a field
			// group needs its relations checked.
			String valuationLevel = ((Element)object.selectSingleNode("property[@name=\"VALUATION_LEVEL\"]")).attributeValue("datavalue");
			// pooled inventories must follow changes in the members of their field group
			if ("POOL".equalsIgnoreCase(valuationLevel) && "FIELD_GROUP".equals(distClass)) {
				LOG.debug("Valuation level is POOL, check if members have been added to or removed from field group.");
				// Passes the inventory object id, the daytime converted by DateHelper and the
				// session user; a daytime that cannot be parsed raises ParseException before the
				// call runs.
				CallableStatement csInsNewRel = conn.prepareCall("{call Ecdp_Inventory.CheckDistRelations(?,?,?)}");
				try {
					csInsNewRel.setString(1, object_id);
					csInsNewRel.setDate(2, DateHelper.toDate(daytime));
					csInsNewRel.setString(3, user);
					LOG.debug("Executing procedure Ecdp_Inventory.CheckDistRelations to update relations beween INVENTORY and FIELD. Inventory_ID: "
							+ object_id + ", DAYTIME: " + daytime + ", User: " + user);
					csInsNewRel.execute();
				} catch (SQLException ex) {
					throw ex;
				} finally {
					ConnectionFactory.cleanUp(csInsNewRel, null);
				}
			}
		}
				
		
			
	}
	
}
