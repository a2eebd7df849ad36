/*
 * For each modified /data/object, finds the CONT_DOCUMENT key from the object's id. When
 * SET_TO_NEXT_IND was changed to Y on a TRANSFER-level document with BOOK_DOCUMENT_IND Y, it
 * requires FIN_INTERFACE_FILE to be set. Document types starting with MASTER_ are not checked
 * themselves; instead each row whose parent_document_key is the key is checked. getValue performs
 * every single-column lookup, and the first failure ends the loop with status 2 and ERR-00001
 * text, otherwise status 0.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CheckDocTransferedBusinessAction implements
    BusinessAction {
  private static final Logger LOG = Logger
      .getLogger(CheckDocTransferedBusinessAction.class);
  
  protected UserEvent ue = null;

  @Override
  public Object execute(Connection con) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();

    try {

      Document document = ue.getDocument();

      // Only objects flagged status='modify' are examined.
      List list = document.selectNodes("/data/object[@status = 'modify']");

      Iterator iter = list.iterator();

      while (iter.hasNext()) {
        // Reset for each object, so values never carry over from the previous one.
        String document_key = "";
        String id = "";
        String set_to_next = "";
        String set_to_next_status = "";

        Element object = (Element) iter.next();

        Iterator pIt = object.elements().iterator();

        while (pIt.hasNext()) {
          Element prop = (Element) pIt.next();

          // The flag property is matched on its name attribute, and its own status shows whether
          // it changed in this request. The id is a child element named id whose text is the row
          // id.
          if ("SET_TO_NEXT_IND".equals(prop.attributeValue("name"))) {
            set_to_next = prop.attributeValue("datavalue");
            set_to_next_status = prop.attributeValue("status");
          } else if ("id".equals(prop.getName())) {
            id = prop.getText();
          }
        }

        // Turns the row id into the document key that every later query uses.
        document_key = DAOHelper.getKeyPropertyValueFromId(
            "CONT_DOCUMENT", "DOCUMENT_KEY", id);
  
        if (LOG.isDebugEnabled()) {
          LOG.debug("DOCUMENT_KEY: " + document_key);
          LOG.debug("SET_TO_NEXT_IND: " + set_to_next);
        }
        // Short-circuit order keeps queries down: the flag tests cost nothing and run first, and
        // BOOK_DOCUMENT_IND is read only for TRANSFER-level documents (matched ignoring case).
        // Example: flag modified to Y, level transfer and booking Y lead on to the transfer check.
        if ("modify".equals(set_to_next_status) && "Y".equals(set_to_next) && 
            "TRANSFER".equalsIgnoreCase(getValue(document_key, "DOCUMENT_LEVEL_CODE", con)) && 
            "Y".equalsIgnoreCase(getValue(document_key, "BOOK_DOCUMENT_IND", con))) {
          String docType = getValue(document_key, "DOCUMENT_TYPE", con);
          if (!docType.startsWith("MASTER_")) {
              //Not master doc. Check this doc.
              if (LOG.isDebugEnabled()) 
                LOG.debug("Not master doc. Check this doc.");
              
              String finInterfaceFile = getValue(document_key, "FIN_INTERFACE_FILE", con);
              // A null or empty file value means the document has not been transferred.
              if (finInterfaceFile != null && !finInterfaceFile.equals("")) {
                //Transferred ok!
              } else {
                throw new IllegalArgumentException("Cannot book document " + document_key + ". It has not yet been transferred.");
              } 
          } else {
            if (LOG.isDebugEnabled()) 
              LOG.debug("Master doc. Check detail docs.");
              
            //Master doc. Check all detail docs.
            String detailSql = "SELECT document_key FROM cont_document WHERE parent_document_key = ?";
            // The result set is closed before throwing, so the loop does not leave it open when
            // the first untransferred detail aborts the request.
            PreparedStatement psDet = con.prepareStatement(detailSql);
            try {
            psDet.setString(1,document_key);
            ResultSet rsDet = psDet.executeQuery();
            // Every child must have a file value; a master with no child rows passes.
            while (rsDet.next()) {
              String detailDocId = rsDet.getString(1);
              
              if (LOG.isDebugEnabled()) 
                LOG.debug("DetailDoc: " + detailDocId);
              
              String finInterfaceFile = getValue(detailDocId, "FIN_INTERFACE_FILE", con);
              if (finInterfaceFile == null || finInterfaceFile.equals("")) {
                rsDet.close();
                throw new IllegalArgumentException("Cannot book document " + document_key + ". Detail document " + detailDocId +" has not yet been transferred.");
              }
            }

            rsDet.close();
            } finally {
              psDet.close();
            }
          }
        } 

      }
      response.setStatusCode(0);
    } catch (SQLException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
    } catch (DAOException e) {
      LOG.warn("Failed update ");
      response.setStatusCode(2);
      response.setText("ERR-00001: " + e.getMessage());
      e.printStackTrace();
    }

    return response;
  }
  
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    ue = userEvent;

  }
  
  /**
   * The column name is spliced into the SQL text while the key is bound, and every caller here
   * passes a literal column name. Only the first row is read, on the expectation of one row per
   * key.
   */
  private String getValue(String docId, String column, Connection con) throws SQLException {
    String retValue = null;
    String sql = "SELECT " + column + " FROM cont_document WHERE document_key=?";
    
    if (LOG.isDebugEnabled()) 
      LOG.debug("About to execute: " + sql + " with parameter: " + docId);
    
    PreparedStatement ps = con.prepareStatement(sql);
    try {
      ps.setString(1,docId);
      ResultSet rs = ps.executeQuery();
      rs.next();
      retValue = rs.getString(1);
      rs.close();
    } finally {
      ps.close();
    }
    
    if (LOG.isDebugEnabled()) 
      LOG.debug(column + ": " + retValue);
        
    return retValue;
  }
}
