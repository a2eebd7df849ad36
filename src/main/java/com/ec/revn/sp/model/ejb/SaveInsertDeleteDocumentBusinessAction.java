/*
 * Applies document inserts and deletes sent in a client save event. All objects marked create are
 * handled first: GenDocumentSet_app makes each document and returns its key. Optional comment and
 * status-code updates go to cont_document, AnalyseDocumentsBusinessAction analyses the new key,
 * and the XML node is reset to unchanged. Objects marked remove are then passed to
 * EcDp_Document.DelDocument and reset the same way. The first exception stops all work and returns
 * status 2, and both statements are released on every path.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveInsertDeleteDocumentBusinessAction  implements BusinessAction
{
    /**
     * Built from getClass, so a subclass logs under its own class name.
     */
    protected final Logger log = Logger.getLogger(getClass());
    protected UserEvent ue = null;

    public SaveInsertDeleteDocumentBusinessAction()
    {
    }

    public Object execute(Connection conn)
            throws BusinessActionExecuteException
    {
        UserEventResponse response = new UserEventResponse();
        Document document = ue.getDocument();
        CallableStatement cstm = null;
        PreparedStatement pstm = null;
        // One instance is reused for every new document; only updateDocumentRecActionCode is
        // called on it, never init.
        AnalyseDocumentsBusinessAction analyseDoc = new AnalyseDocumentsBusinessAction();

        //Collect create and remove status nodes from document from EC Environment
        List newList  = document.selectNodes("/data/object[@status = 'create']");
        // Both lists are gathered before any row is saved, so the later status rewrites do not
        // change which objects are processed.
        List delList  = document.selectNodes("/data/object[@status = 'remove']");

        try
        {
            //Insert new documents into the database
            Iterator iter = newList.iterator();
            while(iter.hasNext())
            {
                Element object = (Element) iter.next();

                //Collect data to be saved
                String sql = "{? = call EcDp_Document.GenDocumentSet_app(?,?,?,?,?,?,?)}";
                // OBJECT_ID, CONTRACT_DOC_ID, DAYTIME and DOCUMENT_DATE are required: a missing
                // property gives a NullPointerException, which the catch turns into status 2.
                String contractId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
                String contractDocId = ((Element)object.selectSingleNode("property[@name=\"CONTRACT_DOC_ID\"]")).attributeValue("datavalue");
                String dayTime = ((Element)object.selectSingleNode("property[@name=\"DAYTIME\"]")).attributeValue("datavalue");
                String docDate = ((Element)object.selectSingleNode("property[@name=\"DOCUMENT_DATE\"]")).attributeValue("datavalue");
                // These three are optional and stay null when their property is absent.
                String insComments = null;
                String precDocKey = null;
                String DocStatusCode  = null;
                Element elmPrec  = (Element)object.selectSingleNode("property[@name=\"PREC_DOC_KEY\"]");
                if (elmPrec != null)
                	precDocKey = elmPrec.attributeValue("datavalue");
                
                //Get Comments For the Gen Document
                Element elmComment  = (Element)object.selectSingleNode("property[@name=\"COMMENTS\"]");
                if (elmComment != null)
                	insComments = elmComment.attributeValue("datavalue");
                Element elmDocStatusCode  = (Element)object.selectSingleNode("property[@name=\"DOC_STATUS_CODE\"]");
                if (elmDocStatusCode != null)
                	DocStatusCode = elmDocStatusCode.attributeValue("datavalue");
                
                // Releases the statement left from the previous object before a new one replaces
                // it.
                ConnectionFactory.cleanUp(cstm, null);
                cstm  = conn.prepareCall(sql);
                // Slot 1 is the function result, the new document key; slots 2 to 8 are the seven
                // arguments.
                cstm.registerOutParameter(1,Types.VARCHAR);
                cstm.setString(2, contractId);
                cstm.setString(3, contractDocId);
                // An absent preceding-document key is sent as an explicit SQL NULL.
                if (precDocKey ==null)
                	cstm.setNull(4,Types.VARCHAR);	
                else
                	cstm.setString(4, precDocKey);
                // DateHelper.toDate turns the client text into a java.sql.Date for setDate.
                Date pDate = DateHelper.toDate(dayTime);
                cstm.setDate(5, pDate);
                Date dDate = DateHelper.toDate(docDate);
                cstm.setDate(6, dDate);
                // The seventh argument is always sent as a NULL integer.
                cstm.setNull(7, Types.INTEGER);
                cstm.setString(8, ECSessionContext.getUserId(ue.getUserPrincipal()));
                cstm.execute();
                String newDocKey = cstm.getString(1);
                
                //Comments update
                if (insComments != null && !"".equals(insComments))
                {
                	sql = "UPDATE cont_document SET comments = ? WHERE document_key = ?";
                	ConnectionFactory.cleanUp(pstm, null);
                	// prepareCall is used for a plain UPDATE; the CallableStatement it returns is
                	// also a PreparedStatement.
                	pstm = conn.prepareCall(sql);
                	pstm.setString(1,insComments);
                	pstm.setString(2, newDocKey);
                	pstm.execute();
                }

                //DocStatusCode update
                if (DocStatusCode != null && !"".equals(DocStatusCode))
                {
                    sql = "UPDATE cont_document SET STATUS_CODE = ? WHERE document_key = ?";
                    ConnectionFactory.cleanUp(pstm, null);
                    pstm = conn.prepareCall(sql);
                    pstm.setString(1,DocStatusCode);
                    pstm.setString(2, newDocKey);
                    pstm.execute();
                }
                
                // Remember to set document and all properties to unchanged. else the document will be inserted on another save.
                object.addAttribute("status","unchanged");
                // Only properties marked create are reset; properties with other statuses keep
                // them.
                List createProp = object.selectNodes("property[@status = 'create']");
                Iterator iter2 = createProp.iterator();
                while(iter2.hasNext())
                {
                    Element property = (Element) iter2.next();
                    property.addAttribute("status","unchanged");
                }
                log.debug("New document created: " + newDocKey);
                //Analyse the newly created document
                analyseDoc.updateDocumentRecActionCode(newDocKey, conn);
                log.debug("Document: " + newDocKey + " is analysed");
            }

            //Delete documents from the database
            iter = delList.iterator();
            while(iter.hasNext())
            {
                Element object = (Element) iter.next();

                //Collect data to be deleted
                String sql = "call EcDp_Document.DelDocument(?,?)";
                String contractId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
                // DOCUMENT_KEY is required here in the same way as OBJECT_ID; a missing one ends
                // the action with status 2.
                String docKey = ((Element)object.selectSingleNode("property[@name=\"DOCUMENT_KEY\"]")).attributeValue("datavalue");

                ConnectionFactory.cleanUp(cstm, null);
                cstm = conn.prepareCall(sql);
                cstm.setString(1, contractId);
                cstm.setString(2, docKey);
                cstm.execute();

                // Remember to set document and all properties to unchanged. else the document will be deleted on another save.
                object.addAttribute("status","unchanged");
                // Only properties marked remove are reset, mirroring the create branch.
                List delProp = object.selectNodes("property[@status = 'remove']");
                Iterator iter2 = delProp.iterator();
                while(iter2.hasNext())
                {
                    Element property = (Element) iter2.next();
                    property.addAttribute("status","unchanged");
                }

                log.debug("Document deleted: " + docKey);
            }

            // Reached only when every create and every remove succeeded.
            response.setStatusCode(0);
            return response;
        }
        catch(Exception e)
        {
            // Work stops at the first failure; rows already created or deleted before it have been
            // sent on this connection.
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
            return response;
        }
        finally
        {
            // Both statements are released whether the method returned normally or from the catch.
            ConnectionFactory.cleanUp(cstm, null);
            ConnectionFactory.cleanUp(pstm, null);
        }
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
        ue = userEvent;
        // The XML is only serialised when debug is on; a serialisation failure makes init fail.
        if (log.isDebugEnabled())
        {
            try
            {
                log.debug("Received xml for SaveInsertDeleteDocumentBusinessAction: \n" + XMLFormatHelper.toXml(ue.getDocument()));
            }
            catch (IOException e)
            {
                throw new UnableToMakeBusinessAction("Error parsing document.");
            }
        }
    }
}
