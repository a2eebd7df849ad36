/*
 * Builds and checks a stream item from the first created or modified object in the user event's
 * XML before it is saved. execute first skips objects whose start and end dates are equal, then
 * fills in a generated CODE, rebuilds NAME from database lookups when a naming property changed,
 * and finally checks that the NODE and STREAM pair is related in the database. All helpers share
 * the connection field set by execute and edit the dom4j elements in place. init must run before
 * execute, since execute reads the stored event.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.sp.model.ejb.GenericException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Stream Item Business action
 */
public class StreamItemBusinessAction implements BusinessAction {

	/**
	 * Set by the one-argument constructor but always replaced by the connection passed to execute,
	 * so the helpers use whichever connection execute received.
	 */
	private Connection conn;
	private static final Logger LOG = Logger.getLogger(StreamItemBusinessAction.class);
	private UserEvent ue = null;
	/**
	 * Recreated on each execute call with status 0, and changed only when a SQLException is
	 * caught.
	 */
	private UserEventResponse response = null;

	/**
	 * Constructs a new StreamItemBusinessAction
	 */
	public StreamItemBusinessAction() {
	}

	public StreamItemBusinessAction(Connection conn) {
		this.conn = conn;
	}

	@Override
	public Object execute(Connection conn) {
		// Later helper calls read this field rather than a parameter, so it must be assigned
		// before any of them run.
		this.conn = conn;
		LOG.debug("-=? StreamItemBusinessAction ?=-");
		LOG.debug("XML:\r\n" + this.ue.getDocument().asXML());

		response = new UserEventResponse();
		response.setStatusCode(0);

		List list = ue.getDocument().selectNodes("/data/object[@status='create' or @status='modify']");
		// Only the first matching object is processed, and any further created or modified objects
		// in the document are ignored.
		Element object = (Element) list.get(0);

		try {
			// The order matters: generateCode writes CODE before updateName, and the NODE/STREAM
			// check runs last, so a failing check comes after CODE and NAME have already been
			// edited in the document.
			if (quit(object)) {
				return response;
			}
			// Update name
			generateCode(object);
			updateName(object);
			validateStreamNode(object);
		} catch (SQLException e) {

			// Only SQLException is turned into an error response here. A GenericException from
			// validateStreamNode is not caught, so it leaves execute instead of being reported
			// through the response.
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}

	/**
	 * Pivate method to update StreamItem name
	 * <p>
	 * Name format:
	 * 'StreamItemCategoryName/ProductName/FieldCode/CompanyName'
	 * 
	 * @param object
	 *            Object element
	 */
	private void updateName(Element object) {
		LOG.debug("Entering updateName...");

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			Element si_cat = (Element) object.selectSingleNode("property[@name=\"STREAM_ITEM_CATEGORY_ID\"]");
			Element stream_id = (Element) object.selectSingleNode("property[@name=\"STREAM_ID\"]");
			Element field_id = (Element) object.selectSingleNode("property[@name=\"FIELD_ID\"]");
			Element company_id = (Element) object.selectSingleNode("property[@name=\"COMPANY_ID\"]");
			Element product_id_elem = (Element) object.selectSingleNode("property[@name=\"PRODUCT_ID\"]");
			
			// A new name is built when any of the five naming properties has a status other than
			// "unchanged"; the else-if chain stops at the first changed one.
			boolean upd = false;
			if (!si_cat.attributeValue("status").equals("unchanged")) {
				upd = true;
			} else if (!stream_id.attributeValue("status").equals("unchanged")) {
				upd = true;
			} else if (!field_id.attributeValue("status").equals("unchanged")) {
				upd = true;
			} else if (!company_id.attributeValue("status").equals("unchanged")) {
				upd = true;
			} else if (!product_id_elem.attributeValue("status").equals("unchanged")) {
				upd = true;
			}
			if (upd) {
				LOG.debug("Generating new name...");

				String attr_start_date = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]"))
						.attributeValue("datavalue");
				
				String obj_start_date = ((Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]"))
						.attributeValue("datavalue");

				// DAYTIME is used when it has a value, otherwise OBJECT_START_DATE, and that date
				// is passed to each dated lookup below.
				String date = "";

				if (attr_start_date != null && !"".equals(attr_start_date)) {
					date = attr_start_date;
				} else {
					date = obj_start_date;
				}
				
				// Each dated lookup passes the id and the date with '<=' and reads the single
				// result; the while loop keeps the last row returned.
				String si_cat_name_sql = "select ec_stream_category_version.name(?"
						+ ",to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') from dual";
				String si_cat_name = null;
				stmt = this.conn.prepareStatement(si_cat_name_sql);
				stmt.setString(1, si_cat.attributeValue("datavalue"));
				stmt.setString(2, date);
				rset = stmt.executeQuery();
				while (rset.next()) {
					si_cat_name = rset.getString(1);
				}
				rset.close();
				stmt.close();

				String product_id = null;
				product_id = ((Element) object.selectSingleNode("property[@name=\"PRODUCT_ID\"]")).attributeValue("datavalue");
				String product_name_sql = "select ec_product_version.name(?,to_date(?"
						+ ",'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') from dual";
				String product_name = null;
				stmt = this.conn.prepareStatement(product_name_sql);
				stmt.setString(1, product_id);
				stmt.setString(2, date);
				rset = stmt.executeQuery();
				while (rset.next()) {
					product_name = rset.getString(1);
				}
				rset.close();
				stmt.close();

				// The field code lookup takes only the field id, with no date, unlike the other
				// three lookups.
				String field_code_sql = "select ec_field.object_code(?"
						+ ") from dual";
				String field_code = null;
				stmt = this.conn.prepareStatement(field_code_sql);
				stmt.setString(1, field_id.attributeValue("datavalue"));
				rset = stmt.executeQuery();
				while (rset.next()) {
					field_code = rset.getString(1);
				}
				rset.close();
				stmt.close();

				String company_name_sql = "select ec_company_version.name(?"
						+ ",to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') from dual";
				String company_name = null;
				stmt = this.conn.prepareStatement(company_name_sql);
				stmt.setString(1, company_id.attributeValue("datavalue"));
				stmt.setString(2, date);
				rset = stmt.executeQuery();
				while (rset.next()) {
					company_name = rset.getString(1);
				}

				// Any part that is null, or is the text "null", becomes "<N/A>". For example, if
				// the category is Oil and the company is Acme but the product and field lookups
				// return null, the name is "Oil/<N/A>/<N/A>/Acme".
				String si_name = (si_cat_name == null || "null".equals(si_cat_name) ? "<N/A>" : si_cat_name) + "/"
						+ (product_name == null || "null".equals(product_name) ? "<N/A>" : product_name) + "/"
						+ (field_code == null || "null".equals(field_code) ? "<N/A>" : field_code) + "/"
						+ (company_name == null || "null".equals(company_name) ? "<N/A>" : company_name);

				LOG.debug("New name is: " + si_name);
				Element name = (Element) object.selectSingleNode("property[@name=\"NAME\"]");
				LOG.debug("Setting new SI name");
				name.addAttribute("datavalue", si_name);
				// Marking NAME as modified makes the new value part of the saved changes, like the
				// CODE update in generateCode.
				name.addAttribute("status", "modify");
			}

		} catch (SQLException e) {
			// A database error here is only logged. NAME keeps its old value and execute goes on
			// to validateStreamNode with status 0.
			LOG.debug(e.toString());
		} finally {
			ConnectionFactory.cleanUp(null, stmt, rset);
		}
		LOG.debug("Leaving updateName...");
	}

	/**
	 * Method to generate a new ObjectCode
	 * 
	 * @param object
	 *            Object element
	 * @throws SQLException
	 */
	private void generateCode(Element object) throws SQLException {
		LOG.debug("Entering generateCode...");

		Element codeElem = (Element) object.selectSingleNode("property[@name=\"CODE\"]");
		String code = codeElem.attributeValue("datavalue");

		// A code is generated only when CODE is null or empty, so an existing code is never
		// replaced. The next GEN_STREAM_ITEM_SEQ value is padded to at least six digits: 42 gives
		// "SI000042", and 1234567 gives "SI1234567".
		if (code == null || "".equals(code)) {
			code = "SI" + new DecimalFormat("000000").format(CDObjectBusinessAction.getNewSeqNo("GEN_STREAM_ITEM_SEQ",
					this.conn));
			LOG.debug("New code is: " + code);
			codeElem.addAttribute("datavalue", code);
			codeElem.addAttribute("status", "modify");
		}
		LOG.debug("Leaving generateCode...");
	}

	/**
	 * Method to determine if the bean should quit its execution
	 * 
	 * @param object
	 *            Object element
	 * @return boolean true id the method should quit, false if not.
	 * @throws SQLException
	 */
	private boolean quit(Element object) throws SQLException {
		LOG.debug("Entering checkStatus...");
		Element startDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]");
		Element endDate = (Element) object.selectSingleNode("property[@name=\"OBJECT_END_DATE\"]");

		// Both dates are compared as raw strings, so execute skips all further work only when the
		// two datavalue texts match exactly.
		String sDate = startDate.attributeValue("datavalue");
		String eDate = endDate.attributeValue("datavalue");
		LOG.debug("Start date: " + sDate + " End date: " + eDate);

		// Quit when the object start and end dates are equal
		if (sDate.equals(eDate)) {
			return true;
		}
		return false;
	}

	/**
	 * Method to validate that the NODE and STREAM of the object form a valid
	 * combination
	 * 
	 * @param object
	 *            Object element
	 * @throws SQLException
	 * @throws GenericException
	 *             if the stream is not valid or the combination is not found
	 */
	private void validateStreamNode(Element object) throws GenericException, SQLException {

		Element nodeElem = (org.dom4j.Element) object.selectSingleNode("property[@name=\"NODE\"]");
		Element streamElem = (org.dom4j.Element) object.selectSingleNode("property[@name=\"STREAM\"]");

		// Objects without a NODE or STREAM property skip the check and count as valid.
		if (nodeElem == null || streamElem == null) {
			LOG.debug("Missing NODE, STREAM or both. Returning...");
			return;
		}

		String nodeStatus = nodeElem.attributeValue("status");
		String streamStatus = streamElem.attributeValue("status");

		// The check runs when either property has changed, and is skipped only when both are
		// "unchanged".
		if ("unchanged".equals(nodeStatus) && "unchanged".equals(streamStatus)) {
			LOG.debug("Neither NODE nor STREAM is changed. Returning...");
			return;
		}
		String attr_start_date = ((org.dom4j.Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
		if (attr_start_date == null || "".equals(attr_start_date)) {
			attr_start_date = ((org.dom4j.Element) object.selectSingleNode("property[@name=\"OBJECT_START_DATE\"]")).attributeValue("datavalue");
		}

		String nodeCode = ((org.dom4j.Element) object.selectSingleNode("property[@name=\"NODE\"]")).attributeValue("datavalue");
		String streamCode = ((org.dom4j.Element) object.selectSingleNode("property[@name=\"STREAM\"]")).attributeValue("datavalue");

		// Empty codes also end the check without an error, so a cleared NODE or STREAM passes.
		if ("".equals(nodeCode) || "".equals(streamCode)) {
			LOG.debug("Something is wrong. Couldn't find NODE or STREAM. Returning...");
			return;
		}

		String node_object_id;
		String stream_object_id;
		// One callable statement resolves both codes to object ids. Parameter 4 keeps the same
		// date for both calls, and only the class name and code are reset before the second
		// execute.
		CallableStatement cs = this.conn.prepareCall("{?= call EcDp_Objects.getObjIdFromCode(?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))}");
		try {
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "NODE");
			cs.setString(3, nodeCode);
			cs.setString(4, attr_start_date);
			cs.execute();
			node_object_id = cs.getString(1);
			cs.setString(2, "STREAM");
			cs.setString(3, streamCode);
			cs.execute();
			stream_object_id = cs.getString(1);
		} finally {
			cs.close();
		}

		// Only the stream id is checked here. An unresolved node id leaves nothing to match in the
		// loop below, so the check ends with the combination error instead.
		if (stream_object_id == null || stream_object_id.equals("")) {
			throw new GenericException(streamCode + " is not a valid Stream.");
		}

		// Check if there is a combination of stream/node
		String sql = new StringBuilder().append(
				"SELECT from_object_id FROM objects_relation WHERE start_date <= to_date(?")
				.append(",'YYYY-MM-DD\"T\"HH24:MI:SS') ").append(
						"AND nvl(end_date,to_date(?").append(",'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?")
				.append(",'YYYY-MM-DD\"T\"HH24:MI:SS') ").append("AND to_object_id = ?")
				.append(" ").append("AND role_name IN ('FROM_NODE','TO_NODE')").toString();
		LOG.debug("Validate sql: " + sql);

		// Parameters 1 to 3 all take the lookup date (DAYTIME, or OBJECT_START_DATE when DAYTIME
		// is empty). The relation must have started by then and not yet ended, and a null end
		// date counts as still open.
		PreparedStatement ps = this.conn.prepareStatement(sql);
		ResultSet rs = null;
		boolean found = false;
		try {
			ps.setString(1, attr_start_date);
			ps.setString(2, attr_start_date);
			ps.setString(3, attr_start_date);
			ps.setString(4, stream_object_id);
			rs = ps.executeQuery();

			// The query lists every node related to the stream as FROM_NODE or TO_NODE on the
			// lookup date, and the pair is valid only when one of those from_object_id values
			// equals the resolved node id.
			while (rs.next()) {
				if (rs.getString(1).equals(node_object_id)) {
					LOG.debug("Found a valid NODE/STREAM combination.");
					found = true;
					break;
				}
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}

		// Reaching this point with found still false means the stream has no matching node
		// relation on the lookup date, and the exception carries both codes.
		if (!found) {
			throw new GenericException("Not valid combination of Stream (" + streamCode + ") and Measurement Node ("
					+ nodeCode + ").");
		}
		return;
	}

	@Override
	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		// Only stores the event. Unlike the split key validator, it does not read or log the
		// document here.
		this.ue = ue;
	}

}
