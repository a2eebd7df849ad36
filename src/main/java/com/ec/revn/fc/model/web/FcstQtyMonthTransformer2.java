/*
 * Turns a flat list of monthly forecast quantity objects into a grid document with one row per
 * month, one column per product, and Subtotal, Prior Year Adj. and Total rows. transform first
 * reads the screen access level and the KEYn arguments. It then makes one pass over the input
 * objects, keeping the first object seen for each month, month-and-product pair and product as the
 * holder of running sums in the instance maps. A second phase walks those maps in sorted key
 * order, appends XML text to a buffer, and parses it back into a dom4j Document at the end.
 * FcstBigDecimal carries a flag for values that came from empty text, so blank inputs stay blank
 * in the output instead of showing zero.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FcstQtyMonthTransformer2 implements IDocumentTransformer {
	private Logger log = Logger.getLogger(FcstQtyMonthTransformer2.class);
	/**
	 * Number of decimal places kept when a monthly or yearly sum is divided by a day count,
	 * rounded half up; e.g. 100 over 3 days gives 33.333333333333333.
	 */
	private static final int MAX_SCALE = 15;

	/**
	 * keyMap maps each KEYn argument value to n; the other maps hold holder objects keyed by
	 * product, month, month plus sort order, and sort order for prior-year rows. All five are
	 * replaced with new maps at the start of every transform call.
	 */
	Map keyMap;
	Map priorYearAdjProductMap;
	Map productMap;
	Map monthMap;
	Map monthByProduct;
	/**
	 * Taken from the last POPULATE_METHOD property read; PLAN and YEAR_TO_MONTH decide which cells
	 * start out editable.
	 */
	String populateMethod = "";
	
	/**
	 * Access letter derived from the screen's access level: A at 60 or more, V from 50 to 59;
	 * below 50 it keeps its current value, which starts as P. Record statuses are compared against
	 * it to lock cells.
	 */
	private String editableLevel = "P";
	/**
	 * Holds the record status of the last month and product cell written with data, and decides
	 * the editability of the prior-year row.
	 */
	private String forecastStatusLevel = "P";

	/**
	 * Expects a qtyfcstfieldmth/data root with class and object elements; args supplies the KEYn
	 * names and viewEvent the view whose access level is checked. Throws TransformerException when
	 * the access lookup, id building or final parse fails.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {

		Element ele = null;
		int i = 1;
		String key = "";
		this.keyMap = new HashMap();
		this.priorYearAdjProductMap = new HashMap();
		this.productMap = new HashMap();
		this.monthMap = new HashMap();
		this.monthByProduct = new HashMap();
		// Running totals start at zero flagged as null, so a total stays blank if every added
		// value was empty text.
		FcstBigDecimal totalValue = new FcstBigDecimal("0","");
		FcstBigDecimal totalPyaValue = new FcstBigDecimal("0","");
		FcstBigDecimal daysInYear = new FcstBigDecimal("0","");
		// Months in which a second or later object lacked a conversion factor; the first object of
		// a month is checked later through its own flag.
		Set monthsMissingConvFact = new HashSet();
		
		int screenAccessLevel;
		try {
			screenAccessLevel = ObjectAccessMgr.getObjectAccessInfo()
					.getAccessLevel(viewEvent.getViewID());
		} catch (NamingException e) {
			this.log.error("ScreenTransformer failed", e);
			throw new TransformerException("Failed", e);
		}

		// Example: level 55 gives V, so cells whose record status is A become read-only while V
		// cells keep their computed flag.
		if (screenAccessLevel >= 60) {
			this.editableLevel = "A";
		} else if (screenAccessLevel >= 50) {
			this.editableLevel = "V";
		}
		
		// Reads KEY1, KEY2 and so on until the first missing index; with KEY1, KEY2 and KEY4 set,
		// only the first two are mapped, to 1 and 2.
		while ((key = (String) args.get("KEY" + i)) != null) {

			Integer keyInt = new Integer(i++);
			this.keyMap.put(key, keyInt);
			this.log.debug(" KEY: " + key + "KEY int: " + keyInt);
		}

		if (this.log.isDebugEnabled())
			this.log.debug("FcstQtyMonthTransformer2 ");
		HashMap properties = new HashMap();
		String prop_name = "";
		int sort = 1;

		if (data
				.selectNodes("qtyfcstfieldmth/data/class[@name='data']/property") == null)
			return data;

		Iterator iter = data
				.selectNodes("qtyfcstfieldmth/data/class[@name='data']/property")
				.iterator();

		// Class property names are numbered in document order starting at 1.
		while (iter.hasNext()) {
			ele = (Element) iter.next();
			prop_name = ele.attributeValue("name");
			ClassProperty prop = new ClassProperty(prop_name, sort++);
			properties.put(prop_name, prop);
		}

		// First pass: each object's properties are wrapped in ObjectProperty entries, and
		// recognised names are also copied into typed ObjectData fields.
		iter = data.selectNodes("qtyfcstfieldmth/data/object").iterator();

		
		while (iter.hasNext()) {
			ele = (Element) iter.next();

			Iterator propIter = ele.selectNodes("property").iterator();

			HashMap hMap = new HashMap();
			HashMap objKeyMap = new HashMap();
			ObjectData objData = new ObjectData(hMap);

			while (propIter.hasNext()) {
				Element propElement = (Element) propIter.next();
				String name = propElement.attributeValue("name");
				String status = propElement.attributeValue("status");
				String datavalue = propElement.attributeValue("datavalue");

				ObjectProperty objProp = new ObjectProperty(name, status,
						datavalue);

				hMap.put(name, objProp);

				// Unrecognised names stay only in hMap, where later code reads them through
				// getProperty, for instance SUM_NET_QTY, PRODUCT_LABEL and PRODUCT_UOM. SORT_ORDER
				// must be integer text and DAYS_IN_MONTH numeric text, since both are parsed at
				// once and empty text would throw NumberFormatException.
				if ("FIELD_ID".equals(name))
					objData.setFieldId(datavalue);
				else if ("SORT_ORDER".equals(name))
					objData.setSortOrder(new Integer(datavalue));
				else if ("FORECAST_ID".equals(name))
					objData.setForecastId(datavalue);
				else if ("NUMBER_TYPE".equals(name))
					objData.setNumberType(datavalue);
				else if ("PRODUCT_CONTEXT".equals(name))
					objData.setProductContext(datavalue);
				else if ("MEMBER_NO".equals(name))
					objData.setMemberNo(datavalue);
				else if ("STATUS".equals(name))
					objData.setStatus(datavalue);
				else if ("DAYTIME".equals(name))
					objData.setDaytime(datavalue);
				else if ("PLAN_DATE".equals(name))
					objData.setPlanDate(datavalue);
				else if ("RECORD_STATUS".equals(name))
					objData.setRecordStatus(datavalue);
				else if ("POPULATE_METHOD".equals(name))
					this.populateMethod = datavalue;
				else if ("OVERWRITTENIND".equals(name)){
					// Only Y marks an overwritten value; any other text, or no datavalue attribute
					// at all, clears the flag.
					if ("Y".equals(datavalue))						
						objData.setOverWritten(true);
					else
						objData.setOverWritten(false);
				}else if ("CONVFACTINDICATOR".equals(name)){
					// Only 1 marks the conversion factor as present; an object without this
					// property keeps the default true from ObjectData.
					if ("1".equals(datavalue))
						objData.setConvFactPresent(true);
					else
						objData.setConvFactPresent(false);
				}else if ("DAYS_IN_MONTH".equals(name))
					objData.setDaysInMonth(new FcstBigDecimal(datavalue,datavalue));
					
				
				// Values of properties whose names match a KEYn argument are collected per object
				// in objKeyMap.
				if (this.keyMap.get(name) != null) {
					objKeyMap.put(name, datavalue);
				}
			}

			// Every object must carry SUM_NET_QTY and PROD_NET_QTY properties, because getProperty
			// returns null for a missing name and the datavalue is read at once. getFcstBigDecimal
			// turns empty text into a null-flagged zero.
			FcstBigDecimal sumVal = getFcstBigDecimal(objData
					.getProperty("SUM_NET_QTY").getDatavalue());

			FcstBigDecimal prodVal = getFcstBigDecimal(objData.getProperty(
					"PROD_NET_QTY").getDatavalue());
			
			String strSumVal = sumVal.getStringValue();
			
 			// Only FCST_NUMBERS and PYA_NUMBERS objects feed the sums; an object with any other
 			// number type is read but not counted.
 			if ("FCST_NUMBERS".equals(objData.getNumberType())) {
				totalValue = totalValue.add(sumVal,strSumVal);
				ObjectData monthData;
				
				// The first object seen for a month becomes its row holder and carries monthSum;
				// later objects of that month only add into it.
				if ((monthData = (ObjectData) this.monthMap.get(objData
						.getDaytime())) != null) {
					// The sum stays null-flagged only while every value added is empty: rows with
					// empty text and empty text give a blank sum, while empty text followed by 4
					// gives 4.
					FcstBigDecimal val = monthData.getMonthSum().add(sumVal,sumVal.getStringValue());
					monthData.setMonthSum(val);
					if (! objData.isConvFactPresent())
						monthsMissingConvFact.add(objData.getDaytime());
					
					// Status precedence: a FINAL month followed by a PLAN object becomes PLAN, a
					// PLAN month followed by an ACCRUAL object becomes ACCRUAL, and an ACCRUAL
					// month followed by PLAN stays ACCRUAL.
					if ("ACCRUAL".equals(objData.getStatus()) || 
							("FINAL".equals(monthData.getStatus()) && 
									! "FINAL".equals(objData.getStatus())))						
						monthData.setStatus(objData.getStatus());
				} else {
					objData.setMonthSum(sumVal);
					objData.setRecordStatus(objData.getProperty("RECORD_STATUS").getDatavalue());
					this.monthMap.put(objData.getDaytime(), objData);
				}

				// The key joins the raw DAYTIME text and the sort order as <daytime>$2; the output
				// loop rebuilds the same form from the month holder's daytime to find each cell.
				String monthProductKey = objData.getProperty("DAYTIME").getDatavalue()
						+ "$" + objData.getSortOrder().intValue();

				ObjectData monthProdData;
				
				// The same ObjectData may be the holder in monthMap, monthByProduct and productMap
				// at once; each map uses a separate accumulator field, so the sums do not mix.
				if ((monthProdData = (ObjectData) this.monthByProduct
						.get(monthProductKey)) != null) {
					FcstBigDecimal val = monthProdData.getMonthProductSum()
							.add(prodVal,prodVal.getStringValue());

					monthProdData.setMonthProductSum(val);
				} else {

					objData.setMonthProductSum(prodVal);

					this.monthByProduct.put(monthProductKey, objData);
				}

				// The product key includes sort order, product context and member number, so two
				// members of the same product get separate columns; every place that writes a
				// column rebuilds the key in this same format.
				String prodKey = "PRODUCT" + objData.getSortOrder().intValue()
						+ "_" + objData.getProductContext() + "_"
						+ objData.getMemberNo();

				ObjectData prodData;
				if ((prodData = (ObjectData) this.productMap.get(prodKey)) != null) {

					FcstBigDecimal val = prodData.getProductSum().add(prodVal,prodVal.getStringValue());
					prodData.setProductSum(val);
				} else {

					objData.setProductSum(prodVal);

					this.productMap.put(prodKey, objData);
				}
			}

			else if ("PYA_NUMBERS".equals(objData.getNumberType())) {
				ObjectData prodPyaData;

				// Prior-year adjustments are grouped by sort order only, so all PYA objects
				// sharing a sort order add into one holder.
				if ((prodPyaData = (ObjectData) this.priorYearAdjProductMap
						.get(objData.getSortOrder())) != null) {

					FcstBigDecimal val = prodPyaData.getProductPyaSum().add(
							prodVal,prodVal.getStringValue());
					prodPyaData.setProductPyaSum(val);
				} else {
					objData.setProductPyaSum(prodVal);
					this.priorYearAdjProductMap.put(objData.getSortOrder(),
							objData);
				}
			
				totalPyaValue = totalPyaValue.add(prodVal,prodVal.getStringValue());
				
			}
		}

		// Second phase: the grid is built as XML text and parsed at the end; labels and units pass
		// through escapeXml before insertion.
		StringBuffer xml = new StringBuffer(20000);
		xml.append("<data>\n");
		// The class header lists the grid columns: the fixed columns first, then one per product,
		// then the two sum columns.
		xml
				.append("  <class name=\"FCST_MTH_QTY\">\n");
		xml.append("    <property name=\"OBJECT_ID\" datatype=\"STRING\""
				+ " datarequired=\"false\" dataunit=\"\" "
				+ " viewwidth=\"70\" viewlabel=\"ObjectId\" viewtype=\"text\" viewhidden=\"true\"/>\n");
		xml.append("    <property name=\"DAYTIME\" datatype=\"DATE\""
				+ " viewhidden=\"false\" datarequired=\"true\" dataunit=\"\"" +
				" viewlabel=\"Month\" viewtype=\"label\" viewformatmask=\"MMM\"/>\n");
		xml.append("    <property name=\"STATUS\""
				+ " datatype=\"STRING\" datarequired=\"false\" dataunit=\"\" "
				+ " viewwidth=\"70\" viewlabel=\"Status\" viewtype=\"label\" viewhidden=\"false\"/>\n");
		xml.append("    <property name=\"MEMBER_NO\""
				+ " datatype=\"NUMBER\" datarequired=\"false\" dataunit=\"\" "
				+ " viewwidth=\"70\" viewlabel=\"MemberNo\" viewtype=\"text\" viewhidden=\"true\"/>\n");
		xml.append("    <property name=\"OW_MEMBER_NO\""
				+ " datatype=\"NUMBER\" datarequired=\"false\" dataunit=\"\" "
				+ " viewwidth=\"70\" viewlabel=\"OWMemberNo\" viewtype=\"text\" viewhidden=\"true\"/>\n");

		// A TreeMap orders products by their string key, so PRODUCT10_ sorts before PRODUCT2_; the
		// on-screen position is set separately by viewcol.
		TreeMap prodMap = new TreeMap();
		prodMap.putAll(this.productMap);
		iter = prodMap.keySet().iterator();

		// Placeholder whose value 0 is the sum unit only when there are no products; otherwise the
		// unit of the last product in key order is used.
		ObjectProperty forecastSumUom = new ObjectProperty("EMPTY", "PLAN","0");


		
		while (iter.hasNext()) {
			ObjectData objData = (ObjectData) prodMap.get(iter.next());

			ObjectProperty prodLabel = objData.getProperty("PRODUCT_LABEL");
			ObjectProperty prodUom = objData.getProperty("PRODUCT_UOM");
			 forecastSumUom = objData.getProperty("FORECAST_SUM_UOM");
			this.log.debug("Product:" + prodLabel.getDatavalue() + " Sort: "
					+ objData.getSortOrder());

			String prodKey = "PRODUCT" + objData.getSortOrder().intValue()
					+ "_" + objData.getProductContext() + "_"
					+ objData.getMemberNo();

			xml.append("    <property name=\"" + prodKey + "\" datatype=\"NUMBER\" "
					+ "viewlabel=\"" + escapeXml(prodLabel.getDatavalue()) + "\" ");
			// Column position comes from the sort order: sort 3 gives viewcol 130.
			xml.append("viewcol=\""
					+ (objData.getSortOrder().intValue() * 10 + 100) + "\" viewcolsumfunc=\"true\" viewtype=\"text\" "
					+ " viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" dataunit=\""
					+ escapeXml(prodUom.getDatavalue()) + "\"/>\n");

		}

		xml
				.append("    <property name=\"ALL_PROD_SUM_FUNC\" datatype=\"NUMBER\" viewlabel=\"Sum\" vieweditable=\"false\" ");
		xml
				.append(" viewcol=\"10000\" viewcolsumfunc=\"true\" viewtype=\"text\" viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" ");
		xml.append(" dataunit=\"" + escapeXml(forecastSumUom.getDatavalue()) + "\"/>\n");
		
		xml
		.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datatype=\"NUMBER\" viewlabel=\"Sum\" vieweditable=\"false\" ");
		xml
		.append(" viewcol=\"11000\" viewcolsumfunc=\"true\" viewtype=\"text\" viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" ");
		// The per-day column reuses the sum unit with /DAY appended.
		xml.append(" dataunit=\"" + escapeXml(forecastSumUom.getDatavalue()) + "/DAY\"/>\n");
		
		xml.append("  </class>\n");
		

		// Month rows follow the daytime text in string order.
		TreeMap sortMonthMap = new TreeMap();
		sortMonthMap.putAll(this.monthMap);

		Iterator mIter = sortMonthMap.keySet().iterator();
		
		Map<String,String> objectKeys = new HashMap<String,String>();
		
		
		while (mIter.hasNext()) {

			ObjectData objMonth = (ObjectData) sortMonthMap.get(mIter.next());
			// Day counts of every month row are added up to divide the yearly totals below; e.g.
			// the twelve months of a non-leap year give 365.
			daysInYear = daysInYear.add(objMonth.getDaysInMonth(),objMonth.getDaysInMonth().getStringValue()); 
			xml.append("  <object name=\"FCST_MTH_QTY\" status=\"unchanged\" datarecordstatus=\"P\" datalastupdateddate=\"2007-01-01T10:00:56\">\n");

			// The row id comes from the forecast id, daytime and member number of the month
			// holder, the first object seen for that month; a DAOException from building it ends
			// the transform.
			try {
				objectKeys.clear();
				objectKeys.put("OBJECT_ID", objMonth.getProperty("FORECAST_ID").getDatavalue());
				objectKeys.put("DAYTIME", objMonth.getDaytime());
				objectKeys.put("MEMBER_NO", objMonth.getProperty("MEMBER_NO").getDatavalue());

				xml.append("    <id>" + DAOHelper.convertMapToID("FCST_MTH_QTY", objectKeys) + "</id>\n");
			} catch (DAOException e) {
			throw new TransformerException(e.getMessage(), e);
			}
			
			xml.append("    <property name=\"OBJECT_ID\" datavalue=\""
					+ objMonth.getForecastId() + "\" datadaytime=\""
					+ objMonth.getDaytime() + "\" status=\"unchanged\"/>\n");

			xml.append("    <property name=\"DAYTIME\" datavalue=\""
					+ objMonth.getDaytime() + "\" datadaytime=\""
					+ objMonth.getDaytime() + "\" status=\"unchanged\"/>\n");
			xml.append("    <property name=\"STATUS\" datavalue=\""
					+ objMonth.getStatus() + "\" datadaytime=\""
					+ objMonth.getDaytime() + "\" status=\"unchanged\"/>\n");

			// For each month, every product column gets a cell, filled from monthByProduct when
			// that month has data for the product's sort order and left empty otherwise.
			TreeMap sortProductMap = new TreeMap();
			sortProductMap.putAll(this.productMap);
			Iterator pIter = sortProductMap.keySet().iterator();
			String members = "";
			String owMembers = "";

			while (pIter.hasNext()) {
				ObjectData objProduct = (ObjectData) sortProductMap.get(pIter
						.next());

				String prodKey = "PRODUCT" + objProduct.getSortOrder().intValue()
				+ "_" + objProduct.getProductContext() + "_"
				+ objProduct.getMemberNo();

				// Every product's member number is listed, whether or not this month has data for
				// it.
				members = members+ ","+objProduct.getMemberNo();
				
				// The lookup uses the month and sort order only, matching how monthByProduct keys
				// were built in the first pass.
				ObjectData objData = (ObjectData) this.monthByProduct
						.get(objMonth.getDaytime() + "$"
								+ objProduct.getSortOrder().intValue());
				Calendar daytime = null;
				Calendar planDate = null;
				String viewEditable = "false";
				if (objData != null) {
					
					// A daytime or plan date that cannot be parsed leaves the value null, which
					// keeps YEAR_TO_MONTH cells read-only.
					try {
						daytime = DateHelper.toCalendar(objMonth.getDaytime());
						planDate = DateHelper.toCalendar(objMonth.getPlanDate());
					} catch (ParseException e) {
						e.printStackTrace();
					} 
					
					// Under PLAN every cell with data starts editable; under YEAR_TO_MONTH only
					// months after the plan date; under any other method it stays read-only. The
					// record-status checks below can only lower the flag: an A record needs letter
					// A and a V record needs A or V, so letter V with record status A gives false.
					if ("PLAN".equals(this.populateMethod))
						viewEditable = "true";
					if ("YEAR_TO_MONTH".equals(this.populateMethod)){
						if (daytime != null && planDate != null
								&& daytime.getTimeInMillis() > planDate.getTimeInMillis())
							viewEditable = "true";
					}
					if ("A".equals(objData.getRecordStatus()) && ! "A".equals(this.editableLevel))
						viewEditable = "false";
					if ("V".equals(objData.getRecordStatus()) && 
							! "A".equals(this.editableLevel) &&
							! "V".equals(this.editableLevel)
							)
						viewEditable = "false";
					
					
					this.forecastStatusLevel = objData.getRecordStatus();
					String verificationStatus = "";
					String dataValue = "";
					
					// monthProductSum is null-flagged only when every PROD_NET_QTY for this month
					// and sort order was empty, and that is reported as a missing value.
					if (objData.getMonthProductSum().isNull())
						verificationStatus = " verificationStatus=\"showstopper\" verificationText=\"Missing value\" ";					
					else {
						// An overwritten value is marked, and its member listed in OW_MEMBER_NO,
						// only when the cell is editable.
						if (objData.isOverWritten() && "true".equals(viewEditable)){						
							verificationStatus = " verificationStatus=\"ok\" verificationText=\"Stream Item Overwritten\" ";
							owMembers = owMembers+ ","+objProduct.getMemberNo();
						}
						dataValue = ""+objData.getMonthProductSum();
					}	
					
					// Checked last, so a missing conversion factor replaces a showstopper or
					// overwritten marker; the value itself is still written.
					if (! objData.isConvFactPresent())
						verificationStatus = " verificationStatus=\"information\" verificationText=\"The conversion factor for this UOM is missing\" ";

					xml
							.append("    <property name=\"" + prodKey + "\" datavalue=\""+dataValue +"\""	
									+ " vieweditable=\""
									+ viewEditable + "\" status=\"unchanged\" "
									+ verificationStatus + " />\n");											
				} else {
					// Without data the cell is empty and viewEditable is still false.
					xml.append("    <property name=\"" + prodKey
							+ "\" datavalue=\"\"" +
							" vieweditable=\""
							+ viewEditable + "\" status=\"unchanged\"/>\n");
				}
			}
			
			// Each member was added with a leading comma, so the first character is dropped: ,7,9
			// becomes 7,9.
			if (! "".equals(members))
				members = members.substring(1);
			
			if (! "".equals(owMembers))
				owMembers = owMembers.substring(1);
		
			
			xml.append("    <property name=\"MEMBER_NO\" datavalue=\""
					+ members + "\" datadaytime=\""
					+ objMonth.getDaytime() + "\" status=\"unchanged\"/>\n");
			xml.append("    <property name=\"OW_MEMBER_NO\" datavalue=\""
					+ owMembers + "\" datadaytime=\""
					+ objMonth.getDaytime() + "\" status=\"unchanged\"/>\n");

			String verificationStatus = "";
			// The sum cell is marked as an error when the month holder or any later object of that
			// month lacked a conversion factor.
			if (! objMonth.isConvFactPresent() || monthsMissingConvFact.contains(objMonth.getDaytime()))
				verificationStatus = " verificationStatus=\"error\" verificationText=\"The sum does not take missing UOM conversion factor into consideration\" ";

			String dataValue = ""; 
			String dataValueDay = "";
			
			// A null-flagged month sum leaves both cells empty. Otherwise the per-day value
			// divides by the month's day count, e.g. 310 over 31 days gives 10.000000000000000; a
			// day count whose integer part is 0 gives 0.
			if (! objMonth.getMonthSum().isNull()){
				dataValue = ""+objMonth.getMonthSum();
				if (objMonth.getDaysInMonth().intValue()!= 0)
					dataValueDay = "" + objMonth.getMonthSum().divide(objMonth.getDaysInMonth(),
							MAX_SCALE,	BigDecimal.ROUND_HALF_UP);
				else
				    dataValueDay = "0";				
			}
			
			
			xml
					.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\""
							+ dataValue
							+ "\" status=\"unchanged\" "
							+ verificationStatus + " />\n");
			xml
			.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
					+ dataValueDay
					+ "\" status=\"unchanged\" "
					+ verificationStatus + " />\n");	
			
			xml.append("  </object>\n");
		}

		// Subtotal row: forecast totals only, before prior-year adjustments.
		xml.append("  <object name=\"FCST_MTH_QTY\" status=\"unchanged\">\n");
		xml
				.append("    <property name=\"OBJECT_ID\" datatype=\"STRING\" datavalue=\"SUBTOTAL\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
				.append("    <property name=\"DAYTIME\" datatype=\"STRING\" datavalue=\"Subtotal\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
				.append("    <property name=\"STATUS\" datatype=\"STRING\" datavalue=\"\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
		.append("    <property name=\"MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
		.append("    <property name=\"OW_MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"MemberNo\" vieweditable=\"false\" viewtype=\"label\"/>\n");
	
		xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\""
				+ totalValue + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");

		// Yearly per-day value, e.g. a total of 3650 over 365 days gives 10.000000000000000.
		if (daysInYear.intValue()!=0)
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
				+ totalValue.divide(daysInYear,MAX_SCALE,BigDecimal.ROUND_HALF_UP)+ "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
		else
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\"0\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
			
		
		// Product subtotals come from each product holder's productSum, the sum of PROD_NET_QTY
		// over all FCST_NUMBERS objects with that product key.
		prodMap = new TreeMap();
		prodMap.putAll(this.productMap);
		iter = prodMap.keySet().iterator();
		while (iter.hasNext()) {

			ObjectData objData = (ObjectData) prodMap.get(iter.next());

			String prodKey = "PRODUCT" + objData.getSortOrder().intValue()
					+ "_" + objData.getProductContext() + "_"
					+ objData.getMemberNo();

			xml.append("    <property name=\"" + prodKey
					+ "\" datavalue=\"" + objData.getProductSum()
					+ "\" status=\"unchanged\" vieweditable=\"false\" viewcoltotalfunc=\"true\"/>\n");

		}

		xml.append("  </object>\n");

		
		// Prior-year adjustment row, whose id is built from fixed key values and not from any
		// input object.
		xml.append("  <object name=\"FCST_MTH_QTY\" status=\"unchanged\" datarecordstatus=\"\" datalastupdateddate=\"\">\n");

		try {
			objectKeys.clear();
			objectKeys.put("OBJECT_ID", "OBJECTIDOBJECTIDOBJECTIDOBJECTI");
			objectKeys.put("DAYTIME", "1900-01-01T00:00:00");
			objectKeys.put("MEMBER_NO", "null");

			xml.append("    <id>" + DAOHelper.convertMapToID("FCST_MTH_QTY", objectKeys) + "</id>\n");
		} catch (DAOException e) {
		throw new TransformerException(e.getMessage(), e);
		}
		
		xml
				.append("    <property name=\"OBJECT_ID\" datatype=\"STRING\" datavalue=\"PYA_OBJECT_ID\" datadaytime=\"1900-01-01T00:00:00\" viewhidden=\"true\" status=\"unchanged\"/>\n");
		xml
				.append("    <property name=\"DAYTIME\" datatype=\"STRING\" datavalue=\"Prior Year Adj.\" vieweditable=\"false\" viewtype=\"label\" datadaytime=\"1900-01-01T00:00:00\" status=\"unchanged\"/>\n");
		xml
				.append("    <property name=\"STATUS\" datatype=\"STRING\" datavalue=\"\" vieweditable=\"false\" viewtype=\"label\" datadaytime=\"1900-01-01T00:00:00\" status=\"unchanged\"/>\n");
		xml
			.append("    <property name=\"MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"\" vieweditable=\"false\" viewhidden=\"true\" datadaytime=\"1900-01-01T00:00:00\" viewtype=\"label\" status=\"unchanged\"/>\n");
		xml
			.append("    <property name=\"OW_MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"\" vieweditable=\"false\" viewhidden=\"true\" datadaytime=\"1900-01-01T00:00:00\" viewtype=\"label\" status=\"unchanged\"/>\n");
		
		// Per-day prior-year value uses the same year day count as the forecast rows.
		if (daysInYear.intValue()!=0)
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
				+ totalPyaValue.divide(daysInYear,MAX_SCALE,BigDecimal.ROUND_HALF_UP)+ "\" status=\"unchanged\" vieweditable=\"false\" viewtype=\"text\" viewcoltotalfunc=\"true\" datadaytime=\"1900-01-01T00:00:00\"/>\n");
		else
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\"0\" status=\"unchanged\" vieweditable=\"false\" viewtype=\"text\" viewcoltotalfunc=\"true\" datadaytime=\"1900-01-01T00:00:00\"/>\n");
				
		xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\""
				+ totalPyaValue + "\" status=\"unchanged\" vieweditable=\"false\" viewtype=\"text\" viewcoltotalfunc=\"true\" datadaytime=\"1900-01-01T00:00:00\"/>\n");

		prodMap = new TreeMap();
		prodMap.putAll(this.productMap);
		iter = prodMap.keySet().iterator();
		// Cells start editable only under PLAN. The access checks below depend only on
		// forecastStatusLevel and editableLevel, which do not change in this loop, so every
		// prior-year cell with data gets the same flag.
		String viewEditable = "false";

		if ("PLAN".equals(this.populateMethod))
				viewEditable = "true";

		
		while (iter.hasNext()) {
			ObjectData objData = (ObjectData) prodMap.get(iter.next());

			// Looked up by sort order, so a product column shows the sum of all PYA objects with
			// that sort order.
			ObjectData pyObjData = (ObjectData) this.priorYearAdjProductMap
					.get(objData.getSortOrder());

			String prodKey = "PRODUCT" + objData.getSortOrder().intValue()
					+ "_" + objData.getProductContext() + "_"
					+ objData.getMemberNo();

			if (pyObjData != null) {
				
				if ("A".equals(this.forecastStatusLevel) && ! "A".equals(this.editableLevel))
					viewEditable = "false";
				if ("V".equals(this.forecastStatusLevel) && 
						! "A".equals(this.editableLevel) &&
						! "V".equals(this.editableLevel)
						)
					viewEditable = "false";

				xml.append("    <property name=\"" + prodKey
						+ "\" datavalue=\"" + pyObjData.getProductPyaSum()
						+ "\" status=\"unchanged\" viewtype=\"text\" vieweditable=\""
						+
						viewEditable
						+ "\" member_no=\""
						+ pyObjData.getMemberNo() 
						+ "\" viewcoltotalfunc=\"true\" datadaytime=\"1900-01-01T00:00:00\"/>\n");
			} else {
				// Columns without prior-year data get an empty, read-only cell.
				xml.append("    <property name=\"" + prodKey
						+ "\" datavalue=\"\" status=\"unchanged\" viewtype=\"text\" vieweditable=\"false\" member_no=\"99\" viewcoltotalfunc=\"true\" datadaytime=\"1900-01-01T00:00:00\"/>\n");
			}
		}

		xml.append("  </object>\n");
		
		// Total row: forecast totals plus prior-year adjustments.
		xml.append("  <object name=\"FCST_MTH_QTY\" status=\"unchanged\">\n");
		xml
				.append("    <property name=\"OBJECT_ID\" datatype=\"STRING\" datavalue=\"TOTAL\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
				.append("    <property name=\"DAYTIME\" datatype=\"STRING\" datavalue=\"Total\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
				.append("    <property name=\"STATUS\" datatype=\"STRING\" datavalue=\"\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
		.append("    <property name=\"MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		xml
		.append("    <property name=\"OW_MEMBER_NO\" datatype=\"NUMBER\" datavalue=\"MemberNo\" vieweditable=\"false\" viewtype=\"label\"/>\n");
		// E.g. 3650 forecast plus 50 adjustment gives 3700, and 3700 over 365 days gives
		// 10.136986301369863.
		xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\""
				+ totalValue.add(totalPyaValue) + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
		if (daysInYear.intValue()!=0)
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
				+ totalValue.add(totalPyaValue).divide(daysInYear,MAX_SCALE,BigDecimal.ROUND_HALF_UP)+ "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
		else
			xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\"0\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");	
		
		prodMap = new TreeMap();
		prodMap.putAll(this.productMap);
		iter = prodMap.keySet().iterator();
		while (iter.hasNext()) {

			ObjectData objData = (ObjectData) prodMap.get(iter.next());

			BigDecimal prodTot = objData.getProductSum();

			ObjectData pyObjData = (ObjectData) this.priorYearAdjProductMap
					.get(objData.getSortOrder());

			String prodKey = "PRODUCT" + objData.getSortOrder().intValue()
					+ "_" + objData.getProductContext() + "_"
					+ objData.getMemberNo();

			// A product's total adds its prior-year sum only when one exists for its sort order.
			if (pyObjData != null)
				prodTot = prodTot.add(pyObjData.getProductPyaSum());

			xml.append("    <property name=\"" + prodKey + "\" datavalue=\""
					+ prodTot + "\" status=\"unchanged\" vieweditable=\"false\" viewcoltotalfunc=\"true\"/>\n");

		}

		xml.append("  </object>\n");
		
		xml.append("</data>\n");

		this.log.debug("XML so far:\n" + xml);
		Document dataOut = null;
		try {
			// On a parse failure the stack trace is printed and a TransformerException is thrown.
			dataOut = DocumentHelper.parseText(xml.toString());
		} catch (DocumentException e) {

			e.printStackTrace();
			throw new TransformerException(e.getMessage(), e);
		}

		return dataOut;
	}

	/**
	 * Normalises numeric text before parsing, and value must not be null: -.5 becomes -0.5, -3
	 * stays as it is, .5 becomes 0.5, 12 becomes 012, which parses as 12, and empty text becomes 0
	 * flagged as null.
	 */
	private FcstBigDecimal getFcstBigDecimal(String value) {
		String tmpStr ="";
		FcstBigDecimal fbd;
		if (value.startsWith("-."))	{
			tmpStr = "-0" + value.substring(1);
			fbd = new FcstBigDecimal(tmpStr,tmpStr);
		}
		else if (value.startsWith("-")){
			fbd = new FcstBigDecimal(value,value);
		}
		else{
			fbd = new FcstBigDecimal("0" + value,value);
		}	
		return fbd;
	}
	
	/**
	 * Escapes text for use inside an XML attribute value.
	 */
	private String escapeXml(String value) {
		// & is replaced first, so the entities added by the later replacements are not escaped
		// again; a null value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Name and 1-based document position of one class property from the input header.
	 */
	class ClassProperty {
		private String name = "";
		private int sort = 0;

		public ClassProperty(String name, int sort) {
			this.name = name;
			this.sort = sort;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getSort() {
			return this.sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}
	}

	/**
	 * One input object: its raw properties by name, typed copies of the recognised ones, and the
	 * accumulators used when this object is the holder for a month, a month-product pair, a
	 * product or a prior-year sort order.
	 */
	class ObjectData {
		private HashMap properties;
		private HashMap key;
		private String productId = "";
		private String fieldId = "";
		private String numberType = "";
		private String recordStatus= "";
		private String daytime= "";
		private String productContext= "";
		private String memberNo= ""; 
		private String forecastId= ""; 
		private String status= ""; 
		private String planDate= ""; 
		private boolean isOverWritten= false; 
		/**
		 * Defaults to present, so objects without CONVFACTINDICATOR are not flagged.
		 */
		private boolean isConvFactPresent= true; 
		private Integer sortOrder = null;
		/**
		 * Each accumulator, and the day count, starts at zero flagged as null, so it reads as
		 * blank until a non-empty value is added or set.
		 */
		private FcstBigDecimal daysInMonth= new FcstBigDecimal("0","");
		private FcstBigDecimal fieldProductSum = new FcstBigDecimal("0","");
		private FcstBigDecimal fieldSum = new FcstBigDecimal("0","");
		private FcstBigDecimal monthProductSum = new FcstBigDecimal("0","");
		private FcstBigDecimal monthSum = new FcstBigDecimal("0","");
		private FcstBigDecimal productSum = new FcstBigDecimal("0","");
		private FcstBigDecimal productPyaSum = new FcstBigDecimal("0","");

		public ObjectData(HashMap properties) {
			this.properties = properties;
		}

		public HashMap getProperties() {
			return this.properties;
		}

		public void setProperties(HashMap properties) {
			this.properties = properties;
		}

		/**
		 * Returns null when the object had no property of that name.
		 */
		public ObjectProperty getProperty(String name) {
			return (ObjectProperty) this.properties.get(name);
		}

		public HashMap getKey() {
			return this.key;
		}

		public void setKey(HashMap key) {
			this.key = key;
		}

		public String getFieldId() {
			return this.fieldId;
		}

		public void setFieldId(String fieldId) {
			this.fieldId = fieldId;
		}

		public String getProductId() {
			return this.productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		public Integer getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(Integer sortOrder) {
			this.sortOrder = sortOrder;
		}

		public FcstBigDecimal getFieldProductSum() {
			return fieldProductSum;
		}

		public void setFieldProductSum(FcstBigDecimal fieldProductSum) {
			this.fieldProductSum = fieldProductSum;
		}

		public FcstBigDecimal getProductSum() {
			return productSum;
		}

		public void setProductSum(FcstBigDecimal productSum) {
			this.productSum = productSum;
		}

		public FcstBigDecimal getFieldSum() {
			return fieldSum;
		}

		public void setFieldSum(FcstBigDecimal fieldSum) {
			this.fieldSum = fieldSum;
		}

		/**
		 * @return Returns the numberType.
		 */
		public String getNumberType() {
			return numberType;
		}

		/**
		 * @param numberType The numberType to set.
		 */
		public void setNumberType(String numberType) {
			this.numberType = numberType;
		}

		public FcstBigDecimal getProductPyaSum() {
			return productPyaSum;
		}

		public void setProductPyaSum(FcstBigDecimal productPyaSum) {
			this.productPyaSum = productPyaSum;
		}

		/**
		 * @return Returns the recordStatus.
		 */
		public String getRecordStatus() {
			return recordStatus;
		}

		/**
		 * @param recordStatus The recordStatus to set.
		 */
		public void setRecordStatus(String recordStatus) {
			this.recordStatus = recordStatus;
		}

		public String getDaytime() {
			return daytime;
		}

		public void setDaytime(String daytime) {
			this.daytime = daytime;
		}

		public FcstBigDecimal getDaysInMonth() {
			return daysInMonth;
		}

		public void setDaysInMonth(FcstBigDecimal daysInMonth) {
			this.daysInMonth = daysInMonth;
		}

		public FcstBigDecimal getMonthSum() {
			return monthSum;
		}

		public void setMonthSum(FcstBigDecimal monthSum) {
			this.monthSum = monthSum;
		}

		public FcstBigDecimal getMonthProductSum() {
			return monthProductSum;
		}

		public void setMonthProductSum(FcstBigDecimal monthProductSum) {
			this.monthProductSum = monthProductSum;
		}

		public String getProductContext() {
			return productContext;
		}

		public void setProductContext(String productContext) {
			this.productContext = productContext;
		}

		public String getMemberNo() {
			return memberNo;
		}

		public void setMemberNo(String memberNo) {
			this.memberNo = memberNo;
		}

		public String getForecastId() {
			return forecastId;
		}

		public void setForecastId(String forecastId) {
			this.forecastId = forecastId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getPlanDate() {
			return planDate;
		}

		public void setPlanDate(String planDate) {
			this.planDate = planDate;
		}

		public boolean isOverWritten() {
			return isOverWritten;
		}

		public void setOverWritten(boolean isOverWritten) {
			this.isOverWritten = isOverWritten;
		}

		public boolean isConvFactPresent() {
			return isConvFactPresent;
		}

		public void setConvFactPresent(boolean isConvFactPresent) {
			this.isConvFactPresent = isConvFactPresent;
		}
	}

	/**
	 * Name, status and datavalue attributes of one input property element.
	 */
	class ObjectProperty {
		private String name = "";
		private String status = "";
		private String datavalue = "";
		private int sort = 0;

		public ObjectProperty(String name, String status, String datavalue) {
			this.name = name;
			this.status = status;
			this.datavalue = datavalue;
		}

		public String getDatavalue() {
			return this.datavalue;
		}

		public void setDatavalue(String datavalue) {
			this.datavalue = datavalue;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getStatus() {
			return this.status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public int getSort() {
			return this.sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}
	}

	/**
	 * BigDecimal that also records whether its value came from empty text, so blank input can be
	 * written back as blank.
	 */
	class FcstBigDecimal extends BigDecimal{
		private static final long serialVersionUID = 1L;
		private boolean isNull = false;

		public FcstBigDecimal(String val) {
			super(val);
		}				

		/**
		 * Copies the value through its text form; the null flag stays false.
		 */
		public FcstBigDecimal(BigDecimal dec){
			super(dec.toString());
		}

		/**
		 * val gives the numeric value and strVal only the null flag, so new FcstBigDecimal("0",
		 * "") is zero flagged as null.
		 */
		public FcstBigDecimal(String val,String strVal) {
			super(val);
			if ("".equals(strVal))
				isNull = true;
		}
	
		/**
		 * Callers pass as strVal the text of the added value, usually its getStringValue, which is
		 * empty exactly when that value is null-flagged.
		 */
		public FcstBigDecimal add(FcstBigDecimal val,String strVal){
			
			// The sum stays null-flagged only if the receiver was null and the added text is empty
			// too. The receiver is left as it is: it may also be a cell value of the grid.
			boolean sumIsNull;
			if ("".equals(strVal) && this.isNull)
				sumIsNull = true;
			else
				sumIsNull = false;
			
			// The one-argument add is BigDecimal's own and returns a plain BigDecimal, which is
			// copied into a new FcstBigDecimal.
			BigDecimal bd = this.add(val);
			FcstBigDecimal dec = new FcstBigDecimal(bd);
			dec.isNull = sumIsNull;

			return dec;
		}
		
		public boolean isNull() {			
			return isNull;
		}

		/**
		 * Gives empty text for a null-flagged value and toString otherwise; add relies on this to
		 * carry the flag through a chain of sums.
		 */
		public String getStringValue(){
			String str = "";
			if (! this.isNull)
				str = this.toString();
			
			return str;
		}
		
		public void setNull(boolean isNull) {
			this.isNull = isNull;
		}

	}

}
