/*
 * Reshapes a forecast quantity overview document into a grid: each FCST_QTY_MEMBER row gains one
 * PRODUCTn column per distinct product id and context pair found among the input's data objects,
 * plus sum, daily-sum and status columns. transform first indexes member names and product values
 * into in-memory maps keyed by "fieldId|column". It then moves the data element holding the
 * FCST_QTY_MEMBER class into a new output document, adds column metadata to that class as products
 * and sums appear, and copies the map values onto the matching member rows. It ends by appending
 * Subtotal, Prior Year Adj. and Total rows, the first and last taken from SumProdLayout and
 * TotalProdLayout run over the output built so far. All working state is local to one call; apart
 * from the logger, the only fields are two class-name strings.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FcstQtyOverviewTransformer implements IDocumentTransformer {
	private Logger log = Logger.getLogger(FcstQtyOverviewTransformer.class);
    /**
     * Matched case-insensitively against class names, and also used as the object name of each
     * appended summary row.
     */
    private static String CLASS_FIELD = "FCST_QTY_MEMBER";
    /**
     * Matched case-insensitively against class names to find the element holding the product data
     * class.
     */
    private static String CLASS_PRODUCT = "data";

    /**
     * args and viewEvent are not read. The result's root is a data element detached from the
     * input, so the input loses that element. An FCST_QTY_MEMBER class must exist whenever any
     * data object yields a column, because fieldClassElement is used directly.
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        if (log.isDebugEnabled()) {
            try {
                log.debug(XMLFormatHelper.toXml(data));             
            } catch (IOException e) {
                // A failure to serialise is only printed to standard error, and the transform
                // carries on.
                e.printStackTrace();
            }
        }
        
        Document dataOut = DocumentHelper.createDocument();
        Element productClassElement = null;
        Element fieldClassElement = null;
        // Maps "productId|context" to a 1-based column index, handed out in the order the pairs
        // are first seen.
        HashMap prod_header = new HashMap();
        // Maps "fieldId|COLUMN" to the cell text for that member row, and also holds
        // field-independent PYA entries used only by the Prior Year Adj. row.
        HashMap prod_body = new HashMap();
        HashMap fieldId_count = new HashMap();
        // Records which PRODUCTn columns already have metadata, so each column is added once.
        HashMap head_sec = new HashMap();
        HashMap sum_sec = new HashMap();
     
        //read field_id & field_name from FCST_QTY_MEMBER and store them under FIELD_CODE keys in prod_body
        Iterator iter = data.selectNodes("/qtyfcstoverview/data/object[@name='FCST_QTY_MEMBER']")
                .iterator();
        // This loop must run before the class loop below detaches the data element. Member objects
        // under that element cannot be reached through the /qtyfcstoverview path afterwards.
        while (iter.hasNext()) {
        	Element element = (Element) iter.next();

            Element field_id = (Element) element.selectSingleNode("property[@name='FIELD_ID']");
            Element field_code = (Element) element.selectSingleNode("property[@name='FIELD_CODE']");
            Element field_name = (Element) element.selectSingleNode("property[@name='FIELD_NAME']");
            // A member missing FIELD_ID or FIELD_NAME is skipped, so its row later gets no
            // FIELD_CODE cell from this map.
            if (field_id != null && field_name !=null){
                String s_field_id = field_id.attributeValue("datavalue");
                String s_field_code = field_name.attributeValue("datavalue");
                prod_body.put(s_field_id+"|"+"FIELD_CODE", s_field_code);
                fieldId_count.put(s_field_id, new Integer(0));
            }            
        }        
                
        Iterator it = data.selectNodes("/qtyfcstoverview/data/class").iterator();
        
        // move the data element of the FCST_QTY_MEMBER class to the output and keep the class element for the new columns
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String className = element.attributeValue("name");
            // A class element without a name attribute would leave className null here, so every
            // class element needs a name.
            if (className.equalsIgnoreCase(CLASS_FIELD)) {
                fieldClassElement = element;
                Element dataEl = element.getParent(); 
                // Detaching moves the whole data element, with its class and objects, out of the
                // input so it can become the output root. Later queries on data no longer see
                // anything under it.
                dataEl.detach();
                dataOut.add(dataEl);
            } else if (className.equalsIgnoreCase(CLASS_PRODUCT)) {
                productClassElement = element.getParent();
            }            
        }
        
        //construct prod_header for product_id and product_context
        it = data.selectNodes("/qtyfcstoverview/data/object[@name='data']").iterator();
        int max_prod_no=0;
        // cnt holds the next index to hand out, so the first new pair gets 1.
        int cnt=1;
        while (it.hasNext()) {
            Element element = (Element) it.next();
            Element product_id = (Element) element.selectSingleNode("property[@name='PRODUCT_ID']");            
            Element prod_cntx = (Element) element.selectSingleNode("property[@name='PRODUCT_CONTEXT']");
            if (product_id != null && prod_cntx != null){
                String s_product_id = product_id.attributeValue("datavalue");
                String s_prod_cntx = prod_cntx.attributeValue("datavalue");     
                // A repeated id|context pair keeps its first index, which lets several data
                // objects for the same product share one PRODUCTn column.
                if (!prod_header.containsKey(s_product_id+"|"+s_prod_cntx)){
                	prod_header.put(s_product_id+"|"+s_prod_cntx, new Integer(cnt));
                	cnt++;
                	if (log.isDebugEnabled()) {
                		log.debug("prod_head's key-value pair : "+s_product_id+"|"+s_prod_cntx+", "+cnt);
                		log.debug(" ");
                	}
                } 
            }            
        }                        
        // cnt was incremented after each assignment, so max_prod_no is one more than the number of
        // distinct pairs. For example, three pairs get indexes 1 to 3, and max_prod_no is 4.
        max_prod_no=cnt;
		if (log.isDebugEnabled()) {
			log.debug("****** max_prod_no is: "+max_prod_no);
			log.debug(" ");
		}    
		
		//fill fcst qty with an empty default value to make sure each fcst qty row has same product num
        it = data.selectNodes("/qtyfcstoverview/data/object[@name='data']").iterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            Element field_id = (Element) element.selectSingleNode("property[@name='OBJECT_ID']");            
            if (field_id != null){
                String s_field_id = field_id.attributeValue("datavalue");
                // The seeded keys do not depend on the header entry, so the inner loop writes the
                // same keys once per entry. Only an empty prod_header changes the outcome, and
                // then nothing is seeded.
                Set ph_set = prod_header.entrySet();
                Iterator it_ph = ph_set.iterator();
                while (it_ph.hasNext()){
                	Map.Entry me = (Map.Entry) it_ph.next();
                	String s_key = (String) me.getKey();
                	// For OBJECT_ID 7 and max_prod_no 4, this writes 7|PRODUCT1 through 7|PRODUCT4
                	// as empty strings. The main loop overwrites them wherever a product value
                	// exists.
                	for(int i=1; i<=max_prod_no; i++) {
                		String no_key = i + "";
                		prod_body.put(s_field_id+"|"+"PRODUCT"+no_key, "");                        
                	}                	            		
                }                                           
            }            
        }
        
        //transformation begins
        it = data.selectNodes("/qtyfcstoverview/data/object[@name='data']").iterator();
        // i is reused as the product column index looked up from prod_header.
        int i = 0;
        while (it.hasNext()) {
            Element element = (Element) it.next();
            
            Element field_id = (Element) element.selectSingleNode("property[@name='OBJECT_ID']");
            Element product_id = (Element) element.selectSingleNode("property[@name='PRODUCT_ID']");            
            Element prod_cntx = (Element) element.selectSingleNode("property[@name='PRODUCT_CONTEXT']");
            Element prodLabel = (Element) element.selectSingleNode("property[@name='PRODUCT_LABEL']");
            Element prodUOM = (Element) element.selectSingleNode("property[@name='PRODUCT_UOM']");
            Element prodOrder = (Element) element.selectSingleNode("property[@name='SORT_ORDER']");
            Element allProdSum = (Element) element.selectSingleNode("property[@name='ALL_PROD_SUM_FUNC']");
            Element allProdSumUOM = (Element) element.selectSingleNode("property[@name='PRODUCT_SUM_UOM']");
            Element prodSumFunc = (Element) element.selectSingleNode("property[@name='PROD_SUM_FUNC']");
            Element allProdSumDay = (Element) element.selectSingleNode("property[@name='ALL_PROD_SUM_FUNC_DAY']");
            Element allProdFieldStatus = (Element) element.selectSingleNode("property[@name='FIELD_STATUS']");
            
            Element priorYearAdj = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ']");
            Element priorYearAdjSum = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ_SUM']");
            Element priorYearAdjSumDay = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ_SUM_DAY']");
            
            // construct head_sec and the PRODUCTn columns from product label, uom, sort_order and sum
            if (prodLabel != null && prodUOM != null && prodOrder != null && prodSumFunc != null) {
                String name = prodLabel.attributeValue("datavalue");
                String uom = prodUOM.attributeValue("datavalue");
                String sort_order = prodOrder.attributeValue("datavalue");
                //an empty sort_order defaults to 5
                sort_order = ((sort_order.trim().isEmpty())? "5":sort_order);
                
                // Shifts each product column's viewcol up by five: a blank order becomes 5 and
                // then 10, and "3" becomes 8. A non-numeric order throws NumberFormatException out
                // of transform.
                sort_order = Integer.toString(Integer.valueOf(sort_order).intValue()+5);
                              
                
                String prod_sum_func = prodSumFunc.attributeValue("datavalue");                
                // OBJECT_ID must be present whenever this block runs, because field_id is used
                // directly. Its value is what the row-building step matches against each member's
                // FIELD_ID.
                String s_field_id = field_id.attributeValue("datavalue");
                
                if (product_id != null && prod_cntx != null) {
                	String s_product_id = product_id.attributeValue("datavalue");
                	String s_prod_cntx = prod_cntx.attributeValue("datavalue");
                                    
                    //fill prod_body key-value pair: fieldId|PRODUCTn -> prod_sum_func
                    i = ((Integer) prod_header.get(s_product_id+"|"+s_prod_cntx)).intValue();
                    prod_body.put(s_field_id+"|"+ "PRODUCT" + i, prod_sum_func);
                    
                    //add the PRODUCTn column only once
                    if (!head_sec.containsKey("PRODUCT"+i)) {                                          
                        // The column label and unit come from the first object seen for this
                        // product. Later objects with a different PRODUCT_LABEL or PRODUCT_UOM do
                        // not change the column.
                        head_sec.put("PRODUCT"+i, name);
                        //construct column metadata: property, datatype, viewcol
            			Element field = fieldClassElement.addElement("property");
            			field.addAttribute("name", "PRODUCT"+i);
                        field.addAttribute("datatype", "NUMBER");
            			field.addAttribute("viewlabel", name);
                        field.addAttribute("vieweditable", "false");
            			field.addAttribute("viewcol", sort_order);
                        field.addAttribute("viewcolsumfunc", "true");
            			field.addAttribute("viewtype", "text");
        				field.addAttribute("viewwidth", "120");
        				field.addAttribute("viewformatmask", "###,###,##0.00000");
        				field.addAttribute("dataunit", uom);
                    }
                }                
            }
 
            if (allProdSum != null) {
                String sumval = allProdSum.attributeValue("datavalue");
                // PRODUCT_SUM_UOM is read without a check, so any object carrying
                // ALL_PROD_SUM_FUNC must also carry it.
                String sumuom = allProdSumUOM.attributeValue("datavalue");             
                String s_field_id = field_id.attributeValue("datavalue");
                prod_body.put(s_field_id +"|"+ "ALL_PROD_SUM_FUNC", sumval);
                
                // sum_sec works only as a once-per-column flag; the values stored in it are never
                // read back.
                if (!sum_sec.containsKey("ALL_PROD_SUM_FUNC")) {
                    sum_sec.put("ALL_PROD_SUM_FUNC", sumval); 
                    //add an ALL_PROD_SUM_FUNC column to the class
	    			Element field = fieldClassElement.addElement("property");                                                 
	    			field.addAttribute("name", "ALL_PROD_SUM_FUNC");
	    			field.addAttribute("datatype", "NUMBER");
	    			field.addAttribute("viewlabel", "Sum");
                    field.addAttribute("vieweditable", "false");
		            // The fixed viewcol values 10000, 11000 and 12000 stay above every product
		            // column whose sort order plus five is below 10000.
		            field.addAttribute("viewcol", "10000");                                         
                    field.addAttribute("viewcolsumfunc", "true");
		            field.addAttribute("viewtype", "text");
					field.addAttribute("viewwidth", "120");
					field.addAttribute("viewformatmask", "###,###,##0.00000");
					field.addAttribute("dataunit", sumuom);
                }
            }
                      
            if (allProdSumDay != null) {
                String sumvalday = allProdSumDay.attributeValue("datavalue");
                // This reads the same unit property as the plain sum, and the column unit gets
                // "/DAY" appended, so "KG" becomes "KG/DAY".
                String sumuom = allProdSumUOM.attributeValue("datavalue");             
                String s_field_id = field_id.attributeValue("datavalue");
                prod_body.put(s_field_id +"|"+ "ALL_PROD_SUM_FUNC_DAY", sumvalday);
                
                if (!sum_sec.containsKey("ALL_PROD_SUM_FUNC_DAY")) {
                    sum_sec.put("ALL_PROD_SUM_FUNC_DAY", sumvalday); 
                    //add an ALL_PROD_SUM_FUNC_DAY column to the class
	    			Element field = fieldClassElement.addElement("property");                                                 
	    			field.addAttribute("name", "ALL_PROD_SUM_FUNC_DAY");
	    			field.addAttribute("datatype", "NUMBER");
	    			field.addAttribute("viewlabel", "Sum");
                    field.addAttribute("vieweditable", "false");
		            field.addAttribute("viewcol", "11000");                                         
                    field.addAttribute("viewcolsumfunc", "true");
		            field.addAttribute("viewtype", "text");
					field.addAttribute("viewwidth", "120");
					field.addAttribute("viewformatmask", "###,###,##0.00000");
					field.addAttribute("dataunit", sumuom+"/DAY");                   
                }
            }            
            
            if (allProdFieldStatus != null) {
                String FieldStatus = allProdFieldStatus.attributeValue("datavalue");            
                String s_field_id = field_id.attributeValue("datavalue");
                prod_body.put(s_field_id +"|"+ "FIELD_STATUS", FieldStatus);
                
                if (!sum_sec.containsKey("FIELD_STATUS")) {
                    sum_sec.put("FIELD_STATUS", FieldStatus); 
                    //add a FIELD_STATUS column to the class
	    			Element field = fieldClassElement.addElement("property");                                                 
	    			field.addAttribute("name", "FIELD_STATUS");
	    			// Status is a text column: STRING type, label view and viewcolstatus instead
	    			// of the numeric sum flags, with no unit or format mask.
	    			field.addAttribute("datatype", "STRING");
	    			field.addAttribute("viewlabel", "Status");
                    field.addAttribute("vieweditable", "false");
		            field.addAttribute("viewcol", "12000");                                               
		            field.addAttribute("viewcolstatus", "true");                 
		            field.addAttribute("viewtype", "label");
					field.addAttribute("viewwidth", "70");                   
                }
            } 
            
            //pick up product prior year adj value
            if (priorYearAdj != null && product_id != null && prod_cntx != null) {
            	String s_product_id = product_id.attributeValue("datavalue");
            	String s_prod_cntx = prod_cntx.attributeValue("datavalue");                
            	String s_pya = priorYearAdj.attributeValue("datavalue");
            	i = ((Integer) prod_header.get(s_product_id+"|"+s_prod_cntx)).intValue();

                // Without a field-id prefix, this entry is not picked up by the member-row step.
                // It feeds only the Prior Year Adj. row.
                prod_body.put("PYA"+"|"+"PRODUCT" + i, s_pya);
            }
            
            
            //prepare sum values for product prior year adj and its sum_day
            if (priorYearAdjSum != null && priorYearAdjSumDay != null) {          
                String s_pya_sum = priorYearAdjSum.attributeValue("datavalue"); 
                String s_pya_sum_day = priorYearAdjSumDay.attributeValue("datavalue");
                prod_body.put("PYA_SUM", s_pya_sum);
                prod_body.put("PYA_SUM_DAY", s_pya_sum_day);

            }
            
    
        }
        
		if (log.isDebugEnabled()) {	
	        Set hs_set = head_sec.entrySet();
	        Iterator it_hs = hs_set.iterator();
	        while(it_hs.hasNext()){
	        	Map.Entry me = (Map.Entry) it_hs.next();
		        log.debug("head_sec key-value:"+me.getKey()+ ", "+me.getValue());
		        log.debug(" ");
	        	
	        }			
		}
		
		if (log.isDebugEnabled()) {	
	        Set pb_set1 = prod_body.entrySet();
	        Iterator it_pb1 = pb_set1.iterator();
	        while(it_pb1.hasNext()){
	        	Map.Entry me = (Map.Entry) it_pb1.next();
		        log.debug("prod_body data section 1 key-value:"+me.getKey()+ ", "+me.getValue());
		        log.debug(" ");
	        	
	        }			
		}  
        
        //build data section: build data section by using constructed prod_body hashmap
		it = dataOut.selectNodes("/data/object/property[@name='FIELD_ID']").iterator();
		Element storObj = null;
		while (it.hasNext()) {
			Element element = (Element) it.next();
			String fieldID = element.attributeValue("datavalue");
			// storObj ends as the last member object seen. It stays null when no member has
			// FIELD_ID, and then all three summary rows are skipped.
			storObj = element.getParent();
 
			// Each member scans the whole prod_body map, so the cost grows with members times
			// entries.
			Set pb_set = prod_body.entrySet();
			Iterator it_pb = pb_set.iterator();
			while (it_pb.hasNext()){
				Map.Entry me = (Map.Entry) it_pb.next();
				String s_key = (String) me.getKey();
				// The trailing "|" keeps prefixes exact: member 1 picks up 1|PRODUCT2 but not
				// 12|PRODUCT2.
				if(s_key.startsWith(fieldID + "|")) {
					String s_val = (String) me.getValue();
					Element fieldProp = storObj.addElement("property");
					// The property name is whatever follows the first "|". For example,
					// 7|ALL_PROD_SUM_FUNC becomes ALL_PROD_SUM_FUNC, and unfilled seeds give empty
					// datavalues.
					fieldProp.addAttribute("name", s_key.substring((s_key.indexOf("|")+1)));
					fieldProp.addAttribute("datavalue", (""+s_val));
					fieldProp.addAttribute("status", "unchanged");	
				}									
			}
		}		
        
        // build subtotal section  
 		if (storObj != null) {
 			// SumProdLayout receives dataOut before this row exists. Its map keys become property
 			// names, and its values are written through toString.
 			HashMap hm_sub_total = new SumProdLayout().getSubtotal(dataOut);

 			Set hs_st = hm_sub_total.entrySet();
 			Iterator it_st = hs_st.iterator();
 			// root is the output data element, so each appended row follows the member rows in
 			// document order.
 			Element root = storObj.getParent();
 			Element objectEl = root.addElement("object");
 			objectEl.addAttribute("name", CLASS_FIELD);
 			objectEl.addAttribute("status", "unchanged");
 			
        	//add label to subtotal row
            Element sumLabel = objectEl.addElement("property");                                                 
            sumLabel.addAttribute("name", "FIELD_CODE");
            sumLabel.addAttribute("datatype", "STRING");
            sumLabel.addAttribute("datavalue", "Subtotal");
            sumLabel.addAttribute("vieweditable", "false");
            sumLabel.addAttribute("viewtype", "label");            

            while(it_st.hasNext()) {
				Map.Entry me = (Map.Entry) it_st.next();
				String s_key = (String) me.getKey();
				Object obj_val = me.getValue();
				Element fieldProp = objectEl.addElement("property");
	            fieldProp.addAttribute("name", s_key);
	            fieldProp.addAttribute("datavalue", (""+obj_val.toString()));
	            fieldProp.addAttribute("status", "unchanged"); 
				// Only Subtotal and Prior Year Adj. cells carry viewcoltotalfunc; the Total row's
				// cells do not.
				fieldProp.addAttribute("viewcoltotalfunc", "true");

				if (log.isDebugEnabled()) {	
				    log.debug("hm_sub_total key-value:"+me.getKey()+ ", "+me.getValue());
				    log.debug(" ");
				}			
			}
 
		}
		
        // build prior year adj section
		if (storObj != null) {     				
 			Element root = storObj.getParent();
 			Element objectEl = root.addElement("object");
 			objectEl.addAttribute("name", CLASS_FIELD);
 			objectEl.addAttribute("status", "unchanged");
 			
        	//add label to prior year adj row
            Element sumLabel = objectEl.addElement("property");                                                 
            sumLabel.addAttribute("name", "FIELD_CODE");
            sumLabel.addAttribute("datatype", "STRING");
            sumLabel.addAttribute("datavalue", "Prior Year Adj.");
            sumLabel.addAttribute("vieweditable", "false");
            sumLabel.addAttribute("viewtype", "label");

 			Set hs_pya = prod_body.entrySet();
			Iterator it_pya = hs_pya.iterator();
			String pya = "PYA";
			String pya_sum = "PYA_SUM";
			String pya_sum_day = "PYA_SUM_DAY";
			while (it_pya.hasNext()){
				Map.Entry me = (Map.Entry) it_pya.next();
				String s_key = (String) me.getKey();
				// Matching uses indexOf, so PYA|PRODUCTn, PYA_SUM and PYA_SUM_DAY all enter this
				// branch, along with any other key containing PYA.
				if(s_key.indexOf(pya)>=0) {
					String s_val = (String) me.getValue();
					Element fieldProp = objectEl.addElement("property");
					// When the key has no "|", indexOf gives -1 and substring(0) keeps the whole
					// key. So PYA|PRODUCT2 becomes PRODUCT2, while PYA_SUM stays PYA_SUM.
					fieldProp.addAttribute("name", s_key.substring((s_key.indexOf("|")+1)));
		            fieldProp.addAttribute("datavalue", (""+s_val));
		            fieldProp.addAttribute("status", "unchanged");
		            fieldProp.addAttribute("vieweditable", "false");
                    fieldProp.addAttribute("viewtype", "text");
    				fieldProp.addAttribute("viewcoltotalfunc", "true");
				}
				// The sums also get a second property under the sum column names, so PYA_SUM
				// yields both PYA_SUM and ALL_PROD_SUM_FUNC. PYA_SUM_DAY is tested first because
				// it also contains PYA_SUM and would otherwise land under ALL_PROD_SUM_FUNC.
				if(s_key.indexOf("PYA_SUM_DAY")>=0) {
					String s_val = (String) me.getValue();
					Element fieldProp = objectEl.addElement("property");
					fieldProp.addAttribute("name", "ALL_PROD_SUM_FUNC_DAY");
		            fieldProp.addAttribute("datavalue", (""+s_val));
		            fieldProp.addAttribute("status", "unchanged");
		            fieldProp.addAttribute("vieweditable", "false");
                    fieldProp.addAttribute("viewtype", "text");
    				fieldProp.addAttribute("viewcoltotalfunc", "true");
				}
				else if(s_key.indexOf("PYA_SUM")>=0) {
					String s_val = (String) me.getValue();
					Element fieldProp = objectEl.addElement("property");
					fieldProp.addAttribute("name", "ALL_PROD_SUM_FUNC");
		            fieldProp.addAttribute("datavalue", (""+s_val));
		            fieldProp.addAttribute("status", "unchanged");
		            fieldProp.addAttribute("vieweditable", "false");
                    fieldProp.addAttribute("viewtype", "text");
    				fieldProp.addAttribute("viewcoltotalfunc", "true");
				}									
			}
		
 		}
   
        //build grand total section
 		if (storObj != null) {
 			// This is called after the Subtotal and Prior Year Adj. rows were appended, so
 			// TotalProdLayout is handed a dataOut that already holds them.
 			HashMap hm_total = new TotalProdLayout().getTotal(dataOut);

 			Set hs_t = hm_total.entrySet();
 			Iterator it_t = hs_t.iterator();
 			Element root = storObj.getParent();
 			Element objectEl = root.addElement("object");
 			objectEl.addAttribute("name", CLASS_FIELD);
 			objectEl.addAttribute("status", "unchanged");
 			
        	//add label to total row
            Element sumLabel = objectEl.addElement("property");                                                 
            sumLabel.addAttribute("name", "FIELD_CODE");
            sumLabel.addAttribute("datatype", "STRING");
            sumLabel.addAttribute("datavalue", "Total");
            sumLabel.addAttribute("vieweditable", "false");
            sumLabel.addAttribute("viewtype", "label");            

            while(it_t.hasNext()) {
				Map.Entry me = (Map.Entry) it_t.next();
				String s_key = (String) me.getKey();
				Object obj_val = me.getValue();
				Element fieldProp = objectEl.addElement("property");
	            fieldProp.addAttribute("name", s_key);
	            fieldProp.addAttribute("datavalue", (""+obj_val.toString()));
	            fieldProp.addAttribute("status", "unchanged");

				if (log.isDebugEnabled()) {	
				    log.debug("hm_total key-value:"+me.getKey()+ ", "+me.getValue());
				    log.debug(" ");
				}			
			}
 
		}		
        
        try {
        	// This line is not guarded by isDebugEnabled, so toXml serialises the whole output on
        	// every call, whatever the log level. An IOException is only printed, and the document
        	// is still returned.
        	log.debug("RESULT BEFORE TABLE TRANSFORMER:"+XMLFormatHelper.toXml(dataOut));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dataOut;
    }

}
