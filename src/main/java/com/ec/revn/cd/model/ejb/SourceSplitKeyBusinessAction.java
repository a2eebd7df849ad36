/*
 * Writes a split key's source rows into the object relation tables. A scan turns each document row
 * marked create, remove or unchanged into a SourceItem keyed by result code. Create and unchanged
 * rows also add their source code to a sum that is used in every item's formula. Each collected
 * item then either has its split key relations dropped and its formula reset to the source basis,
 * or has its formula rewritten and its formula relations rebuilt. The conn and hmap fields carry
 * the scan's state to the private helpers, which are called only from execute after it has set
 * conn and filled hmap.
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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SourceSplitKeyBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger
			.getLogger(SourceSplitKeyBusinessAction.class);
	/**
	 * Set by init; execute(Connection) reads the document from it.
	 */
	protected UserEvent ue = null;

	/**
	 * Set at the start of each execute call and used by removeSourceItem and updateSourceItem,
	 * which take no connection argument.
	 */
	private Connection conn = null;
	/**
	 * Maps result code to SourceItem. A later row with the same result code replaces the earlier
	 * one, and updateSourceItem walks the whole map to link a result to every non-removed source.
	 */
	private HashMap hmap = new HashMap();

	// ************************************************************************
	// Inserts, updates and removes all Source Items of the document
	// ************************************************************************
	public Object execute(Connection connection)
			throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		
		this.conn = connection;
		
		// Delegates to the three-argument form with a fresh response and returns it with status 0
		// or 2.
		response = (UserEventResponse) execute(this.ue.getDocument(), this.conn, response);
		
		return response;
	}
	
	/**
	 * Can be called directly with any document. It sets status 0 first and changes it to 2 on a
	 * modify row or on a caught SQL or parse failure.
	 */
	public Object execute(Document document, Connection connection, UserEventResponse response) {

		this.conn = connection;

		try {
			List list = document.selectNodes("/data/object[@status != '']");

			// value_source ends as the SOURCE_VALUE_CODE of the last create or unchanged row.
			// elements joins their SOURCE_CODE values with +, so A then B gives A+B. Remove rows
			// add to neither.
			boolean should_update = false;
			String value_source = "";
			String elements = "";
			response.setStatusCode(0);
			Iterator iter = list.iterator();
			SourceItem si;
			while (iter.hasNext()) {
				Element object = (Element) iter.next();

				if (object.attributeValue("status").equals("create")) {

					// Keeps updated the value source
					value_source = object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_CODE']").valueOf(
							"@datavalue");
					// The first code is added without a separator and later ones with a leading +,
					// so no + appears at either end.
					if (elements.equals(""))
						elements += object.selectSingleNode(
								"property[@name = 'SOURCE_CODE']").valueOf(
								"@datavalue");
					else {
						elements += "+"
								+ object.selectSingleNode(
										"property[@name = 'SOURCE_CODE']")
										.valueOf("@datavalue");
					}

					// Populates all Source Basic
					si = new SourceItem(object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_CODE']").valueOf(
							"@datavalue"), object
							.selectSingleNode(
									"property[@name = 'SOURCE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_OBJECT_ID']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'SPLIT_KEY_OBJECT_ID']")
							.valueOf("@datavalue"), "create", object
							.selectSingleNode("property[@name = 'START_DATE']")
							.valueOf("@datavalue"));

					// Populates HashMap that holds Source Items
					hmap.put(

					object.selectSingleNode("property[@name = 'RESULT_CODE']")
							.valueOf("@datavalue"), si);

					should_update = true;

				} else if (object.attributeValue("status").equals("remove")) {

					// Removed rows stay in the map so the second loop can delete their relations,
					// but they take no part in the formula.
					si = new SourceItem(object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_CODE']").valueOf(
							"@datavalue"), object
							.selectSingleNode(
									"property[@name = 'SOURCE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_OBJECT_ID']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'SPLIT_KEY_OBJECT_ID']")
							.valueOf("@datavalue"), "remove", object
							.selectSingleNode("property[@name = 'START_DATE']")
							.valueOf("@datavalue"));

					hmap.put(

					object.selectSingleNode("property[@name = 'RESULT_CODE']")
							.valueOf("@datavalue"), si);

					should_update = true;

				} else if (object.attributeValue("status").equals("unchanged")) {

					// Keeps updated the value source
					value_source = object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_CODE']").valueOf(
							"@datavalue");
					if (elements.equals(""))
						elements += object.selectSingleNode(
								"property[@name = 'SOURCE_CODE']").valueOf(
								"@datavalue");
					else {
						elements += "+"
								+ object.selectSingleNode(
										"property[@name = 'SOURCE_CODE']")
										.valueOf("@datavalue");
					}

					// Populates all Source Basic
					si = new SourceItem(object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_VALUE_CODE']").valueOf(
							"@datavalue"), object
							.selectSingleNode(
									"property[@name = 'SOURCE_OBJECT_ID']")
							.valueOf("@datavalue"), object.selectSingleNode(
							"property[@name = 'SOURCE_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_OBJECT_ID']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'RESULT_CODE']").valueOf(
							"@datavalue"), object.selectSingleNode(
							"property[@name = 'SPLIT_KEY_OBJECT_ID']")
							.valueOf("@datavalue"), "unchanged", object
							.selectSingleNode("property[@name = 'START_DATE']")
							.valueOf("@datavalue"));

					// Populates HashMap that holds Source Items
					hmap.put(

					object.selectSingleNode("property[@name = 'RESULT_CODE']")
							.valueOf("@datavalue"), si);

					should_update = true;

				} else if (object.attributeValue("status").equals("modify")) {
					// The break ends only the scan. Items collected from earlier rows are still
					// written by the loop below, and the response keeps status 2.
					response.setStatusCode(2);
					response.setText("Not allowed to modify a existing Stream Item");
					break;
				}

			}

			// at this point we have a hmap containing all Source Split Keys

			Iterator iter1 = hmap.keySet().iterator();

			while (iter1.hasNext()) {

				String key = (String) iter1.next();
				si = (SourceItem) hmap.get(key);

				// Every item gets the same pattern, removed ones too. With value source V and
				// codes A and B, the item for A gets V*A/(A+B) and the item for B gets V*B/(A+B).
				// Only updateSourceItem stores this formula.
				si.setFormula(value_source + "*" + si.getSourceCode() + "/("
						+ elements + ")");

				LOG.debug(si.getResultCode() + ":" + si.getFormula());

				if (si.getStatus().equals("remove")) {
					this.removeSourceItem(si);
				} else {
					// should_update is true whenever this call read any create, remove or
					// unchanged row.
					if (should_update)
						this.updateSourceItem(si);

				}

			}
		}
		catch (SQLException e) {
			// Both failures are logged at debug level only and leave status 2 with no message
			// text.
			LOG.debug("Got a SQLException: " + e.getMessage());
			response.setStatusCode(2);
		} catch (ParseException e) {
			LOG.debug("Got a ParseException: " + e.getMessage());
			response.setStatusCode(2);
		}

		return response;
	}

	/**
	 * Reads every SPLIT_KEY relation id from the split key object to the result object. For each
	 * id it deletes the attribute rows before the relation row itself. It then deletes all
	 * FORMULA_ITEM relations from the result, writes the source basis code as STREAM_ITEM_FORMULA
	 * from the start date, and inserts one FORMULA_ITEM relation from the result to the source
	 * basis.
	 */
	private void removeSourceItem(SourceItem si) throws SQLException,
			ParseException {
		PreparedStatement pstmt_del = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// Ids are collected first so the query's statement and result set go to cleanUp before any
		// delete runs.
		List list = new Vector();
		CallableStatement cstmt = null;

		try {
			pstmt = conn.prepareStatement("SELECT object_id FROM objects_relation WHERE from_object_id = ? AND to_object_id = ? AND role_name = 'SPLIT_KEY'");

			pstmt.setString(1, si.getSplitKeyObjectId());

			pstmt.setString(2, si.getResultObjectId());

			rset = pstmt.executeQuery();

			while (rset.next()) {
				String objId = rset.getString(1);
				list.add(objId);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// TODO what kind of exception can occur and how to handle it?

			ConnectionFactory.cleanUp(pstmt, rset);
		}

		for (int i = 0; i < list.size(); i++) {
			if (LOG.isDebugEnabled()) {
				LOG
						.debug("Deleting SK relationship with id : "
								+ (String) list.get(i));
			}

			try {
				pstmt_del = conn
						.prepareStatement("DELETE FROM objects_rel_attribute WHERE object_id = ? ");
				pstmt_del.setString(1, (String) list.get(i));
				pstmt_del.execute();

				// pstmt_del is reused for the second delete, so the first statement is cleaned up
				// here; the finally block sees only the last one assigned.
				ConnectionFactory.cleanUp(pstmt_del, null);

				pstmt_del = conn
						.prepareStatement("DELETE FROM objects_relation WHERE object_id = ? ");
				pstmt_del.setString(1, (String) list.get(i));
				pstmt_del.execute();
			} catch (SQLException e) {
				throw e;
			} finally {
				ConnectionFactory.cleanUp(pstmt_del, null);
			}

		}

		try {
			pstmt_del = conn
					.prepareStatement("DELETE FROM objects_relation WHERE from_object_id = ?  AND role_name = 'FORMULA_ITEM'");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Deleting formula relationship with id : "
						+ si.getResultObjectId());
			}

			pstmt_del.setString(1, si.getResultObjectId());
			pstmt_del.execute();

			cstmt = conn
					.prepareCall("{call EcDp_Objects.SetObjAttrText(?, ?, 'STREAM_ITEM_FORMULA', ?)}");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Setting formula for : " + si.getResultObjectId()
						+ " formula :" + si.getSourceBasisCode());
			}

			cstmt.setString(1, si.getResultObjectId());
			cstmt.setDate(2, si.getDateStart_date());
			cstmt.setString(3, si.getSourceBasisCode());

			cstmt.execute();

			// Cleaned up before cstmt is reassigned, since the finally block passes only the
			// second call to cleanUp.
			ConnectionFactory.cleanUp(cstmt, null);
			// result object and source basis object should have a formula
			// relation
			// and that is why EcDp_Objects.InsObjRel is used.
			// ====================================================================
			cstmt = conn
					.prepareCall("{ ? = call EcDp_Objects.InsObjRel(?, ?, 'FORMULA_ITEM', ?)}");
			if (LOG.isDebugEnabled()) {
				LOG
						.debug("Setting formula relationship from : "
								+ si.getResultObjectId() + " to :"
								+ si.getSourceBasisObjectId());
			}

			cstmt.registerOutParameter(1, Types.VARCHAR);

			cstmt.setString(2, si.getResultObjectId());

			cstmt.setString(3, si.getSourceBasisObjectId());
			cstmt.setDate(4, si.getDateStart_date());

			cstmt.execute();

		} catch (SQLException e) {
			throw e;

		} finally {
			ConnectionFactory.cleanUp(pstmt_del, null);
			// TODO what kind of exception can occur and how to handle it?
			ConnectionFactory.cleanUp(cstmt, null);
		}

	}

	/**
	 * Clears all FORMULA_ITEM relations from the item's result object and stores the computed
	 * formula as STREAM_ITEM_FORMULA from the start date. Created items also get a SPLIT_KEY
	 * relation. The result is then linked to the source basis and to the source of every
	 * non-removed item in hmap. Because old formula relations are deleted first, each call
	 * rebuilds that result's relations from scratch.
	 */
	private void updateSourceItem(SourceItem si) throws SQLException,
			ParseException {
		PreparedStatement pstmt_del = null;
		CallableStatement cstmt = null;
		try {
			pstmt_del = conn
					.prepareStatement("DELETE FROM objects_relation WHERE from_object_id = ?  AND role_name = 'FORMULA_ITEM'");
			pstmt_del.clearParameters();
			pstmt_del.setString(1, si.getResultObjectId());
			pstmt_del.execute();

			cstmt = conn
					.prepareCall("{call EcDp_Objects.SetObjAttrText(?, ?, 'STREAM_ITEM_FORMULA', ?)}");
			cstmt.setString(1, si.getResultObjectId());
			cstmt.setDate(2, si.getDateStart_date());
			cstmt.setString(3, si.getFormula());
			cstmt.execute();

		} catch (SQLException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(pstmt_del, null);
			ConnectionFactory.cleanUp(cstmt, null);
		}
		
		// Only create rows get a SPLIT_KEY relation, running from the split key object to the
		// result object, the same direction removeSourceItem searches.
		if (si.getStatus().equals("create")) {
			
			try {

				cstmt = conn
						.prepareCall("{ ? = call EcDp_Objects.InsObjRel(?, ?, 'SPLIT_KEY', ?)}");
				if (LOG.isDebugEnabled()) {
					LOG.debug("Inserting SK Relation from Result Stream Item : "
							+ si.getResultObjectId()
							+ " Source_Basis obj_id : "
							+ si.getSplitKeyObjectId());
				}
				cstmt.registerOutParameter(1, Types.VARCHAR);

				cstmt.setString(2, si.getSplitKeyObjectId());

				cstmt.setString(3, si.getResultObjectId());
				cstmt.setDate(4, si.getDateStart_date());

				cstmt.execute();

			} catch (SQLException e) {
				throw e;

			} finally {
				ConnectionFactory.cleanUp(cstmt, null);

			}
		}
		
		

		// result object and source basis object should have a formula
		// relation and that is why EcDp_Objects.InsObjRel is used.
		// ====================================================================
		try {

			// insert result and basic
			cstmt = conn
					.prepareCall("{ ? = call EcDp_Objects.InsObjRel(?, ?, 'FORMULA_ITEM', ?)}");
			if (LOG.isDebugEnabled()) {
				LOG
						.debug("Inserting Basis Relation from Result Stream Item : "
								+ si.getResultObjectId()
								+ " Source_Basis obj_id : "
								+ si.getSourceBasisObjectId());
			}
			cstmt.registerOutParameter(1, Types.VARCHAR);

			cstmt.setString(2, si.getResultObjectId());

			cstmt.setString(3, si.getSourceBasisObjectId());
			cstmt.setDate(4, si.getDateStart_date());

			cstmt.execute();

		} catch (SQLException e) {
			throw e;

		} finally {
			ConnectionFactory.cleanUp(cstmt, null);

		}

		// ====================================================================
		Iterator iter1 = hmap.keySet().iterator();

		// Links this item's result to each non-removed source in the map, its own included, all
		// dated with this item's start date. With unchanged A, created B and removed C, the result
		// gets relations to the basis, A's source and B's source, but not C's.
		while (iter1.hasNext()) {

			String key = (String) iter1.next();
			SourceItem source = (SourceItem) hmap.get(key);

			if (!source.getStatus().equals("remove")) {

				// insert result and each source
				try {

					cstmt = conn
							.prepareCall("{ ? = call EcDp_Objects.InsObjRel(?, ?, 'FORMULA_ITEM', ?)}");
					if (LOG.isDebugEnabled()) {
						LOG
								.debug("Inserting Formula Relation from Result Stream Item : "
										+ si.getResultObjectId()
										+ " Source_Basis obj_id : "
										+ source.getSourceObjectId());
					}
					cstmt.registerOutParameter(1, Types.VARCHAR);

					cstmt.setString(2, si.getResultObjectId());

					cstmt.setString(3, source.getSourceObjectId());
					cstmt.setDate(4, si.getDateStart_date());

					cstmt.execute();

				} catch (SQLException e) {
					throw e;

				} finally {
					ConnectionFactory.cleanUp(cstmt, null);

				}

			}

		}

	}

	/**
	 * One grid row with every value kept as text. Fields default to an empty string, and the scan
	 * sets status to create, remove or unchanged.
	 */
	class SourceItem {

		String sourceBasisObjectId = "";
		String sourceBasisCode = "";
		String sourceObjectId = "";
		String sourceCode = "";
		String resultObjectId = "";
		String resultCode = "";
		String status = "";
		String formula = "";
		String start_date = "";
		String splitKeyObjectId = "";

		/**
		 * Argument order differs from field order: the split key id comes before status, and the
		 * start date comes last.
		 */
		public SourceItem(String sourceBasisObjectId, String sourceBasisCode,
				String sourceObjectId, String sourceCode,
				String resultObjectId, String resultCode, String splitKeyObjectId, 
				String status, String start_date) {
			this.sourceBasisObjectId = sourceBasisObjectId;
			this.sourceBasisCode = sourceBasisCode;
			this.sourceObjectId = sourceObjectId;
			this.sourceCode = sourceCode;
			this.resultObjectId = resultObjectId;
			this.resultCode = resultCode;
			this.splitKeyObjectId = splitKeyObjectId;
			this.status = status;
			this.start_date = start_date;

		}

		public String getResultCode() {
			return resultCode;
		}

		public String getResultObjectId() {
			return resultObjectId;
		}

		public String getSourceCode() {
			return sourceCode;
		}

		public String getSourceObjectId() {
			return sourceObjectId;
		}

		public String getStatus() {
			return status;
		}

		public void setResultCode(String value) {
			this.resultCode = value;
		}

		public void setResultObjectId(String value) {
			this.resultObjectId = value;
		}

		public void setSourceCode(String value) {
			this.sourceCode = value;
		}

		public void setSourceObjectId(String value) {
			this.sourceObjectId = value;
		}

		public void setStatus(String value) {
			this.status = value;
		}

		public String getSourceBasisCode() {
			return sourceBasisCode;
		}

		public String getSourceBasisObjectId() {
			return sourceBasisObjectId;
		}

		public void setSourceBasisCode(String value) {
			this.sourceBasisCode = value;
		}

		public void setSourceBasisObjectId(String value) {
			this.sourceBasisObjectId = value;
		}

		public String getFormula() {
			return formula;
		}

		public void setFormula(String value) {
			this.formula = value;
		}

		/**
		 * Parses start_date with DateHelper on every call. A text it cannot parse raises
		 * ParseException, which the scan turns into status 2.
		 */
		public Date getDateStart_date() throws ParseException {
			return DateHelper.toDate(start_date);
		}

		public String getStart_date() {
			return start_date;
		}

		public void setStart_date(String value) {
			this.start_date = value;
		}

		public String getSplitKeyObjectId() {
			return splitKeyObjectId;
		}

		public void setSplitKeyObjectId(String value) {
			this.splitKeyObjectId = value;
		}

	}

	/**
	 * Initializes the business action
	 * 
	 * @param userEvent
	 *            UserEvent object containing the business components metadata
	 *            XML definition and related parameters if any
	 * 
	 */
	public void init(UserEvent userEvent)
			throws UnableToMakeBusinessAction {
		this.ue = userEvent;

		// The document is formatted only when debug logging is on, so init can fail only then,
		// with the IOException reported as UnableToMakeBusinessAction.
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n"
						+ XMLFormatHelper.toXml(this.ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction(
						"Error parsing document.");
			}

		}
	}

}
