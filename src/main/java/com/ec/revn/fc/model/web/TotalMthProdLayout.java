/*
 * Sums numeric property values of FCST_MTH_QTY objects in a dom4j document, one total per column
 * flagged for totalling. getTotal first seeds hm_sum with 0.0 for each property name whose
 * viewcoltotalfunc is exactly "true". It then walks the same nodes again, adding each datavalue
 * into its column, and returns hm_sum itself. hm_sum is never cleared, so a second call on the
 * same instance adds onto the totals left by the first.
 */
package com.ec.revn.fc.model.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class TotalMthProdLayout {
	 private Logger log;
	    
	    public TotalMthProdLayout() {
	        super();
	        log = Logger.getLogger(TotalMthProdLayout.class);
	    }
	    
	    private static final String CLASS_NAME = "FCST_MTH_QTY";
	    private static final XPath classXPath = DocumentHelper.createXPath("/data/class[@name='" + CLASS_NAME + "']");    
	    private static final XPath objectXPath = DocumentHelper.createXPath("/data/object[@name='" + CLASS_NAME + "']");    
	    
	    /**
	     * Maps property name to a Double running total; callers get this same map back, not a
	     * copy.
	     */
	    public HashMap hm_sum = new HashMap();
	    
	    public HashMap getTotal(Document data) {
	    	if (log.isDebugEnabled()) {
				log.debug("Entering TotalProdLayout.java");
				log.debug(" ");
			}
	    	/* 把需要相加的字段名放到 HashMap 里,初始值设为 0 */
	    	Iterator it_class = data.selectNodes("//data/object[@name='" + CLASS_NAME + "']/property").iterator();
	    	while (it_class.hasNext()) {	    		
	    		Element property = (Element) it_class .next();;
	    		String s_view_col = property.attributeValue("name");
	    		String s_viewcoltotal = property.attributeValue("viewcoltotalfunc");
	    		// 判断该列是否需要合计
	    		if(s_viewcoltotal != null && "true".equals(s_viewcoltotal) && !hm_sum.containsKey(s_view_col)){
	    			// A column that is already present keeps its value, so a repeated property
	    			// name is not reset to zero between its occurrences.
	    			hm_sum.put(s_view_col, new Double(0.0));
	    		}
	    	}
	    	/* 做累加动作 */
	    	Iterator it_obj = data.selectNodes("//data/object[@name='" + CLASS_NAME + "']/property").iterator();
	    	while (it_obj.hasNext()) {	    		
	    		Element property = (Element) it_obj .next();;
	    		String s_col_name = property.attributeValue("name");
	    		// Names containing STATUS are seeded above but skipped by the test below, so their
	    		// total stays 0.0 even when flagged "true".
	    		String s_viewcoltotal = property.attributeValue("viewcoltotalfunc");
	    		if (log.isDebugEnabled()) {
	    			log.debug("s_col_name is:" + s_col_name);
	    		}
	    		// 做累加时,需要 viewcoltotal 不为空,值为 true,且列名非 STATUS,并且存在于 HashMap
	    		if(s_viewcoltotal != null && "true".equals(s_viewcoltotal) && s_col_name != null && s_col_name.indexOf("STATUS")< 0 && hm_sum.containsKey(s_col_name)){
	    			// 取出列的 datavalue 值,并加总到 HashMap
	    			String s_col_val = property.attributeValue("datavalue");
	    			if (log.isDebugEnabled()) {
	    				log.debug("s_col_val is:" + s_col_val);
	    			}
	    			// A missing or empty datavalue counts as 0.0; other non-numeric text makes
	    			// Double.parseDouble throw NumberFormatException out of getTotal. Example:
	    			// values "2.5", "" and "1" give 0.0 + 2.5 + 0.0 + 1.0 = 3.5.
	    			double d_new_val = (Double) hm_sum.get(s_col_name) + Double.parseDouble(( s_col_val != null && s_col_val.length() > 0 ? s_col_val : "0.0"));
	    			if (log.isDebugEnabled()) {
	    				log.debug("s_viewcoltotal d_new_val:" + d_new_val);
	    			}
	    			hm_sum.put(s_col_name, new Double(d_new_val));
	    		}
	    	}
	    	/* 遍历 HashMap */
	    	Set hs_st = hm_sum.entrySet();
	    	// This walk only writes debug lines, so the totals reach the caller as computed above.
	    	Iterator it_st = hs_st.iterator();
	    	while (it_st.hasNext()) {
	    		Map.Entry me = (Map.Entry) it_st.next();
	    		String s_key = (String) me.getKey();
	    		if (log.isDebugEnabled()) {
	    			log.debug("Before-Traverse key-value:" + me.getKey() + ", " + me.getValue());
	    		}
	    	}
	    	
	    	return hm_sum;
	    }
}
