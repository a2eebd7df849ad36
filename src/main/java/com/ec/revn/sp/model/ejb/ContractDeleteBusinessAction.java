/*
 * Deletes a contract through a stored procedure when the request's contract object is modified
 * with equal start and end dates. execute takes the first object under /data. If that object is
 * not in modify status, or its dates differ, it returns the status-0 response unchanged. Otherwise
 * it maps the id element to the contract's OBJECT_ID and calls DelContract with that id and the
 * session user. SQL, DAO and XML errors give status 2.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.frmw.model.ejb.util.ExceptionHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ContractDeleteBusinessAction implements BusinessAction {
  /**
   * log4j logging.
   */
  private static final Logger LOG = Logger
      .getLogger(ContractDeleteBusinessAction.class);

  protected UserEvent ue = null;

  /**
   * Kept as a field and replaced at the start of each execute; the early returns hand back this
   * response with the status 0 set first.
   */
  private UserEventResponse response = null;

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    response = new UserEventResponse();
    CallableStatement csStr = null;

    try {
      response.setStatusCode(0);
      Document document = ue.getDocument();
      LOG.debug(XMLFormatHelper.toXml(document));
      // Object's XPath.
      String xpath = "/data" + "/object";
      Element object = (Element) document.selectSingleNode(xpath);
      // Only the first object under /data is examined; any status other than modify returns
      // success without deleting.
      if (object.attributeValue("status").equals("modify")) {
        if (!deleting(object))
          return response;  
      } else {
        return response;
      }

      Element id = (Element) object.selectSingleNode("id");
      // Derives the contract's OBJECT_ID key from the raw id text; a DAOException from this lookup
      // is reported as status 2.
      String objectId = DAOHelper.getKeyPropertyValueFromId("CONTRACT",
          "OBJECT_ID", id.getText());
      if (LOG.isDebugEnabled()) {
        LOG.debug("objectId: " + objectId);
      }

      csStr = conn.prepareCall("{call EcDp_Contract_Setup.DelContract(?,?)}");
      csStr.setString(1, objectId);
      csStr.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
      csStr.execute();
      // Closed right after execution; the finally closes it again, which has no effect on a JDBC
      // statement that is already closed.
      csStr.close();

      response.setStatusCode(0);
    } catch (SQLException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      if (LOG.isDebugEnabled()) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      response.setStatusCode(2);
      // For an XML serialisation failure, the response text is the stack trace string rather than
      // the exception message.
      response.setText(ExceptionHelper.getExceptionStackTraceString(e
          .getStackTrace()));
      if (LOG.isDebugEnabled()) {
        e.printStackTrace();
      }
    } catch (DAOException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      if (LOG.isDebugEnabled()) {
        e.printStackTrace();
      }
    } finally {
      if (csStr != null) {
        try {
          csStr.close();
        } catch (SQLException e) {
          LOG.warn("Failed to close statement");
        }
      }
    }

    return response;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
   */
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    ue = userEvent;
    if (LOG.isDebugEnabled()) {
      try {
        LOG.debug("xml  = " + '\n' + XMLFormatHelper.toXml(ue.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document.");
      }
    }
  }

  /**
   * Returns true only when the OBJECT_START_DATE and OBJECT_END_DATE datavalue attributes are
   * identical strings. The comparison is textual, so the same date written in two formats does not
   * match. Both property elements must exist.
   */
  private boolean deleting(Element object) throws SQLException {
		Element startDate = (Element) object.selectSingleNode(
				"property[@name=\"OBJECT_START_DATE\"]");
	    Element endDate = (Element) object.selectSingleNode(
	    		"property[@name=\"OBJECT_END_DATE\"]");
	
	    String sDate = startDate.attributeValue("datavalue");
	    String eDate = endDate.attributeValue("datavalue");
	    
	    // The contract is deleted when start and end date are the same
	    if (sDate.equals(eDate)) {
	    	return true;
	    } else
			return false;
	  }
}
