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

/**
 * Business action for control that SplitKeyShares add up to 100 %. If not then
 * an exception is thrown.
 */

public class SplitKeyValidatorBusinessAction implements BusinessAction {

	private static final Logger LOG = Logger.getLogger(SplitKeyValidatorBusinessAction.class.getName());

	protected UserEvent ue = null;

	/**
	 * The execute method for this Bean.
	 * 
	 * @param conn Connection to db
	 * @return UserEventResponse
	 * @throws BusinessActionExecuteException
	 *             Exception thrown if business error occurs
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		LOG.debug("Running SplitKeyValidatorBusinessAction.execute()");

		UserEventResponse response = new UserEventResponse();

		try {
			Document document = this.ue.getDocument();

			List list = document.selectNodes("/data/object");
			
			// A share is exempt from the 100% check when no object carries a non-empty value for
			// it. This covers all shares being cleared and also an empty list.
			boolean skipDailyValidation = sharesDeleted(list,"SPLIT_SHARE_DAY");
			boolean skipMonthlyValidation = sharesDeleted(list,"SPLIT_SHARE_MTH");


			// Validate only if the split type is not other
			if ( sumMustBe100 (list)){
				// Both totals are always computed. The skip flags only decide whether a failed
				// total is reported.
				boolean isValidDay = validateSplitShare(list, "SPLIT_SHARE_DAY");
				boolean isValidMth = validateSplitShare(list, "SPLIT_SHARE_MTH");

				if (!isValidDay && !skipDailyValidation){
					throw new Exception("Daily split key share does not add up to 100%");
				}

				if (!isValidMth && !skipMonthlyValidation){
					throw new Exception("Monthly split key share does not add up to 100%");
				}

				LOG.debug("Split key share validated successfully.");
			}
			
			// Status 0 is also returned when the split class is exempt and no sum is checked.
			response.setStatusCode(0);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.warn(e.getMessage());
			// Every failure ends here with status 2 and the ERR-00001 prefix. This includes the
			// two sum messages and a NumberFormatException from a non-numeric share.
			response.setStatusCode(2); // Override the default response - report failure
			response.setText("ERR-00001: " + e.getMessage());
		}
		return response;
	}

	/**
	 * Initializes the UserEvent which may contain a Document.
	 * 
	 * @param ue
	 *            User Event including Document with changes
	 */
	@Override
	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		LOG.debug("Initialize split key validator business event.");

		this.ue = ue;

		// debug: print UE xml
		if (LOG.isDebugEnabled()) {
			try {
				LOG.debug("xml  = \n" + XMLFormatHelper.toXml(this.ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document.");
			}
		}
	}

	/**
	 * Pivate method to check totals.
	 * 
	 * @param list
	 *            list of objects in the document (/data/object)
	 * @param attributeName
	 *            property name of shares to check, allowed: "SPLIT_SHARE_DAY"
	 *            or "SPLIT_SHARE_MTH"
	 * @return true if the sum of split key shares is 100%, else false
	 */
	private boolean validateSplitShare(List list, String attributeName) {

		//TODO refactor
		boolean retValue = true;
		Double splitShareValueTotal = new Double(0.0);
		Double splitShareValueTotal9 = new Double(0.0);
		String equation = "";

		
		
		// The US locale keeps '.' as the decimal separator, and disabling grouping keeps out
		// thousands separators. Either one would make the formatted total unreadable to
		// Double.parseDouble.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);

		DecimalFormat formatter = (DecimalFormat) nf;
		formatter.setGroupingUsed(false);
		// Rounding the total to 9 decimals absorbs binary floating-point error. For example, a raw
		// sum of 99.99999999999999 formats as "100" and parses back to exactly 100.0.
		formatter.setMaximumFractionDigits(9); // Extra place to calculate
																														// correctly

		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Element object = (Element) iter.next();

			Element splitShareNode = (org.dom4j.Element) object.selectSingleNode("property[@name=\"" + attributeName + "\"]");

			if ((splitShareNode != null)) {
				String splitShareString = splitShareNode.attributeValue("datavalue");

				// Empty values are left out of both the total and the logged equation.
				if (!"".equals(splitShareString) && splitShareString.length() > 0) { // Check for empty values

					Double splitShareValue = new Double(Double.parseDouble(splitShareNode.attributeValue("datavalue")));
					splitShareValueTotal = new Double(splitShareValueTotal.doubleValue() + splitShareValue.doubleValue());
					equation = equation + splitShareValue + " + ";
				} // Check for empty values
			} // not null
		}

		// Strips the trailing " + " (3 characters). If no value was added, the equation stays
		// empty.
		if (equation.length() > 3) { // Remove last plus sign in the equation
			equation = equation.substring(0, (equation.length() - 3));
		}

		// With no values the total is 0.0, so the check fails.
		splitShareValueTotal9 = new Double(Double.parseDouble(formatter.format(splitShareValueTotal)));
		equation = equation + " = " + splitShareValueTotal9;

		// Double.equals compares exact values, so this relies on the rounding above.
		if (!splitShareValueTotal9.equals(new Double(100.0))) {

			retValue = false;
		}
		LOG.debug("Split key sum: " + equation);

		return retValue;
	}
	
	/**
	 * Determine if the split key shares must add up to 100%, based on the split
	 * class of the objects that have a status.
	 * @param list - xml list of objects
	 * @return false if the split class is an "other" or product split class, else true
	 */
	
	private boolean sumMustBe100 (List list){
		// Only objects with a non-empty status attribute are consulted. Each one overwrites
		// splitKeyType, so the last such object with a SPLIT_CLASS decides. If none has one, the
		// sum is required.
		boolean retValue = true;	
		
		String splitKeyType = null;
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) { // find split class
			Element object = (Element) iter.next();
			String status = object.attributeValue("status");
			
			if (null != status && !"".equals(status)){
				Element splitKeyTypeNode = (org.dom4j.Element) object.selectSingleNode("property[@name=\"SPLIT_CLASS\"]");
				
				if ((splitKeyTypeNode != null)) {
					splitKeyType = splitKeyTypeNode.attributeValue("datavalue");
				} // enf if not null
		}else{
			retValue = true;
		} // if status != ""
		}

		// These three split classes are exempt from the 100% rule.
		if (	
			("SPLIT_SPLIT_ITEM_OTHER".equals(splitKeyType))  ||
		        ("SPLIT_PRODUCT".equals(splitKeyType))||
			("SPLIT_ITEM_OTHER".equals(splitKeyType))
		){
			retValue = false;
		}
		return retValue;
	}


	// Returns true when no object has a non-empty value for the given share
	private boolean sharesDeleted(List list,String shareName){
		boolean skipValidation = true;
		Iterator iter = list.iterator();
		while (iter.hasNext()) { // find split share node
			Element object = (Element) iter.next();
			Element shareObject = (Element) object.selectSingleNode("property[@name=\"" + shareName	+ "\"]");
			// Objects without the property do not count as having a value.
			if (shareObject == null){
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
