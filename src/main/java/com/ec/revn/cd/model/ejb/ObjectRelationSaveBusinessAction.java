/*
 * Applies relationship changes carried in the user event's XML document, in three passes always
 * run in this order: create, then remove, then modify, each over the /data/object elements whose
 * status attribute has that value. Each element's property children are read by their name
 * attribute, and FN_CLASS compared with FROM_OBJECT_CLASS decides which of FN_ID and TARGET_ID is
 * the from side. The six callable statements are prepared once and reused for every element. init
 * must run before execute, because execute reads the event that init stores. The first validation,
 * parse or SQL failure ends execute with status code 2 and an "ERR-00001: " text, and calls
 * already executed for earlier elements are not undone here; full success gives status 0.
 */
package com.ec.revn.cd.model.ejb;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ObjectRelationSaveBusinessAction implements BusinessAction
{
	private static Logger LOG = Logger.getLogger(ObjectRelationSaveBusinessAction.class);


	/**
	 * Event stored by init; execute reads its document and its user principal, so it is null until
	 * init has run.
	 */
	protected UserEvent ue;
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		// Declared outside the try so the finally block can close each statement, including those
		// prepared before a failure.
		CallableStatement cstmtCreate = null, cstmtModify = null, cstmtModifyPrep = null, cstmtRemove = null, cstmtStartDate = null, cstmtGetName = null;
		ResultSet rs = null;

		try
		{
			Document document = ue.getDocument();

			//
			// Prepare the DB calls
			//

			cstmtCreate = conn.prepareCall("{?= call EcDp_Objects.insNewObjRel(?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)}");
			// Parameters: relation id, new end date as text converted with the same mask used for
			// creation, a third date that this class always passes as NULL, and the user id.
			cstmtModify = conn.prepareCall("{call EcDp_Objects.setObjRelEndDate(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)}");
			// Returns the relation id as VARCHAR for a from id, to id and role; the modify pass
			// needs it before it can set an end date.
			cstmtModifyPrep = conn.prepareCall("{?= call EcDp_Objects.getRelId(?, ?, ?)}");
			cstmtRemove = conn.prepareCall("{call EcDp_Objects.delObjRel(?, ?, ?)}");
			// Returns an object's start date; it is called once for each end of a new relation.
			cstmtStartDate = conn.prepareCall("{?= call EcDp_Objects.getObjStartDate(?)}");
			// Returns the object's NAME attribute text as of a given date; it is used only to
			// build the error message for a start date that is too early.
			cstmtGetName = conn.prepareCall("{?= call EcDp_Objects.getObjAttrText(?,?,'NAME')}");
			
			//
			// Insert records to DB
			//

			List listCreate = document.selectNodes("/data/object[@status = 'create']");
			int listCreateSize = listCreate.size();
			LOG.debug("-=: listCreateSize: "+listCreateSize);
			
			if(!listCreate.isEmpty())
			{
				// Values are reset for each object; a missing property is empty
				String target_id = "", fn_id = "", role_name = "", start_date = "", end_date = "", fn_class = "", from_object_class = "", to_object_class = "", from_id = "", to_id = "", rel_id;
				Iterator iter = listCreate.iterator();
				while (iter.hasNext())
				{
					Element object = (Element) iter.next();
					target_id = fn_id = role_name = start_date = end_date = fn_class = from_object_class = to_object_class = "";

					
					//
					// Retrieve properties
					//
					Iterator pIt = object.elements().iterator();
					while(pIt.hasNext())
					{
						Element prop = (Element) pIt.next();

						// Children are matched by their name attribute; unknown names are ignored,
						// and a repeated name overwrites the earlier value.
						if("TARGET_ID".equals(prop.attributeValue("name")))
							target_id = prop.attributeValue("datavalue");
						else if("FN_ID".equals(prop.attributeValue("name")))
							fn_id = prop.attributeValue("datavalue");
						else if("ROLE_NAME".equals(prop.attributeValue("name")))
							role_name = prop.attributeValue("datavalue");
						else if("START_DATE".equals(prop.attributeValue("name")))
							start_date = prop.attributeValue("datavalue");
						else if("END_DATE".equals(prop.attributeValue("name")))
							end_date = prop.attributeValue("datavalue");
						else if("FN_CLASS".equals(prop.attributeValue("name")))
							fn_class = prop.attributeValue("datavalue");
						else if("FROM_OBJECT_CLASS".equals(prop.attributeValue("name")))
							from_object_class = prop.attributeValue("datavalue");
						else if("TO_OBJECT_CLASS".equals(prop.attributeValue("name")))
							to_object_class = prop.attributeValue("datavalue");
					}

					LOG.debug("TARGET_ID: "+target_id);
					LOG.debug("FN_ID: "+fn_id);
					LOG.debug("ROLE_NAME: "+role_name);
					LOG.debug("START_DATE: "+start_date);
					LOG.debug("END_DATE: "+end_date);
					LOG.debug("FN_CLASS: "+fn_class);
					LOG.debug("FROM_OBJECT_CLASS: "+from_object_class);
					LOG.debug("TO_OBJECT_CLASS: "+to_object_class);
					
					// Example: FN_CLASS and FROM_OBJECT_CLASS both hold the same class, so FN_ID
					// becomes from_id and TARGET_ID becomes to_id; if they differ the roles swap.
					// TO_OBJECT_CLASS is only logged.
					if(fn_class.equals(from_object_class))
					{
						from_id = fn_id;
						to_id = target_id;
					}
					else
					{
						from_id = target_id;
						to_id = fn_id;						
					}
					
					LOG.debug("FROM_ID: "+from_id);
					LOG.debug("TO_ID: "+to_id);

					//
					// Check required arguments
					//
					
					if(role_name.length() == 0)
						throw new RequiredArgumentException("'Role Name' cannot be empty'");
					
					// The checks run in this order, and only the first empty field is reported,
					// because the throw leaves all three passes.
					if(from_id.length() == 0)
						throw new RequiredArgumentException("'From Object Name' cannot be empty.");
					
					if(to_id.length() == 0)
						throw new RequiredArgumentException("'To Object Name' cannot be empty.");
					
					if(start_date.length() == 0)
						throw new RequiredArgumentException("'Start Date' cannot be empty.");
					
					Date sql_start_date = DateHelper.toDate(start_date);
					
					//
					// Check if start date < object's start date
					//
					
					cstmtStartDate.registerOutParameter(1, Types.DATE);
					// The out parameter is registered again before each execution of this shared
					// statement, once for the from object and once for the to object.
					cstmtStartDate.setString(2, from_id);
					cstmtStartDate.execute();
					Date from_id_start_date = cstmtStartDate.getDate(1);

					cstmtStartDate.registerOutParameter(1, Types.DATE);
					cstmtStartDate.setString(2, to_id);
					cstmtStartDate.execute();
					Date to_id_start_date = cstmtStartDate.getDate(1);

					// before is strict, so a relation may start on the same day an object starts;
					// the from object is checked first, so when both ends are too early only the
					// from object is named.
					if(sql_start_date.before(from_id_start_date))
					{
						cstmtGetName.registerOutParameter(1, Types.VARCHAR);					
						cstmtGetName.setString(2, from_id);
						// The name is fetched as of the object's own start date, the earliest date
						// on which it is valid.
						cstmtGetName.setDate(3, from_id_start_date);
						cstmtGetName.execute();
						String from_name = cstmtGetName.getString(1);
						throw new IllegalDateException(from_name+" is not valid before "+from_id_start_date.toString());
					}
					else if(sql_start_date.before(to_id_start_date))
					{
						cstmtGetName.registerOutParameter(1, Types.VARCHAR);					
						cstmtGetName.setString(2, to_id);
						cstmtGetName.setDate(3, to_id_start_date);
						cstmtGetName.execute();
						String to_name = cstmtGetName.getString(1);
						throw new IllegalDateException(to_name+" is not valid before "+to_id_start_date.toString());
					}
					
					//
					// Create the relationship
					//
					
					cstmtCreate.registerOutParameter(1, Types.VARCHAR);
					// The start and end dates go over as the raw strings from the document and are
					// converted by to_date in the call; parameter 7 is the session user id.
					cstmtCreate.setString(2, from_id);
					cstmtCreate.setString(3, to_id);
					cstmtCreate.setString(4, role_name);
					cstmtCreate.setString(5, start_date);
					cstmtCreate.setString(6, end_date);
					cstmtCreate.setString(7, ECSessionContext.getUserId(ue.getUserPrincipal()));

					LOG.debug("EcDp_Objects.insNewObjRel("+from_id+", "+to_id+", "+role_name+", "+start_date+", "+end_date+", "+ECSessionContext.getUserId(ue.getUserPrincipal())+")");
					cstmtCreate.execute();
					
					// The new relation id is only logged and is not placed in the response.
					rel_id = cstmtCreate.getString(1);
					LOG.debug("REL_ID: "+rel_id);
				}
			}

			//
			// Remove records from DB
			//

			List listRemove = document.selectNodes("/data/object[@status = 'remove']");
			int listRemoveSize = listRemove.size();
			LOG.debug("-=:listRemoveSize: "+listRemoveSize);
			
			if(!listRemove.isEmpty())
			{
				// from_id and to_id are not reset here because the direction branch below assigns
				// both for every element.
				String from_id = "", to_id = "", role_name = "", target_id = "", fn_id = "", fn_class = "", from_object_class = "", to_object_class = "";
				Iterator iter = listRemove.iterator();
				while (iter.hasNext())
				{
					Element object = (Element) iter.next();
					target_id = fn_id = role_name = fn_class = from_object_class = to_object_class = "";

					//
					// Retrieve properties
					//
					Iterator pIt = object.elements().iterator();
					
					while(pIt.hasNext())
					{
						Element prop = (Element) pIt.next();

						if("TARGET_ID".equals(prop.attributeValue("name")))
							target_id = prop.attributeValue("datavalue");
						else if("FN_ID".equals(prop.attributeValue("name")))
							fn_id = prop.attributeValue("datavalue");
						else if("ROLE_NAME".equals(prop.attributeValue("name")))
							role_name = prop.attributeValue("datavalue");
						else if("FN_CLASS".equals(prop.attributeValue("name")))
							fn_class = prop.attributeValue("datavalue");
						else if("FROM_OBJECT_CLASS".equals(prop.attributeValue("name")))
							from_object_class = prop.attributeValue("datavalue");
						else if("TO_OBJECT_CLASS".equals(prop.attributeValue("name")))
							to_object_class = prop.attributeValue("datavalue");
					}

					LOG.debug("TARGET_ID: "+target_id);
					LOG.debug("FN_ID: "+fn_id);
					LOG.debug("ROLE_NAME: "+role_name);
					LOG.debug("FN_CLASS: "+fn_class);
					LOG.debug("FROM_OBJECT_CLASS: "+from_object_class);
					LOG.debug("TO_OBJECT_CLASS: "+to_object_class);
					
					if(fn_class.equals(from_object_class))
					{
						from_id = fn_id;
						to_id = target_id;
					}
					else
					{
						from_id = target_id;
						to_id = fn_id;						
					}
					
					LOG.debug("FROM_ID: "+from_id);
					LOG.debug("TO_ID: "+to_id);

					// Removal identifies the relation by from id, to id and role only; this pass
					// runs no required-field or date checks.
					cstmtRemove.setString(1, from_id);
					cstmtRemove.setString(2, to_id);
					cstmtRemove.setString(3, role_name);
					LOG.debug("-=: EcDp_Objects.delObjRel("+from_id+", "+to_id+", "+role_name+")");
					cstmtRemove.execute();
				}
			}

			//
			// Update records to DB
			//

			List listModify = document.selectNodes("/data/object[@status = 'modify']");
			int listModifySize = listModify.size();
			LOG.debug("-=:listModifySize: "+listModifySize);
			
			if(!listModify.isEmpty())
			{
				String from_id = "", to_id = "", role_name = "", target_id = "", fn_id = "", fn_class = "", from_object_class = "", to_object_class = "", start_date = "", end_date = "", rel_id;
				Iterator iter = listModify.iterator();
				while (iter.hasNext())
				{
					Element object = (Element) iter.next();
					target_id = fn_id = role_name = fn_class = from_object_class = to_object_class = start_date = end_date = "";

					//
					// Retrieve properties
					//
					Iterator pIt = object.elements().iterator();
					
					while(pIt.hasNext())
					{
						Element prop = (Element) pIt.next();

						if("TARGET_ID".equals(prop.attributeValue("name")))
							target_id = prop.attributeValue("datavalue");
						else if("FN_ID".equals(prop.attributeValue("name")))
							fn_id = prop.attributeValue("datavalue");
						else if("ROLE_NAME".equals(prop.attributeValue("name")))
							role_name = prop.attributeValue("datavalue");
						else if("FN_CLASS".equals(prop.attributeValue("name")))
							fn_class = prop.attributeValue("datavalue");
						else if("FROM_OBJECT_CLASS".equals(prop.attributeValue("name")))
							from_object_class = prop.attributeValue("datavalue");
						else if("TO_OBJECT_CLASS".equals(prop.attributeValue("name")))
							to_object_class = prop.attributeValue("datavalue");
						else if("START_DATE".equals(prop.attributeValue("name")))
							start_date = prop.attributeValue("datavalue");
						else if("END_DATE".equals(prop.attributeValue("name")))
							end_date = prop.attributeValue("datavalue");
					}

					LOG.debug("TARGET_ID: "+target_id);
					LOG.debug("FN_ID: "+fn_id);
					LOG.debug("ROLE_NAME: "+role_name);
					LOG.debug("FN_CLASS: "+fn_class);
					LOG.debug("FROM_OBJECT_CLASS: "+from_object_class);
					LOG.debug("TO_OBJECT_CLASS: "+to_object_class);
					LOG.debug("START_DATE: "+start_date);
					LOG.debug("END_DATE: "+end_date);
					
					if(fn_class.equals(from_object_class))
					{
						from_id = fn_id;
						to_id = target_id;
					}
					else
					{
						from_id = target_id;
						to_id = fn_id;						
					}
					
					LOG.debug("FROM_ID: "+from_id);
					LOG.debug("TO_ID: "+to_id);

					LOG.debug("-=: EcDp_Objects.getRelId("+from_id+", "+to_id+", "+role_name+")");
					
					// The relation is looked up by the same from, to and role triple that removal
					// uses; a null or empty id aborts the request with a
					// RelationArgumentException.
					cstmtModifyPrep.registerOutParameter(1, Types.VARCHAR);
					cstmtModifyPrep.setString(2, from_id);
					cstmtModifyPrep.setString(3, to_id);
					cstmtModifyPrep.setString(4, role_name);
					cstmtModifyPrep.execute();
					rel_id = cstmtModifyPrep.getString(1);
					LOG.debug("REL_ID: "+rel_id);
					
					if(rel_id == null || rel_id.length() == 0)
						throw new RelationArgumentException("Failed to change the end date.");

					LOG.debug("-=: EcDp_Objects.setObjRelEndDate("+rel_id+", "+end_date+")");

					cstmtModify.setString(1, rel_id);
					// An empty or missing END_DATE clears the end date by sending SQL NULL, and
					// then no date comparison is made.
					if(end_date == null || end_date.length() == 0)
					{
						cstmtModify.setNull(2, Types.DATE);
					}
					else
					{
					    // The pattern matches the to_date mask used in SQL; if START_DATE is
					    // missing, start_date is "", parse throws ParseException, and the response
					    // gets status 2.
					    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						java.util.Date start_date_d = dateFormat.parse(start_date);
						java.util.Date end_date_d = dateFormat.parse(end_date);
						
						LOG.debug("== start_date_d: " + start_date_d.toString());
						LOG.debug("== end_date_d: " + end_date_d.toString());

						// Equal start and end times pass because before is strict.
						if (end_date_d.before(start_date_d))
							throw new IllegalDateException("End date cannot be before start date.");

						// The original string is sent rather than the parsed value, so the
						// database converts it with its own mask.
						cstmtModify.setString(2, end_date);
					}
					
					cstmtModify.setNull(3, Types.DATE);
					cstmtModify.setString(4, ECSessionContext.getUserId(ue.getUserPrincipal()));
					cstmtModify.execute();
				}
			}
			
			// Status 0 is set only after all three passes finish without an exception.
			response.setStatusCode(0);
		}
		catch(RequiredArgumentException e)
		{
			// Each handler returns immediately with status 2 and the exception message after
			// "ERR-00001: "; the finally block still runs first. Exceptions not listed here
			// propagate to the caller.
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		}		
		catch(RelationArgumentException e)
		{
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		}		
		catch(SQLException e)
		{
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		}
		catch(ParseException e)
		{
			LOG.warn("Failed update ");
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		}
		catch(IllegalDateException e)
		{
			LOG.warn("Failed update ");
			// Logged before the status and text are set, so it shows the response as it stood when
			// the failure happened.
			LOG.debug("== response: "+response);
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			return response;
		}		
		finally 
		{
			// cleanUp receives null for the connection, so only the statements are handed over for
			// closing and the caller keeps the connection; rs is passed once, with the last
			// statement.
			ConnectionFactory.cleanUp(null, cstmtGetName, null);
			ConnectionFactory.cleanUp(null, cstmtStartDate, null);
			ConnectionFactory.cleanUp(null, cstmtCreate, null);
			ConnectionFactory.cleanUp(null, cstmtModifyPrep, null);
			ConnectionFactory.cleanUp(null, cstmtModify, null);
			ConnectionFactory.cleanUp(null, cstmtRemove, rs);
		}

		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		// The document is formatted only when debug logging is on, so an IOException from
		// formatting can make init fail only at that log level.
		ue = userEvent;
		if(LOG.isDebugEnabled())
		{
			try
			{
				LOG.debug("xml  = \n"+XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
	
	
}
