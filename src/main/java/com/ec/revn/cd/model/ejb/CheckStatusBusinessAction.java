package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.sp.model.ejb.GenericException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *  This class will check to see if the Data Module is open
 *
 */

public class CheckStatusBusinessAction{
  private Connection conn;
  private String module;
  
  private static final Logger LOG = Logger.getLogger(CheckStatusBusinessAction.class);
  protected UserEvent ue = null;  

  /**
   * Creates a status check for the given module.
   * @param conn
   * @param module
   */
  public CheckStatusBusinessAction(Connection conn, String module) {
    // The connection is used as given and is not closed by this class.
    this.conn = conn;
    this.module = module;
  }
  /**
   * Check status of module in particular / default is data module
   * @throws GenericException
   * @throws SQLException
   */
  public void execute() throws GenericException, SQLException {
    
    // Throws GenericException unless module_status has a row for the module whose status equals
    // OPEN, ignoring case. No row counts as locked.
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try{
       // Module Status Check - Start
		String sql = "SELECT status FROM module_status WHERE module_code = ?";
		ps = conn.prepareStatement(sql);
		ps.setString(1, module);
		rs = ps.executeQuery();
		
		String status = null;
		
		// If several rows match the module, the last one read decides.
		while(rs.next()){
		  status=rs.getString(1);
		}
		
		LOG.debug("Status for "+module+" is "+status+".");
		
		if(status == null || !status.equalsIgnoreCase("OPEN")){
		  throw new GenericException ("The module is currently locked. Requested operation cannot be done.");
		}

		// Module Status Check - End
    }finally{
      // Statement and result set are released even when the check throws.
      ConnectionFactory.cleanUp(ps, rs);
    }
  }
}
