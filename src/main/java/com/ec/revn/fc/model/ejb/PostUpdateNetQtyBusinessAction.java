/*
 * Turns each modified property of each modified forecast row in the event's XML into one
 * stored-procedure call in the EcDp_Revn_Forecast package. init must run first, because execute
 * reads the document and user principal held in ue. For each /data/object flagged modify that has
 * OBJECT_ID and DAYTIME, execute takes a member number from the end of each modified property's
 * name. It then chooses one of four procedures, depending on whether the value is blank and
 * whether the object id is the literal PYA_OBJECT_ID. An SQLException or GenericException from one
 * call is recorded in the shared response, and the loop moves on to the next property.
 */
package com.ec.revn.fc.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class PostUpdateNetQtyBusinessAction implements BusinessAction
{
	/**
	 * Set by init; its document drives execute and its user principal supplies the user id passed
	 * to every procedure call.
	 */
	protected UserEvent ue = null;
	private Logger log = Logger.getLogger(PostUpdateNetQtyBusinessAction.class);
	private Element elm = null;

	PreparedStatement stmt = null;
	ResultSet rset = null;

	public PostUpdateNetQtyBusinessAction()
	{
	}

	/**
	 * Returns a UserEventResponse with status 0 when no attempted call failed, including when
	 * nothing was modified, and status 2 when any call failed.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		// Status starts at 0 and becomes 2 once any call fails; a later success does not
		// clear it.
		response.setStatusCode(0);
		Document document = ue.getDocument();
		DateFormat df = DateFormat.getDateInstance();
		CallableStatement cs = null;
		boolean b_failed = false;

		// Only objects flagged modify at the top level are read; an empty selection just logs and
		// returns status 0.
		List list = document.selectNodes("/data/object[@status = 'modify']");

		if (!list.isEmpty())
		{
			if(log.isDebugEnabled())
				log.debug("list.size() is: "+list.size());

			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				Element object = (Element) iter.next();
				Element object_id = (Element) object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
				Element daytime = (Element) object.selectSingleNode("property[@name=\"DAYTIME\"]");
				List lst_modify_nodes = object.selectNodes("property[@status=\"modify\"]");
				// An object without OBJECT_ID or DAYTIME, or with no modified property, is skipped
				// without changing the status.
				if(object_id != null && daytime != null && lst_modify_nodes.size() > 0)
				{

					String s_object_id = object_id.attributeValue("datavalue");
					String s_daytime = daytime.attributeValue("datavalue");

					/**
					 * Loop through all the nodes with status "modify"
					 */
					for(Iterator itr_node = lst_modify_nodes.iterator(); itr_node.hasNext(); ){
						Element obj_node = (Element) itr_node.next();

						String s_modify_prod = obj_node.attributeValue("name");
						String s_net_qty = obj_node.attributeValue("datavalue");
						// The member number is the text after the last underscore, so a property
						// named NET_QTY_3 gives "3"; a name without an underscore gives the whole
						// name, because lastIndexOf returns -1 and -1 + 1 is 0.
						String s_member_no = s_modify_prod.substring(s_modify_prod.lastIndexOf("_")+1);

						if (log.isDebugEnabled()) {
							log.debug("*************************** object_id, daytime and member_no are not null");
							log.debug("s_object_id: " + s_object_id);
							log.debug("s_daytime: " + s_daytime);
							log.debug("s_modify_prod: " + s_modify_prod);
							log.debug("s_net_qty: " + s_net_qty);
							log.debug("s_member_no: " + s_member_no);
						}

						try
						{
							log.debug("About to save net quantity...");
							// A null or empty value selects the procedures that take no quantity;
							// any other value is trimmed and parsed as a double, e.g. " 12.5 "
							// becomes 12.5.
							if(s_net_qty == null || "".equals(s_net_qty))
							{
								// The literal id PYA_OBJECT_ID goes to updPyaQty, which takes no
								// object id or daytime; every other id goes to updNetQty with
								// both.
								if (s_object_id.equals("PYA_OBJECT_ID")) {
									if (log.isDebugEnabled()) {
										log.debug("************s_pya_qty is NOT defined");
									}
									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updPyaQty(?,?)}");
									// A non-numeric suffix makes parseInt throw
									// NumberFormatException, which neither catch block handles, so
									// it ends execute.
									cs.setInt(1, Integer.parseInt(s_member_no.trim()));
									cs.setString(2, ECSessionContext.getUserId(this.ue.getUserPrincipal()));
								} else {
									if (log.isDebugEnabled()) {
										log.debug("************s_net_qty is NOT defined");
									}
									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updNetQty(?,?,?,?)}");
									cs.setString(1, s_object_id);
									cs.setInt(2, Integer.parseInt(s_member_no.trim()));
									cs.setString(3, s_daytime);
									cs.setString(4, ECSessionContext.getUserId(this.ue.getUserPrincipal()));
								}
							}
							else
							{
								// With a value, PYA objects call the three-argument updPyaQty and
								// all others call postUpdNetQty; both procedures take the quantity
								// as their last parameter.
								if (s_object_id.equals("PYA_OBJECT_ID")) {
									if (log.isDebugEnabled()) {
										log.debug("************s_pya_qty is defined");
									}
									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updPyaQty(?,?,?)}");
									cs.setInt(1, Integer.parseInt(s_member_no.trim()));
									cs.setString(2, ECSessionContext.getUserId(this.ue.getUserPrincipal()));
									cs.setDouble(3, Double.parseDouble(s_net_qty.trim()));
								} else {
									if (log.isDebugEnabled()) {
										log.debug("************s_net_qty is defined");
									}
									cs = conn.prepareCall("{call EcDp_Revn_Forecast.postUpdNetQty(?,?,?,?,?)}");
									cs.setString(1, s_object_id);
									cs.setInt(2, Integer.parseInt(s_member_no.trim()));
									cs.setString(3, s_daytime);
									cs.setString(4, ECSessionContext.getUserId(this.ue.getUserPrincipal()));
									cs.setDouble(5, Double.parseDouble(s_net_qty.trim()));
								}
							}

							cs.execute();
							log.debug("Update done...");

							// A success after an earlier failure keeps the failure status.
							if (!b_failed) response.setStatusCode(0);
						}
						catch (SQLException e)
						{
							// Each failure overwrites the response text with an ERR-00001 message,
							// so the caller sees only the last error.
							log.warn("Failed update ");
							b_failed = true;
							response.setStatusCode(2);
							response.setText("ERR-00001: " + e.getMessage());
							e.printStackTrace();
						}
						catch (GenericException e)
						{
							log.warn("Failed update ");
							b_failed = true;
							response.setStatusCode(2);
							response.setText("ERR-00001: " + e.getMessage());
							e.printStackTrace();
						}
						finally
						{
							// The statement is released after every property, including a failed
							// one, because the next iteration prepares a new call into cs.
							ConnectionFactory.cleanUp( null, cs, null );
						}
					}
				}
			}
		}
		else
		{
			//No object to update
			log.debug("No modification made!!!");
		}



		return response;
	}

	/**
	 * Stores the event for execute; with debug logging on, it also serialises the document, and an
	 * IOException from that becomes UnableToMakeBusinessAction.
	 */
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		this.ue = userEvent;
		if(log.isDebugEnabled())
		{
			try
			{
				log.debug("xml  = \n" + XMLFormatHelper.toXml(this.ue.getDocument()));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
