/*
 * Builds fragments of SQL where clauses that filter stream item rows by object_id. The
 * buildOptional*Arg methods each turn one search value into a subquery or condition, and return an
 * empty string when the value is missing, so callers can pass their results straight into a
 * buildOptionalArgs overload. buildOptionalArgs then joins the non-empty subqueries with intersect
 * inside one object_id in (...) condition. It can put an extra code condition before that and an
 * "and" in front of the whole clause. Each search value placed between quotes first goes through
 * quoteLiteral, which doubles single quotes.
 */
package com.ec.revn.cd.model.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class StreamItemQueryHelper {


  private static final Logger LOG = Logger.getLogger(StreamItemQueryHelper.class);    
  
  /**
   * Returns a subquery of stream item ids whose stream's category equals strToTest, with the
   * category looked up at each item's daytime using '<='. A null or empty input gives "" so the
   * caller drops the filter.
   */
  public static String buildOptionalStreamCategoryArg(String strToTest) {
     LOG.debug("buildOptionalProductArg: - strToTest: " + strToTest);    
     
     if ((strToTest == null) || (strToTest.length() == 0)) {
       LOG.debug("buildOptionalStreamCategoryArg - Null or empty string, returning ''.");      
       return "";
     }

     LOG.debug("Builds stream_category -> stream_item_category -> stream_item part of where clause.");     

     return "select c.object_id from ov_stream_item c where ec_strm_version.stream_category_id(ec_stream_item.stream_id(c.object_id),c.daytime,'<=') = '" + quoteLiteral(strToTest) + "'";
  }


  /**
   * Follows the same pattern, but strRole picks the stream lookup function by name: a role R calls
   * ec_strm_version.R_id. Either argument being null or empty yields "".
   */
  public static String buildOptionalFromToNodeArg(String strToTest, String strRole)
  {
    LOG.debug("buildOptionalProductArg: - strToTest: " + strToTest);

    if ((strToTest == null) || (strToTest.length() == 0))
    {
      LOG.debug("buildOptionalFromToNodeArg - strToTest Null or empty string, returning ''.");
      return "";
    }

    if ((strRole == null) || (strRole.length() == 0))
    {
      LOG.debug("buildOptionalFromToNodeArg - strRole Null or empty string, returning ''.");
      return "";
    }
    LOG.debug("Builds product -> stream -> stream_item part of where clause.");

    return "select c.object_id from ov_stream_item c where ec_strm_version."+strRole+"_id(ec_stream_item.stream_id(c.object_id), c.daytime, '<=') = '"
      + quoteLiteral(strToTest) + "'";
  }

  /**
   * Matches stream items directly on their own product_id column rather than through their stream,
   * giving a subquery for the intersect list.
   */
  public static String buildOptionalProductArg(String strToTest)  {
      LOG.debug("buildOptionalProductArg: - strToTest: " + strToTest);    
      
      if ((strToTest == null) || (strToTest.length() == 0)) {
        LOG.debug("buildOptionalProductArg - Null or empty string, returning ''.");      
        return "";
      }

      LOG.debug("Builds product -> stream -> stream_item part of where clause.");     

      return "select oc.object_id from ov_stream_item oc where oc.product_id = '" + quoteLiteral(strToTest) + "'";
  }  
  
  
  /**
   * Does a wildcard search on one attribute column of ov_<objClass>. Before quoting, * becomes %
   * and ? becomes _, so "AB*?" yields oc.<attrType> like 'AB%_'. Unlike the relation builders it
   * returns a full object_id in (...) condition, not a bare subquery.
   */
  public static String buildOptionalAttrArg(String strToTest, String attrType, String objClass)  {
  
    LOG.debug("buildOptionalAttrArg: - strToTest: " + strToTest + ", attrType: " + attrType);
    
    if ((strToTest == null) || (strToTest.length() == 0)) {
      LOG.debug("buildOptionalAttrArg - Null or empty string, returning ''.");      
      return "";
    }

    // Replace * with %
    strToTest = strToTest.replace('*', '%');

    // Replace ? with _
    strToTest = strToTest.replace('?', '_');

    LOG.debug("strToTest: " + strToTest);

    return "object_id in (select oc.object_id from ov_" + objClass + " oc" + 
      " where oc." + attrType + " like '" + quoteLiteral(strToTest) + "')";
  }

  /**
   * Works like the like variant but with a caller-chosen comparison operator. The wildcard
   * replacement still runs, so * and ? are rewritten whatever the operator is.
   */
  public static String buildOptionalAttrArg(String strToTest, String attrType, String objClass, String operator)  {
  
    LOG.debug("buildOptionalAttrArg: - strToTest: " + strToTest + ", attrType: " + attrType);
    
    if ((strToTest == null) || (strToTest.length() == 0)) {
      LOG.debug("buildOptionalAttrArg - Null or empty string, returning ''.");      
      return "";
    }

    // Replace * with %
    strToTest = strToTest.replace('*', '%');

    // Replace ? with _
    strToTest = strToTest.replace('?', '_');

    LOG.debug("strToTest: " + strToTest);

    return "object_id in (select oc.object_id from ov_" + objClass + " oc" + 
      " where oc." + attrType + " " + operator + " '" + quoteLiteral(strToTest) + "')";
  }
  
  /**
   * Builds a subquery of objects related through roleName; if any of the three arguments is null
   * or empty it returns "". roleName and toClass are matched exactly and case-sensitively, so only
   * the upper-case pairs below get the special stream item forms.
   */
  public static String buildOptionalFromRelArg(String strToTest, String roleName, String toClass)  {
  
    LOG.debug("buildOptionalAttrArg: - strToTest: " + strToTest + ", roleName: " + roleName);
    
    if ((strToTest == null) || (strToTest.length() == 0) || (roleName == null) || 
    ("".compareTo(roleName) == 0) || (toClass == null) || ("".compareTo(toClass) == 0)) {
      LOG.debug("buildOptionalFromRelArg - Null or empty string, returning ''.");      
      return "";
    }
    
    String res = "";
    
    // For FIELD and COMPANY the id columns are read directly from the stream item view.
    if((roleName.compareTo("FIELD") == 0) && (toClass.compareTo("STREAM_ITEM") == 0)) {
          res = "select c.object_id from ov_stream_item c where c.field_id = '" + quoteLiteral(strToTest) + "'";  
    } else if ((roleName.compareTo("COMPANY") == 0) && (toClass.compareTo("STREAM_ITEM") == 0)) {
          res = "select c.object_id from ov_stream_item c where c.company_id = '" + quoteLiteral(strToTest) + "'";  
    }else if ((roleName.compareTo("NODE") == 0) && (toClass.compareTo("STREAM_ITEM") == 0)) {
          // For NODE the result depends on the item's value_point at its daytime. FROM_NODE
          // compares the stream's from node and TO_NODE its to node. Any other value makes decode
          // return NULL, so that item never matches.
          res = "select c.object_id from ov_stream_item c where decode(ec_stream_item_version.value_point(c.object_id, c.daytime, '<='),"
          + "'FROM_NODE', ec_strm_version.from_node_id(ec_stream_item.stream_id(c.object_id), c.daytime, '<=')  ,"
          + "'TO_NODE', ec_strm_version.to_node_id(ec_stream_item.stream_id(c.object_id) , c.daytime, '<='),NULL) = '" + quoteLiteral(strToTest)  + "'";
    }else {
          // In the generic case, roleName R and toClass T give a select from ov_T where c.R_id
          // equals the value.
          res = "select c.object_id from ov_" + toClass + " c" + 
      " where c." + roleName + "_id = '" + quoteLiteral(strToTest) + "'";
    }
    

        
    return res;      
  }
  
  /**
   * Works like the eight-argument form, but when noRowsOnEmpty is "true" (any case) and no filter
   * was built, it returns an always-false condition. That is " AND 1 = 2" or " 1 = 2" depending on
   * startWithAnd, so the query yields no rows instead of all rows.
   */
  public static String buildOptionalArgs(String code, String category, String product, String field, String company, String node, String object_id, String startWithAnd, String noRowsOnEmpty) {
  
    String str = buildOptionalArgs (code, category, product, field, company, node, object_id, startWithAnd);  
    
    if ("true".equalsIgnoreCase(noRowsOnEmpty)) {
      if (str.length() <= 0) {
       if ("true".equalsIgnoreCase(startWithAnd)) {
         str = " AND 1 = 2";
       }
       else {
         if (str.length() <= 0 ) {
          str = " 1 = 2";
         }
       }
       
      }
    }
    
    return str;
    
    
  }
  
  /**
   * Convenience form that passes no stream item object_id.
   */
  public static String buildOptionalArgs(String code, String category, String product, String field, String company, String node, String startWithAnd) {
        
        return buildOptionalArgs( code,  category,  product,  field,  company,  node, null, startWithAnd); 
    
  
  }
  
  
  /**
   * Combines the pieces in order: code first, then the non-empty subqueries (category, product,
   * field, company, node) joined by intersect inside object_id in (...), then an optional or on
   * object_id. Example: code x=1, category C, product P and object_id O give ((x=1 and object_id
   * in (C intersect P)) or object_id = 'O'), with newlines between the parts. "and " is put in
   * front when startWithAnd is "true".
   */
  public static String buildOptionalArgs(String code, String category, String product, String field, String company, String node, String object_id, String startWithAnd) {
    

    String res = "";
    
    if (validate(code)) {
      res += code;
    }
    
    // Raw list: each element added is a String, and it is cast back when concatenated.
    ArrayList relList = new ArrayList();

    
    if (validate(category)) {
      relList.add(category);
    }
 
    if (validate(product)) {
      relList.add(product);
    }
    
    if (validate(field)) {
      relList.add(field);
    } 
 
    if (validate(company)) {
      relList.add(company);
    } 
    
    if (validate(node)) {
      relList.add(node);
    }     
    
        
    if (!relList.isEmpty()) {
    
      if (validate(res)) {
        res += "\nand\n";
      }
      
      res += "object_id in (\n";
      
      // intersect goes before each subquery except the first, so the result keeps only ids present
      // in all of them.
      for (int i=0 ; i < relList.size(); i++) {
        
        if (i > 0) {
           res += "intersect\n";
        }
        
        res += (String)relList.get(i) + "\n";
      
      }
      

      res += ")";
   
    }
    
    
    // Append stream item object_id search
    if (validate(res) && validate(object_id)) {
      // The object_id alternative is or-ed with everything built so far, so a match on that id
      // bypasses the other filters. The outer parentheses keep the or from spreading into the
      // caller's and chain.
      res = "((" + res + ")\n" + " or object_id = '" + quoteLiteral(object_id) + "')";    
    }
    else if (!validate(res) && validate(object_id)) {
      res = " " + "object_id = '" + quoteLiteral(object_id) + "'";
    }

    // startWithAnd is dereferenced here whenever res is non-empty, so it must not be null in that
    // case. An empty result is returned without "and ".
    if (validate(res) && (startWithAnd.equalsIgnoreCase("true"))) {
      res = "and " + res;
    }
    
    
    LOG.debug("Returning additional where clause:\n" + res);
    
    return res;
    
    
  }
  
   /**
    * Variant for calculation lookups. An optional calc_method equality is and-ed after code, and
    * the intersect list also takes stream, stream_category, node, fromNode and toNode subqueries.
    * It has no object_id alternative.
    */
   public static String buildOptionalArgs(String calc_method, String code, String category, String product, String field, String company, String stream, String stream_category, String node, String fromNode, String toNode, String startWithAnd) {
  
    String res = "";
    
    if (validate(code)) {
      res += code;
    }
	
	// The and is only inserted when code already produced text, so the clause never begins with a
	// dangling and.
	if (calc_method != null && calc_method.length() > 0) {
		if (res.length() > 0) {
			res +=  " and calc_method = '"+quoteLiteral(calc_method)+"' ";
		} else {
			res +=  " calc_method = '"+quoteLiteral(calc_method)+"' ";
		}
	}
    
    ArrayList relList = new ArrayList();

    
    if (validate(category)) {
      relList.add(category);
    }
 
    if (validate(product)) {
      relList.add(product);
    }
    
    if (validate(field)) {
      relList.add(field);
    } 
 
    if (validate(company)) {
      relList.add(company);
    } 
    
    if (validate(stream)) {
      relList.add(stream);
    }     
        
    if (validate(stream_category)) {
      relList.add(stream_category);
    }
    if (validate(node)) {
        relList.add(node);
    }
    if (validate(fromNode)) {
        relList.add(fromNode);
    }
    if (validate(toNode)) {
        relList.add(toNode);
    }
    if (!relList.isEmpty()) {
    
      if (validate(res)) {
        res += "\nand\n";
      }
      
      res += "object_id in (\n";
      
      for (int i=0 ; i < relList.size(); i++) {
        
        if (i > 0) {
           res += "intersect\n";
        }
        
        res += (String)relList.get(i) + "\n";
      
      }
      

      res += ")";
   
    }
    
    if (validate(res) && (startWithAnd.equalsIgnoreCase("true"))) {
      res = "and " + res;
    }
    
    
    LOG.debug("Returning additional where clause:\n" + res);
    
    return res;
    
    
  } 


   /**
    * True for any non-null, non-empty string, so input made only of whitespace still counts as
    * present.
    */
   private static boolean validate(String toValidate)  {  
       
       if ((toValidate != null) && (toValidate.length() != 0)) {       
           return true;       
       } else {
           return false;
       }
   }

   /**
    * Doubles each single quote so the value stays inside its SQL string literal; for example it's
    * becomes it''s. A null value passes through unchanged.
    */
   private static String quoteLiteral(String value) {
       return value == null ? null : value.replace("'", "''");
   }
}
