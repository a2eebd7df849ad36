/*
 * Checks that the SPLIT_SHARE values of the objects in a user event add up to 100 percent. init
 * must run first to store the event whose document execute reads. execute asks sharesDeleted
 * whether any object has a non-empty share. Because sumMustBe100 never returns false, execute
 * always calls validateObjectListShare, and it raises an error only when the sum is off and at
 * least one share is filled in.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ObjectListValidatorBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(ObjectListValidatorBusinessAction.class);

	protected UserEvent ue;

	public Object execute(Connection conn)
			throws BusinessActionExecuteException {

		LOG.debug("Running ObjectListValidatorBusinessAction.execute()");
		
		UserEventResponse response = new UserEventResponse();

		try {

			Document document = ue.getDocument();

			// Objects lacking a status attribute do not match this test either, because XPath
			// compares an empty attribute set as false.
			List list = document.selectNodes("/data/object[@status != 'remove']");
			
			boolean skipListValidation = sharesDeleted(list, "SPLIT_SHARE");
			
			if(sumMustBe100(list)){
				boolean isValidList = validateObjectListShare(list, "SPLIT_SHARE");

				// Example: if every object's share is empty, the sum is 0 and invalid, but
				// skipListValidation is true, so the list passes; with shares 50 and 40 the list
				// fails with the 100% message.
				if(!isValidList && !skipListValidation) {
					throw new Exception("Object List split share does not add up to 100%");
				}
				else {
					LOG.debug("Object List split share validated successfully.");
				}
			}

			response.setStatusCode(0);
			
		} catch(Exception e) {
			
			// Every failure ends here, including a share that Double.parseDouble cannot read, and
			// returns status 2 with the exception message after ERR-00001.
			e.printStackTrace();
			LOG.warn(e.getMessage());
			response.setStatusCode(2);
			response.setText("ERR-00001: "+e.getMessage());
			
		}

		return response;
		
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		LOG.debug("Initialize object list validator business event.");
		ue = userEvent;
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}
	
	/*
	 * Returns true if the given share attribute of all objects, rounded to
	 * 9 fraction digits, sums up to exactly 100.
	 */
	private boolean validateObjectListShare(List list, String attributeName) {
		
		boolean retValue = true;	
		Double objectListShareValueTotal = new Double(0);
		Double objectListShareValueTotal9 = new Double(0);
		String equation = "";
		
		// Locale.US with grouping off makes the formatted total use a dot and no separators, so
		// Double.parseDouble can read it back.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		
		nf.setGroupingUsed(false);
		
		DecimalFormat formatter = (DecimalFormat) nf;
		formatter.setGroupingUsed(false);
		formatter.setMaximumFractionDigits(9);
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) {

			Element object = (Element) iter.next();
			
			Element objectListShareNode = (Element) object.selectSingleNode("property[@name=\"" + attributeName + "\"]");
			
			if(objectListShareNode != null) {

				String objectListShareString =  objectListShareNode.attributeValue("datavalue");
				
				if (!"".equals(objectListShareString) && objectListShareString.length() > 0) {
					Double objectListShareValue = new Double(Double.parseDouble(objectListShareNode.attributeValue("datavalue")));
					
					objectListShareValueTotal = new Double(objectListShareValueTotal + objectListShareValue);
					
					equation = equation + objectListShareValue + " + ";
				}
					
			}
			
		}
		
		// Strip the last " + " from the string
		if(equation.length() > 3) {
			equation = equation.substring(0, equation.length()-3);
		}
		
		// Rounding the total to 9 fraction digits absorbs floating-point error: 50 + 49.9999999996
		// gives 99.9999999996, which formats as "100" and passes, while 50 + 49.99 gives 99.99 and
		// fails.
		objectListShareValueTotal9 = new Double(Double.parseDouble(formatter.format(objectListShareValueTotal)));
		
		equation = equation + " = " + objectListShareValueTotal9;
		
		// Double.equals compares exact values, so only a rounded total of exactly 100 counts as
		// valid; an empty list totals 0 and fails here.
		if(!objectListShareValueTotal9.equals(new Double(100))){
			retValue = false;
		}
		
		LOG.debug("Split key sum: " + equation);
		
		return retValue;
	}
	
	/*
	 * Tells whether the split shares have to add up to 100%; currently always true.
	 */
	private boolean sumMustBe100(List list) {
		
		boolean retValue = true;
		String splitKeyType = null;
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) {

			Element object = (Element) iter.next();
			
			String status = object.attributeValue("status"); 
			
			if (status != null && !"".equals(status)) {
				
				Element splitKeyTypeNode = (Element) object.selectSingleNode("property[@name=\"OBJECT_LIST_SETUP\"]");
				
				if (splitKeyTypeNode != null) {
					splitKeyType = splitKeyTypeNode.attributeValue("datavalue");
				}
				
			}
			else {
				
				retValue = true;
				
			}
			
		}
		
		return retValue;
		
	}
	
	/**
	 * Returns true when no object in the list has a non-empty value for the given share property,
	 * including when the list is empty or no object has the property; the first filled-in value
	 * ends the search with false.
	 */
	private boolean sharesDeleted(List list, String shareName) {
		
		boolean skipValidation = true;

		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			
			Element object = (Element) iter.next();
			
			Element shareObject = (Element) object.selectSingleNode("property[@name=\"" + shareName + "\"]");
			
			if(shareObject == null){
				continue;
			}
			
			String datavalue = shareObject.attributeValue("datavalue");
			
			if (datavalue.length() > 0) {
				skipValidation = false;
				break;
			}
			
		}
		
		return skipValidation;
	}
}
