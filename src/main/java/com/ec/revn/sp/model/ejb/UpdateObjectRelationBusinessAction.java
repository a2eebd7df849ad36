/*
 * Applies relation changes from an XML user event to the database through two stored procedures.
 * execute selects each object element whose status is modify and collects its named child fields.
 * Then, for each relation kind with a new object id, it deletes the old relation when a relation
 * id is present and inserts the new one. The insert and delete calls each use one
 * CallableStatement that is rebound and reused for every object and kind. init must store the
 * event before execute runs, and the result is reported through the status code and text of the
 * returned response.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Keeps the event given to init in the field ue; execute takes all its input from that field and
 * from the connection it is passed.
 */
public class UpdateObjectRelationBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(UpdateObjectRelationBusinessAction.class);
	
	/**
	 * Null until init runs; execute dereferences it at once, so calling execute first throws a
	 * NullPointerException.
	 */
	protected UserEvent ue = null;	
	
	/**
	 * Runs every call on the caller's connection and never calls commit, rollback or close on it.
	 * A SQLException stops processing at the failing call, and the calls already executed for
	 * earlier objects, or for earlier kinds of the same object, are left as they are on that
	 * connection.
	 */
	public Object execute(Connection con) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();		
		CallableStatement cstmt = null;
		// Resolved before the try block, so a failure here is not turned into an error response;
		// this value is the user argument of every delete and insert.
		String user = ECSessionContext.getUserId(ue.getUserPrincipal());
		CallableStatement stmt_del = null;
		ResultSet rs = null;
		
		if (LOG.isDebugEnabled()) LOG.debug("Inside UpdateObjectsRelationBusinessAction");
		
		try {

			Document doc = ue.getDocument();
			// Parameter 5 is sent as text and converted in the database by to_date, so START_DATE
			// must be year-month-day, a literal T, then 24-hour hours:minutes:seconds; a value of
			// another shape can make the call fail with a SQLException. Parameter 1 is the
			// function's VARCHAR result.
			cstmt = con.prepareCall("{? = call EcDp_Objects.insNewObjRel(?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?)}");
			// Executed only through delObjRel, which binds its five parameters in order: old
			// object id, target object id, role name, empty value, user.
			stmt_del = con.prepareCall("{call EcDp_Objects.DelObjRel(?, ?, ?, ?, ?)}");
			
			// Only object elements directly under the data root with status modify are selected
			// and other statuses are skipped. An empty result means no database call at all and a
			// success response.
			List list = doc.selectNodes("/data/object[@status = 'modify']");

			//Iterate through each object
			for (Iterator iter = list.iterator(); iter.hasNext();) {

			// These are declared inside the loop, so every object starts from empty values.
			String new_vat1_object_id = "";
			// Each group is one relation kind. The NEW_ id is the object linked by the insert, a
			// non-empty REL_OBJECT_ID means an old relation must be deleted first, the plain
			// OBJECT_ID is the object that delete unlinks, and ROLE_NAME is the role for both
			// calls.
			String vat1_rel_object_id = "";
			String vat1_role_name = "";
			String vat1_object_id = "";
			String vat1_rev_text = "";

			String new_vat2_object_id = "";
			String vat2_rel_object_id = "";
			String vat2_role_name = "";
			String vat2_object_id = "";
			String vat2_code = "";
			String vat2_rev_text = "";

			String new_tax1_object_id = "";
			String tax1_rel_object_id = "";
			String tax1_role_name = "";
			String tax1_object_id = "";

			String new_tax2_object_id = "";
			String tax2_rel_object_id = "";
			String tax2_role_name = "";
			String tax2_object_id = "";

			String new_product_object_id = "";
			String product_rel_object_id = "";
			String product_role_name = "";
			String product_object_id = "";

			String new_prod_node_item_object_id = "";
			String prod_node_item_rel_object_id = "";
			String prod_node_item_role_name = "";
			String prod_node_item_object_id = "";

			String new_price_concept_object_id = "";
			String price_concept_rel_object_id = "";
			String price_concept_role_name = "";
			String price_concept_object_id = "";
			String price_concept_rev_text = "";

			String new_stream_item_object_id = "";
			String stream_item_rel_object_id = "";
			String stream_item_role_name = "";
			String stream_item_object_id = "";
			
			String newSplitKeyObjectId = "";
			String splitKeyObjectId = "";
			String splitKeyRelObjectId = "";
			String splitKeyRoleName = "";
			
			// Shared by every kind of this object: the target of each delete and insert, and the
			// start of each new relation.
			String to_object_id = "";
			String start_date = "";
			// Filled from the datarevtext of the PROD_NODE_ITEM_DESCRIPTION field and sent as the
			// ninth argument of the product insert.
			String product_rev_text = "";

				// The cast assumes the XPath returned elements; another node type throws
				// ClassCastException, which the SQLException handler does not catch, though the
				// finally block still runs.
				Element object = (Element) iter.next();
				
				Iterator pIt = object.elements().iterator();

				// Children are matched by their name attribute. A child without a name, or with a
				// name not listed here, matches no branch and is ignored, and when two children
				// share a name the later one wins because it overwrites the earlier value.
				while(pIt.hasNext()){
					Element o = (Element)pIt.next();
					if ("OBJECT_ID".equals(o.attributeValue("name"))){
						// dom4j's attributeValue returns null when the attribute is missing, so
						// these variables can hold null as well as the empty default; that is why
						// each guard below tests for both.
						to_object_id = o.attributeValue("datavalue");
					}
					else if ("START_DATE".equals(o.attributeValue("name"))){
						start_date = o.attributeValue("datavalue");
					}					
					else if ("VAT1_OBJECT_ID".equals(o.attributeValue("name"))){
						vat1_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_VAT1_OBJECT_ID".equals(o.attributeValue("name"))){
						new_vat1_object_id = o.attributeValue("datavalue");
					}
					else if ("VAT1_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						vat1_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("VAT1_ROLE_NAME".equals(o.attributeValue("name"))){
						vat1_role_name = o.attributeValue("datavalue");
					}
					else if ("VAT1_CODE".equals(o.attributeValue("name"))){
						// Only the revision text is taken from VAT1_CODE; its datavalue is not
						// read, unlike VAT2_CODE below.
						vat1_rev_text = o.attributeValue("datarevtext");
					}					
					else if ("VAT2_CODE".equals(o.attributeValue("name"))){
						// The VAT2 code value decides whether an existing VAT2 relation is removed
						// with no replacement; see the else branch after the VAT2 insert.
						vat2_code = o.attributeValue("datavalue");
						vat2_rev_text = o.attributeValue("datarevtext");
					}
					else if ("VAT2_OBJECT_ID".equals(o.attributeValue("name"))){
						vat2_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_VAT2_OBJECT_ID".equals(o.attributeValue("name"))){
						new_vat2_object_id = o.attributeValue("datavalue");
					}
					else if ("VAT2_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						vat2_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("VAT2_ROLE_NAME".equals(o.attributeValue("name"))){
						vat2_role_name = o.attributeValue("datavalue");
					}
					else if ("TAX1_OBJECT_ID".equals(o.attributeValue("name"))){
						tax1_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_TAX1_OBJECT_ID".equals(o.attributeValue("name"))){
						new_tax1_object_id = o.attributeValue("datavalue");
					}
					else if ("TAX1_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						tax1_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("TAX1_ROLE_NAME".equals(o.attributeValue("name"))){
						tax1_role_name = o.attributeValue("datavalue");
					}	
					else if ("TAX2_OBJECT_ID".equals(o.attributeValue("name"))){
						tax2_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_TAX2_OBJECT_ID".equals(o.attributeValue("name"))){
						new_tax2_object_id = o.attributeValue("datavalue");
					}
					else if ("TAX2_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						tax2_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("TAX2_ROLE_NAME".equals(o.attributeValue("name"))){
						tax2_role_name = o.attributeValue("datavalue");
					}
					else if ("PRODUCT_OBJECT_ID".equals(o.attributeValue("name"))){
						product_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_PRODUCT_OBJECT_ID".equals(o.attributeValue("name"))){
						new_product_object_id = o.attributeValue("datavalue");
					}
					else if ("PRODUCT_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						product_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("PRODUCT_ROLE_NAME".equals(o.attributeValue("name"))){
						product_role_name = o.attributeValue("datavalue");
					}
					else if ("PROD_NODE_ITEM_OBJECT_ID".equals(o.attributeValue("name"))){
						prod_node_item_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_PROD_NODE_ITEM_OBJECT_ID".equals(o.attributeValue("name"))){
						new_prod_node_item_object_id = o.attributeValue("datavalue");
					}
					else if ("PROD_NODE_ITEM_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						prod_node_item_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("PROD_NODE_ITEM_ROLE_NAME".equals(o.attributeValue("name"))){
						prod_node_item_role_name = o.attributeValue("datavalue");
					}	
					else if ("PRICE_CONCEPT_OBJECT_ID".equals(o.attributeValue("name"))){
						price_concept_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_PRICE_CONCEPT_OBJECT_ID".equals(o.attributeValue("name"))){
						new_price_concept_object_id = o.attributeValue("datavalue");
					}
					else if ("PRICE_CONCEPT_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						price_concept_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("PRICE_CONCEPT_ROLE_NAME".equals(o.attributeValue("name"))){
						price_concept_role_name = o.attributeValue("datavalue");
					}
					else if ("PRICE_CONCEPT_NAME".equals(o.attributeValue("name"))){
						// The price concept name supplies only its datarevtext, which becomes the
						// ninth insert argument for that kind.
						price_concept_rev_text = o.attributeValue("datarevtext");
					}	
					else if ("STREAM_ITEM_OBJECT_ID".equals(o.attributeValue("name"))){
						stream_item_object_id = o.attributeValue("datavalue");
					}
					else if ("NEW_STREAM_ITEM_OBJECT_ID".equals(o.attributeValue("name"))){
						new_stream_item_object_id = o.attributeValue("datavalue");
					}
					else if ("STREAM_ITEM_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						stream_item_rel_object_id = o.attributeValue("datavalue");
					}
					else if ("STREAM_ITEM_ROLE_NAME".equals(o.attributeValue("name"))){
						stream_item_role_name = o.attributeValue("datavalue");
					}
					else if ("NEW_SPLIT_KEY_OBJECT_ID".equals(o.attributeValue("name"))){
						newSplitKeyObjectId = o.attributeValue("datavalue");
					}
					else if ("SPLIT_KEY_OBJECT_ID".equals(o.attributeValue("name"))){
						splitKeyObjectId = o.attributeValue("datavalue");
					}
					else if ("SPLIT_KEY_REL_OBJECT_ID".equals(o.attributeValue("name"))){
						splitKeyRelObjectId = o.attributeValue("datavalue");
					}
					else if ("SPLIT_KEY_ROLE_NAME".equals(o.attributeValue("name"))){
						splitKeyRoleName = o.attributeValue("datavalue");
					}
					else if ("PROD_NODE_ITEM_DESCRIPTION".equals(o.attributeValue("name"))){
						// A later child with this name replaces the text, as with every other
						// field.
						product_rev_text = o.attributeValue("datarevtext");
					}
				}
				
				// The split key is handled first for each object, and every kind after it follows
				// the same guard. For example, a NEW_SPLIT_KEY_OBJECT_ID with an empty
				// SPLIT_KEY_REL_OBJECT_ID gives one insert and no delete, while both set give a
				// delete of SPLIT_KEY_OBJECT_ID followed by an insert of the new id.
				if (newSplitKeyObjectId != null && !newSplitKeyObjectId.equals("")){
					
					if (splitKeyRelObjectId != null && !splitKeyRelObjectId.equals("")){
						// The isDebugEnabled guards keep these string concatenations from running
						// when debug logging is off.
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + splitKeyObjectId + "','" + to_object_id + "','" + splitKeyRoleName + "','','" + user +"')");
						// The delete uses the old object id, not the new one, and runs before the
						// insert for the same target and role.
						delObjRel(stmt_del, splitKeyObjectId, to_object_id, splitKeyRoleName, user);
					}
					
					if (LOG.isDebugEnabled()) LOG.debug("newSplitKeyObjectId: " + newSplitKeyObjectId);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("splitKeyRoleName: " + splitKeyRoleName);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					// Every parameter is set again on each use because JDBC keeps bound values
					// between executions, and this statement is shared by all kinds and objects;
					// one left unset would carry over the previous call's value.
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, newSplitKeyObjectId);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, splitKeyRoleName);					
					cstmt.setString(5, start_date);					
					// Parameter 6 is SQL NULL in every insert of this method.
					cstmt.setNull(6, Types.DATE);
					// Only the split-key insert sends NULL as parameter 7; every other kind passes
					// the user there. The ninth argument here is an empty string.
					cstmt.setNull(7, Types.VARCHAR);
					cstmt.setString(8, user);	
					cstmt.setString(9, "");

					cstmt.execute();

					if (LOG.isDebugEnabled()) LOG.debug("Relation inserted successfully.");
					
				}
				
				// VAT1 follows the split-key pattern but passes the user as parameters 7 and 8 and
				// the VAT1_CODE revision text as parameter 9.
				if (new_vat1_object_id != null && !new_vat1_object_id.equals("")){
					if (vat1_rel_object_id != null && !vat1_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + vat1_object_id + "','" + to_object_id + "','" + vat1_role_name + "','" + user +"')");
						delObjRel(stmt_del, vat1_object_id, to_object_id, vat1_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_VAT1_OBJECT_ID: " + new_vat1_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("VAT1_ROLE_NAME: " + vat1_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					if (LOG.isDebugEnabled()) LOG.debug("Insnewrelation: call EcDp_Objects.insNewObjRel(" + new_vat1_object_id + ", " + to_object_id + "," + vat1_role_name + ", to_date("+start_date+",'YYYY-MM-DD\"T\"HH24:MI:SS'),sysdate,"+user+","+user+"," + vat1_rev_text + ")}");
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_vat1_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, vat1_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);						
					cstmt.setString(9, vat1_rev_text);

					cstmt.execute();
				}

				// VAT2 sends the revision text read from VAT2_CODE as its ninth argument.
				if (new_vat2_object_id != null && !new_vat2_object_id.equals("")){
					if (vat2_rel_object_id != null && !vat2_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + vat2_object_id + "','" + to_object_id + "','" + vat2_role_name + "','','" + user +"')");
						delObjRel(stmt_del, vat2_object_id, to_object_id, vat2_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_VAT2_OBJECT_ID: " + new_vat2_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("VAT2_ROLE_NAME: " + vat2_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_vat2_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, vat2_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);					
					cstmt.setString(9, vat2_rev_text);

					cstmt.execute();
				}
				else if (vat2_object_id != null && !vat2_object_id.equals("") && (vat2_code == null || vat2_code.equals(""))){
					if (vat2_rel_object_id != null && !vat2_rel_object_id.equals("")){						
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + vat2_object_id + "','" + to_object_id + "','" + vat2_role_name + "','','" + user +"')");
						delObjRel(stmt_del, vat2_object_id, to_object_id, vat2_role_name, user);
					}
				}
								
				// TAX1 has no revision-text field, so its ninth argument is an empty string.
				if (new_tax1_object_id != null && !new_tax1_object_id.equals("")){
					if (tax1_rel_object_id != null && !tax1_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + tax1_object_id + "','" + to_object_id + "','" + tax1_role_name + "','','" + user +"')");
						delObjRel(stmt_del, tax1_object_id, to_object_id, tax1_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_TAX1_OBJECT_ID: " + new_tax1_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TAX1_ROLE_NAME: " + tax1_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_tax1_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, tax1_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);
					cstmt.setString(9, "");

					cstmt.execute();	
				}
				
				// TAX2 is handled like TAX1, with an empty ninth argument.
				if (new_tax2_object_id != null && !new_tax2_object_id.equals("")){
					if (tax2_rel_object_id != null && !tax2_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + tax2_object_id + "','" + to_object_id + "','" + tax2_role_name + "','','" + user +"')");
						delObjRel(stmt_del, tax2_object_id, to_object_id, tax2_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_TAX2_OBJECT_ID: " + new_tax2_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TAX2_ROLE_NAME: " + tax2_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_tax2_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, tax2_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);
					cstmt.setString(9, "");

					cstmt.execute();
				}
				
				// The product insert sends the text collected from PROD_NODE_ITEM_DESCRIPTION as
				// its ninth argument.
				if (new_product_object_id != null && !new_product_object_id.equals("")){
					if (product_rel_object_id != null && !product_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + product_object_id + "','" + to_object_id + "','" + product_role_name + "','','" + user +"')");
						delObjRel(stmt_del, product_object_id, to_object_id, product_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_PRODUCT_OBJECT_ID: " + new_product_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("PRODUCT_ROLE_NAME: " + product_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_product_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, product_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);					
					cstmt.setString(9, product_rev_text);

					cstmt.execute();
				}
				
				// The product node item insert sends an empty ninth argument, even though its
				// description text was collected for the product insert above.
				if (new_prod_node_item_object_id != null && !new_prod_node_item_object_id.equals("")){
					if (prod_node_item_rel_object_id != null && !prod_node_item_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + prod_node_item_object_id + "','" + to_object_id + "','" + prod_node_item_role_name + "','','" + user +"')");
						delObjRel(stmt_del, prod_node_item_object_id, to_object_id, prod_node_item_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_PROD_NODE_ITEM_OBJECT_ID: " + new_prod_node_item_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("PROD_NODE_ITEM_ROLE_NAME: " + prod_node_item_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_prod_node_item_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, prod_node_item_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);
					cstmt.setString(9, "");

					cstmt.execute();
				}
				
				// The price concept insert sends the PRICE_CONCEPT_NAME revision text as its ninth
				// argument.
				if (new_price_concept_object_id != null && !new_price_concept_object_id.equals("")){
					if (price_concept_rel_object_id != null && !price_concept_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + price_concept_object_id + "','" + to_object_id + "','" + price_concept_role_name + "','','" + user +"')");
						delObjRel(stmt_del, price_concept_object_id, to_object_id, price_concept_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_PRICE_CONCEPT_OBJECT_ID: " + new_price_concept_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("PRICE_CONCEPT_ROLE_NAME: " + price_concept_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_price_concept_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, price_concept_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);					
					cstmt.setString(9, price_concept_rev_text);

					cstmt.execute();
				}
				
				
				// Stream item is the last kind handled for each object and sends an empty ninth
				// argument.
				if (new_stream_item_object_id != null && !new_stream_item_object_id.equals("")){
					if (stream_item_rel_object_id != null && !stream_item_rel_object_id.equals("")){
						if (LOG.isDebugEnabled()) LOG.debug("DeleteObjectRelation: call EcDp_Objects.DelObjRel('" + stream_item_object_id + "','" + to_object_id + "','" + stream_item_role_name + "','','" + user +"')");
						delObjRel(stmt_del, stream_item_object_id, to_object_id, stream_item_role_name, user);
					}
					if (LOG.isDebugEnabled()) LOG.debug("NEW_STREAM_ITEM_OBJECT_ID: " + new_stream_item_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("TO_OBJECT_ID: " + to_object_id);
					if (LOG.isDebugEnabled()) LOG.debug("STREAM_ITEM_ROLE_NAME: " + stream_item_role_name);
					if (LOG.isDebugEnabled()) LOG.debug("START_DATE: " + start_date);
					
					cstmt.registerOutParameter(1, Types.VARCHAR);							
					cstmt.setString(2, new_stream_item_object_id);
					cstmt.setString(3, to_object_id);
					cstmt.setString(4, stream_item_role_name);					
					cstmt.setString(5, start_date);					
					cstmt.setNull(6, Types.DATE);
					cstmt.setString(7, user);	
					cstmt.setString(8, user);
					cstmt.setString(9, "");

					cstmt.execute();
				}
			}						
			
			// The delete statement is closed here once every object has been processed; the
			// finally block closes it if a call fails.
			stmt_del.close();
			
			// Set only when every call for every selected object has completed without a
			// SQLException.
			response.setStatusCode(0);
		}
		catch (SQLException e) {
			// The warning carries no detail: the stack trace goes to standard error, and the SQL
			// message reaches the caller with the ERR-00001 prefix and status 2.
			LOG.warn("Failed update ");
			e.printStackTrace();
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		} 
		finally {
			// Runs on both paths. On success stmt_del was already closed above, so this covers the
			// failure path; cstmt is released only here.
			ConnectionFactory.cleanUp(stmt_del, null);
			ConnectionFactory.cleanUp(null, cstmt, rs);
		}
		// Returned in both outcomes, so callers must check the status code; SQL failures are not
		// rethrown as BusinessActionExecuteException.
		return response;
	}

	// Calls EcDp_Objects.DelObjRel with bound parameters; the fourth argument is always empty
	private static void delObjRel(CallableStatement stmt, String objectId, String toObjectId, String roleName, String user) throws SQLException {
		// Each parameter is set on every call because one statement serves every kind and object,
		// and a value left from an earlier call would otherwise be reused.
		stmt.setString(1, objectId);
		stmt.setString(2, toObjectId);
		stmt.setString(3, roleName);
		stmt.setString(4, "");
		stmt.setString(5, user);
		stmt.execute();
	}

	/**
	 * Stores the event that execute reads, replacing any earlier one; it must be called before
	 * execute.
	 */
	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		this.ue = ue;
	}			

}
