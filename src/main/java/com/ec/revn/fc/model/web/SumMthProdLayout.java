package com.ec.revn.fc.model.web;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class SumMthProdLayout {
   private Logger log = Logger.getLogger(SumMthProdLayout.class);
   
   private static final String CLASS_NAME = "FCST_MTH_QTY";
 
   // following two xpaths retrieve the main class and object elements respectively
   private static final XPath classXPath 
      = DocumentHelper.createXPath("/data/class[@name='"+CLASS_NAME+"']");
   private static final XPath objectXPath 
      = DocumentHelper.createXPath("/data/object[@name='"+CLASS_NAME+"']");
   // following two xpaths retrieve the property objects from the class
   private static final XPath viewcolsumXPath 
      = DocumentHelper.createXPath("/data/class/property[@viewcolsumfunc='true']");
   private static final XPath viewcolstatusXPath 
      = DocumentHelper.createXPath("/data/class/property[@viewcolstatus='true']");
   
   // Map to hold <String,Double> column name, subtotal value
   public HashMap hm_sum = new HashMap();
   
   /**
    * Sums the datavalue of each FCST_MTH_QTY object property whose class property is marked
    * viewcolsumfunc="true", across every matching object row in document order. hm_sum is not
    * cleared, so a second call on the same instance adds to the earlier totals. The returned map
    * is that same field.
    */
   public HashMap getSubtotal(Document data) {
      /**
         Calculate the subtotal of a document at runtime for the columns marked
           <class>
              <property name="XXX" viewcolsumfunc="true">  
         Assumption: property datatype is Double and only transforms on Double type.
      **/
      
      /* Read layout columns by the XPath
       *   <class>
       *    <property name="xxx" viewcolsumfunc="true">
       * Put property name in hash with intial value 0.00
      **/
    Iterator it_class = data.selectNodes("//data/class[@name='"+CLASS_NAME+"']/property").iterator();
    // Columns already keyed keep their running total; only new names start at 0.0.
    while (it_class.hasNext()) {
       Element property = (Element)it_class.next();
       String s_view_col = property.attributeValue("name");
       String s_viewcolsum = property.attributeValue("viewcolsumfunc");
       // Property has attribute viewcolsumfunc=true
       if (s_viewcolsum!=null && "true".equals(s_viewcolsum)){  
      // Only add columns not yet in the map
      if (!hm_sum.containsKey(s_view_col))
         hm_sum.put(s_view_col, new Double(0.00));
       }
    }
   
      /**
       * Traverse the document object data element to get the column name.
       * If column name is in the keyset of HashMap, then 
       * add column to the subtotal (purpose of the hash_map). 
      **/ 
    Iterator it_obj = data.selectNodes("//data/object[@name='"+CLASS_NAME+"']/property").iterator();
    while (it_obj.hasNext()) {
       Element property = (Element)it_obj.next();
       String s_col_name = property.attributeValue("name");
       // if s_col_name is not a status column.
       if ( (s_col_name != null) && (s_col_name.indexOf("STATUS") < 0) ) { 
         // Names containing STATUS are never summed, even when marked, so their keys stay at 0.0.
         if ( hm_sum.containsKey(s_col_name)) {
            String s_col_val = property.attributeValue("datavalue");
            // An empty datavalue counts as zero, so rows "1.5", "" and "2" give 3.5. A missing
            // datavalue throws NullPointerException at length(), and non-numeric text throws
            // NumberFormatException.
            s_col_val = (s_col_val.length() > 0) ? s_col_val : "0.00";
            double d_new_val = ((Double)hm_sum.get(s_col_name)).doubleValue() 
               + Double.parseDouble(s_col_val); 
            hm_sum.put(s_col_name, new Double(d_new_val)); // update sum       
         }
      } // end col!=null
    } // end of while loop
      return hm_sum;
   } // end getSubtotal method
 }
