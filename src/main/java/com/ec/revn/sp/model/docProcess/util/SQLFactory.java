/*
 * Holds the JDBC call texts for the document-generation stored procedures. For each call text
 * there is an enum that maps every bound argument to its 1-based parameter position and
 * java.sql.Types code, so callers bind by name rather than by number. Two static helpers query the
 * caller's connection: getNavClassId reads business unit, contract area and contract ids for an
 * object from an Oracle ref cursor into an array indexed by navClass, and getSystemLogLevel reads
 * one system attribute. getNavId does no database work and only builds text. No method keeps
 * state, and the connection is left to the caller to close.
 */
package com.ec.revn.sp.model.docProcess.util;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLFactory {
  
  /**
   * In each call text the leading "? =" is the function result, which is why RUN_STATUS is
   * position 1 in every statement enum. NAV_ID is literal SQL text rather than a ? placeholder, so
   * it takes no position.
   */
  public static String PeriodDocCreateStmt = "{? = call EcDp_Document_Gen.GenPeriodDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NAV_ID)}";
  /**
   * Here NAV_ID sits between the fifth and sixth argument placeholders. With the result at 1, the
   * numbering runs up to LOG_ITEM_NO at 6, skips NAV_ID, and resumes with DOCUMENT_KEY at 7 and
   * LOG_TYPE at 8.
   */
  public static String PPAPriceDocCreateStmt = "{? = call EcDp_PPA_Price.GenPriceAdjustmentDoc(?,?,?,?,?,NAV_ID,?,?)}";
  public static String CargoDocCreateStmt = "{? = call EcDp_Document_Gen.GenCargoDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NAV_ID)}";
  public static String ERPDocCreateStmt = "{? = call EcDp_Document_Gen.GenERPDocument(?,?,?,?,?,?,?,?,?,?,NAV_ID)}";
  /**
   * The staging call has no NAV_ID, and its four argument placeholders plus the result give the
   * five positions of EnumStagingDocCreateStmt.
   */
  public static String StagingDocCreateStmt = "{? = call EcBp_Staging_Document.GenerateDocument(?,?,?,?)}";

  
  /**
   * Pairs with PeriodDocCreateStmt. pos() is the index to hand to the statement's set or
   * registerOutParameter calls, and type() is the matching java.sql.Types value; for example,
   * DAYTIME binds at 3 as DATE.
   */
  public static enum EnumPeriodDocCreateStmt {
    RUN_STATUS(1, java.sql.Types.VARCHAR),
    CONTRACT_ID(2, java.sql.Types.VARCHAR), 
    DAYTIME(3, java.sql.Types.DATE), 
    PERIOD_FROM(4, java.sql.Types.DATE), 
    PERIOD_TO(5, java.sql.Types.DATE), 
    ACTION(6, java.sql.Types.VARCHAR), 
    CONTRACT_DOC_ID(7, java.sql.Types.VARCHAR), 
    DOCUMENT_DATE(8, java.sql.Types.DATE), 
    DOCUMENT_STATUS(9, java.sql.Types.VARCHAR), 
    PREC_DOC_KEY(10, java.sql.Types.VARCHAR), 
    DELIVERY_POINT_ID(11, java.sql.Types.VARCHAR), 
    CUSTOMER_ID(12, java.sql.Types.VARCHAR), 
    SOURCE_NODE_ID(13, java.sql.Types.VARCHAR), 
    USER(14, java.sql.Types.VARCHAR), 
    OWNER(15, java.sql.Types.VARCHAR),  
    LOG_ITEM_NO(16, java.sql.Types.NUMERIC), 
    NEW_DOC_KEY(17, java.sql.Types.VARCHAR);
		
		private int position;	
		private int type;
		 
		EnumPeriodDocCreateStmt(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  /**
   * Pairs with PPAPriceDocCreateStmt, the only call text here whose NAV_ID is followed by further
   * placeholders (positions 7 and 8).
   */
  public static enum EnumPPAPriceDocCreateStmt {
    RUN_STATUS(1, java.sql.Types.VARCHAR),
    CONTRACT_ID(2, java.sql.Types.VARCHAR), 
    PERIOD_FROM(3, java.sql.Types.DATE), 
    PERIOD_TO(4, java.sql.Types.DATE), 
    USER(5, java.sql.Types.VARCHAR), 
    LOG_ITEM_NO(6, java.sql.Types.NUMERIC), 
    DOCUMENT_KEY(7, java.sql.Types.VARCHAR), 
    LOG_TYPE(8, java.sql.Types.VARCHAR);

		private int position;	
		private int type;
		 
		EnumPPAPriceDocCreateStmt(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  /**
   * Pairs with CargoDocCreateStmt; positions run from 1 to 19 with the result at 1, and the
   * trailing NAV_ID takes none.
   */
  public static enum EnumCargoDocCreateStmt {
    RUN_STATUS(1, java.sql.Types.VARCHAR),
    CONTRACT_ID(2, java.sql.Types.VARCHAR), 
    CARGO_NAME(3, java.sql.Types.VARCHAR), 
    PARCEL_NO(4, java.sql.Types.VARCHAR), 
    DAYTIME(5, java.sql.Types.DATE), 
    ACTION(6, java.sql.Types.VARCHAR), 
    CONTRACT_DOC_ID(7, java.sql.Types.VARCHAR), 
    VALIDATION_LEVEL(8, java.sql.Types.VARCHAR),
    DOCUMENT_DATE(9, java.sql.Types.DATE), 
    DOCUMENT_STATUS(10, java.sql.Types.VARCHAR), 
    GEN_DOC_KEY(11, java.sql.Types.VARCHAR), 
    PREC_DOC_KEY(12, java.sql.Types.VARCHAR), 
    LOADING_PORT_ID(13, java.sql.Types.VARCHAR), 
    CUSTOMER_ID(14, java.sql.Types.VARCHAR), 
    SOURCE_NODE_ID(15, java.sql.Types.VARCHAR), 
    USER(16, java.sql.Types.VARCHAR), 
    OWNER(17, java.sql.Types.VARCHAR),  
    LOG_ITEM_NO(18, java.sql.Types.NUMERIC), 
    NEW_DOC_KEY(19, java.sql.Types.VARCHAR);
		
		private int position;	
		private int type;
		 
		EnumCargoDocCreateStmt(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  /**
   * Pairs with ERPDocCreateStmt; positions run from 1 to 11, with NAV_ID last and unnumbered.
   */
  public static enum EnumERPDocCreateStmt {
    RUN_STATUS(1, java.sql.Types.VARCHAR),
    CONTRACT_ID(2, java.sql.Types.VARCHAR), 
    CONTRACT_DOC_ID(3, java.sql.Types.VARCHAR), 
    EXT_DOC_KEY(4, java.sql.Types.VARCHAR),
    PRECEDING_DOCUMENT_KEY(5, java.sql.Types.VARCHAR),
    DAYTIME(6, java.sql.Types.DATE), 
    STATUS_CODE(7, java.sql.Types.VARCHAR),
    DOCUMENT_NUMBER(8, java.sql.Types.VARCHAR),
    USER(9, java.sql.Types.VARCHAR), 
    LOG_ITEM_NO(10, java.sql.Types.NUMERIC), 
    NEW_DOC_KEY(11, java.sql.Types.VARCHAR);
		
		private int position;	
		private int type;
		 
		EnumERPDocCreateStmt(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  public static enum EnumStagingDocCreateStmt {
    RUN_STATUS(1, java.sql.Types.VARCHAR),
    CONTRACT_ID(2, java.sql.Types.VARCHAR), 
    CONTRACT_DOC_ID(3, java.sql.Types.VARCHAR), 
    DAYTIME(4, java.sql.Types.DATE), 
    LOG_ITEM_NO(5, java.sql.Types.NUMERIC);
		
		private int position;	
		private int type;
		 
		EnumStagingDocCreateStmt(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  /**
   * Numbering starts at 2, so a statement bound with these entries gets position 1 from elsewhere;
   * no call text in this class pairs with it.
   */
  public static enum EnumDocCreateQuery {
    CONTRACT(2, java.sql.Types.VARCHAR),
    CONTRACT_AREA(3, java.sql.Types.VARCHAR),
    BUSINESS_UNIT(4, java.sql.Types.VARCHAR),
    DOCUMENT_LIST_CODE(5, java.sql.Types.VARCHAR);
		
		private int position;	
		private int type;
		 
		EnumDocCreateQuery(int position, int type) {
			this.position = position;
			this.type = type;
    }
    public int pos(){
    	return position;
    }
		
		public int type () {
			return type;
		}
  }
  
  /**
   * The constant names double as the cursor column labels read in getNavClassId, because an enum's
   * toString returns its name. Renaming a constant therefore changes the column it reads.
   */
  public enum NavParamColumn {
    CONTRACT_ID,
    CONTRACT_AREA_ID,
    BUSINESS_UNIT_ID
  }
  
	/**
	 * Returns null for a null or empty objectId. Otherwise it calls q_NavParam and fills a
	 * three-slot array from the first cursor row only: index 0 holds the business unit, 1 the
	 * contract area and 2 the contract, as set by navClass. If there is no row, the array comes
	 * back holding three nulls.
	 */
	public static String[] getNavClassId(Connection conn, String objectId) throws SQLException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String[] result = new String[navClass.values().length];
		try{
			if(!"".equals(objectId) && objectId != null) { 
				
				String sql = "begin ecdp_document_gen.q_NavParam(?,?); end;";  
				cstmt = conn.prepareCall(sql);      
				cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
				cstmt.setString(2, objectId);
				rs = cstmt.executeQuery();
				// The rows arrive through OUT parameter 1 as a ref cursor, so they are read from
				// getObject(1) after execution.
				rs = (ResultSet) cstmt.getObject(1);
				if(rs.next()){    
					result[navClass.BUSINESS_UNIT.pos()] = rs.getString(NavParamColumn.BUSINESS_UNIT_ID.toString());
					result[navClass.CONTRACT_AREA.pos()] = rs.getString(NavParamColumn.CONTRACT_AREA_ID.toString());
					result[navClass.CONTRACT.pos()] = rs.getString(NavParamColumn.CONTRACT_ID.toString());
				}
				
			}else{
				result = null;
			}
		} catch (SQLException e) {
			// The new exception keeps only the driver's message and SQL state.
			throw new SQLException(e.getMessage(), e.getSQLState());
		} finally {
			ConnectionFactory.cleanUp(cstmt, rs);
    }
    return result;
  }
  
  /**
   * Reads the DOC_GEN_LOG_LEVEL attribute text for sysdate. The loop keeps the last row, and null
   * comes back when there is no row or the value itself is null.
   */
  public static String getSystemLogLevel(Connection connection) throws SQLException {    
		String level = null;
		String sql = "select ec_ctrl_system_attribute.attribute_text(sysdate, 'DOC_GEN_LOG_LEVEL', '<=') from dual";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				level = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new SQLException(e.getMessage(), e.getSQLState());
		} finally {
			ConnectionFactory.cleanUp(ps, rs);
    }
    return level;
  }
  
  // Builds an SQL expression; embedded quotes in the ids are doubled so they stay inside the literals
  public static String getNavId(String docProcessTypeCode, String businessUnitId, String contractAreaId, String contractId){
    // Each argument becomes a lookup call on its id, or the empty string when it is null or empty.
    // Example: type code PT and contract C1, with no business unit or area, give
    // ec_prosty_codes.code_text('PT', 'DOC_PROCESS') || '/' ||
    // ec_contract_version.name('C1',ecdp_date_time.getcurrentsysdate,'<=').
    docProcessTypeCode = (!"".equals(docProcessTypeCode) && docProcessTypeCode != null)?"ec_prosty_codes.code_text('" + docProcessTypeCode.replace("'", "''") + "', 'DOC_PROCESS')":"";
    businessUnitId = (!"".equals(businessUnitId) && businessUnitId != null)?"ec_business_unit_version.name('" + businessUnitId.replace("'", "''") + "',ecdp_date_time.getcurrentsysdate,'<=')":"";
    contractAreaId = (!"".equals(contractAreaId) && contractAreaId != null)?"ec_contract_area_version.name('" + contractAreaId.replace("'", "''") + "',ecdp_date_time.getcurrentsysdate,'<=')":"";
    contractId = (!"".equals(contractId) && contractId != null)?"ec_contract_version.name('" + contractId.replace("'", "''") + "',ecdp_date_time.getcurrentsysdate,'<=')":"";
    // Pieces are joined with Oracle's || operator around a '/' literal, so the database evaluates
    // the whole expression to the lookup results separated by slashes.
    String br = " || '/' || ";
    return docProcessTypeCode + 
            (("".equals(businessUnitId))?"": br + businessUnitId) +
            (("".equals(contractAreaId))?"": br + contractAreaId) +
            (("".equals(contractId))?"": br + contractId);
	}
  
  /**
   * The slot indexes point into the array built by getNavClassId, which is sized by
   * values().length, so adding a constant grows that array.
   */
  public static enum navClass {
    BUSINESS_UNIT(0),
    CONTRACT_AREA(1),
    CONTRACT(2);
		
		private int position;
		 
		navClass(int position) {
			this.position = position;
    }
    public int pos(){
    	return position;
    }
  }
}
