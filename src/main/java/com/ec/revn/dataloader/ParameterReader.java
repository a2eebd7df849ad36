/*
 * Builds a map from parameter name to value out of the "parameter" children of a JDOM element.
 * Each value is taken either as literal text or as the first column returned by running that text
 * as SQL on the given connection.
 */
package com.ec.revn.dataloader;

import com.ec.revn.dataloader.sql.DbCall;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This class reads "parameter" elements from the specified element and returns
 * each as a key/value pair in a hash map.
 */
public class ParameterReader {
  public ParameterReader() {
  }

  public static HashMap getParameters(Element params, Connection dbConn) throws Exception{
    String type = null;
    String name = null;
    String value = null;
    HashMap retVal = new HashMap();
    List paramList = params.getChildren("parameter");
    Iterator iParams = paramList.iterator();
    Element param;
    while (iParams.hasNext()) {
      param = (Element) iParams.next();
      type = param.getChildTextTrim("type");
      name = param.getChildTextTrim("name");
      // Reset for each parameter, so a parameter with a missing type or name, or a type other than
      // "constant" or "sql", maps to null instead of the previous value.
      value = null;
      if (type != null && name != null) {
        if (type.equals("constant")) {
          value = param.getChildTextTrim("value");
        }
        if (type.equals("sql")) {
          String sql = param.getChildTextTrim("value");
          DbCall dbCall = new DbCall(dbConn, sql);
          try {
            ResultSet rs = dbCall.execSql(null);
            value = rs.getString(1);
          } finally {
            // Released in finally so the call is freed even when the query or the read throws;
            // that exception then ends the whole method.
            dbCall.release();
          }
          dbCall = null;
        }
      }
      // Put runs for every parameter, so a later one with the same name replaces an earlier one.
      retVal.put(name, value);
    }
    return retVal;
  }

}
