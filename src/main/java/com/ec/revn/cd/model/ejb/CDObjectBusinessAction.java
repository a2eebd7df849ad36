package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Business action for CD objects. 
 */
public class CDObjectBusinessAction implements BusinessAction
{	
  /** Name of code package */
  static final String CD_EJB = "com.ec.revn.cd.model.ejb.";
  private static final Logger LOG = Logger.getLogger(CDObjectBusinessAction.class);

  // Member vars
  protected UserEvent ue = null;
  private UserEventResponse response = null;
  private Connection conn = null;
  private Document document = null;
  private String user = null;
  private HashSet excludeSet = null;
  
	
  /**
   * Stores the connection and the user and returns a successful response.
   * @param   connection
   *                  A connection to the database
   * @return          the UserEventResponse with status code 0
   */
   @Override
   public Object execute(Connection connection) throws BusinessActionExecuteException
   {	
     // Populate the invokers
     conn = connection;
     HashMap map = new HashMap();
     map.put("STREAM_ITEM", CD_EJB + "StreamItemBusinessAction");

     // The user is read from the session principal and kept with the connection for later use.
     user = ECSessionContext.getUserId(ue.getUserPrincipal());

   	// The response is always status 0, because this method processes nothing from the document.
   	response = new UserEventResponse();
		response.setStatusCode(0);

    return response;
  }

  /**
   * Standard init method.
   * Class members are instantiated.
   * @param userEvent UserEvent Contains document and identifier objects
   */
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
  {
    ue = userEvent;
    if (LOG.isDebugEnabled())
    {
      try
      {
        LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
      }
      catch (IOException e)
      {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    }
  }
	
	
  /**
   * Finds new sequence number.
   * @param seqName  The name of the sequence.
   * @param connection  The database connection to use.
   * @return the next value of the sequence, or -1 if none was returned
   */
  static int getNewSeqNo(String seqName, Connection connection) throws SQLException
  {
    // Stays -1 when the query returns no row.
    int retVal = -1;
    // seqName is concatenated into the SQL text, so it must be a plain sequence name. Each call
    // advances the sequence, even if the value is never used.
    String sql = "select " + seqName + ".nextval from dual";
    Statement stmt = connection.createStatement();
    try
    {
      ResultSet rset = stmt.executeQuery(sql);

      if ( rset.next() ) {
        retVal = rset.getInt(1);
      }

      rset.close();
    }
    finally
    {
      stmt.close();
    }

    return retVal;
  }
	
}
