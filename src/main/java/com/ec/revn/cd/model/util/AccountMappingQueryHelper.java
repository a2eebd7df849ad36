package com.ec.revn.cd.model.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AccountMappingQueryHelper {
	private static final Logger LOG = Logger.getLogger(AccountMappingQueryHelper.class);

	/** Builds an additional where clause from the given filter conditions */
	public static String buildOptionalArgs(
			String productCode, 
			String financialCode, 
			String lineItemType, 
			String companyCategoryCode, 
			String companyCode, 
			String accountStatusCode, 
			String accountClassCode, 
			String objectId, 
			String startWithAnd) {
		String res = "";
		ArrayList filterList = new ArrayList();
		
		if (validate(productCode))
			filterList.add(productCode);
		if (validate(financialCode))
			filterList.add(financialCode);
		if (validate(lineItemType))
			filterList.add(lineItemType);
		if (validate(companyCategoryCode))
			filterList.add(companyCategoryCode);
		if (validate(companyCode))
			filterList.add(companyCode);
		if (validate(accountStatusCode))
			filterList.add(accountStatusCode);
		if (validate(accountClassCode))
			filterList.add(accountClassCode);
		
		if (!filterList.isEmpty()) {
			for (int i = 0; i < filterList.size(); i++) {
				if (i > 0) res += "and\n";
				res += (String)filterList.get(i) + "\n";
			}
		}
		if (validate(res) && validate(objectId))//id filter prevails to other filters
			res = "((" + res +")\n" + " or object_id = '" + quoteLiteral(objectId) + "')";
		else if (!validate(res)&&validate(objectId))//either id filter is sent but no other filtering
			res = " object_id = '" + quoteLiteral(objectId) + "'"; 
		if (validate(res) && startWithAnd.equalsIgnoreCase("true"))
			res = "and " + res;

		LOG.debug("Returning additional where clause:\n" + res);
		return res;
	}
	
	/** Doubles single quotes so the value can be placed inside a SQL string literal */
	private static String quoteLiteral(String value) {
		return value.replace("'", "''");
	}
	
	/** Does simple validation */
	private static boolean validate(String toValidate) {
		if (toValidate == null || toValidate.length() == 0)
			return false;
		else
			return true;
	}

}
