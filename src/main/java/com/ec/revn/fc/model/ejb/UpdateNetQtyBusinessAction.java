/*
 * Reads the event's XML document and, for each object marked with status 'modify' that has both
 * OBJECT_ID and DAYTIME properties, calls a stored procedure once per modified property to store a
 * quantity for a member number. The member number comes from the property's name. init must run
 * first, because it stores the user event that execute reads. execute picks one of four procedure
 * calls, depending on whether the object id is the literal PYA_OBJECT_ID and whether the property
 * has a quantity value. An SQL or GenericException failure on one property is written into the
 * returned response as status 2 and does not stop the remaining properties.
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
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateNetQtyBusinessAction	implements BusinessAction {

	/**
	 * Set by init; execute reads both the document and the user principal from it.
	 */
	protected UserEvent ue = null;
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(UpdateNetQtyBusinessAction.class);
	private Element elm = null;
	PreparedStatement stmt =null;
	ResultSet rset = null;

	/**
	 * Executes the business action
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object execute(Connection conn) throws BusinessActionExecuteException 	{
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		Document document = ue.getDocument();

		CallableStatement cs = null;
		boolean failed = false;

		// Only object elements directly under /data whose status attribute is 'modify' are
		// processed; all other objects are ignored.
		List<Element> list = (List<Element>)document.selectNodes("/data/object[@status = 'modify']");

		if(!list.isEmpty()){

			if(LOG.isDebugEnabled()) LOG.debug("list.size() is: "+list.size()); 

			Iterator<Element> iter = list.iterator();

			while(iter.hasNext()){

				Element object = iter.next();

				Element object_id = (Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]");
				Element daytime = (Element)object.selectSingleNode("property[@name=\"DAYTIME\"]");

				List<Element> lst_modify_nodes = (List<Element>) object.selectNodes("property[@status=\"modify\"]");

				// An object that lacks either key property, or has no modified property, is
				// skipped without any message, and the status code is left untouched.
				if(object_id != null && daytime != null && lst_modify_nodes.size() >0){

					String s_object_id = object_id.attributeValue("datavalue");
					String s_daytime = daytime.attributeValue("datavalue");

					Iterator<Element> itr_node = lst_modify_nodes.iterator();

					while(itr_node.hasNext()) {

						Element obj_node = itr_node.next();									

						String s_modify_prod = obj_node.attributeValue("name");
						String s_net_qty = obj_node.attributeValue("datavalue");

						// member number is the suffix after the last underscore of the property name
						String s_member_no = s_modify_prod.substring(s_modify_prod.lastIndexOf("_")+1);

						// Example: for the property name "QTY_12", lastIndexOf finds the final
						// underscore, so the suffix is "12", giving member 12. A name with no
						// underscore gives -1 + 1 = 0, so the whole name becomes the member text.
						if(LOG.isDebugEnabled()){LOG.debug("*************************** object_id, daytime and member_no are not null");
						LOG.debug("s_object_id: " + s_object_id);
						LOG.debug("s_daytime: " + s_daytime);
						LOG.debug("s_modify_prod: " + s_modify_prod);
						LOG.debug("s_net_qty: " + s_net_qty);
						LOG.debug("s_member_no: " + s_member_no);
						}

						try {
							LOG.debug("About to save net quantity...");

							// A missing or empty datavalue selects the shorter procedure
							// signatures, which omit the quantity argument altogether rather than
							// passing null.
							if(s_net_qty!=null && !"".equals(s_net_qty)){//defined net quantity

								// Objects with this id call updPyaQty, which takes only the member
								// number and user id; the object id and daytime are not passed.
								if(s_object_id.equals("PYA_OBJECT_ID")){
									//call update procedure to save pya_qty

									if(LOG.isDebugEnabled()) LOG.debug("************s_pya_qty is defined");

									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updPyaQty(?,?,?)}");
									// A member suffix that is not numeric makes parseInt throw
									// NumberFormatException, which neither catch clause below
									// handles, so it propagates out of execute.
									cs.setInt(1,Integer.parseInt(s_member_no.trim()));
									cs.setString(2,ECSessionContext.getUserId(ue.getUserPrincipal()));
									cs.setDouble(3,Double.parseDouble(s_net_qty.trim()));

								}else{//not PYA OBJECT id
									//call update procedure to save net quantity

									if(LOG.isDebugEnabled()) LOG.debug("************s_net_qty is defined");

									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updNetQty(?,?,?,?,?)}");
									cs.setString(1,s_object_id);
									cs.setInt(2,Integer.parseInt(s_member_no.trim()));
									cs.setString(3,s_daytime);
									cs.setString(4,ECSessionContext.getUserId(ue.getUserPrincipal()));
									cs.setDouble(5,Double.parseDouble(s_net_qty.trim()));
								}

							}else{//no 'net qty' provided


								if(s_object_id.equals("PYA_OBJECT_ID")){

									//call update procedure without a pya quantity

									if(LOG.isDebugEnabled()) LOG.debug("************s_pya_qty is NOT defined");

									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updPyaQty(?,?)}");
									cs.setInt(1,Integer.parseInt(s_member_no.trim()));
									cs.setString(2,ECSessionContext.getUserId(ue.getUserPrincipal()));

								}else{//not PYA OBJECT id
									//call update procedure without a net quantity

									if(LOG.isDebugEnabled()) LOG.debug("************s_net_qty is NOT defined");

									cs = conn.prepareCall("{call EcDp_Revn_Forecast.updNetQty(?,?,?,?)}");
									cs.setString(1,s_object_id);
									cs.setInt(2,Integer.parseInt(s_member_no.trim()));
									cs.setString(3,s_daytime);
									cs.setString(4,ECSessionContext.getUserId(ue.getUserPrincipal()));
								}//end PYA OBJECT id
							}//end defined net quantity

							// A new statement is prepared for every property and closed in the
							// finally block, so no statement is shared between iterations.
							cs.execute();
							LOG.debug("Update done...");
							// Once any property has failed, the status code stays at the error.
							if(!failed) response.setStatusCode(0);

						} catch (SQLException e) {
							failed = true;
							LOG.warn("Failed update ");
							// Each failure overwrites the text, so the response carries only the
							// most recent failure's message.
							response.setStatusCode(2);
							response.setText("ERR-00001: "+e.getMessage());
							e.printStackTrace();
						} catch (GenericException e) {
							failed = true;
							LOG.warn("Failed update ");
							response.setStatusCode(2);
							response.setText("ERR-00001: "+e.getMessage());
							e.printStackTrace();
						}finally{
							// Only the callable statement is closed; the connection belongs to the
							// caller and stays open.
							ConnectionFactory.cleanUp(null, cs, null);
						}
					}
				}//end of list nodes

			}//end of object nodes

		}else{
			LOG.debug("No modification made!!!");
		}//end of empty list nodes.
		// Status 0 means no property failed, including when nothing matched.
		return response;
	}

	/**
	 * Sets up the BusinessAction.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		ue = userEvent;

		// The document is serialised only when debug logging is on, so an IOException turns into
		// UnableToMakeBusinessAction only in that mode.
		if (LOG.isDebugEnabled()) {

			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
}
