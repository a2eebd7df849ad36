/*
 * Adds a "dataunit" attribute to the property definitions of a forecast table layout, so each
 * column can show its unit: a quantity unit, a currency, or a currency per unit. transform reads
 * the class name under /data/class and matches it against pairs of class names to pick at most one
 * of nine table methods. It then returns the same document, changed in place. Each table method
 * first calls setUOMCurrencies, which copies the unit and two currency codes from /data/object
 * into instance fields, and then builds label strings from those fields. The fields persist on the
 * instance, so values from an earlier call stay in use whenever a later document has no
 * /data/object element.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Document transformation on Table Labeling, to show units
 */
public class FcstRevnTableLabelTransformer implements IDocumentTransformer {

	private Logger log = Logger.getLogger(FcstRevnTableLabelTransformer.class);
	
	/*
	 * Transformation Data
	 */
	private String sUOM = null;		// UOM (Volume/Energy)
	/**
	 * The two currency fields start as null and are written only by setUOMCurrencies with "CURR"
	 * or "BOTH". After such a read they are never null, because a missing or empty property gives
	 * "Curr?".
	 */
	private String sForexCurr = null;		// Forex
	/**
	 * The price currency is the numerator of price labels and the left side of FOREX labels, e.g.
	 * "USD/MT" and "USD to EUR".
	 */
	private String sPriceCurr = null;	// Price currency
	
	// Set in transform
	private String runClass = null;
	
	/**
	 * args and viewEvent are not read here. The caller's own document instance is modified and
	 * returned, so the caller sees the added labels without using the return value.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {

		// The whole document is serialised only when debug logging is on. An IOException from
		// serialising is printed and does not stop the transform.
		if (log.isDebugEnabled())
			try {
				log.debug(XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}

		// Scenario Object Class 
		Element nodeClass = (Element)data.selectSingleNode("/data/class");
		// Stored in a field, so each call overwrites the class name from the previous document. A
		// class element without a name attribute gives null, which skips every table method and
		// leaves the document unchanged.
		runClass = nodeClass.attributeValue("name");
		
		if (runClass != null) {
			log.debug("Running Fcst Transformer for class: " + runClass);
			// Each pair holds a per-member class name and a monthly class name that share one set
			// of columns. No name appears in two pairs, so at most one branch runs, and an unknown
			// class name passes the document through unchanged.
			if (runClass.equals("FCST_LIQUID_MEMBER_QTY") || runClass.equals("FCST_MTH_LIQUID_QTY"))
				transformLiquidQtyTables(data);
			if (runClass.equals("FCST_LIQUID_MEMBER_PRIC") || runClass.equals("FCST_MTH_LIQUID_PRICE"))
				transformLiquidPriceTables(data);
			if (runClass.equals("FCST_LIQUID_MEMBER_REVN") || runClass.equals("FCST_MTH_LIQUID_REVN"))
				transformLiquidRevnTables(data);
			if (runClass.equals("FCST_GSALES_MEMBER_QTY") || runClass.equals("FCST_MTH_GSALES_QTY"))
				transformGasSalesQtyTables(data);
			if (runClass.equals("FCST_GSALES_MEMBER_PRIC") || runClass.equals("FCST_MTH_GSALES_PRICE"))
				transformGasSalesPriceTables(data);
			if (runClass.equals("FCST_GSALES_MEMBER_REVN") || runClass.equals("FCST_MTH_GSALES_REVN"))
				transformGasSalesRevnTables(data);
			if (runClass.equals("FCST_GPURCH_MEMBER_QTY") || runClass.equals("FCST_MTH_GPURCH_QTY"))
				transformGasPurchaseQtyTables(data);
			if (runClass.equals("FCST_GPURCH_MEMBER_PRIC") || runClass.equals("FCST_MTH_GPURCH_PRICE"))
				transformGasPurchasePriceTables(data);
			if (runClass.equals("FCST_GPURCH_MEMBER_REVN") || runClass.equals("FCST_MTH_GPURCH_REVN"))
				transformGasPurchaseRevnTables(data);
		}	
		
		// This second dump, taken after the changes, can be compared with the first to see which
		// dataunit attributes were added.
		if (log.isDebugEnabled()) {
			try {
				log.debug("AFTER TRANSFORM" + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	// Transformation Methods for all the Cases
	private void transformLiquidQtyTables(Document doc) {
		
		// Quantity columns get the bare unit, the inventory closing value gets the forex currency,
		// and the inventory rate gets forex currency per unit, e.g. "EUR/MT". Only sUOM is checked
		// before writing. Each selected property is cast and used at once, so every listed
		// property must exist under the class element. addAttribute replaces an earlier dataunit
		// on a repeated call.
		log.debug("Transforming on Revenue Liquid Quantities Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"NET_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"COMMERCIAL_ADJ_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SWAP_ADJ_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"AVAIL_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_MOV_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_OPENING_POS_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_CLOSING_POS_QTY\"]")).addAttribute("dataunit", sUOM);
			
			// Inventory
			((Element)cls.selectSingleNode("property[@name=\"INV_CLOSING_VALUE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"INV_RATE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
		}
	}
	
	/**
	 * Prices use price currency per unit, FOREX is labelled as a conversion, and local prices use
	 * forex currency per unit. With price "USD", forex "EUR" and unit "MT", BASE_PRICE becomes
	 * "USD/MT", FOREX "USD to EUR" and LOCAL_SPOT_PRICE "EUR/MT". The early return fires only when
	 * all three fields are null. That happens only if no call so far has found a /data/object
	 * element, because a found object sets both currencies.
	 */
	private void transformLiquidPriceTables(Document doc) {
		
		log.debug("Transforming on Revenue Liquid Price Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			((Element)cls.selectSingleNode("property[@name=\"BASE_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"DIFFERENTIAL\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"NET_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_SPOT_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
		}
	}
	
	/**
	 * Combines the quantity and price patterns. SALE_QTY gets the unit, NET_PRICE and FOREX follow
	 * the price layout, and LOCAL_PRICE is forex currency per unit. The three money amounts carry
	 * the forex currency alone.
	 */
	private void transformLiquidRevnTables(Document doc) {
		
		log.debug("Transforming on Revenue Liquid Revenue Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			((Element)cls.selectSingleNode("property[@name=\"SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"NET_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			
			((Element)cls.selectSingleNode("property[@name=\"GROSS_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"VALUE_ADJ_PRICE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"NET_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
			
		}
	}
	
	/**
	 * Same pattern as the liquid quantity layout, plus term and spot sale quantities. Twelve named
	 * properties must therefore be present in the class element.
	 */
	private void transformGasSalesQtyTables(Document doc) {
		
		log.debug("Transforming on Revenue GasSales Quantities Field Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"NET_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"COMMERCIAL_ADJ_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SWAP_ADJ_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"AVAIL_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_MOV_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"TERM_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SPOT_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_OPENING_POS_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"INV_CLOSING_POS_QTY\"]")).addAttribute("dataunit", sUOM);
			
			// Inventory
			((Element)cls.selectSingleNode("property[@name=\"INV_CLOSING_VALUE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"INV_RATE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
		}
	}
	
	/**
	 * Term and spot prices are labelled in price currency per unit, and their local counterparts
	 * in forex currency per unit. FOREX uses the same "price to forex" form as the liquid price
	 * layout.
	 */
	private void transformGasSalesPriceTables(Document doc) {
		
		log.debug("Transforming on Revenue GasSales Price Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"TERM_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SPOT_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_TERM_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_SPOT_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
		}
	}
	
	/**
	 * Labels ten properties: two quantities in the unit, two prices in price currency per unit,
	 * the FOREX conversion, two local prices in forex currency per unit, and three revenue amounts
	 * in the forex currency.
	 */
	private void transformGasSalesRevnTables(Document doc) {
		
		log.debug("Transforming on Revenue GasSales Revenue Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"TERM_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SPOT_SALE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"TERM_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SPOT_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_TERM_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_SPOT_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			
			((Element)cls.selectSingleNode("property[@name=\"GROSS_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"VALUE_ADJ_PRICE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"NET_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
		}
	}
	
	/**
	 * The only table method that requests "UOM" alone. The currency fields keep whatever an
	 * earlier call left in them, and only NET_QTY is labelled.
	 */
	private void transformGasPurchaseQtyTables(Document doc) {
		
		log.debug("Transforming on Revenue GasPurchase Quantities Tables");
		
		// Grab Unit from the Object, Validate It
		setUOMCurrencies(doc, "UOM");
		
		// Check data exists
		if (sUOM == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"NET_QTY\"]")).addAttribute("dataunit", sUOM);
		}
	}
	
	/**
	 * Cost and sales prices follow the price-currency-per-unit pattern, and their local forms use
	 * forex currency per unit, e.g. "EUR/MT".
	 */
	private void transformGasPurchasePriceTables(Document doc) {
		
		log.debug("Transforming on Revenue GasPurchase Price Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"COST_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SALES_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_COST_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_SALES_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
		}
	}
	
	
	/**
	 * The purchase quantity takes the unit, and the prices follow the purchase price layout.
	 * Purchase cost, sales revenue and net revenue are money amounts labelled with the forex
	 * currency only.
	 */
	private void transformGasPurchaseRevnTables(Document doc) {
		
		log.debug("Transforming on Revenue GasPurchase Revenue Tables");
		
		// Grab Unit & Currency from the Object, Validate Them
		setUOMCurrencies(doc, "BOTH");
		
		// Check data exists
		if (sUOM == null && sForexCurr == null && sPriceCurr == null)
			return;
		
		// Grab Class
		Element cls = (Element) doc.selectSingleNode("/data/class");
		
		// Check
		if (cls != null) {
			// Properties - Units
			((Element)cls.selectSingleNode("property[@name=\"PURCHASE_QTY\"]")).addAttribute("dataunit", sUOM);
			((Element)cls.selectSingleNode("property[@name=\"COST_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"SALES_PRICE\"]")).addAttribute("dataunit", sPriceCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"FOREX\"]")).addAttribute("dataunit", sPriceCurr + " to " + sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_COST_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			((Element)cls.selectSingleNode("property[@name=\"LOCAL_SALES_PRICE\"]")).addAttribute("dataunit", sForexCurr + "/" + sUOM);
			
			((Element)cls.selectSingleNode("property[@name=\"PURCHASE_COST\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"SALES_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
			((Element)cls.selectSingleNode("property[@name=\"NET_REVENUE\"]")).addAttribute("dataunit", sForexCurr);
			
		}
	}
	
	
	/**
	 * what must be "UOM", "CURR" or "BOTH"; any other value reads nothing. When /data/object is
	 * absent no field changes, so the previous document's values remain.
	 */
	private void setUOMCurrencies(Document doc, String what) {
		Element object = (Element) doc.selectSingleNode("/data/object");
		if (object != null) {
			
			if (what.equals("UOM") || what.equals("BOTH")) {
				// The unit is read only when the object has at least one child element, so an
				// empty object leaves sUOM as it was. The currencies below are still overwritten
				// in that case, with "Curr?", since no property can match.
				if (! object.elements().isEmpty()) {
					sUOM = validateUnit((Element)object.selectSingleNode("property[@name=\"UOM\"]"));
					log.debug("sUOM=" + sUOM);
				}
			}
			if (what.equals("CURR") || what.equals("BOTH")) {
				// Both currencies are replaced on every "CURR" or "BOTH" call that finds an
				// object, even when the matching property is missing.
				sForexCurr = validateCurr((Element)object.selectSingleNode("property[@name=\"FOREX_CURRENCY_CODE\"]"));
				sPriceCurr = validateCurr((Element)object.selectSingleNode("property[@name=\"PRICE_CURRENCY_CODE\"]"));
				log.debug("sForexCurr=" + sForexCurr);
				log.debug("sPriceCurr=" + sPriceCurr);
			}
		}
	}
	
	/**
	 * Basic Null/Empty Validate on an Element to return attr value if exists, else return "Unit?"
	 */
	private String validateUnit(Element elmt) {
		// The placeholder goes straight into the label text, so a missing unit still yields a
		// written label such as "USD/Unit?".
		String sRet = "Unit?";
		// An empty datavalue counts as missing, just like an absent element. A present element is
		// expected to carry a datavalue attribute.
		if ((elmt != null) && ! elmt.attributeValue("datavalue").equals("")) {
			sRet = elmt.attributeValue("datavalue");	
		}
		return sRet;
	}
	
	/**
	 * Basic Null/Empty Validate on an Element to return attr value if exists, else return "Curr?"
	 */
	private String validateCurr(Element elmt) {
		// Same rule as validateUnit for currencies, e.g. a missing price currency gives the FOREX
		// label "Curr? to EUR".
		String sRet = "Curr?";
		if ((elmt != null) && ! elmt.attributeValue("datavalue").equals("")) {
			sRet = elmt.attributeValue("datavalue");	
		}
		return sRet;
	}	
}
