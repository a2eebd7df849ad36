/*
 * Adds summary rows to a forecast XML document in place, and picks the calculation from the name
 * attribute of a /data/class element. Each calculation reads every /data/object and splits the
 * rows by their SORT_ORDER text into monthly rows (containing "1") and prior-year adjustment rows
 * (containing "3"). It then sums or averages named properties and appends new object elements with
 * sort order "2_TOT" and, for some classes, "4_TOT". Quantity classes get a year-total row and a
 * total that adds the adjustment row. Revenue classes get a sum row, plus a total row when the
 * class name contains "MTH". New rows are built with createObject and createProperty, and every
 * number is written through Format_to_String.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds no per-call state besides the logger, so one instance can run transform any number of
 * times. Each call mutates the document it receives and hands back that same instance.
 */
public class FcstRevnTotalTransformer implements IDocumentTransformer{

	/**
	 * Debug output from all methods goes through this log4j logger. The whole document is
	 * serialised only when debug is enabled.
	 */
	private Logger log = Logger.getLogger(FcstQtyMonthTransformer.class);

	/**
	 * Returns the Document it was given, with rows appended; args and viewEvent are not read. If
	 * no /data/class element exists, or its name matches none of the nine class names tested
	 * below, the document comes back with no rows added.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		// Serialising the full document only happens under debug. An IOException here is printed
		// to standard error and the transform still goes ahead.
		if (log.isDebugEnabled()) {
			try {
				log.debug(XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Stays null when the document has no class element, which skips every calculation below.
		String runClass=null;
		
		List nodeClass = data.selectNodes("/data/class");
		Iterator objIt = nodeClass.iterator();
		// When several class elements are present, each pass overwrites runClass, so the last one
		// in document order decides which calculation runs.
		while (objIt.hasNext()) {

			Element elmntClass = (Element) objIt.next();
			runClass = elmntClass.attributeValue("name");
		}
		
		// Names are compared exactly with equals, so any difference in case or spacing selects
		// nothing. The nine names are distinct, so at most one branch runs per call.
		if(runClass!=null){
			
			log.debug("Running Fcst Transformer for class: " + runClass);
									
			// The three quantity routines each build their own fixed class name into the rows they
			// add, so nothing is passed in besides the document.
			if (runClass.equals("FCST_MTH_LIQUID_QTY")) {
				transformMthLiquidQty(data);
			}
			
			if (runClass.equals("FCST_MTH_GSALES_QTY")) {
				transformMthGasSalesQty(data);
			}
			
			if (runClass.equals("FCST_MTH_GPURCH_QTY")) {
				transformMthGasPurchQty(data);
			}
			
			
			// ------- FCST_LIQUID_MEMBER_REVN and FCST_MTH_LIQUID_REVN
			if (runClass.equals("FCST_LIQUID_MEMBER_REVN")) {
				// Member and monthly liquid revenue share one routine. The class name passed in
				// becomes the name of the added rows, and its "MTH" substring decides whether a
				// Total row follows the Sum row.
				transformLiquidRevn(data,"FCST_LIQUID_MEMBER_REVN");
			}
			
			if (runClass.equals("FCST_MTH_LIQUID_REVN")) {
				transformLiquidRevn(data,"FCST_MTH_LIQUID_REVN");
			}
			
			// ------- FCST_GSALES_MEMBER_REVN and FCST_MTH_GSALES_REVN
			if (runClass.equals("FCST_GSALES_MEMBER_REVN")) {
				// Gas sales revenue uses the same pairing: one routine, with the passed name
				// deciding the row name and whether a Total row is added.
				transformGSalesRevn(data,"FCST_GSALES_MEMBER_REVN");
			}
			
			if (runClass.equals("FCST_MTH_GSALES_REVN")) {
				transformGSalesRevn(data,"FCST_MTH_GSALES_REVN");
			}
			
			// ------- FCST_GPURCH_MEMBER_REVN and FCST_MTH_GPURCH_REVN
			if (runClass.equals("FCST_GPURCH_MEMBER_REVN")) {
				// Gas purchase revenue follows the same pattern as the two revenue pairs above.
				transformGPurchRevn(data,"FCST_GPURCH_MEMBER_REVN");
			}
			
			if (runClass.equals("FCST_MTH_GPURCH_REVN")) {
				transformGPurchRevn(data,"FCST_MTH_GPURCH_REVN");
			}
		}
		
		
		// Logs the document a second time so the added rows can be compared with the input when
		// debugging.
		if (log.isDebugEnabled()) {
			try {
				log.debug("AFTER TRANSFORM" + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	
	// -----------------------  LIQUID ---------------------------------
	
	
	/*-------------------------------------
	FIELD VIEW Liquid Planning
	
	FCST_MTH_LIQUID_QTY (WML_FCST_MTH_LIQUID_QTY_FL)

	Row consolidation
	NET_QTY
	COMMERCIAL_ADJ_QTY
	SWAP_ADJ_QTY
	AVAIL_SALE_QTY
	INV_MOV_QTY
	INV_OPENING_POS_QTY
	INV_CLOSING_POS_QTY
	SALE_QTY

	INV_RATE
	INV_CLOSING_VALUE
 -------------------------------------*/
	private void transformMthLiquidQty(Document doc) {
		// Per-row strings are reused on every pass of the loop. Each one holds the datavalue text
		// of the current object only.
		String sortOrder=null;
		
		String planQty=null; //NET QTY
		String commAdjQty=null;
		String swapAdjQty=null;		
		
		String availSaleQty=null;
		
		String invMovQty=null;
		String saleQty=null;
		
		String invOpPosQty=null;
		String invClPosQty=null;
		String invRate=null;
		String invClVal=null;
		
		String dayTime=null;
		
		// Running sums over monthly rows. They are also read at the December row, so their values
		// there include only the rows seen before it in document order.
		double sumMthPlanQty=0;
		double sumMthCommAdjQty=0;
		double sumMthSwapAdjQty=0;

		// Built only at the December row, from the running NET, commercial and swap sums, not from
		// the rows' own AVAIL_SALE_QTY values.
		double aggrAvailSaleQty=0;
		
		double sumMthInvMovQty=0;
		double sumMthSaleQty=0;
		// Opening position from the January row and closing position from the December row. Each
		// stays 0 if that month never appears among the monthly rows.
		double firstMthInvOpPosQty=0;
		double lastMthInvClPosQty=0;
		
		// Rate and closing value are taken from the December row as they stand, not summed, and
		// stay 0 without a December row.
		double lastMthInvRate=0;
		double lastMthInvClVal=0;
		
		// Values of the prior-year adjustment row. If several rows carry a "3" in their sort
		// order, each one replaces the values of the one before.
		double PYAPlanQty=0;
		double PYACommAdjQty=0;
		double PYASwapAdjQty=0;
		
		double PYAAvailSaleQty=0;
		
		double PYAInvMovQty=0;
		double PYASaleQty=0;

		// Combined totals for the "4_TOT" row: monthly figure plus adjustment figure, set after
		// the loop.
		double sumTotalPlanQty=0;
		double sumTotalCommAdjQty=0;
		double sumTotalSwapAdjQty=0;
		double sumTotalAvailSaleQty=0;
		
		double sumTotalInvMovQty=0;
		double sumTotalSaleQty=0;
				
		// objectCounter counts every object whatever its sort order. mth is declared outside the
		// loop, so it keeps its value from one row to the next and starts at 0.
		int objectCounter=0;
		int mth=0;

		// The list is taken before any rows are added, so the total rows appended after the loop
		// are never read back in this call.
		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();

			objectCounter++;

			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// Every object must have a SORT_ORDER property with a datavalue attribute. Without
			// one, selectSingleNode returns null or attributeValue returns null, and the next call
			// throws NullPointerException before any total row is added.
			sortOrder = sortOrderNode.attributeValue("datavalue");

			// Get values
			Element planQtyNode = (Element) objElm.selectSingleNode("property[@name=\"NET_QTY\"]");
			planQty = planQtyNode.attributeValue("datavalue");
			// An empty datavalue becomes "0" so parseDouble accepts it. Any other non-numeric text
			// still throws NumberFormatException when that value is parsed, which ends the method
			// with no rows added.
			if(planQty.equals("")){planQty="0";}
			
			Element commAdjQtyNode = (Element) objElm.selectSingleNode("property[@name=\"COMMERCIAL_ADJ_QTY\"]");
			commAdjQty = commAdjQtyNode.attributeValue("datavalue");
			if(commAdjQty.equals("")){commAdjQty="0";}
			
			Element swapAdjQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SWAP_ADJ_QTY\"]");
			swapAdjQty = swapAdjQtyNode.attributeValue("datavalue");	
			if(swapAdjQty.equals("")){swapAdjQty="0";}
			
			
			// Read for every row, but only the adjustment row's value is used; the monthly figure
			// is rebuilt from the NET, commercial and swap sums at December.
			Element availSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"AVAIL_SALE_QTY\"]");
			availSaleQty = availSaleQtyNode.attributeValue("datavalue");
			if(availSaleQty.equals("")){availSaleQty="0";}
			
			
			// Like AVAIL_SALE_QTY, only the adjustment row's INV_MOV_QTY is used. The monthly
			// movement is computed from opening and closing positions instead.
			Element invMovQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_MOV_QTY\"]");
			invMovQty = invMovQtyNode.attributeValue("datavalue");
			if(invMovQty.equals("")){invMovQty="0";}
			
			Element saleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SALE_QTY\"]");
			saleQty = saleQtyNode.attributeValue("datavalue");
			if(saleQty.equals("")){saleQty="0";}
		
			
			Element invOpPosQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_OPENING_POS_QTY\"]");
			invOpPosQty = invOpPosQtyNode.attributeValue("datavalue");
			if(invOpPosQty.equals("")){invOpPosQty="0";}
			
			Element invClPosQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_CLOSING_POS_QTY\"]");
			invClPosQty = invClPosQtyNode.attributeValue("datavalue");
			if(invClPosQty.equals("")){invClPosQty="0";}
			
			Element invRateNode = (Element) objElm.selectSingleNode("property[@name=\"INV_RATE\"]");
			invRate = invRateNode.attributeValue("datavalue");
			if(invRate.equals("")){invRate="0";}
			
			
			Element invClValNode = (Element) objElm.selectSingleNode("property[@name=\"INV_CLOSING_VALUE\"]");
			invClVal = invClValNode.attributeValue("datavalue");
			if(invClVal.equals("")){invClVal="0";}
		
			
			Element dayTimeNode = (Element) objElm.selectSingleNode("property[@name=\"DAYTIME\"]");
			// DAYTIME gets no empty-string default. It is only parsed for monthly rows, where an
			// unparsable value is handled by the ParseException catch below.
			dayTime = dayTimeNode.attributeValue("datavalue");

			
			// The group is chosen with contains, not equals, so any sort order text with a "1"
			// counts as monthly and is tested before "3". "2_TOT" and "4_TOT" rows left from an
			// earlier run contain neither digit and are skipped.
			if (sortOrder.contains("1")) {

				// Sum over months!
				sumMthPlanQty = sumMthPlanQty + Double.parseDouble(planQty);
				sumMthCommAdjQty = sumMthCommAdjQty + Double.parseDouble(commAdjQty);
				sumMthSwapAdjQty = sumMthSwapAdjQty + Double.parseDouble(swapAdjQty);
				
				// SALE_QTY is summed like NET, commercial and swap quantities, while inventory
				// movement is not summed but derived at December.
				sumMthSaleQty = sumMthSaleQty + Double.parseDouble(saleQty);

				// Get month
				Calendar cal;
				try {
					// Calendar.MONTH is zero based, so adding 1 gives 1 for January and 12 for
					// December. On ParseException the trace is printed and mth keeps the previous
					// row's month (0 for the first row), so that row may be handled as a repeat of
					// that month.
					cal = DateHelper.toCalendar(dayTime);
					mth=cal.get(Calendar.MONTH)+1;	
					log.debug("Mth: "+mth);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// December row. The monthly rows must be in date order for the figures taken here
				// to be complete, because the running sums and the January opening only include
				// rows already read.
				if(12==mth){
					// Example: with NET sums 100, commercial 10 and swap -5 when December is
					// reached, aggrAvailSaleQty becomes 105. Movement is December closing minus
					// January opening, so closing 80 and opening 50 give 30. A second December row
					// would add the running sums again.
					lastMthInvClPosQty=Double.parseDouble(invClPosQty);
					lastMthInvRate=Double.parseDouble(invRate);
					lastMthInvClVal=Double.parseDouble(invClVal);
					//AGGREGATE AVAIL_SALE_QTY
					aggrAvailSaleQty=aggrAvailSaleQty+sumMthPlanQty+sumMthCommAdjQty+sumMthSwapAdjQty;
					//Inv mov = (closing stock - inv_opening_pos)
					sumMthInvMovQty=(Double.parseDouble(invClPosQty)-firstMthInvOpPosQty);
					// These debug lines report the December values written to both total rows.
					log.debug("lastMthInvClPosQty: "+lastMthInvClPosQty);
					log.debug("lastMthInvRate: "+lastMthInvRate);
					log.debug("lastMthInvClVal: "+lastMthInvClVal);
				}

				else if(1==mth){
					// January opening position. If January comes after December in the document,
					// the December movement was already computed with an opening of 0.
					firstMthInvOpPosQty=Double.parseDouble(invOpPosQty);
					log.debug("lastMthInvOpPosQty: "+firstMthInvOpPosQty);
				}		

			} else if (sortOrder.contains("3")) {

				// Prior year adjustment values
				PYAPlanQty = Double.parseDouble(planQty);
				// Adjustment values are parsed as given, including AVAIL_SALE_QTY and INV_MOV_QTY,
				// which the monthly rows do not use directly.
				PYACommAdjQty = Double.parseDouble(commAdjQty);
				PYASwapAdjQty = Double.parseDouble(swapAdjQty);
				
				PYAAvailSaleQty= Double.parseDouble(availSaleQty);
				
				PYAInvMovQty = Double.parseDouble(invMovQty);
				PYASaleQty = Double.parseDouble(saleQty);

			}

		}
		
		
		// No rows are added when /data holds no object at all. A document whose objects all have
		// other sort orders still gets both total rows, filled with zeros.
		if(objectCounter>0){
			
			//Sum everything
			sumTotalPlanQty=sumMthPlanQty+PYAPlanQty;
			// Example: monthly NET sum 1200 and adjustment NET 30 give a Total NET_QTY of 1230.
			// Opening position, closing position, rate and closing value are copied unchanged to
			// both rows.
			sumTotalCommAdjQty=sumMthCommAdjQty+PYACommAdjQty;
			sumTotalSwapAdjQty=sumMthSwapAdjQty+PYASwapAdjQty;
			sumTotalAvailSaleQty=aggrAvailSaleQty+PYAAvailSaleQty;
			
			sumTotalInvMovQty=sumMthInvMovQty+PYAInvMovQty;
			sumTotalSaleQty=sumMthSaleQty+PYASaleQty;
			
			// 2_TOT and 4_TOT levels - Year Total and Total
			Element newObj = createObject(doc, "FCST_MTH_LIQUID_QTY");
			// Totals over months
			createProperty(newObj, "OBJECT_ID", "NA");
			// The fixed DAYTIME, MEMBER_NO "0" and "NA" identifiers set these rows apart from the
			// data rows. Their "2_TOT" sort order keeps them out of both groups if the document is
			// transformed again.
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj, "MEMBER_NO", "0");
			createProperty(newObj, "MEMBER_TYPE", "NA");
			createProperty(newObj, "MONTH_LABEL", "Year Total");
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");
			
			createProperty(newObj, "FIELD_ID", "NA");
			createProperty(newObj, "FIELD_CODE", "NA");
			
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "PRODUCT_CODE", "NA");
			
			// The Year Total row holds only the monthly figures. The prior-year adjustment row is
			// left out of it.
			createProperty(newObj, "NET_QTY", Format_to_String(sumMthPlanQty));
			createProperty(newObj, "COMMERCIAL_ADJ_QTY", Format_to_String(sumMthCommAdjQty));
			createProperty(newObj, "SWAP_ADJ_QTY", Format_to_String(sumMthSwapAdjQty));
			
			createProperty(newObj, "AVAIL_SALE_QTY", Format_to_String(aggrAvailSaleQty));
			
			createProperty(newObj, "INV_MOV_QTY", Format_to_String(sumMthInvMovQty));			
			createProperty(newObj, "SALE_QTY", Format_to_String(sumMthSaleQty));			
			createProperty(newObj, "INV_OPENING_POS_QTY", Format_to_String(firstMthInvOpPosQty));
			createProperty(newObj, "INV_CLOSING_POS_QTY", Format_to_String(lastMthInvClPosQty));
			
			createProperty(newObj, "INV_RATE", Format_to_String(lastMthInvRate));
			createProperty(newObj, "INV_CLOSING_VALUE", Format_to_String(lastMthInvClVal));
			
			// "2_TOT" contains neither "1" nor "3", which is what keeps this row from being summed
			// on a later pass.
			createProperty(newObj, "SORT_ORDER", "2_TOT");
			
			// CA, SA and SQ editable flags are "N", while the other editable flags are written as
			// empty strings.
			createProperty(newObj, "CA_EDITABLE_IND", "N");
			createProperty(newObj, "SA_EDITABLE_IND", "N");
			createProperty(newObj, "SQ_EDITABLE_IND", "N");
			
			createProperty(newObj, "UOM", "");
			createProperty(newObj, "NQ_EDITABLE_IND", "");
			createProperty(newObj, "INV_EDITABLE_IND", "");
			createProperty(newObj, "INV_PLAN_EDITABLE_IND", "");
			createProperty(newObj, "INV_OPENING_POS_EDIT_IND", "");		
			createProperty(newObj, "PRICE_CURRENCY_CODE", "");
			createProperty(newObj, "FOREX_CURRENCY_CODE", "");
			createProperty(newObj, "PYA_IND", "");
			createProperty(newObj, "OBJECT_CODE", "");

			
			// Second row: same layout and class name, labelled "Total" with sort order "4_TOT",
			// holding the combined monthly-plus-adjustment figures.
			Element newObj2 = createObject(doc, "FCST_MTH_LIQUID_QTY");
			// Totals including prior year adjustments

			createProperty(newObj2, "OBJECT_ID", "NA");
			createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj2, "MEMBER_NO", "0");
			createProperty(newObj2, "MEMBER_TYPE", "NA");
			createProperty(newObj2, "MONTH_LABEL", "Total");
			createProperty(newObj2, "STATUS", "");
			createProperty(newObj2, "STATUS_POPUP", "");
			
			createProperty(newObj2, "FIELD_ID", "NA");
			createProperty(newObj2, "FIELD_CODE", "NA");
			
			createProperty(newObj2, "PRODUCT_ID", "NA");
			createProperty(newObj2, "PRODUCT_CODE", "NA");
			
			// Flow quantities use the combined totals. Inventory opening, closing, rate and
			// closing value repeat the year values, because the adjustment row never changes them.
			createProperty(newObj2, "NET_QTY", Format_to_String(sumTotalPlanQty));
			createProperty(newObj2, "COMMERCIAL_ADJ_QTY", Format_to_String(sumTotalCommAdjQty));
			createProperty(newObj2, "SWAP_ADJ_QTY", Format_to_String(sumTotalSwapAdjQty));
			
			createProperty(newObj2, "AVAIL_SALE_QTY", Format_to_String(sumTotalAvailSaleQty));
			
			createProperty(newObj2, "INV_MOV_QTY", Format_to_String(sumTotalInvMovQty));			
			createProperty(newObj2, "SALE_QTY", Format_to_String(sumTotalSaleQty));			
			createProperty(newObj2, "INV_OPENING_POS_QTY", Format_to_String(firstMthInvOpPosQty));
			createProperty(newObj2, "INV_CLOSING_POS_QTY", Format_to_String(lastMthInvClPosQty));
			
			createProperty(newObj2, "INV_RATE", Format_to_String(lastMthInvRate));
			createProperty(newObj2, "INV_CLOSING_VALUE", Format_to_String(lastMthInvClVal));
			
			// "4_TOT" is likewise outside both sort-order groups, so this row is ignored if the
			// document is transformed again.
			createProperty(newObj2, "SORT_ORDER", "4_TOT");
			
			createProperty(newObj2, "CA_EDITABLE_IND", "N");
			createProperty(newObj2, "SA_EDITABLE_IND", "N");
			createProperty(newObj2, "SQ_EDITABLE_IND", "N");			
			createProperty(newObj2, "UOM", "");
			createProperty(newObj2, "NQ_EDITABLE_IND", "");		
			
			createProperty(newObj2, "INV_EDITABLE_IND", "");
			createProperty(newObj2, "INV_PLAN_EDITABLE_IND", "");
			createProperty(newObj2, "INV_OPENING_POS_EDIT_IND", "");		
			createProperty(newObj2, "PRICE_CURRENCY_CODE", "");
			createProperty(newObj2, "FOREX_CURRENCY_CODE", "");
			createProperty(newObj2, "PYA_IND", "");
			createProperty(newObj2, "OBJECT_CODE", "");
			
		}
		
	}

	
	/*-------------------------------------
	FIELD VIEW Gas Sales Planning
	-------------------------------------*/
	
	private void transformMthGasSalesQty(Document doc) {
		// Same steps as the liquid quantity routine, with TERM_SALE_QTY and SPOT_SALE_QTY added to
		// the monthly sums, the adjustment values and both result rows.
		String sortOrder=null;
		
		String planQty=null; //NET QTY
		String commAdjQty=null;
		String swapAdjQty=null;		
		
		String availSaleQty=null;
		
		String invMovQty=null;
		String termSaleQty=null;
		String spotSaleQty=null;
		String saleQty=null;
		
		String invOpPosQty=null;
		String invClPosQty=null;
		String invRate=null;
		String invClVal=null;
		
		String dayTime=null;
		
		double sumMthPlanQty=0;
		double sumMthCommAdjQty=0;
		double sumMthSwapAdjQty=0;

		double aggrAvailSaleQty=0;
		
		double sumMthInvMovQty=0;
		// Term, spot and total sale quantities are each summed separately. None of the three is
		// derived from the others here.
		double sumMthTermSaleQty=0;
		double sumMthSpotSaleQty=0;
		double sumMthSaleQty=0;
		double firstMthInvOpPosQty=0;
		double lastMthInvClPosQty=0;
		
		double lastMthInvRate=0;
		double lastMthInvClVal=0;
		
		// Adjustment values. As in the liquid routine, a later row whose sort order contains "3"
		// replaces the values of an earlier one.
		double PYAPlanQty=0;
		double PYACommAdjQty=0;
		double PYASwapAdjQty=0;
		
		double PYAAvailSaleQty=0;
		
		double PYAInvMovQty=0;
		double PYATermSaleQty=0;
		double PYASpotSaleQty=0;
		double PYASaleQty=0;

		double sumTotalPlanQty=0;
		double sumTotalCommAdjQty=0;
		double sumTotalSwapAdjQty=0;
		double sumTotalAvailSaleQty=0;
		
		double sumTotalInvMovQty=0;
		double sumTotalTermSaleQty=0;
		double sumTotalSpotSaleQty=0;
		double sumTotalSaleQty=0;
				
		// objectCounter counts every object. mth carries over between rows and starts at 0,
		// exactly as in the liquid routine.
		int objectCounter=0;
		int mth=0;

		// Taken before the rows are appended, so the two new rows are not part of this iteration.
		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();

			objectCounter++;
			
			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// A missing SORT_ORDER property or datavalue throws NullPointerException here or at
			// the contains test below, before any total is added.
			sortOrder = sortOrderNode.attributeValue("datavalue");
			
			// Get values
			Element planQtyNode = (Element) objElm.selectSingleNode("property[@name=\"NET_QTY\"]");
			planQty = planQtyNode.attributeValue("datavalue");
			// Empty text becomes "0". Any other text that is not a number throws when it is parsed
			// in the monthly or adjustment branch.
			if(planQty.equals("")){planQty="0";}
			
			Element commAdjQtyNode = (Element) objElm.selectSingleNode("property[@name=\"COMMERCIAL_ADJ_QTY\"]");
			commAdjQty = commAdjQtyNode.attributeValue("datavalue");
			if(commAdjQty.equals("")){commAdjQty="0";}
			
			Element swapAdjQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SWAP_ADJ_QTY\"]");
			swapAdjQty = swapAdjQtyNode.attributeValue("datavalue");	
			if(swapAdjQty.equals("")){swapAdjQty="0";}
			
			
			Element availSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"AVAIL_SALE_QTY\"]");
			availSaleQty = availSaleQtyNode.attributeValue("datavalue");
			if(availSaleQty.equals("")){availSaleQty="0";}
			
			
			Element invMovQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_MOV_QTY\"]");
			invMovQty = invMovQtyNode.attributeValue("datavalue");
			if(invMovQty.equals("")){invMovQty="0";}
			
						
			// TERM_SALE_QTY and SPOT_SALE_QTY must exist on every object, like the other
			// properties read here.
			Element termSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"TERM_SALE_QTY\"]");
			termSaleQty = termSaleQtyNode.attributeValue("datavalue");	
			if(termSaleQty.equals("")){termSaleQty="0";}
			
			
			Element spotSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SPOT_SALE_QTY\"]");
			spotSaleQty = spotSaleQtyNode.attributeValue("datavalue");	
			if(spotSaleQty.equals("")){spotSaleQty="0";}
			
			Element saleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SALE_QTY\"]");
			saleQty = saleQtyNode.attributeValue("datavalue");	
			if(saleQty.equals("")){saleQty="0";}
						
		
			
			Element invOpPosQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_OPENING_POS_QTY\"]");
			invOpPosQty = invOpPosQtyNode.attributeValue("datavalue");
			if(invOpPosQty.equals("")){invOpPosQty="0";}
			
			Element invClPosQtyNode = (Element) objElm.selectSingleNode("property[@name=\"INV_CLOSING_POS_QTY\"]");
			invClPosQty = invClPosQtyNode.attributeValue("datavalue");
			if(invClPosQty.equals("")){invClPosQty="0";}
			
			Element invRateNode = (Element) objElm.selectSingleNode("property[@name=\"INV_RATE\"]");
			invRate = invRateNode.attributeValue("datavalue");
			if(invRate.equals("")){invRate="0";}
						
			Element invClValNode = (Element) objElm.selectSingleNode("property[@name=\"INV_CLOSING_VALUE\"]");
			invClVal = invClValNode.attributeValue("datavalue");
			if(invClVal.equals("")){invClVal="0";}
				
			
			Element dayTimeNode = (Element) objElm.selectSingleNode("property[@name=\"DAYTIME\"]");
			dayTime = dayTimeNode.attributeValue("datavalue");

			// Any sort order containing "1" is monthly, and only rows without a "1" can reach the
			// adjustment test. Total rows from an earlier run hold neither digit and are skipped.
			if (sortOrder.contains("1")) {

				// Sum over months!
				sumMthPlanQty = sumMthPlanQty + Double.parseDouble(planQty);
				sumMthCommAdjQty = sumMthCommAdjQty + Double.parseDouble(commAdjQty);
				sumMthSwapAdjQty = sumMthSwapAdjQty + Double.parseDouble(swapAdjQty);				
				sumMthTermSaleQty = sumMthTermSaleQty + Double.parseDouble(termSaleQty);
				sumMthSpotSaleQty= sumMthSpotSaleQty+ Double.parseDouble(spotSaleQty);
				sumMthSaleQty = sumMthSaleQty + Double.parseDouble(saleQty);

				// Get month
				Calendar cal;
				try {
					cal = DateHelper.toCalendar(dayTime);
					// The zero-based month plus 1 gives 1 to 12. A ParseException leaves mth at
					// the previous row's month, or at 0 for the first row.
					mth=cal.get(Calendar.MONTH)+1;	
					log.debug("Mth: "+mth);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// The January and December checks here are separate ifs. Since mth holds a single
				// value, at most one of them can match for any row.
				if(1==mth){
					firstMthInvOpPosQty=Double.parseDouble(invOpPosQty);
				}		
				
				if(12==mth){
					// Example: December closing 400 and January opening 250 give INV_MOV_QTY 150.
					// AVAIL_SALE_QTY gets the NET, commercial and swap running sums as they stand
					// at December, so months listed after December are not included in it.
					lastMthInvClPosQty=Double.parseDouble(invClPosQty);
					lastMthInvRate=Double.parseDouble(invRate);
					lastMthInvClVal=Double.parseDouble(invClVal);
					//AGGREGATE AVAIL_SALE_QTY
					aggrAvailSaleQty=aggrAvailSaleQty+sumMthPlanQty+sumMthCommAdjQty+sumMthSwapAdjQty;
					//Inv mov = (closing stock - inv_opening_pos)
					sumMthInvMovQty=(Double.parseDouble(invClPosQty)-firstMthInvOpPosQty);
					// This debug line reports the January opening used in the December movement.
					log.debug("firstMthInvOpPosQty: "+firstMthInvOpPosQty);
					log.debug("lastMthInvClPosQty: "+lastMthInvClPosQty);
					log.debug("lastMthInvRate: "+lastMthInvRate);
					log.debug("lastMthInvClVal: "+lastMthInvClVal);

				}

			} else if (sortOrder.contains("3")) {

				// Prior year adjustment values
				PYAPlanQty = Double.parseDouble(planQty);
				// The adjustment row's own AVAIL_SALE_QTY and INV_MOV_QTY feed the Total row
				// directly.
				PYACommAdjQty = Double.parseDouble(commAdjQty);
				PYASwapAdjQty = Double.parseDouble(swapAdjQty);				
				PYAAvailSaleQty= Double.parseDouble(availSaleQty);				
				PYAInvMovQty = Double.parseDouble(invMovQty);
				PYATermSaleQty= Double.parseDouble(termSaleQty);
				PYASpotSaleQty= Double.parseDouble(spotSaleQty);
				PYASaleQty = Double.parseDouble(saleQty);

			}

		}
		
		
		// Without any object under /data, nothing is added. Otherwise both rows are written, even
		// if every figure is 0.
		if(objectCounter>0){
			
			//Sum everything
			sumTotalPlanQty=sumMthPlanQty+PYAPlanQty;
			sumTotalCommAdjQty=sumMthCommAdjQty+PYACommAdjQty;
			sumTotalSwapAdjQty=sumMthSwapAdjQty+PYASwapAdjQty;
			sumTotalAvailSaleQty=aggrAvailSaleQty+PYAAvailSaleQty;
			
			sumTotalInvMovQty=sumMthInvMovQty+PYAInvMovQty;
			// Example: term sales of 900 over the months plus an adjustment of 20 give a Total
			// TERM_SALE_QTY of 920, while the Year Total row shows 900.
			sumTotalTermSaleQty=sumMthTermSaleQty+PYATermSaleQty;
			sumTotalSpotSaleQty=sumMthSpotSaleQty+PYASpotSaleQty;
			sumTotalSaleQty=sumMthSaleQty+PYASaleQty;
			
			// 2_TOT and 4_TOT levels - Year Total and Total
			Element newObj = createObject(doc, "FCST_MTH_GSALES_QTY");
			// Totals over months
			createProperty(newObj, "OBJECT_ID", "NA");
			// Same fixed placeholder identity as the liquid rows: a fixed DAYTIME, MEMBER_NO "0"
			// and "NA" codes.
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj, "MEMBER_NO", "0");
			createProperty(newObj, "MEMBER_TYPE", "NA");
			createProperty(newObj, "MONTH_LABEL", "Year Total");
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");
			
			createProperty(newObj, "FIELD_ID", "NA");
			createProperty(newObj, "FIELD_CODE", "NA");
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "PRODUCT_CODE", "NA");
			
			createProperty(newObj, "NET_QTY", Format_to_String(sumMthPlanQty));
			createProperty(newObj, "COMMERCIAL_ADJ_QTY", Format_to_String(sumMthCommAdjQty));
			createProperty(newObj, "SWAP_ADJ_QTY", Format_to_String(sumMthSwapAdjQty));
			
			createProperty(newObj, "AVAIL_SALE_QTY", Format_to_String(aggrAvailSaleQty));
			
			createProperty(newObj, "INV_MOV_QTY", Format_to_String(sumMthInvMovQty));
			
			createProperty(newObj, "TERM_SALE_QTY", Format_to_String(sumMthTermSaleQty));
			createProperty(newObj, "SPOT_SALE_QTY", Format_to_String(sumMthSpotSaleQty));
						
			
			createProperty(newObj, "SALE_QTY", Format_to_String(sumMthSaleQty));
			
			createProperty(newObj, "INV_OPENING_POS_QTY", Format_to_String(firstMthInvOpPosQty));
			createProperty(newObj, "INV_CLOSING_POS_QTY", Format_to_String(lastMthInvClPosQty));
			
			createProperty(newObj, "INV_RATE", Format_to_String(lastMthInvRate));
			createProperty(newObj, "INV_CLOSING_VALUE", Format_to_String(lastMthInvClVal));
			
			// The "2_TOT" row carries monthly figures only, without the adjustment row.
			createProperty(newObj, "SORT_ORDER", "2_TOT");
			
			// Flags differ from the liquid rows: CA, TS and SS are "N", while SQ and SA are empty
			// strings.
			createProperty(newObj, "CA_EDITABLE_IND", "N");
			
			createProperty(newObj, "TS_EDITABLE_IND", "N");
			createProperty(newObj, "SS_EDITABLE_IND", "N");
			createProperty(newObj, "SQ_EDITABLE_IND", "");
			createProperty(newObj, "SA_EDITABLE_IND", "");
			
			createProperty(newObj, "UOM", "");
			createProperty(newObj, "NQ_EDITABLE_IND", "");
			createProperty(newObj, "INV_EDITABLE_IND", "");
			createProperty(newObj, "INV_PLAN_EDITABLE_IND", "");
			createProperty(newObj, "INV_OPENING_POS_EDIT_IND", "");		
			createProperty(newObj, "PRICE_CURRENCY_CODE", "");
			createProperty(newObj, "FOREX_CURRENCY_CODE", "");
			createProperty(newObj, "PYA_IND", "");
			createProperty(newObj, "OBJECT_CODE", "");

			
			// Second row, "Total" with sort order "4_TOT", holding the combined
			// monthly-plus-adjustment figures.
			Element newObj2 = createObject(doc, "FCST_MTH_GSALES_QTY");
			// Totals including prior year adjustments

			createProperty(newObj2, "OBJECT_ID", "NA");
			createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj2, "MEMBER_NO", "0");
			createProperty(newObj2, "MEMBER_TYPE", "NA");
			createProperty(newObj2, "MONTH_LABEL", "Total");
			createProperty(newObj2, "STATUS", "");
			createProperty(newObj2, "STATUS_POPUP", "");
			
			createProperty(newObj2, "FIELD_ID", "NA");
			createProperty(newObj2, "FIELD_CODE", "NA");
			createProperty(newObj2, "PRODUCT_ID", "NA");
			createProperty(newObj2, "PRODUCT_CODE", "NA");
			
			createProperty(newObj2, "NET_QTY", Format_to_String(sumTotalPlanQty));
			createProperty(newObj2, "COMMERCIAL_ADJ_QTY", Format_to_String(sumTotalCommAdjQty));
			createProperty(newObj2, "SWAP_ADJ_QTY", Format_to_String(sumTotalSwapAdjQty));
			
			createProperty(newObj2, "AVAIL_SALE_QTY", Format_to_String(sumTotalAvailSaleQty));
			
			createProperty(newObj2, "INV_MOV_QTY", Format_to_String(sumTotalInvMovQty));

			createProperty(newObj2, "TERM_SALE_QTY", Format_to_String(sumTotalTermSaleQty));
			createProperty(newObj2, "SPOT_SALE_QTY", Format_to_String(sumTotalSpotSaleQty));
			
			createProperty(newObj2, "SALE_QTY", Format_to_String(sumTotalSaleQty));
			
			// The inventory position, rate and closing value again repeat the year figures
			// unchanged.
			createProperty(newObj2, "INV_OPENING_POS_QTY", Format_to_String(firstMthInvOpPosQty));
			createProperty(newObj2, "INV_CLOSING_POS_QTY", Format_to_String(lastMthInvClPosQty));
			
			createProperty(newObj2, "INV_RATE", Format_to_String(lastMthInvRate));
			createProperty(newObj2, "INV_CLOSING_VALUE", Format_to_String(lastMthInvClVal));
			
			createProperty(newObj2, "SORT_ORDER", "4_TOT");
			
			createProperty(newObj2, "CA_EDITABLE_IND", "N");
			createProperty(newObj2, "TS_EDITABLE_IND", "N");
			createProperty(newObj2, "SS_EDITABLE_IND", "N");			
			createProperty(newObj2, "SQ_EDITABLE_IND", "");
			createProperty(newObj2, "SA_EDITABLE_IND", "");	
			
			createProperty(newObj2, "UOM", "");
			createProperty(newObj2, "NQ_EDITABLE_IND", "");		
			
			createProperty(newObj2, "INV_EDITABLE_IND", "");
			createProperty(newObj2, "INV_PLAN_EDITABLE_IND", "");
			createProperty(newObj2, "INV_OPENING_POS_EDIT_IND", "");		
			createProperty(newObj2, "PRICE_CURRENCY_CODE", "");
			createProperty(newObj2, "FOREX_CURRENCY_CODE", "");
			createProperty(newObj2, "PYA_IND", "");
			createProperty(newObj2, "OBJECT_CODE", "");
			
		}
		
	}

	
	/*-------------------------------------
	FIELD VIEW Gas Purchase Planning

	Row consolidation
	PYA_NQ
	NQ
	-------------------------------------*/
	private void transformMthGasPurchQty(Document doc) {
		// Only NET_QTY is aggregated here: monthly rows are summed, and the adjustment row's value
		// is added to form the Total.
		String sortOrder=null;
		String purchQty=null;
				

		// Counts every object, so both rows are added whenever /data has at least one object.
		int objectCounter=0;

		double sumMthPurchQty=0;
		double PYAPurchQty=0;
		double sumTotalPurchQty=0;

		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();

			objectCounter++;

			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// Each object must have SORT_ORDER and NET_QTY properties with datavalue attributes,
			// or the calls that follow throw NullPointerException.
			sortOrder = sortOrderNode.attributeValue("datavalue");

			// Get values
			Element purchQtyNode = (Element) objElm.selectSingleNode("property[@name=\"NET_QTY\"]");
			purchQty = purchQtyNode.attributeValue("datavalue");	
			// An empty NET_QTY becomes "0". Other non-numeric text throws when it is parsed below.
			if(purchQty.equals("")){purchQty="0";}

						
			// The adjustment test that follows is a separate if, not else-if. A sort order
			// containing both "1" and "3" adds its NET_QTY to the monthly sum and also becomes the
			// adjustment value. With several adjustment rows, the last one wins.
			if (sortOrder.contains("1")) {

				// Sum over months!
				sumMthPurchQty=sumMthPurchQty+Double.parseDouble(purchQty);

			} if (sortOrder.contains("3")) {

				// Prior year adjustment value
				PYAPurchQty = Double.parseDouble(purchQty);				

			} 

		}
		
		// Both rows are written only when at least one object was read.
		if(objectCounter>0){
			
			// Example: monthly NET sums of 500 and an adjustment of -20 give 480 on the Total row,
			// while the Year Total row shows 500.
			sumTotalPurchQty=sumMthPurchQty+PYAPurchQty;
			
			// Rows for this class carry CONTRACT_ID and CONTRACT_CODE instead of field
			// identifiers, and no inventory or sale properties.
			Element newObj = createObject(doc, "FCST_MTH_GPURCH_QTY");
			// Totals for NET_QTY
			createProperty(newObj, "OBJECT_ID", "NA");
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj, "MEMBER_NO", "0");	
			createProperty(newObj, "MEMBER_TYPE", "NA");
			createProperty(newObj, "MONTH_LABEL", "Year Total");		
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");
			
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "PRODUCT_CODE", "NA");
			
			createProperty(newObj, "CONTRACT_ID", "NA");
			createProperty(newObj, "CONTRACT_CODE", "NA");
			
			createProperty(newObj, "NET_QTY", Format_to_String(sumMthPurchQty));
			
			createProperty(newObj, "SORT_ORDER", "2_TOT");
			createProperty(newObj, "UOM", "");
			createProperty(newObj, "NQ_EDITABLE_IND", "");
			createProperty(newObj, "OBJECT_CODE", "");
			
			// The "Total" row with sort order "4_TOT" differs from the first row only in its
			// label, sort order and NET_QTY.
			Element newObj2 = createObject(doc, "FCST_MTH_GPURCH_QTY");
			// Totals including PYA_NQ		
			createProperty(newObj2, "OBJECT_ID", "NA");
			createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
			createProperty(newObj2, "MEMBER_NO", "0");	
			createProperty(newObj2, "MEMBER_TYPE", "NA");
			createProperty(newObj2, "MONTH_LABEL", "Total");		
			createProperty(newObj2, "STATUS", "");
			createProperty(newObj2, "STATUS_POPUP", "");
			
			createProperty(newObj2, "PRODUCT_ID", "NA");
			createProperty(newObj2, "PRODUCT_CODE", "NA");
			
			createProperty(newObj2, "CONTRACT_ID", "NA");
			createProperty(newObj2, "CONTRACT_CODE", "NA");
			
			createProperty(newObj2, "NET_QTY", Format_to_String(sumTotalPurchQty));
			
			createProperty(newObj2, "SORT_ORDER", "4_TOT");
			createProperty(newObj2, "UOM", "");
			createProperty(newObj2, "NQ_EDITABLE_IND", "");
			createProperty(newObj2, "OBJECT_CODE", "");
			
		}
		
	}

	
	/*-------------------------------------
	ORG VIEW
	
	REVN
	------------------------------------

	FCST_LIQUID_MEMBER_REVN (WML_FCST_LIQUID_MEMBER_REVN_FL)	
	FCST_MTH_LIQUID_REVN (WML_FCST_MTH_LIQUID_REVN_FL)	

	FCST_GSALES_MEMBER_REVN (WML_FCST_GSALES_MEMBER_REVN_FL)	
	FCST_MTH_GSALES_REVN (WML_FCST_MTH_GSALES_REVN_FL)	
	
	FCST_GPURCH_MEMBER_REVN (WML_FCST_GPURCH_MEMBER_REVN_FL)	
	FCST_MTH_GPURCH_REVN (WML_FCST_MTH_GPURCH_REVN_FL)	
	
	Row consolidation
		
	*/
		
	private void transformLiquidRevn(Document doc, String className) {
		// Works on the raw strings. An empty datavalue counts as 0 in the sums and is left out of
		// the averaging counters, so each price average covers only the months that had a value.
		String sortOrder=null;
		String saleQty=null;
		String netPrice=null;
		String forex=null;
		String localPrice=null;
		String grossRevenue=null;
		String pctAdjPrice=null;
		String valueAdjPrice=null;
		String netRevenue=null;
		
		// Monthly sums: quantities and revenues are reported as sums, and prices as averages
		// derived from these.
		double sumMthSaleQty=0;
		double sumMthNetPrice=0;
		double sumMthForex=0;
		double sumMthLocalPrice=0;
		double sumMthGrossRevenue=0;
		double sumMthPctAdjPrice=0;
		double sumMthValueAdjPrice=0;
		double sumMthNetRevenue=0;
		
		// Quantity and revenue totals are seeded from the adjustment row. The price entries
		// receive averages after the loop.
		double sumTotalSaleQty=0;
		double sumTotalNetPrice=0;
		double sumTotalForex=0;
		double sumTotalLocalPrice=0;
		double sumTotalPctAdjPrice=0;
		double sumTotalValueAdjPrice=0;
		double sumTotalNetRevenue=0;
		
		int objectCounter=0;		
		// Counts of monthly rows with a non-empty value, one per averaged column, used as
		// divisors.
		int netPriceAvgCounter=0;
		int forexAvgCounter=0;
		int localPriceAvgCounter=0;
		int pctAdjPriceAvgCounter=0;

		// Taken before any rows are appended, so the Sum and Total rows are not read back in this
		// call.
		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();
	
			objectCounter++;
	
			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// Each object needs SORT_ORDER and all eight value properties below with datavalue
			// attributes. A missing one gives null, and the equals tests throw
			// NullPointerException.
			sortOrder = sortOrderNode.attributeValue("datavalue");
	
			// Get values
			Element saleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SALE_QTY\"]");
			// Unlike the quantity routines, empty values are not replaced with "0" here. Every use
			// below checks for the empty string instead.
			saleQty = saleQtyNode.attributeValue("datavalue");

			Element netPriceNode = (Element) objElm.selectSingleNode("property[@name=\"NET_PRICE\"]");
			netPrice = netPriceNode.attributeValue("datavalue");
			
			Element forexNode = (Element) objElm.selectSingleNode("property[@name=\"FOREX\"]");
			forex = forexNode.attributeValue("datavalue");
						
			Element localPriceNode = (Element) objElm.selectSingleNode("property[@name=\"LOCAL_PRICE\"]");
			localPrice = localPriceNode.attributeValue("datavalue");
			
			Element grossRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"GROSS_REVENUE\"]");
			grossRevenue = grossRevenueNode.attributeValue("datavalue");
					
			Element pctAdjPriceNode = (Element) objElm.selectSingleNode("property[@name=\"PCT_ADJ_PRICE\"]");
			pctAdjPrice = pctAdjPriceNode.attributeValue("datavalue");
			
			Element valueAdjPriceNode = (Element) objElm.selectSingleNode("property[@name=\"VALUE_ADJ_PRICE\"]");
			valueAdjPrice = valueAdjPriceNode.attributeValue("datavalue");
				
			Element netRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"NET_REVENUE\"]");
			netRevenue = netRevenueNode.attributeValue("datavalue");
	
			// Monthly rows are those whose sort order contains "1". Rows with "2_TOT" or "4_TOT"
			// from a previous run contain neither "1" nor "3" and are ignored.
			if (sortOrder.contains("1")) {
				
				// Example: NET_PRICE values 10, empty and 20 over three monthly rows give a count
				// of 2 and a sum of 30, so the average is 15 rather than 10.
				if(!netPrice.equals(""))netPriceAvgCounter++;
				if(!forex.equals(""))forexAvgCounter++;
				if(!localPrice.equals(""))localPriceAvgCounter++;
				if(!pctAdjPrice.equals(""))pctAdjPriceAvgCounter++;			
	
				// Sum over months!				
				sumMthSaleQty=sumMthSaleQty+(saleQty.equals("")?0:Double.parseDouble(saleQty));
				// Prices are summed here only as the numerator of the averages computed after the
				// loop.
				sumMthNetPrice=sumMthNetPrice+(netPrice.equals("")?0:Double.parseDouble(netPrice));
				sumMthForex=sumMthForex+(forex.equals("")?0:Double.parseDouble(forex));
				sumMthLocalPrice=sumMthLocalPrice+(localPrice.equals("")?0:Double.parseDouble(localPrice));
				sumMthGrossRevenue=sumMthGrossRevenue+(grossRevenue.equals("")?0:Double.parseDouble(grossRevenue));
				sumMthPctAdjPrice=sumMthPctAdjPrice+(pctAdjPrice.equals("")?0:Double.parseDouble(pctAdjPrice));
				sumMthValueAdjPrice=sumMthValueAdjPrice+(valueAdjPrice.equals("")?0:Double.parseDouble(valueAdjPrice));
				sumMthNetRevenue=sumMthNetRevenue+(netRevenue.equals("")?0:Double.parseDouble(netRevenue));
								
			} else if (sortOrder.contains("3")) {
	
				// Prior year adjustment values as starting totals
				sumTotalSaleQty = saleQty.equals("")?0:Double.parseDouble(saleQty);
				// The adjustment row sets the starting totals for sale quantity, value adjustment
				// and net revenue. A later adjustment row overwrites these rather than adding to
				// them.
				sumTotalValueAdjPrice = valueAdjPrice.equals("")?0:Double.parseDouble(valueAdjPrice);						
				sumTotalNetRevenue = netRevenue.equals("")?0:Double.parseDouble(netRevenue);
	
			}
		}
		
		// Nothing is added when /data has no object. Otherwise the Sum row is always written.
		if(objectCounter>0){
			
			//Sum everything
			
			// AVERAGE
			// Check divide by 0
			if(netPriceAvgCounter>0){sumTotalNetPrice=sumMthNetPrice/netPriceAvgCounter;}else{sumTotalNetPrice=0;}
			// Each average falls back to 0 when no monthly row had a value. For doubles, 0.0/0
			// would give NaN and Format_to_String would print it.
			if(forexAvgCounter>0){sumTotalForex=sumMthForex/forexAvgCounter;}else{sumTotalForex=0;}
			if(localPriceAvgCounter>0){sumTotalLocalPrice=sumMthLocalPrice/localPriceAvgCounter;}else{sumTotalLocalPrice=0;}
			if(pctAdjPriceAvgCounter>0){sumTotalPctAdjPrice=sumMthPctAdjPrice/pctAdjPriceAvgCounter;}else{sumTotalPctAdjPrice=0;}
						
			// 2_TOT and 4_TOT levels - Sum and Total
			Element newObj = createObject(doc, className);
			// Sums over months
			createProperty(newObj, "OBJECT_ID", "NA");
			// The placeholder identity matches the quantity rows: "NA" identifiers, MEMBER_NO "0"
			// and a fixed DAYTIME.
			createProperty(newObj, "OBJECT_ID_POPUP", "NA");
			createProperty(newObj, "MEMBER_NO", "0");
			createProperty(newObj, "MEMBER_TYPE", "NA");			
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");		
			
			// Monthly classes label the row through MONTH_LABEL. Member classes use FIELD_POPUP
			// and also get an empty STATUS at this point.
			if(className.contains("MTH")){
				createProperty(newObj, "MONTH_LABEL", "Sum");
			}else{
				createProperty(newObj, "FIELD_POPUP", "Sum");
				createProperty(newObj, "STATUS", "");		
			}
			// SALE_QTY, GROSS_REVENUE, VALUE_ADJ_PRICE and NET_REVENUE are monthly sums. NET_PRICE
			// and LOCAL_PRICE are the non-empty averages, and FOREX and PCT_ADJ_PRICE are left
			// blank.
			createProperty(newObj, "SALE_QTY", Format_to_String(sumMthSaleQty));	
			createProperty(newObj, "NET_PRICE", Format_to_String(sumTotalNetPrice));	
			createProperty(newObj, "FOREX", "");				
			createProperty(newObj, "LOCAL_PRICE", Format_to_String(sumTotalLocalPrice));
			createProperty(newObj, "GROSS_REVENUE", Format_to_String(sumMthGrossRevenue));				
			createProperty(newObj, "PCT_ADJ_PRICE", "");			
			createProperty(newObj, "VALUE_ADJ_PRICE", Format_to_String(sumMthValueAdjPrice));				
			createProperty(newObj, "NET_REVENUE", Format_to_String(sumMthNetRevenue));			
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");					
			// "2_TOT" contains neither "1" nor "3", so this row is skipped if the document passes
			// through again.
			createProperty(newObj, "SORT_ORDER", "2_TOT");					
			createProperty(newObj, "FOREX_CURRENCY_CODE", "NA");
			createProperty(newObj, "FOREX_CURRENCY_ID", "NA");
			createProperty(newObj, "PRICE_CURRENCY_CODE", "NA");
			createProperty(newObj, "PRICE_CURRENCY_ID", "NA");
			createProperty(newObj, "OBJECT_CODE", "NA");
			createProperty(newObj, "FIELD_ID", "NA");
			createProperty(newObj, "FIELD_CODE", "NA");
			createProperty(newObj, "MEMBER_TYPE", "NA");
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "PRODUCT_CODE", "NA");
			// The quantity-view properties, inventory properties and editable flags are all filled
			// with "NA" on this row.
			createProperty(newObj, "NET_QTY", "NA");
			createProperty(newObj, "COMMERCIAL_ADJ_QTY", "NA");
			createProperty(newObj, "SWAP_ADJ_QTY", "NA");
			createProperty(newObj, "AVAIL_SALE_QTY", "NA");
			createProperty(newObj, "INV_MOV_QTY", "NA");
			createProperty(newObj, "INV_OPENING_POS_QTY", "NA");
			createProperty(newObj, "INV_CLOSING_POS_QTY", "NA");
			createProperty(newObj, "INV_RATE", "NA");
			createProperty(newObj, "INV_CLOSING_VALUE", "NA");
			createProperty(newObj, "CA_EDITABLE_IND", "NA");
			createProperty(newObj, "SA_EDITABLE_IND", "NA");	
			createProperty(newObj, "SQ_EDITABLE_IND", "NA");
			createProperty(newObj, "UOM", "NA");
			createProperty(newObj, "NQ_EDITABLE_IND", "NA");
			createProperty(newObj, "INV_EDITABLE_IND", "NA");
			createProperty(newObj, "INV_PLAN_EDITABLE_IND", "NA");
			createProperty(newObj, "INV_OPENING_POS_EDIT_IND", "NA");	
			createProperty(newObj, "PYA_IND", "NA");
			createProperty(newObj, "FORECAST_SCOPE", "NA");
			createProperty(newObj, "PA_EDITABLE_IND", "NA");	
			createProperty(newObj, "VA_EDITABLE_IND", "NA");
		
			// Only classes whose name contains "MTH" get the Total row. Member classes end with
			// the Sum row.
			if(className.contains("MTH")){
				// Totals				
				sumTotalSaleQty=sumTotalSaleQty+sumMthSaleQty;
				// Example: adjustment SALE_QTY 50 plus monthly sum 1200 give 1250 on the Total
				// row. GROSS_REVENUE there is the monthly sum alone, because the adjustment branch
				// does not read it.
				sumTotalValueAdjPrice=sumTotalValueAdjPrice+sumMthValueAdjPrice;					
				sumTotalNetRevenue=sumTotalNetRevenue+sumMthNetRevenue;

				Element newObj2 = createObject(doc, className);
				// Totals including prior year adjustments
				createProperty(newObj2, "OBJECT_ID", "NA");
				createProperty(newObj2, "OBJECT_ID_POPUP", "NA");
				createProperty(newObj2, "MEMBER_NO", "0");
				createProperty(newObj2, "MEMBER_TYPE", "NA");
				createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
				createProperty(newObj2, "MONTH_LABEL", "Total");			
				createProperty(newObj2, "SALE_QTY", Format_to_String(sumTotalSaleQty));	
				// All price and forex columns are blank on the Total row. Only quantity, gross,
				// value adjustment and net revenue are filled.
				createProperty(newObj2, "NET_PRICE","");	
				createProperty(newObj2, "FOREX", "");				
				createProperty(newObj2, "LOCAL_PRICE", "");	
				createProperty(newObj2, "GROSS_REVENUE", Format_to_String(sumMthGrossRevenue));			
				createProperty(newObj2, "PCT_ADJ_PRICE", "");					
				createProperty(newObj2, "VALUE_ADJ_PRICE", Format_to_String(sumTotalValueAdjPrice));					
				createProperty(newObj2, "NET_REVENUE", Format_to_String(sumTotalNetRevenue));										
				createProperty(newObj2, "STATUS", "");
				createProperty(newObj2, "STATUS_POPUP", "");										
				// "4_TOT" marks the row that includes the adjustment figures.
				createProperty(newObj2, "SORT_ORDER", "4_TOT");					
				createProperty(newObj2, "FOREX_CURRENCY_CODE", "NA");
				createProperty(newObj2, "FOREX_CURRENCY_ID", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_CODE", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_ID", "NA");
				createProperty(newObj2, "OBJECT_CODE", "NA");
				createProperty(newObj2, "FIELD_ID", "NA");
				createProperty(newObj2, "FIELD_CODE", "NA");
				createProperty(newObj2, "PRODUCT_ID", "NA");
				createProperty(newObj2, "PRODUCT_CODE", "NA");
				createProperty(newObj2, "NET_QTY", "NA");
				createProperty(newObj2, "COMMERCIAL_ADJ_QTY", "NA");
				createProperty(newObj2, "SWAP_ADJ_QTY", "NA");
				createProperty(newObj2, "AVAIL_SALE_QTY", "NA");
				createProperty(newObj2, "INV_MOV_QTY", "NA");
				createProperty(newObj2, "INV_OPENING_POS_QTY", "NA");
				createProperty(newObj2, "INV_CLOSING_POS_QTY", "NA");
				createProperty(newObj2, "INV_RATE", "NA");
				createProperty(newObj2, "INV_CLOSING_VALUE", "NA");
				createProperty(newObj2, "CA_EDITABLE_IND", "NA");
				createProperty(newObj2, "SA_EDITABLE_IND", "NA");	
				createProperty(newObj2, "SQ_EDITABLE_IND", "NA");
				createProperty(newObj2, "UOM", "NA");
				createProperty(newObj2, "NQ_EDITABLE_IND", "NA");
				createProperty(newObj2, "INV_EDITABLE_IND", "NA");
				createProperty(newObj2, "INV_PLAN_EDITABLE_IND", "NA");
				createProperty(newObj2, "INV_OPENING_POS_EDIT_IND", "NA");	
				createProperty(newObj2, "PYA_IND", "NA");
				createProperty(newObj2, "FORECAST_SCOPE", "NA");
				createProperty(newObj2, "PA_EDITABLE_IND", "NA");	
				createProperty(newObj2, "VA_EDITABLE_IND", "NA");
			}
		}
	}
		
	
	private void transformGSalesRevn(Document doc, String className) {
		// Same flow as the liquid revenue routine, with separate term and spot quantities and
		// prices in place of a single sale quantity and price.
		String sortOrder=null;
		String termSaleQty=null;
		String spotSaleQty=null;
		String termPrice=null;
		String spotPrice=null;
		String forex=null;
		String localTermPrice=null;
		String localSpotPrice=null;
		String grossRevenue=null;
		String pctAdjPrice=null;
		String valueAdjPrice=null;
		String netRevenue=null;
		
		double sumMthTermSaleQty=0;
		double sumMthSpotSaleQty=0;
		double sumMthTermPrice=0;
		double sumMthSpotPrice=0;
		double sumMthForex=0;
		double sumMthLocalTermPrice=0;
		double sumMthLocalSpotPrice=0;
		double sumMthGrossRevenue=0;
		double sumMthPctAdjPrice=0;
		double sumMthValueAdjPrice=0;
		double sumMthNetRevenue=0;
		
		// Term and spot quantities, value adjustment and net revenue are seeded from the
		// adjustment row. The price entries receive averages.
		double sumTotalTermSaleQty=0;
		double sumTotalSpotSaleQty=0;
		double sumTotalTermPrice=0;
		double sumTotalSpotPrice=0;
		double sumTotalForex=0;
		double sumTotalLocalTermPrice=0;
		double sumTotalLocalSpotPrice=0;
		double sumTotalPctAdjPrice=0;
		double sumTotalValueAdjPrice=0;
		double sumTotalNetRevenue=0;
		
		int objectCounter=0;		
		int termPriceAvgCounter=0;
		int spotPriceAvgCounter=0;
		int forexAvgCounter=0;
		int localTermPriceAvgCounter=0;
		int localSpotPriceAvgCounter=0;
		int pctAdjPriceAvgCounter=0;

		// Taken before any rows are appended, so the new rows are not iterated.
		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();
	
			objectCounter++;
	
			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// A missing SORT_ORDER or any of the eleven value properties makes the equals and
			// contains calls below throw NullPointerException.
			sortOrder = sortOrderNode.attributeValue("datavalue");
	
			// Get values
			Element termSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"TERM_SALE_QTY\"]");
			// Values stay as raw text, and empty strings are handled at each use below.
			termSaleQty = termSaleQtyNode.attributeValue("datavalue");

			Element spotSaleQtyNode = (Element) objElm.selectSingleNode("property[@name=\"SPOT_SALE_QTY\"]");
			spotSaleQty = spotSaleQtyNode.attributeValue("datavalue");
			
			Element termPriceNode = (Element) objElm.selectSingleNode("property[@name=\"TERM_PRICE\"]");
			termPrice = termPriceNode.attributeValue("datavalue");
									
			Element spotPriceNode = (Element) objElm.selectSingleNode("property[@name=\"SPOT_PRICE\"]");
			spotPrice = spotPriceNode.attributeValue("datavalue");
			
			Element forexNode = (Element) objElm.selectSingleNode("property[@name=\"FOREX\"]");
			forex = forexNode.attributeValue("datavalue");
			
			Element localTermPriceNode = (Element) objElm.selectSingleNode("property[@name=\"LOCAL_TERM_PRICE\"]");
			localTermPrice = localTermPriceNode.attributeValue("datavalue");
			
			Element localSpotPriceNode = (Element) objElm.selectSingleNode("property[@name=\"LOCAL_SPOT_PRICE\"]");
			localSpotPrice = localSpotPriceNode.attributeValue("datavalue");
				
			Element grossRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"GROSS_REVENUE\"]");
			grossRevenue = grossRevenueNode.attributeValue("datavalue");
					
			Element pctAdjPriceNode = (Element) objElm.selectSingleNode("property[@name=\"PCT_ADJ_PRICE\"]");
			pctAdjPrice = pctAdjPriceNode.attributeValue("datavalue");
			
			Element valueAdjPriceNode = (Element) objElm.selectSingleNode("property[@name=\"VALUE_ADJ_PRICE\"]");
			valueAdjPrice = valueAdjPriceNode.attributeValue("datavalue");
				
			Element netRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"NET_REVENUE\"]");
			netRevenue = netRevenueNode.attributeValue("datavalue");
	
			// Monthly rows are tested first. A sort order with both "1" and "3" is treated as
			// monthly only.
			if (sortOrder.contains("1")) {
				
				// Each counter counts monthly rows whose value is non-empty, matching the divisor
				// logic used in the liquid routine.
				if(!termPrice.equals(""))termPriceAvgCounter++;
				if(!spotPrice.equals(""))spotPriceAvgCounter++;
				if(!forex.equals(""))forexAvgCounter++;
				if(!localTermPrice.equals(""))localTermPriceAvgCounter++;	
				if(!localSpotPrice.equals(""))localSpotPriceAvgCounter++;	
				if(!pctAdjPrice.equals(""))pctAdjPriceAvgCounter++;			
	
				// Sum over months!				
				sumMthTermSaleQty=sumMthTermSaleQty+(termSaleQty.equals("")?0:Double.parseDouble(termSaleQty));
				sumMthSpotSaleQty=sumMthSpotSaleQty+(spotSaleQty.equals("")?0:Double.parseDouble(spotSaleQty));				
				sumMthTermPrice=sumMthTermPrice+(termPrice.equals("")?0:Double.parseDouble(termPrice));
				sumMthSpotPrice=sumMthSpotPrice+(spotPrice.equals("")?0:Double.parseDouble(spotPrice));
				sumMthForex=sumMthForex+(forex.equals("")?0:Double.parseDouble(forex));
				sumMthLocalTermPrice=sumMthLocalTermPrice+(localTermPrice.equals("")?0:Double.parseDouble(localTermPrice));
				sumMthLocalSpotPrice=sumMthLocalSpotPrice+(localTermPrice.equals("")?0:Double.parseDouble(localTermPrice));
				sumMthGrossRevenue=sumMthGrossRevenue+(grossRevenue.equals("")?0:Double.parseDouble(grossRevenue));
				sumMthPctAdjPrice=sumMthPctAdjPrice+(pctAdjPrice.equals("")?0:Double.parseDouble(pctAdjPrice));
				sumMthValueAdjPrice=sumMthValueAdjPrice+(valueAdjPrice.equals("")?0:Double.parseDouble(valueAdjPrice));
				sumMthNetRevenue=sumMthNetRevenue+(netRevenue.equals("")?0:Double.parseDouble(netRevenue));
								
			} else if (sortOrder.contains("3")) {
	
				// Prior year adjustment values as starting totals
				sumTotalTermSaleQty = termSaleQty.equals("")?0:Double.parseDouble(termSaleQty);
				// The adjustment row seeds term and spot quantities, value adjustment and net
				// revenue. A later adjustment row replaces them.
				sumTotalSpotSaleQty = spotSaleQty.equals("")?0:Double.parseDouble(spotSaleQty);
				sumTotalValueAdjPrice = valueAdjPrice.equals("")?0:Double.parseDouble(valueAdjPrice);						
				sumTotalNetRevenue = netRevenue.equals("")?0:Double.parseDouble(netRevenue);
	
			}
		}
		
		// Nothing is added without any object under /data.
		if(objectCounter>0){
				
			// AVERAGE
			// Check divide by 0
			if(termPriceAvgCounter>0){sumTotalTermPrice=sumMthTermPrice/termPriceAvgCounter;}else{sumTotalTermPrice=0;}
			if(spotPriceAvgCounter>0){sumTotalSpotPrice=sumMthSpotPrice/spotPriceAvgCounter;}else{sumTotalSpotPrice=0;}
			if(forexAvgCounter>0){sumTotalForex=sumMthForex/forexAvgCounter;}else{sumTotalForex=0;}
			if(localTermPriceAvgCounter>0){sumTotalLocalTermPrice=sumMthLocalTermPrice/localTermPriceAvgCounter;}else{sumTotalLocalTermPrice=0;}
			if(localSpotPriceAvgCounter>0){sumTotalLocalSpotPrice=sumMthLocalSpotPrice/localSpotPriceAvgCounter;}else{sumTotalLocalSpotPrice=0;}
			if(pctAdjPriceAvgCounter>0){sumTotalPctAdjPrice=sumMthPctAdjPrice/pctAdjPriceAvgCounter;}else{sumTotalPctAdjPrice=0;}
						
			// 2_TOT and 4_TOT levels - Sum and Total
			Element newObj = createObject(doc, className);
			// Sums over months
			createProperty(newObj, "OBJECT_ID", "NA");
			createProperty(newObj, "OBJECT_ID_POPUP", "NA");
			createProperty(newObj, "MEMBER_NO", "0");
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");		
			
			// Monthly classes get MONTH_LABEL "Sum". Member classes get FIELD_POPUP "Sum" plus an
			// empty STATUS.
			if(className.contains("MTH")){
				createProperty(newObj, "MONTH_LABEL", "Sum");
			}else{
				createProperty(newObj, "FIELD_POPUP", "Sum");
				createProperty(newObj, "STATUS", "");		
			}
			// The Sum row writes the summed term and spot quantities, gross revenue, value
			// adjustment and net revenue. Every price and forex column is blank.
			createProperty(newObj, "TERM_SALE_QTY", Format_to_String(sumMthTermSaleQty));	
			createProperty(newObj, "SPOT_SALE_QTY", Format_to_String(sumMthSpotSaleQty));	
			
			createProperty(newObj, "TERM_PRICE", "");	
			createProperty(newObj, "SPOT_PRICE", "");				
			createProperty(newObj, "FOREX", "");				
			createProperty(newObj, "LOCAL_TERM_PRICE", "");
			createProperty(newObj, "LOCAL_SPOT_PRICE", "");
			createProperty(newObj, "GROSS_REVENUE", Format_to_String(sumMthGrossRevenue));				
			createProperty(newObj, "PCT_ADJ_PRICE", "");			
			createProperty(newObj, "VALUE_ADJ_PRICE", Format_to_String(sumMthValueAdjPrice));				
			createProperty(newObj, "NET_REVENUE", Format_to_String(sumMthNetRevenue));			
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");					
			// "2_TOT" keeps this row outside both sort-order groups on any later pass.
			createProperty(newObj, "SORT_ORDER", "2_TOT");					
			createProperty(newObj, "FOREX_CURRENCY_CODE", "NA");
			createProperty(newObj, "FOREX_CURRENCY_ID", "NA");
			createProperty(newObj, "PRICE_CURRENCY_CODE", "NA");
			createProperty(newObj, "PRICE_CURRENCY_ID", "NA");
			createProperty(newObj, "OBJECT_CODE", "NA");
			createProperty(newObj, "FIELD_CODE", "NA");
			createProperty(newObj, "FIELD_ID", "NA");
			createProperty(newObj, "UOM", "NA");
			createProperty(newObj, "FORECAST_SCOPE", "NA");
		
			createProperty(newObj, "PRODUCT_CODE", "NA");
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "PA_EDITABLE_IND", "NA");	
			createProperty(newObj, "VA_EDITABLE_IND", "NA");
		
			// The Total row is added only for class names containing "MTH".
			if(className.contains("MTH")){

				// Totals				
				sumTotalTermSaleQty=sumTotalTermSaleQty+sumMthTermSaleQty;
				// Example: adjustment SPOT_SALE_QTY 15 plus monthly 300 give 315. The same
				// addition applies to term quantity, value adjustment and net revenue.
				sumTotalSpotSaleQty=sumTotalSpotSaleQty+sumMthSpotSaleQty;
				
				sumTotalValueAdjPrice=sumTotalValueAdjPrice+sumMthValueAdjPrice;					
				sumTotalNetRevenue=sumTotalNetRevenue+sumMthNetRevenue;

				Element newObj2 = createObject(doc, className);
				// Totals including prior year adjustments
				createProperty(newObj2, "OBJECT_ID", "NA");
				createProperty(newObj2, "OBJECT_ID_POPUP", "NA");
				createProperty(newObj2, "MEMBER_NO", "0");
				createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
				createProperty(newObj2, "MONTH_LABEL", "Total");			
				createProperty(newObj2, "TERM_SALE_QTY", Format_to_String(sumTotalTermSaleQty));	
				createProperty(newObj2, "SPOT_SALE_QTY", Format_to_String(sumTotalSpotSaleQty));
				
				createProperty(newObj2, "TERM_PRICE","");	
				createProperty(newObj2, "SPOT_PRICE","");
				createProperty(newObj2, "FOREX", "");				
				createProperty(newObj2, "LOCAL_TERM_PRICE", "");	
				createProperty(newObj2, "LOCAL_SPOT_PRICE", "");
				// Unlike the liquid Total row, GROSS_REVENUE is blank here, along with all prices.
				createProperty(newObj2, "GROSS_REVENUE", "");	
				createProperty(newObj2, "PCT_ADJ_PRICE", "");					
				createProperty(newObj2, "VALUE_ADJ_PRICE", Format_to_String(sumTotalValueAdjPrice));					
				createProperty(newObj2, "NET_REVENUE", Format_to_String(sumTotalNetRevenue));										
				createProperty(newObj2, "STATUS", "");
				createProperty(newObj2, "STATUS_POPUP", "");										
				createProperty(newObj2, "SORT_ORDER", "4_TOT");					
				createProperty(newObj2, "FOREX_CURRENCY_CODE", "NA");
				createProperty(newObj2, "FOREX_CURRENCY_ID", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_CODE", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_ID", "NA");
				createProperty(newObj2, "OBJECT_CODE", "NA");
				createProperty(newObj2, "FIELD_CODE", "NA");
				createProperty(newObj2, "FIELD_ID", "NA");
				createProperty(newObj2, "UOM", "NA");
				createProperty(newObj2, "FORECAST_SCOPE", "NA");
			
				createProperty(newObj2, "PRODUCT_CODE", "NA");
				createProperty(newObj2, "PRODUCT_ID", "NA");
				
				createProperty(newObj2, "PA_EDITABLE_IND", "NA");	
				createProperty(newObj2, "VA_EDITABLE_IND", "NA");
			
			}	
		}
	}
			

	
	private void transformGPurchRevn(Document doc, String className) {
		// Aggregates purchase quantity, prices, cost, sales revenue and net revenue over the
		// monthly rows. The adjustment row contributes only PURCHASE_QTY and NET_REVENUE to the
		// Total.
		String sortOrder=null;
		String purchaseQty=null;
		String costPrice=null;
		String salesPrice=null;
		String forex=null;
		String localCostPrice=null;
		String localSalesPrice=null;
		String purchaseCost=null;
		String salesRevenue=null;
		String netRevenue=null;
		
		double sumMthPurchaseQty=0;
		double sumMthCostPrice=0;
		double sumMthSalesPrice=0;
		double sumMthForex=0;
		double sumMthLocalCostPrice=0;
		double sumMthLocalSalesPrice=0;
		double sumMthPurchaseCost=0;
		double sumMthSalesRevenue=0;
		double sumMthNetRevenue=0;
		
		// Only purchase quantity and net revenue are seeded from the adjustment row. The price
		// entries receive averages after the loop.
		double sumTotalPurchaseQty=0;
		double sumTotalCostPrice=0;
		double sumTotalSalesPrice=0;
		double sumTotalForex=0;
		double sumTotalLocalCostPrice=0;
		double sumTotalLocalSalesPrice=0;
		double sumTotalNetRevenue=0;
		
		int objectCounter=0;		
		int costPriceAvgCounter=0;
		int salesPriceAvgCounter=0;
		int forexAvgCounter=0;
		int localCostPriceAvgCounter=0;
		int localSalesPriceAvgCounter=0;

		// Taken before rows are appended, so the Sum and Total rows are not iterated.
		List objects = doc.selectNodes("/data/object");
		Iterator objIter = objects.iterator();

		while (objIter.hasNext()) {

			Element objElm = (Element) objIter.next();
	
			objectCounter++;
	
			// Check sort order
			Element sortOrderNode = (Element) objElm.selectSingleNode("property[@name=\"SORT_ORDER\"]");
			// Each object needs SORT_ORDER and the nine value properties below, or the string
			// calls that follow throw NullPointerException.
			sortOrder = sortOrderNode.attributeValue("datavalue");
			
			Element purchaseQtyNode = (Element) objElm.selectSingleNode("property[@name=\"PURCHASE_QTY\"]");
			// Values stay as raw text, and empty strings count as 0 at each use below.
			purchaseQty = purchaseQtyNode.attributeValue("datavalue");

			Element costPriceNode = (Element) objElm.selectSingleNode("property[@name=\"COST_PRICE\"]");
			costPrice = costPriceNode.attributeValue("datavalue");
			
			Element salesPriceNode = (Element) objElm.selectSingleNode("property[@name=\"SALES_PRICE\"]");
			salesPrice = salesPriceNode.attributeValue("datavalue");
									

			Element forexNode = (Element) objElm.selectSingleNode("property[@name=\"FOREX\"]");
			forex = forexNode.attributeValue("datavalue");
			
			Element localCostPriceNode = (Element) objElm.selectSingleNode("property[@name=\"LOCAL_COST_PRICE\"]");
			localCostPrice = localCostPriceNode.attributeValue("datavalue");
			
			Element localSalesPriceNode = (Element) objElm.selectSingleNode("property[@name=\"LOCAL_SALES_PRICE\"]");
			localSalesPrice = localSalesPriceNode.attributeValue("datavalue");
				
			Element purchaseCostNode = (Element) objElm.selectSingleNode("property[@name=\"PURCHASE_COST\"]");
			purchaseCost = purchaseCostNode.attributeValue("datavalue");
					

			Element salesRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"SALES_REVENUE\"]");
			salesRevenue = salesRevenueNode.attributeValue("datavalue");
		
				
			Element netRevenueNode = (Element) objElm.selectSingleNode("property[@name=\"NET_REVENUE\"]");
			netRevenue = netRevenueNode.attributeValue("datavalue");
			
	
			// The sort order chooses the group as in the other revenue routines: a "1" means
			// monthly and takes precedence over "3".
			if (sortOrder.contains("1")) {
				
				// Counters for the five price columns count monthly rows with non-empty values.
				// Cost and revenue columns have no counter because they are only summed.
				if(!costPrice.equals(""))costPriceAvgCounter++;
				if(!salesPrice.equals(""))salesPriceAvgCounter++;
				if(!forex.equals(""))forexAvgCounter++;
				if(!localCostPrice.equals(""))localCostPriceAvgCounter++;	
				if(!localSalesPrice.equals(""))localSalesPriceAvgCounter++;	
	
				// Sum over months!				
				sumMthPurchaseQty=sumMthPurchaseQty+(purchaseQty.equals("")?0:Double.parseDouble(purchaseQty));
				sumMthCostPrice=sumMthCostPrice+(costPrice.equals("")?0:Double.parseDouble(costPrice));
				sumMthSalesPrice=sumMthSalesPrice+(salesPrice.equals("")?0:Double.parseDouble(salesPrice));
				sumMthForex=sumMthForex+(forex.equals("")?0:Double.parseDouble(forex));
				sumMthLocalCostPrice=sumMthLocalCostPrice+(localCostPrice.equals("")?0:Double.parseDouble(localCostPrice));
				sumMthLocalSalesPrice=sumMthLocalSalesPrice+(localSalesPrice.equals("")?0:Double.parseDouble(localSalesPrice));
				sumMthPurchaseCost=sumMthPurchaseCost+(purchaseCost.equals("")?0:Double.parseDouble(purchaseCost));
				sumMthSalesRevenue=sumMthSalesRevenue+(salesRevenue.equals("")?0:Double.parseDouble(salesRevenue));
				
				sumMthNetRevenue += netRevenue.equals("")?0:Double.parseDouble(netRevenue);
								
			} 

			else if (sortOrder.contains("3")) {
	
				// Prior year adjustment values as starting totals
				sumTotalPurchaseQty = purchaseQty.equals("")?0:Double.parseDouble(purchaseQty);
				
				// The adjustment row sets the starting purchase quantity and net revenue, and a
				// later one overwrites them. Its cost and sales revenue are not read.
				sumTotalNetRevenue = netRevenue.equals("")?0:Double.parseDouble(netRevenue);
				
								
			}
		}
		
		// Nothing is added without objects. Otherwise the Sum row is written for both member and
		// monthly classes.
		if(objectCounter>0){
				
			// AVERAGE
			// Check divide by 0
			if(costPriceAvgCounter>0){sumTotalCostPrice=sumMthCostPrice/costPriceAvgCounter;}else{sumTotalCostPrice=0;}
			if(salesPriceAvgCounter>0){sumTotalSalesPrice=sumMthSalesPrice/salesPriceAvgCounter;}else{sumTotalSalesPrice=0;}
			if(forexAvgCounter>0){sumTotalForex=sumMthForex/forexAvgCounter;}else{sumTotalForex=0;}
			if(localCostPriceAvgCounter>0){sumTotalLocalCostPrice=sumMthLocalCostPrice/localCostPriceAvgCounter;}else{sumTotalLocalCostPrice=0;}
			if(localSalesPriceAvgCounter>0){sumTotalLocalSalesPrice=sumMthLocalSalesPrice/localSalesPriceAvgCounter;}	
			else{sumTotalLocalSalesPrice=0;}
					
			
			// 2_TOT and 4_TOT levels - Sum and Total
			Element newObj = createObject(doc, className);
			// Sums over months
			createProperty(newObj, "OBJECT_ID", "NA");
			createProperty(newObj, "OBJECT_ID_POPUP", "NA");
			createProperty(newObj, "MEMBER_NO", "0");
			createProperty(newObj, "DAYTIME", "1900-01-01T00:00:00");		
			
			// Member classes label the row through CONTRACT_POPUP rather than FIELD_POPUP, and get
			// an empty STATUS.
			if(className.contains("MTH")){
				createProperty(newObj, "MONTH_LABEL", "Sum");
			}else{
				createProperty(newObj, "CONTRACT_POPUP", "Sum");
				createProperty(newObj, "STATUS", "");		
			}
			
			// The Sum row holds the summed purchase quantity, purchase cost, sales revenue and net
			// revenue. Price and forex columns are blank.
			createProperty(newObj, "PURCHASE_QTY", Format_to_String(sumMthPurchaseQty));	
			createProperty(newObj, "COST_PRICE", "");	
			createProperty(newObj, "SALES_PRICE", "");				
			createProperty(newObj, "FOREX", "");				
			
			createProperty(newObj, "LOCAL_COST_PRICE", "");
			createProperty(newObj, "LOCAL_SALES_PRICE", "");
			createProperty(newObj, "PURCHASE_COST", Format_to_String(sumMthPurchaseCost));			
			createProperty(newObj, "SALES_REVENUE", Format_to_String(sumMthSalesRevenue));	
			createProperty(newObj, "NET_REVENUE", Format_to_String(sumMthNetRevenue));	
			
			createProperty(newObj, "STATUS", "");
			createProperty(newObj, "STATUS_POPUP", "");					
			// "2_TOT" contains neither "1" nor "3", so this row is skipped on any later pass.
			createProperty(newObj, "SORT_ORDER", "2_TOT");					
			createProperty(newObj, "FOREX_CURRENCY_CODE", "NA");
			createProperty(newObj, "FOREX_CURRENCY_ID", "NA");
			createProperty(newObj, "PRICE_CURRENCY_CODE", "NA");
			createProperty(newObj, "PRICE_CURRENCY_ID", "NA");
			createProperty(newObj, "OBJECT_CODE", "NA");
			createProperty(newObj, "CONTRACT_CODE", "NA");
			createProperty(newObj, "CONTRACT_ID", "NA");
			createProperty(newObj, "UOM", "NA");
			
			createProperty(newObj, "PRODUCT_CODE", "NA");
			createProperty(newObj, "PRODUCT_ID", "NA");
			createProperty(newObj, "FORECAST_SCOPE", "NA");
			createProperty(newObj, "NR_EDITABLE_IND", "NA");

						
			if(className.contains("MTH")){

				// Totals				
				sumTotalPurchaseQty=sumTotalPurchaseQty+sumMthPurchaseQty;
				// Example: adjustment NET_REVENUE -1000 plus monthly 25000 give 24000 on the Total
				// row. PURCHASE_QTY is combined the same way.
				sumTotalNetRevenue += sumMthNetRevenue;

				Element newObj2 = createObject(doc, className);
				// Totals including prior year adjustments
				createProperty(newObj2, "OBJECT_ID", "NA");
				createProperty(newObj2, "OBJECT_ID_POPUP", "NA");
				createProperty(newObj2, "MEMBER_NO", "0");
				createProperty(newObj2, "DAYTIME", "1900-01-01T00:00:00");
				createProperty(newObj2, "MONTH_LABEL", "Total");			
				createProperty(newObj2, "PURCHASE_QTY", Format_to_String(sumTotalPurchaseQty));	
								
				createProperty(newObj2, "COST_PRICE","");	
				createProperty(newObj2, "SALES_PRICE","");
				createProperty(newObj2, "FOREX", "");				
				createProperty(newObj2, "LOCAL_COST_PRICE", "");	
				createProperty(newObj2, "LOCAL_SALES_PRICE", "");		
				// Purchase cost and sales revenue are blank on the Total row, since the adjustment
				// row supplies neither.
				createProperty(newObj2, "PURCHASE_COST", "");	
				createProperty(newObj2, "SALES_REVENUE", "");	
				
				createProperty(newObj2, "NET_REVENUE", Format_to_String(sumTotalNetRevenue));					
										
				createProperty(newObj2, "STATUS", "");
				createProperty(newObj2, "STATUS_POPUP", "");										
				createProperty(newObj2, "SORT_ORDER", "4_TOT");					
				createProperty(newObj2, "FOREX_CURRENCY_CODE", "NA");
				createProperty(newObj2, "FOREX_CURRENCY_ID", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_CODE", "NA");
				createProperty(newObj2, "PRICE_CURRENCY_ID", "NA");
				createProperty(newObj2, "OBJECT_CODE", "NA");
				createProperty(newObj2, "CONTRACT_CODE", "NA");
				createProperty(newObj2, "CONTRACT_ID", "NA");
				createProperty(newObj2, "UOM", "NA");
				
				createProperty(newObj2, "PRODUCT_CODE", "NA");
				createProperty(newObj2, "PRODUCT_ID", "NA");
				
				createProperty(newObj2, "FORECAST_SCOPE", "NA");
				createProperty(newObj2, "NR_EDITABLE_IND", "NA");
				
			}	
		}
	}
	
	
	/**
	 * Formats with %f, which gives six decimals and no grouping: 1234.5 becomes "1234.500000" and
	 * -0.25 becomes "-0.250000". The default locale decides the decimal separator, so some locales
	 * write a comma. NaN and infinity come out as text.
	 */
	private String Format_to_String(double MyNumber) {
		
		return String.format("%f", MyNumber);
	}

	/**
	 * Appends a new object element as the last child of /data, so the added rows follow all
	 * existing ones in document order. The caller fills in its properties afterwards.
	 */
	private Element createObject(Document docu, String className) {
		// A document without a /data root makes this null, and the addElement call below then
		// throws NullPointerException.
		Element rootNode = (Element) docu.selectSingleNode("/data");
		Element objectEl = rootNode.addElement("object");

		objectEl.addAttribute("name", className);
		// Every added row is marked "unchanged" with record status "P", revision 0 and placeholder
		// audit names and dates.
		objectEl.addAttribute("status", "unchanged");
		objectEl.addAttribute("datarecordstatus", "P");
		objectEl.addAttribute("datalastupdateddate", "1900-01-01T00:00:00");
		objectEl.addAttribute("datacreateddate", "1900-01-01T00:00:00");
		objectEl.addAttribute("datacreatedby", "NA");
		objectEl.addAttribute("datalastupdatedby", "NA");
		objectEl.addAttribute("datarevno", "0");
		objectEl.addAttribute("datarevtext", "NA");

		return objectEl;
	}

	/**
	 * Appends a property child without looking for an existing one of the same name, so two calls
	 * with one name leave two property elements on the object.
	 */
	private void createProperty(Element objectEl, String propName,
			String propValue) {
		Element prProp = objectEl.addElement("property");
		prProp.addAttribute("name", propName);
		// The value is stored as given. Callers pass formatted numbers, "NA" or empty strings.
		prProp.addAttribute("datavalue", propValue);
		prProp.addAttribute("datadaytime", "1900-01-01T00:00:00");
		prProp.addAttribute("status", "unchanged");
		// Every property added by this class is marked non-editable in the view and carries the
		// same fixed datadaytime.
		prProp.addAttribute("vieweditable", "false");
	}
}
