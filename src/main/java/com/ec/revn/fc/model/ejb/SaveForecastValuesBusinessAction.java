/*
 * Writes modified forecast values straight into the monthly or yearly status table, issuing one
 * UPDATE for each modified object. init stores the event. execute reads each /data/object flagged
 * modify, chooses the table from SORT_ORDER, and checks each modified property name against the
 * table's columns, which getColumnNames reads from JDBC metadata. It builds the SET list from
 * those properties. The first SQLException, including those raised for an unknown sort order or
 * column, stops the loop with status 2. Updates already run for earlier objects are not rolled
 * back here.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Save modifications to forecasting data.
 */
public class SaveForecastValuesBusinessAction implements BusinessAction {

	private Logger log = Logger.getLogger(SaveForecastValuesBusinessAction.class);

	protected UserEvent ue = null;
	
	public Object execute(Connection conn) throws BusinessActionExecuteException  {
		UserEventResponse response = new UserEventResponse();
		Document document = this.ue.getDocument();
		List objList = document.selectNodes("/data/object[@status = 'modify']");					
		PreparedStatement  pstm = null;
		try{
			for (Iterator iter = objList.iterator(); iter.hasNext();){
				Element object = (Element) iter.next();
				// All of OBJECT_ID, SORT_ORDER, MEMBER_NO and DAYTIME must be present, because
				// each selected node is dereferenced with no null check.
				String objectId = ((Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
				String sortOrder = ((Element) object.selectSingleNode("property[@name=\"SORT_ORDER\"]")).attributeValue("datavalue");
				long memberNo = Long.parseLong(((Element) object.selectSingleNode("property[@name=\"MEMBER_NO\"]")).attributeValue("datavalue"));
				String dayTime = ((Element) object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
				String sql = "UPDATE ";
				String tableName = null;
				
				log.debug("Updating object "+objectId+", memberNo: "+memberNo+", dayTime: "+dayTime);

				// MTH is tested before YR, so a sort order containing both goes to
				// fcst_mth_status.
				if(sortOrder.contains("MTH")) {
					tableName = "fcst_mth_status";
					sql += "fcst_mth_status SET";
				}else if(sortOrder.contains("YR")) {
					tableName = "fcst_yr_status";
					sql += "fcst_yr_status SET";
				}
				
				if(tableName == null) {
					throw new SQLException("Unknown sort order: " + sortOrder);
				}
				// Column names are fetched again for each object and upper-cased, so the check
				// below ignores the case of the property name.
				Set tableColumns = getColumnNames(conn, tableName);
				
				List prpList = object.selectNodes("property[@status = 'modify']");
				
				for (Iterator iter2 = prpList.iterator(); iter2.hasNext();){
					Element prp = (Element) iter2.next();
					String columnName = prp.attributeValue("name");
					// The NET_REVENUE property is stored in LOCAL_NET_REVENUE; every other
					// property maps to the column of the same name.
					columnName = columnName.equals("NET_REVENUE") ? "LOCAL_NET_REVENUE": columnName;
					if(columnName == null || !tableColumns.contains(columnName.toUpperCase())) {
						throw new SQLException("Unknown column: " + columnName);
					}
					String columnValue = "null";
					
					// The text ends in SET only before the first column, so every later column
					// gets a comma, e.g. "SET NET_QTY = 5.0, PRICE = null".
					if(!sql.endsWith("SET")) {
						sql += ",";
					}
					
					// A blank datavalue writes SQL null; any other value must parse as a double,
					// so "1500" is written as 1500.0.
					if(prp.attributeValue("datavalue").trim().length() > 0){
						columnValue = prp.attributeValue("datavalue");
						sql += " "+columnName+" = "+Double.parseDouble(columnValue);
					}else{
						sql += " "+columnName+" = "+columnValue;
					}
				}
				// object_id and daytime are bound as parameters, with daytime parsed from text in
				// the form YYYY-MM-DDTHH24:MI:SS; member_no is written in from the parsed long.
				sql += " WHERE object_id = ? AND member_no = "+memberNo+" AND daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
				log.debug("Adding SQL to batch execute: \n\n"+sql+"\n\n");
				pstm = conn.prepareStatement(sql);
				pstm.setString(1, objectId);
				pstm.setString(2, dayTime);
				// Each statement is closed and set to null at once, so the finally block only
				// closes one left open by a failed prepare or execute.
				pstm.execute();
				pstm.close();
				pstm = null;
			}			
			response.setStatusCode(0);
		}catch(SQLException e){
			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
		}finally{
			ConnectionFactory.cleanUp(pstm, null);
		}

		return response;
	}
    
   	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
   		this.ue = userEvent;
   	}

	/**
	 * Looks up the table's columns with no catalog or schema filter and upper-cases both the table
	 * name and each column; an unknown table gives an empty set, so every column check then fails.
	 */
	private static Set getColumnNames(Connection conn, String tableName) throws SQLException {
		Set columns = new HashSet();
		ResultSet rs = conn.getMetaData().getColumns(null, null, tableName.toUpperCase(), null);
		try {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				if (name != null) {
					columns.add(name.toUpperCase());
				}
			}
		} finally {
			rs.close();
		}
		return columns;
	}
    
	
}
