/*
 * Reshapes a monthly forecast-quantity result into a grid document, with one row per month and one
 * column per distinct product, product-context and member combination. transform detaches the
 * input's FCST_MTH_QTY data element into a new output document and numbers the product columns in
 * a first pass over the 'data' object rows. A second pass fills one string-keyed map with row
 * statuses, cell values, sums and prior-year adjustments, and adds column definitions to the
 * FCST_MTH_QTY class. Each month row then receives the map entries whose keys contain its DAYTIME,
 * with editability set from the user's screen access level, the row status and the record status.
 * Year Total, Prior Year Adj. and Total rows are appended last; the first and third come from
 * SumMthProdLayout and TotalMthProdLayout run on the output document.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * transform is the single entry point; it builds a fresh output document on each call, but the
 * editableLevel and vieweditable fields live on the instance.
 */
public class FcstQtyMonthTransformer implements IDocumentTransformer {
	private Logger log = Logger.getLogger(FcstQtyMonthTransformer.class);
	// constants
	private static String CLASS_FIELD = "FCST_MTH_QTY";
	private static String CLASS_PRODUCT = "data";
	//editableLevel is based on the access level of the user for the screen
	private String editableLevel = "P";
	/**
	 * Instance state written once per product cell in the month-row loop; every branch there
	 * assigns it before it is used, so a value left from an earlier cell or call never reaches a
	 * cell.
	 */
	private String vieweditable = "false";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ec.eccore.util.transform.IDocumentTransformer#transform(org.dom4j.
	 * Document, java.util.Map, com.ec.eccore.controller.event.ViewEvent)
	 */
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

		// The input is serialized only when debug logging is on; a serialization failure is
		// printed and does not stop the transform.
		if (log.isDebugEnabled()) {
			try {
				log.debug(XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Stays 0 only if the lookup throws, and then the method exits, so past the try it always
		// holds the level returned for this view ID.
		int screenAccessLevel = 0;

		try {
			// Determine the access level the user has on this screen
			screenAccessLevel = ObjectAccessMgr.getObjectAccessInfo().getAccessLevel(viewEvent.getViewID());
		} catch (NamingException e) {
			log.error("ScreenTransformer failed", e);
			throw new TransformerException("Failed", e);
		}

		// Only these two thresholds change editableLevel: 75 gives "A", 55 gives "V", and below 50
		// it keeps its current value, which is "P" on a new instance.
		if (screenAccessLevel >= 60) {
			editableLevel = "A";
		} else if (screenAccessLevel >= 50) {
			editableLevel = "V";
		}

		// Output document; it receives the month-row data element detached from the input and is
		// what the method returns.
		Document dataOut = DocumentHelper.createDocument();

		Element productClassElement = null;
		Element fieldClassElement = null;

		// selectNodes hands back a list built before the loop runs, so detaching an element's
		// parent inside the loop does not disturb the iteration.
		Collection listClassElement = data.selectNodes("/qtyfcstfieldmth/data/class");

		for (Iterator it = listClassElement.iterator(); it.hasNext();) {
			Element element = (Element) it.next();

			// The FCST_MTH_QTY class must carry a MEMBER_NO property, since it is detached below
			// without a null check.
			Element member_no = (Element) element.selectSingleNode("property[@name='MEMBER_NO']");

			String className = element.attributeValue("name");
			// Class names are compared without regard to case.
			if (className.equalsIgnoreCase(CLASS_FIELD)) {
				fieldClassElement = element;

				// Extra member_no is removed here
				member_no.detach();

				// move the data element into the output document
				Element dataEl = element.getParent();
				// This moves the whole /qtyfcstfieldmth/data element holding the FCST_MTH_QTY
				// class, with its month rows, into dataOut and out of the input. The product rows
				// read below must therefore sit in a different data element, or those queries
				// find nothing.
				dataEl.detach();
				// The moved element becomes the root of dataOut, which is why the later queries on
				// dataOut use /data/object paths.
				dataOut.add(dataEl);
			} else if (className.equalsIgnoreCase(CLASS_PRODUCT)) {
				productClassElement = element.getParent();
			}

		}

		// Key: PRODUCT_ID|PRODUCT_CONTEXT_MEMBER_NO
		// Value: column index of the product, starting with 1
		HashMap prod_header = new HashMap();

		// Grid cell values and other values keyed by row/column
		HashMap prod_body = new HashMap();

		HashMap fieldId_count = new HashMap();

		// Key: PRODUCTn|PRODUCT_CONTEXT_MEMBER_NO, Value: product label
		HashMap head_sec = new HashMap();

		// Records which sum columns already have a definition on the class, so each sum column is
		// added once however many rows carry that sum.
		HashMap sum_sec = new HashMap();

		HashMap member_number = new HashMap();

		// Month rows are read from the output document, where the detached data element now lives;
		// a row lacking DAYTIME or STATUS gets no status entry.
		Collection listOfDate = dataOut.selectNodes("//data/object[@name='" + CLASS_FIELD + "']");

		for (Iterator it = listOfDate.iterator(); it.hasNext();) {
			Element element = (Element) it.next();
			Element daytime = (Element) element.selectSingleNode("property[@name='DAYTIME']");

			Element status = (Element) element.selectSingleNode("property[@name='STATUS']");

			if (daytime != null && status != null) {
				String s_daytime = daytime.attributeValue("datavalue");

				String s_status = status.attributeValue("datavalue");

				// A row with DAYTIME D1 and STATUS PLAN stores D1|STATUS -> PLAN; the month-row
				// loop reads this entry to decide whether product cells may be editable.
				prod_body.put(s_daytime + "|" + "STATUS", s_status);

				fieldId_count.put(s_daytime, new Integer(0));

			}

		} // of iteration of header rows

		// The first pass only numbers the columns, so the second pass can resolve each product row
		// to its PRODUCTn index.
		Collection listOfProduct = data.selectNodes("/qtyfcstfieldmth/data/object[@name='data']");

		int max_prod_no = 0;
		// Column counter: the first new key gets 1, and cnt ends one past the last number given.
		int cnt = 1;

		for (Iterator it = listOfProduct.iterator(); it.hasNext();) {
			Element element = (Element) it.next();
			Element product_id = (Element) element.selectSingleNode("property[@name='PRODUCT_ID']");
			Element prod_cntx = (Element) element.selectSingleNode("property[@name='PRODUCT_CONTEXT']");
			Element member_no = (Element) element.selectSingleNode("property[@name='MEMBER_NO']");

			if (product_id != null && prod_cntx != null && member_no != null) {
				String s_product_id = product_id.attributeValue("datavalue");

				String s_prod_cntx = prod_cntx.attributeValue("datavalue");
				String s_member_no = member_no.attributeValue("datavalue");

				// Rows (P1, C, 1), (P2, C, 1), (P1, C, 1) give P1|C_1 -> 1 and P2|C_1 -> 2; a
				// repeated key keeps its first number.
				if (!prod_header.containsKey(s_product_id + "|" + s_prod_cntx + "_" + s_member_no)) {
					prod_header.put(s_product_id + "|" + s_prod_cntx + "_" + s_member_no, new Integer(cnt));
					cnt++;
				}
			}

		} // of iteration of product rows

		// column index starts with 1

		max_prod_no = cnt;

		// Second pass over the same product rows, now filling prod_body and adding the column
		// definitions.
		Collection listOfProduct1 = data.selectNodes("/qtyfcstfieldmth/data/object[@name='data']");

		int i = 0;
		// Holds the first NUMBER_DAYS_IN_YEAR value seen; it stays empty if no row has one, and
		// the Year Total row later parses it as an integer.
		String s_number_days_in_year = "";

		for (Iterator it = listOfProduct1.iterator(); it.hasNext();) {
			Element element = (Element) it.next();

			Element field_id = (Element) element.selectSingleNode("property[@name='OBJECT_ID']");
			Element daytime = (Element) element.selectSingleNode("property[@name='DAYTIME']");

			Element product_id = (Element) element.selectSingleNode("property[@name='PRODUCT_ID']");
			Element member_no = (Element) element.selectSingleNode("property[@name='MEMBER_NO']");
			Element prod_cntx = (Element) element.selectSingleNode("property[@name='PRODUCT_CONTEXT']");

			Element prodLabel = (Element) element.selectSingleNode("property[@name='PRODUCT_LABEL']");
			Element prodUOM = (Element) element.selectSingleNode("property[@name='PRODUCT_UOM']");
			Element prodOrder = (Element) element.selectSingleNode("property[@name='SORT_ORDER']");
			Element allProdSum = (Element) element.selectSingleNode("property[@name='ALL_PROD_SUM_FUNC']");
			Element allProdSumUOM = (Element) element.selectSingleNode("property[@name='PRODUCT_SUM_UOM']");
			Element prodSumFunc = (Element) element.selectSingleNode("property[@name='SUMPRODUCTMTHBYFIELD']");
			Element overWrittenInd = (Element) element.selectSingleNode("property[@name='OVERWRITTENIND']");
			Element convFactInd = (Element) element.selectSingleNode("property[@name='CONVFACTINDICATOR']");

			Element allProdSumDay = (Element) element.selectSingleNode("property[@name='ALL_PROD_SUM_FUNC_DAY']");
			Element allProdSumConvFact = (Element) element.selectSingleNode("property[@name='ALL_PROD_SUM_CONV_FAC']");
			Element allProdFieldStatus = (Element) element.selectSingleNode("property[@name='FIELD_STATUS']");
			Element priorYearAdj = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ']");
			Element priorYearAdjSum = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ_SUM']");
			Element priorYearAdjSumDay = (Element) element.selectSingleNode("property[@name='PRIOR_YEAR_ADJ_SUM_DAY']");
			Element populateMethod = (Element) element.selectSingleNode("property[@name='POPULATE_METHOD']");
			Element number_days_in_year = (Element) element.selectSingleNode("property[@name='NUMBER_DAYS_IN_YEAR']");
			Element record_status = (Element) element.selectSingleNode("property[@name='RECORD_STATUS']");

			// Keep the first number of days in year found
			if (number_days_in_year != null && s_number_days_in_year.equals("")) {
				s_number_days_in_year = number_days_in_year.attributeValue("datavalue");
			}

			// Rows reaching this block must also carry DAYTIME, since it is read without a check.
			if (prodLabel != null && prodUOM != null && prodOrder != null && prodSumFunc != null) {

				String name = prodLabel.attributeValue("datavalue");
				String uom = prodUOM.attributeValue("datavalue");
				String sort_order = prodOrder.attributeValue("datavalue");
				String prod_sum_func = prodSumFunc.attributeValue("datavalue");
				String s_daytime = daytime.attributeValue("datavalue");

				// Inside this block RECORD_STATUS and OVERWRITTENIND are read without checks, so
				// each product row that has these four properties must also have both of them.
				if (product_id != null && member_no != null && prod_cntx != null && convFactInd != null) {
					String s_product_id = product_id.attributeValue("datavalue");
					String s_member_no = member_no.attributeValue("datavalue");
					String s_prod_cntx = prod_cntx.attributeValue("datavalue");
					String s_conv_fac_ind = convFactInd.attributeValue("datavalue");
					String s_record_status = record_status.attributeValue("datavalue");
					String overWritten = overWrittenInd.attributeValue("datavalue");
					// The cell value is the SUMPRODUCTMTHBYFIELD value, paired with the
					// overwritten flag that later decides the cell's verification status.
					DataValue dataVal = new DataValue(prod_sum_func, overWritten);

					// The first pass registered every key this lookup can build, because it
					// required the same three properties, so the get finds an index here.
					i = ((Integer) prod_header.get(s_product_id + "|" + s_prod_cntx + "_" + s_member_no))
							.intValue();

					// Key DAYTIME^CONVFACTIND*RECORD_STATUS|PRODUCTn|PRODUCT_CONTEXT_MEMBER_NO
					// Value DataValue
					prod_body.put(
							s_daytime + "^" + s_conv_fac_ind + "*" + s_record_status + "|" + "PRODUCT" + i + "|"
									+ s_prod_cntx + "_" + s_member_no,
							dataVal);

					// Key DAYTIME|PRODUCTn
					// Value MEMBER_NO
					member_number.put(s_daytime + "|" + "PRODUCT" + i, s_member_no);

					// One column definition per PRODUCTn|context_member key, added to the
					// FCST_MTH_QTY class now inside dataOut; label and unit come from the first
					// row seen for that column, and its position from SORT_ORDER.
					// fieldClassElement is non-null only if the input had a FCST_MTH_QTY class.
					if (!head_sec.containsKey("PRODUCT" + i + "|" + s_prod_cntx + "_" + s_member_no)) {
						head_sec.put("PRODUCT" + i + "|" + s_prod_cntx + "_" + s_member_no, name);
						Element field = fieldClassElement.addElement("property");
						field.addAttribute("name", "PRODUCT" + i + "|" + s_prod_cntx + "_" + s_member_no);
						field.addAttribute("datatype", "NUMBER");
						field.addAttribute("viewlabel", name);
						field.addAttribute("vieweditable", "false");

						// grid data
						field.addAttribute("viewcol", sort_order);
						field.addAttribute("viewcolsumfunc", "true");
						field.addAttribute("viewtype", "text");
						field.addAttribute("viewwidth", "120");
						field.addAttribute("viewformatmask", "###,###,##0.00000");
						field.addAttribute("dataunit", uom);
					}

				}

			}

			// A row with ALL_PROD_SUM_FUNC must also carry PRODUCT_SUM_UOM, ALL_PROD_SUM_CONV_FAC
			// and DAYTIME. Each month keeps the sum from the last row read for it, while the
			// column definition takes the first row's unit.
			if (allProdSum != null) {
				String sumval = allProdSum.attributeValue("datavalue");
				String sumuom = allProdSumUOM.attributeValue("datavalue");
				String s_daytime = daytime.attributeValue("datavalue");
				String s_sum_conv_fac_ind = allProdSumConvFact.attributeValue("datavalue");

				// Sum keys have an empty record-status segment between * and |, so the editable
				// rules in the month-row loop below do not apply to them.
				prod_body.put(s_daytime + "^" + s_sum_conv_fac_ind + "*" + "|" + "ALL_PROD_SUM_FUNC", sumval);

				if (!sum_sec.containsKey("ALL_PROD_SUM_FUNC")) {
					sum_sec.put("ALL_PROD_SUM_FUNC", sumval);
					Element field = fieldClassElement.addElement("property");
					field.addAttribute("name", "ALL_PROD_SUM_FUNC");
					field.addAttribute("datatype", "NUMBER");
					field.addAttribute("viewlabel", "Sum");
					field.addAttribute("vieweditable", "false");

					// grid data
					field.addAttribute("viewcol", "10000");
					field.addAttribute("viewcolsumfunc", "true");
					field.addAttribute("viewtype", "text");
					field.addAttribute("viewwidth", "120");
					field.addAttribute("viewformatmask", "###,###,##0.00000");
					field.addAttribute("dataunit", sumuom);
				}

			}

			// The per-day sum follows the same pattern; its column unit is the sum unit with /DAY
			// appended, so M3 becomes M3/DAY.
			if (allProdSumDay != null) {
				String sumvalday = allProdSumDay.attributeValue("datavalue");
				String sumuom = allProdSumUOM.attributeValue("datavalue");
				String s_daytime = daytime.attributeValue("datavalue");
				String s_sum_conv_fac_ind = allProdSumConvFact.attributeValue("datavalue");

				prod_body.put(s_daytime + "^" + s_sum_conv_fac_ind + "*" + "|" + "ALL_PROD_SUM_FUNC_DAY", sumvalday);

				if (!sum_sec.containsKey("ALL_PROD_SUM_FUNC_DAY")) {
					sum_sec.put("ALL_PROD_SUM_FUNC_DAY", sumvalday);
					Element field = fieldClassElement.addElement("property");
					field.addAttribute("name", "ALL_PROD_SUM_FUNC_DAY");
					field.addAttribute("datatype", "NUMBER");
					field.addAttribute("viewlabel", "Sum");
					field.addAttribute("vieweditable", "false");

					// grid data
					field.addAttribute("viewcol", "11000");
					field.addAttribute("viewcolsumfunc", "true");
					field.addAttribute("viewtype", "text");
					field.addAttribute("viewwidth", "120");
					field.addAttribute("viewformatmask", "###,###,##0.00000");
					field.addAttribute("dataunit", sumuom + "/DAY");
				}

			}

			// Store the Prior Year Adj per product column
			if (priorYearAdj != null && product_id != null && member_no != null && prod_cntx != null) {
				String s_product_id = product_id.attributeValue("datavalue");
				String s_member_no = member_no.attributeValue("datavalue");
				String s_prod_cntx = prod_cntx.attributeValue("datavalue");
				String s_pya = priorYearAdj.attributeValue("datavalue");

				// Same lookup as in the product block; the first pass guarantees the key exists
				// because both require the same three properties.
				i = ((Integer) prod_header.get(s_product_id + "|" + s_prod_cntx + "_" + s_member_no)).intValue();

				// Prior-year adjustment keys carry no daytime, so they never match a month row in the loop
				// below. If several rows feed one column, the last one read is kept.
				prod_body.put("PYA|PRODUCT" + i + "|" + s_prod_cntx + "_" + s_member_no, s_pya);
			}

			// Store the Prior Year Adj (sum), Prior Year Adj (sum by day) and Populate Method as well
			if (priorYearAdjSum != null && priorYearAdjSumDay != null && populateMethod != null ) {
				// These three keys hold single values, so the last row carrying all three
				// properties decides them.
				String s_pya_sum = priorYearAdjSum.attributeValue("datavalue");
				String s_pya_sum_day = priorYearAdjSumDay.attributeValue("datavalue");
				String s_populate_method = populateMethod.attributeValue("datavalue");
				prod_body.put("P2YA_SUM", s_pya_sum);
				prod_body.put("P3YA_SUM_DAY", s_pya_sum_day);
				prod_body.put("POPULATEMETHOD", s_populate_method);
			}

		} // of iteration of product rows

		Set hs_set = head_sec.entrySet();
		Iterator it_hs = hs_set.iterator();
		while (it_hs.hasNext()) {
			Map.Entry me = (Map.Entry) it_hs.next();
		}

		// Log the prod_body entries
		Set pb_set1 = prod_body.entrySet();
		// Get an iterator
		Iterator it_pb1 = pb_set1.iterator();
		while (it_pb1.hasNext()) {
			Map.Entry me = (Map.Entry) it_pb1.next();

			// DataValue entries print through its toString as value then overwritten flag, for
			// example "12.5 N".
			if (log.isDebugEnabled()) {
				log.debug("prod_body key-value:" + me.getKey() + ", " + me.getValue());
				log.debug(" ");
			}
		}

		Set mn_set = member_number.entrySet();
		Iterator it_mn = mn_set.iterator();
		while (it_mn.hasNext()) {
			Map.Entry me = (Map.Entry) it_mn.next();
		}

		// Add the cell properties to each month row
		Element storObj = null;

		// Every object in the output root with a DAYTIME counts as a month row; storObj is left at
		// the last one, and the summary rows below are appended to its parent.
		Collection listOfFieldDate = dataOut.selectNodes("/data/object/property[@name='DAYTIME']");

		for (Iterator it = listOfFieldDate.iterator(); it.hasNext();) {
			Element element = (Element) it.next();

			String daytime = element.attributeValue("datavalue");

			storObj = element.getParent();

			Set pb_set = prod_body.entrySet();
			// Get an iterator
			Iterator it_pb = pb_set.iterator();
			while (it_pb.hasNext()) {
				Map.Entry me = (Map.Entry) it_pb.next();

				String s_key = (String) me.getKey();

				// Keys are matched by substring, so D1|STATUS also matches and adds a STATUS
				// property carrying the stored status. PYA, P2YA_SUM, P3YA_SUM_DAY and
				// POPULATEMETHOD contain no daytime and are not added here.
				if (s_key.indexOf(daytime) >= 0) {
					String s_val = "";
					String s_overwritten = "";
					// Product cells hold a DataValue; status and sum entries hold plain strings
					// and leave s_overwritten empty.
					if (me.getValue() instanceof DataValue) {
						s_val = ((DataValue) me.getValue()).getDataValue();
						s_overwritten = ((DataValue) me.getValue()).getOverWritten();	
					} else
						s_val = (String) me.getValue();

					Element fieldProp = storObj.addElement("property");

					// The name is everything after the first "|". "D1^1*A|PRODUCT2|C_1" becomes
					// "PRODUCT2|C_1", matching the column defined on the class above, and
					// "D1^1*|ALL_PROD_SUM_FUNC" becomes "ALL_PROD_SUM_FUNC".
					fieldProp.addAttribute("name", s_key.substring(s_key.indexOf("|") + 1));
					fieldProp.addAttribute("datavalue", "" + s_val);
					fieldProp.addAttribute("status", "unchanged");

					// The segment between ^ and * is the conversion-factor indicator; for
					// D1^0*A|PRODUCT2|C_1 it is 0, so that cell gets an information flag.
					if((s_key.indexOf("PRODUCT")>=0)&& (s_key.indexOf("^")>=0) 
							&& (s_key.substring(s_key.indexOf("^")+1,s_key.indexOf("*")).equals("0"))){
						fieldProp.addAttribute("verificationStatus", "information");
						fieldProp.addAttribute("verificationText", "The conversion factor for this UOM is missing");
					} 
					
					// Sum keys with indicator 0 get an error flag instead;
					// D1^0*|ALL_PROD_SUM_FUNC_DAY already matches the first test, as its name
					// contains ALL_PROD_SUM_FUNC.
					if(((s_key.indexOf("ALL_PROD_SUM_FUNC")>=0) || (s_key.indexOf("ALL_PROD_SUM_FUNC_DAY")>=0))
							&& (s_key.indexOf("^")>=0) 
							&& (s_key.substring(s_key.indexOf("^")+1,s_key.indexOf("*")).equals("0"))){
						fieldProp.addAttribute("verificationStatus", "error");
						fieldProp.addAttribute("verificationText","The sum does not take missing UOM conversion factor into consideration");
					} 
					
					// Only cells in rows whose recorded STATUS is PLAN can be editable. Every
					// month row that gets product cells needs a STATUS from the DAYTIME|STATUS loop above, or
					// this lookup returns null.
					if ((s_key.indexOf("PRODUCT")>=0) && ((String) prod_body.get(daytime
							+ "|" + "STATUS")).equals("PLAN")) {
						// The record-status segment between * and the first | picks the rule: A
						// needs editableLevel A and V needs editableLevel V, so a user at level A
						// cannot edit a V cell. Any other record status in a PLAN row is editable
						// for every access level.
						if(s_key.substring(s_key.indexOf("*")+1, s_key.indexOf("|")).equals("A")){
							if (editableLevel.equalsIgnoreCase("A")) {
								vieweditable = "true";
							} else {
								vieweditable = "false";
							}
						}
						else if(s_key.substring(s_key.indexOf("*")+1, s_key.indexOf("|")).equals("V")){
							if (editableLevel.equalsIgnoreCase("V")) {
								vieweditable = "true";
							} else {
								vieweditable = "false";
							}
						}
						else if("".equals((String) prod_body.get(daytime + "|" + "STATUS"))) {
							vieweditable = "false";
						} else {
							vieweditable = "true";
						}
						fieldProp.addAttribute("vieweditable", vieweditable);
						fieldProp.addAttribute("viewtype", "text");

						// This takes everything after the last underscore in the whole key. For
						// "D1^1*A|PRODUCT2|C_1" that is "1", which is the MEMBER_NO as long as
						// the MEMBER_NO itself contains no underscore.
						fieldProp.addAttribute("member_no", s_key.substring(s_key.lastIndexOf("_") + 1));

						// Show Overwritten status
						if ("Y".equals(s_overwritten)) {
							// dom4j's addAttribute replaces an attribute of the same name, so an
							// overwritten or missing-value flag set here replaces a
							// conversion-factor flag set above.
							fieldProp.addAttribute("verificationStatus", "ok");
							fieldProp.addAttribute("verificationText", "Stream Item Overwritten");
						}
						
						else if (s_val.length() <= 0) {
							fieldProp.addAttribute(
									"verificationStatus",
									"showstopper");
							fieldProp.addAttribute(
									"verificationText",
									"Missing value");
						}

					} else {
						// Cells in rows whose status is not PLAN, sum cells and the STATUS entry
						// are read only; an empty value still gets the missing-value flag.
						fieldProp.addAttribute("vieweditable", "false");
							
							if (s_val.length() <= 0) {
								fieldProp.addAttribute(
										"verificationStatus",
										"showstopper");
								fieldProp.addAttribute(
										"verificationText",
										"Missing value");
							}
						
					}

				}
			}
		}

		// Year total row
		if (storObj != null) {
			// The subtotal is taken from dataOut after the month cells are in place; its values
			// must be Doubles, as they are cast below.
			final SumMthProdLayout sMPL = new SumMthProdLayout();
			HashMap hm_sub_total = sMPL.getSubtotal(dataOut);
			Set hs_st = hm_sub_total.entrySet();
			// Get an iterator for subtotal
			Iterator it_st = hs_st.iterator();

			// root is the data element that became the document root; the Year Total, Prior Year
			// Adj. and Total rows are appended after the month rows in that order.
			Element root = storObj.getParent();

			final Element objectEl = root.addElement("object");
			objectEl.addAttribute("name", CLASS_FIELD);
			objectEl.addAttribute("status", "unchanged");

			// Add the Label for Daytime
			Element sumLabel = objectEl.addElement("property");
			sumLabel.addAttribute("name", "DAYTIME");
			sumLabel.addAttribute("datatype", "STRING");
			sumLabel.addAttribute("datavalue", "Year Total");
			sumLabel.addAttribute("vieweditable", "false");
			sumLabel.addAttribute("viewtype", "label");

			// Add a fake status prop to match other rows
			Element emptyStatus = objectEl.addElement("property");
			emptyStatus.addAttribute("name", "STATUS");
			emptyStatus.addAttribute("datatype", "STRING");
			emptyStatus.addAttribute("datavalue", "");
			emptyStatus.addAttribute("vieweditable", "false");
			emptyStatus.addAttribute("viewtype", "label");

			while (it_st.hasNext()) {
				final Map.Entry me = (Map.Entry) it_st.next();

				final String s_key = (String) me.getKey();
				
				String s_obj_val = ((Double)me.getValue()).toString();
				final Element fieldProp = objectEl.addElement("property");
				fieldProp.addAttribute("name", s_key);          
				
				// The per-day year total is recomputed as the ALL_PROD_SUM_FUNC subtotal divided
				// by the days in year, e.g. 3650.0 / 365 = 10.0. This needs an ALL_PROD_SUM_FUNC
				// subtotal and a numeric day count; an empty value makes parseInt throw, and 0
				// gives Infinity because the division is done in double.
				if(s_key.equals("ALL_PROD_SUM_FUNC_DAY")){
					double ret_value = (((Double)hm_sub_total.get("ALL_PROD_SUM_FUNC")).doubleValue())/(Integer.parseInt(s_number_days_in_year));
					s_obj_val = Double.toString(ret_value);
				}

				fieldProp.addAttribute("datavalue", "" + s_obj_val);
				fieldProp.addAttribute("status", "unchanged");
				fieldProp.addAttribute("viewcoltotalfunc", "true");

				if (log.isDebugEnabled()) {
					log.debug("hm_sub_total key-value:" + me.getKey() + ", "
							+ me.getValue());
					log.debug(" ");
				}
			}
		}

		// Prior year adj row
		if (storObj != null) {
			// The adjustment row is built from the PYA and sum entries stored in prod_body, not
			// from the month rows, and carries fixed id, OBJECT_ID and datadaytime values instead
			// of a real month.
			Element root = storObj.getParent();

			final Element objectEl = root.addElement("object");
			objectEl.addAttribute("name", CLASS_FIELD);
			objectEl.addAttribute("status", "unchanged");
			objectEl.addAttribute("datarecordstatus", "");
			objectEl.addAttribute("datalastupdateddate", "");
			
			// The id element text comes from DAOHelper applied to fixed OBJECT_ID, DAYTIME and
			// MEMBER_NO values; a DAOException aborts the transform.
			Element objIDelmt = objectEl.addElement("id");
			Map<String,String> objectKeys = new HashMap<String,String>();
			objectKeys.put("OBJECT_ID", "OBJECTIDOBJECTIDOBJECTIDOBJECTI");
			objectKeys.put("DAYTIME", "1900-01-01T00:00:00");
			objectKeys.put("MEMBER_NO", "null");
			try {
				objIDelmt.addText(DAOHelper.convertMapToID(CLASS_FIELD, objectKeys));
			} catch (DAOException e) {
				log.error("ScreenTransformer failed", e);
				throw new TransformerException("Failed", e);
			}
			
			Element objID = objectEl.addElement("property");
			objID.addAttribute("name", "OBJECT_ID");
			objID.addAttribute("datatype", "STRING");
			objID.addAttribute("datavalue", "PYA_OBJECT_ID" );
			objID.addAttribute("datadaytime", "1900-01-01T00:00:00");
			objID.addAttribute("viewhidden", "true");
			objID.addAttribute("status", "unchanged");
			
			// Add the Label for Daytime
			Element sumLabel = objectEl.addElement("property");
			sumLabel.addAttribute("name", "DAYTIME");
			sumLabel.addAttribute("datatype", "STRING");
			sumLabel.addAttribute("datavalue", "Prior Year Adj.");
			sumLabel.addAttribute("vieweditable", "false");
			sumLabel.addAttribute("viewtype", "label");
			sumLabel.addAttribute("datadaytime", "1900-01-01T00:00:00");
			sumLabel.addAttribute("status", "unchanged");

			// Add a fake status prop to match other rows
			Element emptyStatus = objectEl.addElement("property");
			emptyStatus.addAttribute("name", "STATUS");
			emptyStatus.addAttribute("datatype", "STRING");
			emptyStatus.addAttribute("datavalue", "");
			emptyStatus.addAttribute("vieweditable", "false");
			emptyStatus.addAttribute("viewtype", "label");
			emptyStatus.addAttribute("datadaytime", "1900-01-01T00:00:00");
			emptyStatus.addAttribute("status", "unchanged");

			Set pb_set = prod_body.entrySet();
			Iterator it_pb = pb_set.iterator();
			String pya = "PYA";
			String pya_sum = "P2YA_SUM";
			String pya_sum_day = "P3YA_SUM_DAY";
			// Whenever a PYA key exists, POPULATEMETHOD must have been stored, or the equals call
			// below fails.
			String s_pop_method = (String) prod_body.get("POPULATEMETHOD");
			
			while (it_pb.hasNext()) {
				Map.Entry me = (Map.Entry) it_pb.next();

				String s_key = (String) me.getKey();

				// PYA, P2YA_SUM and P3YA_SUM_DAY do not contain one another, so each prod_body
				// entry adds at most one property to this row.
				if (s_key.indexOf(pya) >= 0) {
					String s_val = (String) me.getValue();

					Element fieldProp = objectEl.addElement("property");

					// PYA|PRODUCT2|C_1 becomes PRODUCT2|C_1, placing the adjustment under the same
					// column as that product's month cells.
					fieldProp.addAttribute("name", s_key.substring(s_key.indexOf("|") + 1));
					fieldProp.addAttribute("datavalue", "" + s_val);
					fieldProp.addAttribute("status", "unchanged");
					fieldProp.addAttribute("viewtype", "text");
					// With populate method YEAR_TO_MONTH the adjustment cells are read only; any
					// other method makes them editable and tags them with the member number taken
					// after the last underscore.
					if(s_pop_method.equals("YEAR_TO_MONTH")) {
						fieldProp.addAttribute("vieweditable", "false");
					}
					else {
						fieldProp.addAttribute("vieweditable", "true");
						fieldProp.addAttribute("member_no", s_key.substring(s_key.lastIndexOf("_") + 1));
					}					
					fieldProp.addAttribute("viewcoltotalfunc", "true");
					fieldProp.addAttribute("datadaytime", "1900-01-01T00:00:00");
				}
				// The two sum entries go into the sum columns under fixed names, so the adjustment
				// row lines up with ALL_PROD_SUM_FUNC and ALL_PROD_SUM_FUNC_DAY.
				if (s_key.indexOf(pya_sum) >= 0) {
					String s_val = (String) me.getValue();
					Element fieldProp = objectEl.addElement("property");
					fieldProp.addAttribute("name", "ALL_PROD_SUM_FUNC");
					fieldProp.addAttribute("datavalue", "" + s_val);
					fieldProp.addAttribute("status", "unchanged");
					fieldProp.addAttribute("vieweditable", "false");
					fieldProp.addAttribute("viewtype", "text");
					fieldProp.addAttribute("viewcoltotalfunc", "true");
					fieldProp.addAttribute("datadaytime", "1900-01-01T00:00:00");
				}
				
				if (s_key.indexOf(pya_sum_day) >= 0) {
					String s_val = (String) me.getValue();
					Element fieldProp = objectEl.addElement("property");
					fieldProp.addAttribute("name", "ALL_PROD_SUM_FUNC_DAY");
					fieldProp.addAttribute("datavalue", "" + s_val);
					fieldProp.addAttribute("status", "unchanged");
					fieldProp.addAttribute("vieweditable", "false");
					fieldProp.addAttribute("viewtype", "text");
					fieldProp.addAttribute("viewcoltotalfunc", "true");
					fieldProp.addAttribute("datadaytime", "1900-01-01T00:00:00");

				}
			}
		}

		// Total row
		if (storObj != null) {
			final TotalMthProdLayout tMPL = new TotalMthProdLayout();
			// getTotal receives dataOut after the Year Total and Prior Year Adj. rows have been
			// appended, so those rows are already part of the document it reads.
			HashMap hm_total = tMPL.getTotal(dataOut);

			Set hs_t = hm_total.entrySet();
			// Get an iterator for total
			Iterator it_t = hs_t.iterator();

			Element root = storObj.getParent();

			final Element objectEl = root.addElement("object");
			objectEl.addAttribute("name", CLASS_FIELD);
			objectEl.addAttribute("status", "unchanged");

			// Add the Label for Daytime
			Element sumLabel = objectEl.addElement("property");
			sumLabel.addAttribute("name", "DAYTIME");
			sumLabel.addAttribute("datatype", "STRING");
			sumLabel.addAttribute("datavalue", "Total");
			sumLabel.addAttribute("vieweditable", "false");
			sumLabel.addAttribute("viewtype", "label");

			// Add a fake status prop to match other rows
			Element emptyStatus = objectEl.addElement("property");
			emptyStatus.addAttribute("name", "STATUS");
			emptyStatus.addAttribute("datatype", "STRING");
			emptyStatus.addAttribute("datavalue", "");
			emptyStatus.addAttribute("vieweditable", "false");
			emptyStatus.addAttribute("viewtype", "label");

			while (it_t.hasNext()) {
				final Map.Entry me = (Map.Entry) it_t.next();

				final String s_key = (String) me.getKey();

				// Values are written through toString, without the Double cast the subtotal loop
				// uses, so any value type is accepted.
				Object obj_val = me.getValue();
				final Element fieldProp = objectEl.addElement("property");
				fieldProp.addAttribute("name", s_key);

				fieldProp.addAttribute("datavalue", "" + obj_val.toString());
				fieldProp.addAttribute("status", "unchanged");

				if (log.isDebugEnabled()) {
					log.debug("hm_total key-value:" + me.getKey() + ", "
							+ me.getValue());
					log.debug(" ");
				}
			}
		}

		// When no month row had a DAYTIME, storObj stayed null and the document is returned
		// without the three summary rows.
		return dataOut;
	}

	/**
	 * Pairs a cell's value with its overwritten indicator; product cells are the only prod_body
	 * entries stored as DataValue, which is how the month-row loop tells them apart from plain
	 * string entries.
	 */
	class DataValue {
		String dataValue = "";
		String overWritten = "N";

		public DataValue(String datavalue, String overwritten) {
			this.dataValue = datavalue;
			this.overWritten = overwritten;
		}

		public String getDataValue() {
			return dataValue;
		}

		public void setDataValue(String dataValue) {
			this.dataValue = dataValue;
		}

		public String getOverWritten() {
			return overWritten;
		}

		public void setOverWritten(String overWritten) {
			this.overWritten = overWritten;
		}
		 public String toString(){
		   return dataValue + " " + overWritten;
	  }
	}

}
