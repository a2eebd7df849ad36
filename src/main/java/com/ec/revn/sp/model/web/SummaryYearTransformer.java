/*
 * Turns a flat list of summary rows into a yearly grid with one object per TAG and one value
 * property per month. transform first builds a SUMMARY_YEARLY class element from dao_meta rows,
 * which also sets the currency and quantity format masks. It then folds each input object into the
 * output object for its tag, so the class must exist before any object is created. The instance
 * fields carry state across rows: summary type and populate method are loaded once, and the lists
 * of seen tags and documents plus the cached record statuses are never cleared. Within one input
 * row, properties are read in document order, and later handlers use values such as the month,
 * value type and document key that earlier properties set.
 */
package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Transforms summary data into a yearly summary document with one object
 * per tag and one value property per month.
 */
public class SummaryYearTransformer implements
		IDocumentTransformer {

    private Logger log = Logger.getLogger(SummaryYearTransformer.class);
    
    
    /**
     * Rows flagged report-only are skipped, and a null flag counts as not report-only. The sort
     * order becomes the order of properties on the class element and, through createEmptyObject,
     * on every object.
     */
    private static final String SQL_DAO_META =
    	"select * from dao_meta where class_name = ? and NVL(is_report_only, 'N') != 'Y' order by sort_order, property_name";    
    
    /**
     * Run once per newly seen document key; a status of "P" is the only value that can make a
     * monthly value editable.
     */
    private static final String SQL_DOC_RECORD_STATUS = 
    	"SELECT record_status FROM cont_doc WHERE document_key = ?";  
    
    /**
     * Binds the setup id and then the same period date three times. A row matches when daytime <=
     * period and end_date > period, and a null end_date is treated as period + 1, so open-ended
     * setups always match.
     */
    private static final String SQL_SUMMARY_TYPE = 
    	"SELECT summary_type, populate_method FROM ov_summary_setup WHERE object_id = ? AND daytime <= ? AND NVL(end_date, ? +1) > ? ";   
    
    /**
     * Used as the dao_meta key, as the name attribute of the class and object elements, and inside
     * the XPath that copies class properties into each new object.
     */
    private static final String CLASS_NAME = "SUMMARY_YEARLY";
    /**
     * Format masks stay empty unless a PRESENTATION entry holds a CUR or QTY token; they are
     * applied as viewformatmask on monthly values.
     */
    private String formatCurrency = "";
    private String formatQuantity = "";    
    /**
     * Set by setSummaryInfo; until a setup row is found, the ACTUAL and FORECAST branches in
     * populateObject write no monthly values.
     */
    private String summaryType = "";
    private String populateMethod = "";
    /**
     * Becomes "Y" after the first setup row is read, after which later SUMMARY_SETUP_ID values
     * never trigger another query.
     */
    private String summaryInfoSet = "";
    /**
     * These collections are never cleared, so they span every transform call on the same instance;
     * a null tag is stored like any other value.
     */
    private List<String> tagList = new ArrayList<String>();
    private List<String> docList = new ArrayList<String>();
    /**
     * Cache of document key to raw record status code, filled only by addDocRecStatus and read by
     * setElementEditability.
     */
    private Map<String, String> docRecordStatus = new HashMap<String, String>();
    

    public Document transform(Document data, Map args, ViewEvent viewEvent)
            throws TransformerException {

        Document transformedData = null;
        
        try 
        {
        	// Logging failures only print a stack trace, and the transform continues.
        	log.debug("BEFORE TRANSFORM " + XMLFormatHelper.toXml(data));
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
        
        try {
			// Starts from an empty data root; the class element has to be added before addObjects,
			// because createEmptyObject copies the class property list.
			transformedData = DocumentHelper.parseText("<data></data>");
			createClassElement(transformedData);
			addObjects(transformedData, data);
		} catch (DocumentException e) 
		{
			e.printStackTrace();
		}
		

        try 
        {
			log.debug("AFTER TRANSFORM " + XMLFormatHelper.toXml(transformedData));
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
        
        return transformedData ;
    }//end transform

    
    private void addObjects(Document transformedData, Document data) {
    	
    	// Input objects are processed in document order; an object without a TAG property yields a
    	// null tag, which still creates an object, but populateObject never matches null, so that
    	// row's values are dropped.
    	for (Iterator iter = data.selectNodes("data/object").iterator(); iter.hasNext();) 
    	{
    		String tagDataValue = null;
    		Element dataObject = (Element)iter.next();
    		Element tagProp = (Element) dataObject.selectSingleNode("property[@name='TAG']");
    		
    		if (tagProp != null )
    		{
    			tagDataValue = tagProp.attributeValue("datavalue");
    		}

    		
    		// If current tag not in list then add to list and add object element
    		if (!tagList.contains(tagDataValue))
    		{
    			tagList.add(tagDataValue);
    			createEmptyObject(transformedData, tagDataValue);
    		}
    		
    		// Rows sharing a tag write into the same output object, so a later row for the same
    		// month overwrites the earlier row's month properties.
    		populateObject(transformedData, dataObject, tagDataValue);
    	}
    	
	}
    
    


	/**
	 * The locals carry values between properties of one input row only. Because mth is set only
	 * when PERIOD is read, any property handled before PERIOD builds names such as DOC_KEY_null
	 * and matches nothing.
	 */
	private void populateObject(Document transformedData, Element dataObject, String tagDataValue) 
	{
		
		String mth = null;
		String year = null;
		String curDocKey = null;
		String p_curDocKey = null;
		String accrual_ind = null;
		String record_status = null;
		String curSummarySetupId = null;
		String valueType = null;
		String period = null;
		String tab_value = null;
		String amount_adjustment = null;
		String qty_adjustment = null;
		
    	// locate current object by comparing tags directly, so tag values are never parsed as XPath
		Element transDocObjectElem = null;
		// Linear scan over the output objects for every input row, so cost grows with the number
		// of distinct tags.
		for (Iterator objIter = transformedData.selectNodes("data/object").iterator(); objIter.hasNext();)
		{
			Element candidate = (Element)objIter.next();
			Element candidateTag = (Element)candidate.selectSingleNode("property[@name='TAG']");
			if (candidateTag != null && tagDataValue != null && tagDataValue.equals(candidateTag.attributeValue("datavalue")))
			{
				transDocObjectElem = candidate;
				break;
			}
		}
    	
		if (transDocObjectElem != null) 
		{
	    	// Iterate through properties of dataObject and update transDocObject
	    	for (Iterator curObjPropIter = dataObject.selectNodes("property").iterator(); curObjPropIter.hasNext();) 
	    	{
	    		Element curObjProp = (Element)curObjPropIter.next();	
	    		String attrName = curObjProp.attributeValue("name");
	    		String attrValue = curObjProp.attributeValue("datavalue");		    		
	    		
	    		// A period in March gives mth "MAR", which selects VALUE_MAR, DOC_KEY_MAR and
	    		// similar properties; the parsed year overwrites SUMMARY_YEAR, so the last row
	    		// read decides it.
	    		if ("PERIOD".equals(attrName))
	    		{
	    			period = attrValue;
	    			mth = resolveMonth(period);
	    			year = resolveYear(period);
	    			// update year
	    			Element yearElem = (Element)transDocObjectElem.selectSingleNode("property[@name='SUMMARY_YEAR']");
	    			if (yearElem != null)
	    			{
	    				yearElem.addAttribute("datavalue", year);
	    			}
	    		}
	    		
	    		if ("TAB_VALUE".equals(attrName))
	    		{
	    			tab_value = attrValue;
	    		}	    		

	    		if ("AMOUNT_ADJUSTMENT".equals(attrName))
	    		{
	    			amount_adjustment = attrValue;
	    		}
	    		
	    		if ("QTY_ADJUSTMENT".equals(attrName))
	    		{
	    			qty_adjustment = attrValue;
	    		}	 	    			    		
	    		
	    		if ("ACCRUAL".equals(attrName))
	    		{
	    			// "Y" becomes ACCRUAL and any other value, including empty, becomes FINAL; the
	    			// word is also reused in the class label built by addDocToList.
	    			accrual_ind = attrValue;
	    			if (accrual_ind.equals("Y"))
	    			{
	    				accrual_ind = "ACCRUAL";
	    			}
	    			else
	    			{
	    				accrual_ind = "FINAL";
	    			}
	    			
	    			// update key
	    			Element accrualElem = (Element)transDocObjectElem.selectSingleNode("property[@name='DOC_KEY_" + mth + "_ACCRUAL" + "']");
	    			if (accrualElem != null)
	    			{
	    				accrualElem.addAttribute("datavalue", accrual_ind);
	    			}	
	    		}	    		
    			
	    		if ("RECORD_STATUS".equals(attrName))
	    		{
	    			record_status = attrValue;
	    			// Codes P, V and A are mapped to words; any other code is written unchanged.
	    			if (record_status.equals("P"))
	    			{
	    				record_status = "PROVISIONAL";
	    			}
	    			else if (record_status.equals("V"))
	    			{
	    				record_status = "VERIFIED";
	    			}
	    			else if (record_status.equals("A"))
	    			{
	    				record_status = "APPROVED";
	    			}
	    			
	    			// update key
	    			Element statusElem = (Element)transDocObjectElem.selectSingleNode("property[@name='DOC_KEY_" + mth + "_STATUS" + "']");
	    			if (statusElem != null)
	    			{
	    				statusElem.addAttribute("datavalue", record_status);
	    			}	
	    		}		    		    		
	    		
	    		
	    		// The accrual and status words passed to addDocToList are only those read earlier
	    		// in this row; if they come later, the class label reads "null : null".
	    		if ("DOCUMENT_KEY".equals(attrName))
	    		{	    			
	    			curDocKey = attrValue;
	    			
	    			// update key
	    			Element docKeyElem = (Element)transDocObjectElem.selectSingleNode("property[@name='DOC_KEY_" + mth + "']");
	    			if (docKeyElem != null)
	    			{
	    				docKeyElem.addAttribute("datavalue", curDocKey);
	    			}   
	    			
    				// add doc and details to doc list
	    			addDocToList(curDocKey, transformedData, mth, "", accrual_ind, record_status);
	    		}
	    		
	    		// When this row's DOCUMENT_KEY was already registered, the call below takes the
	    		// second branch of addDocToList and relabels the month as key plus parent key.
	    		if ("P_DOCUMENT_KEY".equals(attrName))
	    		{
	    				p_curDocKey = attrValue;	    			
		    			
		    			// update key
		    			Element p_docKeyElem = (Element)transDocObjectElem.selectSingleNode("property[@name='P_DOC_KEY_" + mth + "']");
		    			if (p_docKeyElem != null)
		    			{
		    				p_docKeyElem.addAttribute("datavalue", p_curDocKey);
		    			}	
		    			
		    			if (p_curDocKey != null && !"".equals(p_curDocKey))
		    			{		    			
		    				// add doc and details to doc list
		    				addDocToList(curDocKey, transformedData, mth, p_curDocKey, accrual_ind, record_status);
		    			}
	    		}	    		
	    		
	    		
	    		// Period must already be known from this row, since the setup lookup is dated by
	    		// it.
	    		if ("SUMMARY_SETUP_ID".equals(attrName))
	    		{
	    			curSummarySetupId = attrValue;
	    			
	    			Element summarySetupElem = (Element)transDocObjectElem.selectSingleNode("property[@name='SUMMARY_SETUP_ID']");
	    			
	    			if (summarySetupElem != null)
	    			{
	    				summarySetupElem.addAttribute("datavalue", curSummarySetupId);
	    			}	
	    			
	    			setSummaryInfo(curSummarySetupId, period);
	    		}	  
	    		
	    		if ("LIST_ITEM_KEY".equals(attrName))
	    		{
	    			Element keyElem = (Element)transDocObjectElem.selectSingleNode("property[@name='LIST_ITEM_KEY']");
	    			
	    			if (keyElem != null)
	    			{
	    				keyElem.addAttribute("datavalue", attrValue);
	    			}
	    		}	  	    		
	    		
	    		if ("TAG".equals(attrName))
	    		{
	    			Element tagElem = (Element)transDocObjectElem.selectSingleNode("property[@name='TAG']");
	    			
	    			if (tagElem != null)
	    			{
	    				tagElem.addAttribute("datavalue", attrValue);
	    			}
	    		}
	    		
	    		if ("LABEL".equals(attrName))
	    		{
	    			Element labelElem = (Element)transDocObjectElem.selectSingleNode("property[@name='LABEL']");
	    			
	    			if (labelElem != null)
	    			{
	    				labelElem.addAttribute("datavalue", attrValue);
	    			}
	    		}	    	
	    		
	    		if ("VALUE_TYPE".equals(attrName))
	    		{
	    			valueType = attrValue;
	    			
	    			Element typeElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_TYPE']");
	    			
	    			if (typeElem != null)
	    			{
	    				typeElem.addAttribute("datavalue", valueType);
	    			}
	    		}		    		
	    		
	    		// valueType holds only what this row's VALUE_TYPE has set so far, so VALUE_TYPE
	    		// must come before the unit and amount properties to take effect.
	    		if ("MONETARY".equals(valueType))
	    		{
		    		if ("CURRENCY_CODE".equals(attrName))
		    		{
		    			if (attrValue != null  && !"".equals(attrValue))
		        		{
			    			Element valueUnitElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_UNIT']");
			    			
			    			if (valueUnitElem != null)
			    			{
			    				valueUnitElem.addAttribute("datavalue", attrValue);
			    			}
	    				}
		    		}	
		    		
		    		// For ACTUAL summaries on the ADJUSTMENT tab, the month shows
		    		// AMOUNT_ADJUSTMENT; on any other tab it shows ACTUAL_AMOUNT and may be
		    		// flagged if an adjustment was read earlier in the row.
		    		if ("ACTUAL".equals(summaryType))
		    		{
			    		if ("ADJUSTMENT".equals(tab_value))
			    		{
			    			if ("AMOUNT_ADJUSTMENT".equals(attrName))
			    			{
					    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");			    			
					    			if (monthValueElem != null)
					    			{
					    				monthValueElem.addAttribute("datavalue", attrValue);
					    				monthValueElem.addAttribute("viewformatmask", formatCurrency);
					    			}
					    			
					    			// VALUE_COLUMN records which input property filled the month;
					    			// with several months it ends up naming the last one written.
					    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
					    			if (valueColElem != null)
					    			{
					    				valueColElem.addAttribute("datavalue", attrName);
					    			}	
					    			
					    			setElementEditability(monthValueElem,curDocKey,tab_value);
			    			}			    			
			    		}
			    		else
			    		{
				    		if ("ACTUAL_AMOUNT".equals(attrName))
				    		{
				    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");
				    			
				    			if (monthValueElem != null)
				    			{
				    				monthValueElem.addAttribute("datavalue", attrValue);
				    				monthValueElem.addAttribute("viewformatmask", formatCurrency);
				    			}
				    			
				    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
				    			if (valueColElem != null)
				    			{
				    				valueColElem.addAttribute("datavalue", attrName);
				    			}	
				    			
				    			setElementEditability(monthValueElem,curDocKey,tab_value);
				    			setElementWaring(monthValueElem,amount_adjustment,tab_value);
				    		}
			    		}
		    		}
		    		else if ("FORECAST".equals(summaryType))
		    		{
			    		// Forecast values ignore the tab for which column to show, but the tab
			    		// still drives editability and the warning.
			    		if ("FORECAST_AMOUNT".equals(attrName))
			    		{
			    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");
			    			
			    			if (monthValueElem != null)
			    			{
			    				monthValueElem.addAttribute("datavalue", attrValue);
			    				monthValueElem.addAttribute("viewformatmask", formatCurrency);
			    			}
			    			
			    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
			    			if (valueColElem != null)
			    			{
			    				valueColElem.addAttribute("datavalue", attrName);
			    			}	
			    			
			    			setElementEditability(monthValueElem,curDocKey,tab_value);	
			    			setElementWaring(monthValueElem,amount_adjustment,tab_value);
			    		}	    		
		    		}	    		    		    		
	    		}
	    		
	    		// Mirrors the monetary branch, using UOM1_CODE for the unit, the quantity columns
	    		// and formatQuantity.
	    		if ("QUANTITY".equals(valueType))
	    		{
		    		if ("UOM1_CODE".equals(attrName))
		    		{
		    			if (attrValue != null  && !"".equals(attrValue))
		        		{
			    			Element valueUnitElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_UNIT']");
			    			
			    			if (valueUnitElem != null)
			    			{
			    				valueUnitElem.addAttribute("datavalue", attrValue);
			    			}		    				
	    				}	
		    		}	
		    		
		    		if ("ACTUAL".equals(summaryType))
		    		{
			    		if ("ADJUSTMENT".equals(tab_value))
			    		{
			    			if ("QTY_ADJUSTMENT".equals(attrName))
			    			{
					    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");			    			
					    			if (monthValueElem != null)
					    			{
					    				monthValueElem.addAttribute("datavalue", attrValue);
					    				monthValueElem.addAttribute("viewformatmask", formatQuantity);
					    			}
					    			
					    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
					    			if (valueColElem != null)
					    			{
					    				valueColElem.addAttribute("datavalue", attrName);
					    			}	
					    			
					    			setElementEditability(monthValueElem,curDocKey,tab_value);
			    			}			    			
			    		}
			    		else
			    		{
			    			if ("ACTUAL_QTY_1".equals(attrName))
				    		{
				    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");
				    			
				    			if (monthValueElem != null)
				    			{
				    				monthValueElem.addAttribute("datavalue", attrValue);
				    				monthValueElem.addAttribute("viewformatmask", formatQuantity);
				    			}
				    			
				    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
				    			if (valueColElem != null)
				    			{
				    				valueColElem.addAttribute("datavalue", attrName);
				    			}	
				    			
				    			setElementEditability(monthValueElem,curDocKey,tab_value);
				    			// The warning uses qty_adjustment here, so QTY_ADJUSTMENT must
				    			// precede ACTUAL_QTY_1 in the row to raise it.
				    			setElementWaring(monthValueElem,qty_adjustment,tab_value);
				    		}
			    		}
		    		}
		    		else if ("FORECAST".equals(summaryType))
		    		{
			    		if ("FORECAST_QTY_1".equals(attrName))
			    		{
			    			Element monthValueElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_" + mth + "']");
			    		
			    			if (monthValueElem != null)
			    			{
			    				monthValueElem.addAttribute("datavalue", attrValue);
			    				monthValueElem.addAttribute("viewformatmask", formatQuantity);
			    			}
			    			
			    			Element valueColElem = (Element)transDocObjectElem.selectSingleNode("property[@name='VALUE_COLUMN']");			    			
			    			if (valueColElem != null)
			    			{
			    				valueColElem.addAttribute("datavalue", attrName);
			    			}	
			    			
			    			setElementEditability(monthValueElem,curDocKey,tab_value);
			    			setElementWaring(monthValueElem,qty_adjustment,tab_value);
			    		}	 
		    		}
	    		}	    		
	    	}
		}//end if		
	}
	
	/*
	 * Editable only when the document is provisional and either the summary
	 * is a manually populated forecast or the value is on the adjustment tab.
	 */
	private void setElementEditability(Element monthValueElem, String curDocKey,String tab_value)
	{	
		// A missing month element means the month could not be resolved, so there is nothing to
		// flag.
		if (monthValueElem == null)
		{
			return;
		}
		// curDocKey is whatever DOCUMENT_KEY the row has shown so far; an unknown key maps to null
		// and falls to false. For a "P" document, a MANUAL FORECAST is editable on any tab, while
		// an ACTUAL value is editable only on the ADJUSTMENT tab.
		if ("P".equals(docRecordStatus.get(curDocKey)) && "FORECAST".equals(summaryType) && "MANUAL".equals(populateMethod))
		{			
			monthValueElem.addAttribute("vieweditable","true");
		}
		else if ("ADJUSTMENT".equals(tab_value)
				 && "P".equals(docRecordStatus.get(curDocKey)))
		{			
			monthValueElem.addAttribute("vieweditable","true");
		}
		else
		{
			monthValueElem.addAttribute("vieweditable","false");
		}
	}
	
	
	private void setElementWaring(Element monthValueElem,String adjustment,String tab_value)
	{
		// The check is a string comparison, so an adjustment "0" gives no warning but "0.00" or
		// "5" on the VALUE tab does; other tabs never warn.
		if (monthValueElem != null
			&& "VALUE".equals(tab_value)
			&& adjustment != null
			&& !"0".equals(adjustment)
			&& !"".equals(adjustment))
		{
			monthValueElem.addAttribute("verificationStatus","warning");
		}			
	}
	
	
	private void setSummaryInfo(String curSummarySetupId, String period)
	{
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try 
		{			
			// Query only until a setup row has been found; if none matches, the next
			// SUMMARY_SETUP_ID retries with its own period.
			if(!"Y".equals(summaryInfoSet))
			{	
				conn = ConnectionFactory.getConnection();
				pstmt = conn.prepareStatement(SQL_SUMMARY_TYPE);
				
				if (log.isDebugEnabled()) 
				{
					log.debug("Doc Rec Status query: " + SQL_SUMMARY_TYPE);
				}
				pstmt.setString(1, curSummarySetupId);
				pstmt.setDate(2,DateHelper.toDate(period)); 
				pstmt.setDate(3,DateHelper.toDate(period)); 
				pstmt.setDate(4,DateHelper.toDate(period)); 
			
				rs = pstmt.executeQuery();
	 		   
				// If several setup rows match, the last one read wins.
				while (rs.next()) {
					
					summaryType = rs.getString("SUMMARY_TYPE");
					populateMethod = rs.getString("POPULATE_METHOD");
					
					summaryInfoSet = "Y";
				}
			}//end if
			 
		} 
		catch (SQLException e) 
		{
			// On any failure the summary fields keep their previous values and processing
			// continues.
			log.error(
					"Error when getting config for summary setup " + curSummarySetupId, e);
			e.printStackTrace();
		} 
		catch (NamingException e) 
		{
			log.error(
					"Error when getting config for summary setup " + curSummarySetupId, e);
			e.printStackTrace();
		} 
		catch (ParseException e) 
		{
			log.error(
					"Error when getting config for summary setup " + curSummarySetupId, e);
			e.printStackTrace();
		} 
		finally 
		{
			// Releases connection, statement and result set whether or not the query succeeded.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}//end finally
	}
	

	private void addDocToList(String docKey, Document transformedData, String mth, String pdocKey, String accrual_ind, String record_status)
	{
		// First sighting of a key: the class month column is labelled with the key and "accrual :
		// status", and its record status is fetched for editability checks.
		if (!docList.contains(docKey))
		{
			docList.add(docKey);
			
			updateDocumentKeyToClassDocKey(transformedData, mth, docKey);	
			updateDocumentKeyToClassStatus(transformedData, mth, (accrual_ind + " : " + record_status));
			
			addDocRecStatus(docKey);
		}
		else if (!docList.contains(pdocKey)
				 && !"".equals(pdocKey))
		{
			// This adds docKey again rather than pdocKey, so the list can hold duplicates.
			docList.add(docKey);
			
			updateDocumentKeyToClassDocKey(transformedData, mth, (docKey + " [" + pdocKey + " ]"));
			updateDocumentKeyToClassStatus(transformedData, mth, (accrual_ind + " : " + record_status));
		}
	}	
	
	
	private void addDocRecStatus(String docKey)
	{
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try 
		{
			// One query and connection per new document key.
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(SQL_DOC_RECORD_STATUS);
			
			if (log.isDebugEnabled()) 
			{
				log.debug("Doc Rec Status query: " + SQL_DOC_RECORD_STATUS);
			}
		
			pstmt.setString(1, docKey);
			rs = pstmt.executeQuery();
	 		   
			while (rs.next()) {
		 		  
				// If several rows return, the last status wins; with no rows the key is absent
				// from the cache.
				docRecordStatus.put(docKey, rs.getString(1));
			}
		} 
		 catch (SQLException e) 
		 {
			log.error(
					"Error when retreiving record status for document " + docKey, e);
			e.printStackTrace();
		 } 
		 catch (NamingException e) 
		 {
			log.error(
					"Error when retreiving record status for document " + docKey, e);
			e.printStackTrace();
		 } 
		 finally 
		 {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		 }//end finally
	}
	
	
	private void updateDocumentKeyToClassDocKey(Document transformedData, String mth, String docKey)
	{
		log.debug("updateDocumentKeyToClassDocKey with " + mth + " / " + docKey);
		// get the class value element for the relevant month
		Element classValueElem = (Element)transformedData.selectSingleNode("data/class/property[@name='VALUE_" + mth + "']");
		
		if (classValueElem != null)
		{
			log.debug("Found Class value prop");
			classValueElem.addAttribute("viewlabel", docKey);
		}
		else
		{
			log.debug("Did not find Class value prop");
		}
	}
	
	
	private void updateDocumentKeyToClassStatus(Document transformedData, String mth, String statusText)
	{
		log.debug("updateDocumentKeyToClassStatus with " + mth + " / " + statusText);
		// get the class value element for the relevant month
		Element classValueElem = (Element)transformedData.selectSingleNode("data/class/property[@name='VALUE_" + mth + "']");
		
		if (classValueElem != null)
		{
			log.debug("Found Class value prop");
			classValueElem.addAttribute("viewlabeluom", statusText);
		}
		else
		{
			log.debug("Did not find Class value prop");
		}
		
	}
	
	
	
    /**
     * Returns the upper-case three-letter month used to build property names, or null when the
     * period cannot be parsed, which makes every later month lookup in the row miss.
     */
    private String resolveMonth(String period) 
    {
    	String returnMth = null;    	
    	
    	log.debug("date received: " + period);
    	
    	try 
    	{
			Calendar cal = DateHelper.toCalendar(period);
			
			log.debug("calendar date: " + cal.toString());
			
			// Calendar.MONTH is zero-based, so March yields 2, which equals Calendar.MARCH and
			// maps to "MAR".
			int mth = cal.get(Calendar.MONTH);
			
			if (mth == Calendar.JANUARY)
			{
				returnMth = "JAN";	
			}
			else if (mth == Calendar.FEBRUARY )
			{
				returnMth =  "FEB";
			}
			else if (mth == Calendar.MARCH )
			{
				returnMth =  "MAR";
			}
			else if (mth == Calendar.APRIL )
			{
				returnMth =  "APR";
			}
			else if (mth == Calendar.MAY )
			{
				returnMth =  "MAY";
			}
			else if (mth == Calendar.JUNE )
			{
				returnMth =  "JUN";
			}
			else if (mth == Calendar.JULY )
			{
				returnMth =  "JUL";
			}
			else if (mth == Calendar.AUGUST)
			{
				returnMth =  "AUG";
			}	
			else if (mth == Calendar.SEPTEMBER)
			{
				returnMth =  "SEP";
			}
			else if (mth == Calendar.OCTOBER)
			{
				returnMth =  "OCT";
			}
			else if (mth == Calendar.NOVEMBER)
			{
				returnMth =  "NOV";
			}
			else if (mth == Calendar.DECEMBER)
			{
				returnMth =  "DEC";
			}
			
			log.debug("mth int is: " + mth);
		
		} 
    	catch (ParseException e) 
    	{
			e.printStackTrace();
		}
    	
    	return returnMth;
    }
    
    
    /**
     * Returns the four-digit year as text, or null when the period cannot be parsed.
     */
    private String resolveYear(String period) 
    {
    	String retYear = null;
    	log.debug("date received: " + period);    	
    	
    	try 
    	{
			Calendar cal = DateHelper.toCalendar(period);
			
			int yr = cal.get(Calendar.YEAR);
			
			retYear = String.valueOf(yr);
		} 
    	catch (ParseException e) 
    	{
			e.printStackTrace();
		}
    	
    	return retYear;
    }
    
    	
    private void createEmptyObject(Document transformedData, String tagDataValue) 
    {
        // Each object gets a placeholder id text and one property per class property, all
        // unchanged and non-editable. Only TAG gets a value, and populateObject fills in the rest.
        Element objectElem = transformedData.getRootElement().addElement(
                "object");
        objectElem.addAttribute("name", CLASS_NAME);
        objectElem.addAttribute("status", "unchanged");
        
        Element idProp = objectElem.addElement("id");
        idProp.addText("id_string_to_be_generated");
        
        // Copies the class property list built by addClassProperties, so its order and names
        // decide which month properties exist.
        for (Iterator classPropIter = 
                transformedData.selectNodes("data/class[@name='" + CLASS_NAME + "']/" +
                        "property").iterator(); classPropIter.hasNext();) {
            Element classProp = (Element) classPropIter.next();
            Element objProp = objectElem.addElement("property");
            objProp.addAttribute("name", classProp.attributeValue("name"));
            objProp.addAttribute("status", "unchanged");
            objProp.addAttribute("vieweditable", "false");
            if ("TAG".equals(classProp.attributeValue("name")))
            {
            	objProp.addAttribute("datavalue", tagDataValue);
            }
            else
            {
            	objProp.addAttribute("datavalue", "");
            }    
            
            
        }	
	}

	private Element createClassElement(Document transformedData) {
        // Adds the class element under the data root and fills its properties in dao_meta order.
        Element classElem = transformedData.getRootElement().addElement(
                "class");
        classElem.addAttribute("name", CLASS_NAME);

        addClassProperties(classElem, CLASS_NAME);
        return classElem;
    }
    
    private void addClassProperties(Element classElem, String className) 
    {
    	 PreparedStatement pstmt = null;
    	 Connection conn = null;
    	 ResultSet rs = null;
    		   
    	 try {
    		 // On a database error the class keeps whatever properties were added before the
    		 // failure, and the error is only logged.
    		 conn = ConnectionFactory.getConnection();
    		 pstmt = conn.prepareStatement(SQL_DAO_META);
    		 
    		 log.debug("DAO Meta query: " + SQL_DAO_META);
    		 
    		 pstmt.setString(1, className);
    		 rs = pstmt.executeQuery();
    		   
    		 while (rs.next()) {
    			 Element propertyElement = classElem.addElement("property");
    			 propertyElement.addAttribute("name", rs
    					 .getString("PROPERTY_NAME"));
    			 
    			 // Presentation parsing writes the instance-wide format masks, so a later row with
    			 // a CUR or QTY token overwrites an earlier one.
    			 if (rs.getString("PRESENTATION") != null
    					 && !"".equals(rs.getString("PRESENTATION"))) 
    			 {    
    				 resolveClassPresentation(propertyElement, rs.getString("PRESENTATION")); 
    			 }

    			 if (rs.getString("ATTRIBUTES") != null
    					 && !"".equals(rs.getString("ATTRIBUTES"))) 
    			 {    			 
    				 addClassPresentation(propertyElement, rs
    						 .getString("ATTRIBUTES"));
    			 }
    		 }
    	 } 
    	 catch (SQLException e) 
    	 {
    		 log.error("Error transforming class " + className, e);
    		 e.printStackTrace();
    	 } 
    	 catch (NamingException e) 
    	 {
    		 log.error("Error transforming class " + className, e);
    		 e.printStackTrace();
    	 } 
    	 finally 
    	 {
    		 ConnectionFactory.cleanUp(conn, pstmt, rs);
    	 }//end finally
    }  
    
    private void resolveClassPresentation(Element newElem, String presentation) 
    {
    	// The token after CUR or QTY is taken as the mask: "CUR;#,##0.00" sets formatCurrency to
    	// "#,##0.00". A CUR or QTY token in last position is ignored.
    	String[] parts = presentation.split(";");
    	log.debug("Presentation found: " + presentation);
    	log.debug("Length: " + parts.length);
    	
    	for (int i = 0; i < parts.length; i++) 
    	{
    		if ("CUR".equals(parts[i]))
    		{
    			if ((i+1) < parts.length)
    			{
    				formatCurrency = parts[i + 1];
    				log.debug("formatCurrency: " + parts[i + 1]);
    			}	
    		}
    		else if ("QTY".equals(parts[i]))
    		{
    			if ((i+1) < parts.length)
    			{
    				formatQuantity = parts[i + 1];
    				log.debug("formatQuantity: " + parts[i + 1]);
    			}	    			
    		}
    	}
    }
    
	
    private void addClassPresentation(Element classPropertyElement, String attributes) {
        // Each ";"-separated "key=value" becomes an XML attribute on the property: "a=1;b" gives
        // a="1" and b="". A value containing "=" keeps only its first segment, as "x=a=b" gives
        // x="a".
        String[] parts = attributes.split(";");
        log.debug("attributes found: " + attributes);
        
        for (String attribute : parts) {
            String[] pair = attribute.split("=");

            if (pair.length > 1) {
                classPropertyElement.addAttribute(pair[0], pair[1]);
            } else {
                classPropertyElement.addAttribute(pair[0], "");
            }
        }
    }
}
