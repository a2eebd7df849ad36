package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This BusinessAction is used to call specific PL/SQL procedures or functions
 * by a specific Data Action. The PL/SQL to run should be put in the eviroment
 * variable 'sql', and if the procedure is a function, the eviroment variababe
 * type should be set to 'function'. Otherwise the type can be
 * empty.
 */

public class CreateTransTemplateBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger
			.getLogger(CreateTransTemplateBusinessAction.class);
	protected UserEvent ue = null;

	public static String getDefaultSortOrder(String cont_doc_id) {
			Connection conn = null;
			int sortOrder = 0;
			PreparedStatement ps = null;
			ResultSet rs = null;
			if (LOG.isDebugEnabled()) {
				LOG.debug("executing ....cont_doc_id:" + cont_doc_id);
			}
		try {
			conn = ConnectionFactory.getConnection();

			String sqlCountTrans = "SELECT count(*) FROM OV_TRANSACTION_TEMPLATE "
					+ "WHERE CONTRACT_DOC_ID = ? ";
			ps = conn.prepareStatement(sqlCountTrans);			
			ps.setString(1, cont_doc_id);
			rs = ps.executeQuery();
			
			while (rs.next()) {
				sortOrder = (rs.getInt(1) * 100) + 100;				
			}
						
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to count transaction templates", e);
		} catch (NamingException e) {
			throw new IllegalStateException("Unable to count transaction templates", e);
		} finally {
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		
		return Integer.toString(sortOrder);
	}
		
	/**
	 * Executes a SQL stored in the enviroment parameter 'sql'. If the sql is a
	 * function the type enviroment parameter should be set to 'function'.
	 * Returns UserEventResponse with the returnValue env parameter set as a
	 * response attribute named "returnValue".
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {

		String sql = ue.getParameter("sql");
		String procType = ue.getParameter("type");
		String contractObjectId;
		String daytime;
		if (sql == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("NO SQL TO EXECUTE");
			}
			return null;
		}
		int i = sql.indexOf("('");		
		contractObjectId = sql.substring(i + 2, i + 2 + 32);
		i = sql.indexOf("to_date('");
		daytime = sql.substring(i + 9, i + 28);

		if (procType == null) {
			procType = "procedure";
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("executing with this sql:\n\t" + sql);
		}

		UserEventResponse response = new UserEventResponse();
		PreparedStatement ps = null;
		ResultSet rs = null;
		CallableStatement cstmt = null;
		CallableStatement cstmt2 = null;

		try {
			if (procType.equals("function")) {
				cstmt = conn.prepareCall("{?=" + sql + "}");
				cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			} else {
				cstmt = conn.prepareCall("{" + sql + "}");
			}			
			cstmt.execute();			
			String object_id = cstmt.getString(1);			
			String transTempObjectId = cstmt.getString(1);
			
			/*Used to get correct sort order in trans list */
			String sqlCountTrans = "SELECT count(*) FROM objects o, objects_relation orel "
					+ "WHERE o.class_name = 'TRANSACTION_TEMPLATE' "
					+ "AND orel.from_object_id = ? " 
					+ "and orel.to_object_id = o.object_id";

			ps = conn.prepareStatement(sqlCountTrans);
			ps.setString(1, contractObjectId);			
			rs = ps.executeQuery();
			int sortOrder = 0;
			while (rs.next()) {
				sortOrder = (rs.getInt(1) * 100) + 100;				
			}
			/*Set sort order in trans template */
			cstmt2 = conn.prepareCall("{call EcDp_Objects.SetObjAttrValue(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)}");						
			cstmt2.setString(1, transTempObjectId);
			cstmt2.setString(2, daytime);
			cstmt2.setString(3, "SORT_ORDER");
			cstmt2.setInt(4, sortOrder);
			cstmt2.execute();			
			/*Set value adjustment in trans template */
			cstmt2.setString(1, transTempObjectId);
			cstmt2.setString(2, daytime);
			cstmt2.setString(3, "VALUE_ADJUSTMENT");
			cstmt2.setDouble(4, 1);
			cstmt2.execute();
			
			
			// Return value
			response.setAttribute("returnValue", object_id);
			response.setStatusCode(0);
			if (LOG.isDebugEnabled()) {
				LOG.debug("OK response from the execution of sql:\n\t" + sql);
			}
		} catch (SQLException e) {
			LOG.warn("Statement failed ");
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText("ERR-00001: " + msg);
			return response;
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
			ConnectionFactory.cleanUp(null, cstmt, null);
			ConnectionFactory.cleanUp(null, cstmt2, null);
		}

		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;
	}

}
