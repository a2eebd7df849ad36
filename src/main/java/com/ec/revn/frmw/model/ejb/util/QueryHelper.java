package com.ec.revn.frmw.model.ejb.util;

import org.apache.log4j.Logger;

/**
 * Utility class containing helper methods for query building.
 * 
 *
 */
public class QueryHelper {
	final private static Logger LOG = Logger.getLogger(QueryHelper.class);

	/**
	 * Builds the where clause for the optional attribute arguments. Checks if a
	 * string has something, and if it does, the string is added to the where
	 * clause.
	 * 
	 * Example: <br/>
	 * <code>strToTest="Door", attrType="ATTRIBUTE", startWithAnd="true",
	 * className="PRODUCTATTRIBUTE", type="PRODUCT"</code> <br/>
	 * returns <br/>
	 * <code>and OBJECT_ID IN (select object_id from ov_PRODUCTATTRIBUTE c where c.ATTRIBUTE = 'Door')</code>
	 * 
	 * @param strToTest
	 * @param attrType
	 * @param startWithAnd
	 * @param className
	 * @param type
	 * @return
	 */
	public static String buildOptionalAttrArg(String strToTest,
			String attrType, String startWithAnd, String className, String type) {
		LOG.debug("buildOptionalAttrArg: - strToTest: " + strToTest
				+ ", attrType: " + attrType + " startWithAnd: " + startWithAnd);
		String res = "";
		if (strToTest != null && strToTest.length() != 0) {
			String value = escapeLiteral(strToTest);

			if ("PRODUCT".equals(type)) {
				res = "OBJECT_ID IN (select object_id from ov_" + className + " c ";
				res += "where c." + attrType + " = '" + value + "')";
				if (startWithAnd.equalsIgnoreCase("true")) {
					res = "and " + res;
				}
			} else if ("COMPANY".equals(type)) {
				res = "OBJECT_ID IN (select object_id from ov_" + className + " c ";
				res += "where c." + attrType + " = '" + value + "')";
				if (startWithAnd.equalsIgnoreCase("true")) {
					res = "and " + res;
				}
			} else if ("ecCode".equals(type)) {
				res = "exists (select 'x' from ov_" + className
						+ " c ";
				res += "where c." + attrType + " = decode("+"'"+value+"'"+",'ALL',c."+attrType+",'"+value+"')";
				res += "and c.object_id = ov_" + className + ".object_id)";
				if (startWithAnd.equalsIgnoreCase("true")) {
					res = "and " + res;
				}
			}

			return res;

		} else {
			LOG.debug("buildOptionalAttrArg - Null or empty string, returning ''.");
			return "";
		}
	}

	/**
	 * Builds the optional condition restricting object_id to objects related
	 * from the object strToTest through objects_relation.
	 * @param strToTest
	 * @param roleName
	 * @param toClass
	 * @param startWithAnd
	 * @return
	 */
	public static String buildOptionalFromRelArg(String strToTest,
			String roleName, String toClass, String startWithAnd) {

		LOG.debug("buildOptionalAttrArg: - strToTest: " + strToTest
				+ ", roleName: " + roleName + " startWithAnd: " + startWithAnd);
		String res;
		if (strToTest != null && strToTest.length() != 0) {
			res = "object_id in (select to_object_id from objects_relation rel where rel.to_class_name = '";
			res += escapeLiteral(toClass) + "'" + " and rel.role_name = '" + escapeLiteral(roleName);
			res += "'" + " and rel.from_object_id = '" + escapeLiteral(strToTest) + "'"
					+ " )";

			if (startWithAnd.equalsIgnoreCase("true")) {
				res = "and " + res;
			}

			return res;

		} else {
			LOG.debug("buildOptionalFromRelArg - Null or empty string, returning ''.");
			return "";
		}
	}

	/**
	 * Converts a null or empty value to the string "NULL".
	 * 
	 * @param str
	 * @return
	 */
	public static String getNull(String str) {
		String retVal = str;
		if (str == null || "".equals(str)) {
			retVal = "NULL";
		}

		return retVal;
	}

	/**
	 * If str is null or empty, other is returned, otherwise str is returned.
	 * 
	 * @param str
	 * @param other
	 * @return
	 */
	public static String getOtherIfNull(String str, String other) {
		String retVal = str;
		if (str == null || "".equals(str)) {
			retVal = other;
		}
		return retVal;
	}

	/**
	 * Puts a single quote around a value. If str == "abc", str -> 'abc' is
	 * returned.
	 * 
	 * If the str is either null or "", "NULL" is returned.
	 * 
	 * @param str
	 * @return
	 */
	public static String getSingleQuote(String str) {
		String retVal = "NULL";
		String strVal = (str == null ? "" : str);

		if (strVal != null && !"".equals(strVal)) {
			retVal = "'" + escapeLiteral(strVal) + "'";
		}

		return retVal;
	}

	private static String escapeLiteral(String str) {
		return str == null ? null : str.replace("'", "''");
	}
}
