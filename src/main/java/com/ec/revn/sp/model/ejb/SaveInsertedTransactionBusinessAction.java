/*
 * Creates transactions from client save events. For each object marked create, it reads the
 * contract, daytime, document key and template id, asks
 * ec_transaction_tmpl_version.transaction_type for the type, and calls
 * EcDp_Transaction.InsNewTransaction when all five values are present. It then runs
 * SetAllTransSortOrder on the document. Each of the three steps has its own try, so a failure sets
 * status 2 and message text but the loop goes on; the last failure's text is what remains. Every
 * object is detached from the document afterwards.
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
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveInsertedTransactionBusinessAction implements BusinessAction
{
	private static final Logger log = Logger.getLogger (SaveInsertedTransactionBusinessAction.class.getName ());
	protected UserEvent ue = null;
	/**
	 * Shared between execute and create: execute builds it, and create writes failures into it, so
	 * create relies on execute having run first.
	 */
	UserEventResponse response;

	public Object execute (Connection conn) throws BusinessActionExecuteException
	{
		response = new UserEventResponse ();
		Document document = ue.getDocument ();
		// Starts at 0; create can only lower it to 2, never restore it.
		response.setStatusCode (0);
		List<?> list = document.selectNodes ("/data/object[@status = 'create']");
		create (conn, list);
		return response;
	}

	void create (Connection conn, List<?> list)
	{
		CallableStatement cstm = null;
		Iterator<?> interatorNew = list.iterator ();

		while (interatorNew.hasNext ())
		{
			Element object = (Element) interatorNew.next ();
			String sql = "{? = call EcDp_Transaction.InsNewTransaction(?,?,?,?,?,?)}";
			String sqlTransType = "{? = call ec_transaction_tmpl_version.transaction_type(?,?,'<=')}";
			String sqlSortTrans = "{call EcDp_Transaction.SetAllTransSortOrder(?)}";
			// Each stays null when its property is missing, which later makes the insert step skip
			// this object.
			String contractId = null;
			String daytime = null;
			String documentKey = null;
			String ttId = null;
			// Collect data to be saved
			if (object.selectSingleNode ("property[@name=\"OBJECT_ID\"]") != null)
			{
				contractId = ((Element) object.selectSingleNode ("property[@name=\"OBJECT_ID\"]")).attributeValue ("datavalue");
			}
			if (object.selectSingleNode ("property[@name=\"DAYTIME\"]") != null)
			{
				daytime = ((Element) object.selectSingleNode ("property[@name=\"DAYTIME\"]")).attributeValue ("datavalue");
			}
			if (object.selectSingleNode ("property[@name=\"DOCUMENT_KEY\"]") != null)
			{
				documentKey = ((Element) object.selectSingleNode ("property[@name=\"DOCUMENT_KEY\"]")).attributeValue ("datavalue");
			}
			if (object.selectSingleNode ("property[@name=\"TRANS_TEMPLATE_ID\"]") != null)
			{
				ttId = ((Element) object.selectSingleNode ("property[@name=\"TRANS_TEMPLATE_ID\"]")).attributeValue ("datavalue");
			}
			// Fall back to the alternative template property name
			if (ttId==null && object.selectSingleNode ("property[@name=\"TRANSACTION_TEMPLATE_ID\"]") != null)
			{
				ttId = ((Element) object.selectSingleNode ("property[@name=\"TRANSACTION_TEMPLATE_ID\"]")).attributeValue ("datavalue");
			}
			String tType = null;
			String transactionKey = null;
			try
			{
				// Runs even with missing inputs; any failure leaves tType null, so the insert
				// below is skipped for this object.
				cstm = conn.prepareCall (sqlTransType);
				cstm.registerOutParameter (1, Types.VARCHAR);
				cstm.setString (2, ttId);
				// DateHelper.toDate can throw ParseException, which is handled the same way as an
				// SQL error.
				cstm.setDate (3, DateHelper.toDate(daytime));
				cstm.execute ();
				tType = cstm.getString (1);
			}
			catch (SQLException e)
			{
				log.fatal (e.getMessage ());
				response.setStatusCode (2);
				response.setText (e.getMessage ());
			}
			catch (ParseException e){
				log.fatal (e.getMessage ());
				response.setStatusCode (2);
				response.setText (e.getMessage ());
			}finally
			{
				ConnectionFactory.cleanUp (cstm, null);
			}
			
			try
			{
				log.debug ("Contract ID: " + contractId);
				log.debug ("Daytime: " + daytime);
				log.debug ("Document Key: " + documentKey);
				log.debug ("Transaction Template: " + ttId);
				log.debug ("Transaction Type: " + tType);
				log.debug ("User: " + ECSessionContext.getUserId ());
				// All five values are needed; when any is missing, the skip is only logged at
				// debug level and the status is not changed.
				if (contractId != null && daytime != null && documentKey != null && tType != null && ttId != null)
				{
					cstm = conn.prepareCall (sql);

					// Slot 1 receives the new transaction key; slots 2 to 7 are the six arguments.
					cstm.registerOutParameter (1, Types.VARCHAR);
					cstm.setString (2, contractId);
					cstm.setDate (3, DateHelper.toDate(daytime));
					cstm.setString (4, documentKey);
					cstm.setString (5, tType);
					cstm.setString (6, ttId);
					cstm.setString (7, ECSessionContext.getUserId ());
					cstm.execute ();
					transactionKey = cstm.getString (1);
				}
				else
				{
					log.debug ("Could not create new transaction on document " + documentKey + " due to missing parameter data.");
				}
			}
			catch (SQLException e)
			{
				log.fatal (e.getMessage ());
				response.setStatusCode (2);
				response.setText (e.getMessage ());
			}
			catch (ParseException e)
            {
				log.fatal (e.getMessage ());
				response.setStatusCode (2);
				response.setText (e.getMessage ());
            }
			finally
			{
				ConnectionFactory.cleanUp (cstm, null);
			}
			
			try
			{
				log.debug ("Begin updating sort order on transactions.");
				log.debug ("Document Key: " + documentKey);
				// Runs for every object, even when the insert was skipped or failed, and then
				// receives a null key if DOCUMENT_KEY was absent.
				cstm = conn.prepareCall (sqlSortTrans);
				cstm.setString (1, documentKey);
				cstm.execute ();
				log.debug ("Transaction sort order have been updated..");
			}
			catch (SQLException e)
			{
				log.fatal (e.getMessage ());
				response.setStatusCode (2);
				response.setText (e.getMessage ());
			}
			finally
			{
				ConnectionFactory.cleanUp (cstm, null);
			}
			// The node is removed from the event document whatever the outcome of the three steps.
			object.detach ();
			// transactionKey is still null when the insert was skipped or failed.
			log.debug ("New transaction created: " + transactionKey);
		}
	}

	public void init (UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		ue = userEvent;
		// The XML is only serialised when debug is on; a serialisation failure makes init fail.
		if (log.isDebugEnabled ())
		{
			try
			{
				log.debug ("Recieved xml for SaveInsertDeleteTransactionBusinessAction: \n" + XMLFormatHelper.toXml (ue.getDocument ()));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction ("Error parsing document.");
			}
		}
	}
}
