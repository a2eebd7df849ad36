/*
 * Turns a forecast-quantity overview document into a grid document with one row per field, one
 * numeric column per product, and closing Subtotal, Prior Year Adj. and Total rows. transform
 * reads each input object into an ObjectData and adds its SUM_NET_QTY and PROD_NET_QTY values into
 * maps keyed by field, by field and product, by product, and by product for prior-year
 * adjustments. It then walks those maps in sorted key order to write column definitions and rows
 * as XML text, which it parses back into a dom4j Document. The five map fields are replaced at the
 * start of every call, so two calls running at once on one instance would share them.
 */
package com.ec.revn.fc.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FcstQtyOverviewTransformer2 implements IDocumentTransformer {
  
  private Logger log = Logger.getLogger(FcstQtyOverviewTransformer2.class);

  /**
   * Decimal places kept when a sum is divided by the days-in-year value; the division rounds half
   * up.
   */
  private static final int MAX_SCALE = 15;

  /**
   * Maps each argument value KEY1, KEY2, ... to its 1-based position, so that properties with
   * those names are copied into each object's key map.
   */
  Map keyMap;
  /**
   * Product sort order to the first PYA_NUMBERS object of that product, whose productPyaSum holds
   * the running total for the product.
   */
  Map priorYearAdjProductMap;
  /**
   * Product sort order to the first FCST_NUMBERS object of that product, holding its productSum;
   * its keys decide which PRODUCTn columns every output row has.
   */
  Map productMap;
  /**
   * Field key to the first FCST_NUMBERS object of that field, holding fieldSum and the record
   * status; each entry becomes one output row.
   */
  Map fieldMap;
  /**
   * Field key plus "$" plus sort order to the first FCST_NUMBERS object of that pair, holding
   * fieldProductSum for one cell of the grid.
   */
  Map fieldByProduct;

  /**
   * Expects data rooted at qtyfcstoverview/data and args holding KEY1..KEYn with no gaps. At least
   * one object must carry a non-zero DAYS_IN_YEAR for the per-day columns, and every object needs
   * SUM_NET_QTY and PROD_NET_QTY. Returns null when the built text fails to parse.
   */
  public Document transform(final Document data, final Map args, final ViewEvent viewEvent) throws TransformerException {
    int keyCount = 1;
    String key = "";
    this.keyMap = new HashMap();
    this.priorYearAdjProductMap = new HashMap();
    this.productMap = new HashMap();
    this.fieldMap = new HashMap();
    this.fieldByProduct = new HashMap();
    BigDecimal daysInYear = null;

    BigDecimal totalValue = new BigDecimal("0");
    BigDecimal totalPyaValue = new BigDecimal("0");

    // Reading stops at the first missing number: with KEY1="A" and KEY2="B" the map becomes {A=1,
    // B=2}, but without KEY2 a KEY3 is never read.
    while ((key = (String) args.get("KEY" + keyCount)) != null) {
      Integer keyInt = new Integer(keyCount++);
      this.keyMap.put(key, keyInt);
      this.log.debug(" KEY: " + key + "KEY int: " + keyInt);
    }

    if (this.log.isDebugEnabled()) {
      this.log.debug("FcstQtyOverviewTransformer2 ");
    }

    HashMap properties = new HashMap();

    String prop_name = "";
    int sort = 1;

    // first loop through and pick up all the fixed property columns.
    Iterator iter = data.selectNodes("qtyfcstoverview/data/class[@name='data']/property").iterator();
    while (iter.hasNext()) {

      Element element = (Element) iter.next();

      prop_name = element.attributeValue("name");
      // sort++ numbers the class properties 1, 2, 3, ... in the order the document lists them.
      ClassProperty prop = new ClassProperty(prop_name, sort++);
      properties.put(prop_name, prop);
    }

    // now loop back through and build objects
    iter = data.selectNodes("qtyfcstoverview/data/object").iterator();
    while (iter.hasNext()) {

      Element element = (Element) iter.next();
      Iterator propIter = element.selectNodes("property").iterator();
      // hMap is handed to ObjectData by reference, so each property put into it below can be read
      // later through getProperty.
      HashMap hMap = new HashMap();
      HashMap objKeyMap = new HashMap();
      ObjectData objData = new ObjectData(hMap);

      // Both default to empty, so an object lacking one of them still gets a field key, such as
      // "$7" when FIELD_NAME is absent.
      String fieldID = "";
      String fieldName = "";
      while (propIter.hasNext()) {
        Element propElement = (Element) propIter.next();
        String name = propElement.attributeValue("name");
        String status = propElement.attributeValue("status");
        String datavalue = propElement.attributeValue("datavalue");

        ObjectProperty objProp = new ObjectProperty(name, status, datavalue);

        hMap.put(name, objProp);
        if ("FIELD_ID".equals(name)) {
          fieldID = datavalue;
          objData.setFieldId(datavalue);
        } else if ("FIELD_NAME".equals(name)) {
          fieldName = datavalue;
        } else if ("SORT_ORDER".equals(name)) {
          // SORT_ORDER must be an integer string, or the Integer constructor throws
          // NumberFormatException; it names the product column PRODUCTn.
          objData.setSortOrder(new Integer(datavalue));
        } else if ("NUMBER_TYPE".equals(name)) {
          objData.setNumberType(datavalue);
        } else if ("DAYS_IN_YEAR".equals(name) && (daysInYear == null)) {
          daysInYear = new BigDecimal(datavalue);
        }
        if (this.keyMap.get(name) != null) {
          objKeyMap.put(name, datavalue);
        }

      }

      // set the Field key, used to group records per field.
      objData.setFieldKey(fieldName + "$" + fieldID);

      // build the data. Do summaries etc.
      String strSumVal = "";
      String strProdVal = "";

      // Pads the text so BigDecimal can read it: "-.5" becomes "-0.5", ".25" becomes "0.25", "12"
      // becomes "012" (read as 12), an empty value becomes "0", and "-3" stays as it is.
      if (objData.getProperty("SUM_NET_QTY").getDatavalue().startsWith("-.")) {
        strSumVal = "-0" + objData.getProperty("SUM_NET_QTY").getDatavalue().substring(1);
      } else if (objData.getProperty("SUM_NET_QTY").getDatavalue().startsWith("-")) {
        strSumVal = "" + objData.getProperty("SUM_NET_QTY").getDatavalue();
      } else {
        strSumVal = "0" + objData.getProperty("SUM_NET_QTY").getDatavalue();
      }

      // Same padding rule as for SUM_NET_QTY, applied to the per-product quantity.
      if (objData.getProperty("PROD_NET_QTY").getDatavalue().startsWith("-.")) {
        strProdVal = "-0" + objData.getProperty("PROD_NET_QTY").getDatavalue().substring(1);
      } else if (objData.getProperty("PROD_NET_QTY").getDatavalue().startsWith("-")) {
        strProdVal = "" + objData.getProperty("PROD_NET_QTY").getDatavalue();
      } else {
        strProdVal = "0" + objData.getProperty("PROD_NET_QTY").getDatavalue();
      }

      BigDecimal sumVal = new BigDecimal(strSumVal);
      BigDecimal prodVal = new BigDecimal(strProdVal);

      // Objects whose NUMBER_TYPE is neither FCST_NUMBERS nor PYA_NUMBERS add to no sum, though
      // their DAYS_IN_YEAR can still have been taken above.
      if ("FCST_NUMBERS".equals(objData.getNumberType())) { // Is a data forecast number, not PYA

        totalValue = totalValue.add(sumVal);

        ObjectData fieldData = null;
        // The first object seen for a field becomes its accumulator and later ones add into its
        // fieldSum: three objects for "North$7" with 10, 5 and -2 leave 13. This first object also
        // supplies the ID, code, name, scope and status of the field row.
        if ((fieldData = (ObjectData) this.fieldMap.get(objData.getFieldKey())) != null) {
          BigDecimal val = fieldData.getFieldSum().add(sumVal);
          fieldData.setFieldSum(val);
        } else {
          objData.setFieldSum(sumVal);
          objData.setRecordStatus(objData.getProperty("REC_STATUS").getDatavalue());
          this.fieldMap.put(objData.getFieldKey(), objData);
        }

        // This key is made from the field key and the sort order, for example "North$7$3". It must
        // stay built the same way as the lookup in the row loop.
        String fieldProductKey = objData.getFieldKey() + "$" + objData.getSortOrder().intValue();
        ObjectData fieldProdData = null;
        // Same first-object accumulator pattern, keyed by field and product, summing PROD_NET_QTY
        // rather than SUM_NET_QTY.
        if ((fieldProdData = (ObjectData) this.fieldByProduct.get(fieldProductKey)) != null) {
          BigDecimal val = fieldProdData.getFieldProductSum().add(prodVal);
          fieldProdData.setFieldProductSum(val);
        } else {
          objData.setFieldProductSum(prodVal);
          this.fieldByProduct.put(fieldProductKey, objData);
        }

        ObjectData prodData = null;
        // Sums PROD_NET_QTY per product across all fields; the Integer sort order is the key, so
        // this total feeds the Subtotal and Total rows.
        if ((prodData = (ObjectData) this.productMap.get(objData.getSortOrder())) != null) {
          BigDecimal val = prodData.getProductSum().add(prodVal);
          prodData.setProductSum(val);
        } else {
          objData.setProductSum(prodVal);
          this.productMap.put(objData.getSortOrder(), objData);
        }
      } else if ("PYA_NUMBERS".equals(objData.getNumberType())) { // Is a prior year adjust number

        // Adjustment objects never enter fieldMap, so they add no field row; their PROD_NET_QTY
        // goes into a per-product total and their SUM_NET_QTY into totalPyaValue.
        ObjectData prodPyaData = null;
        if ((prodPyaData = (ObjectData) this.priorYearAdjProductMap.get(objData.getSortOrder())) != null) {
          BigDecimal val = prodPyaData.getProductPyaSum().add(prodVal);
          prodPyaData.setProductPyaSum(val);
        } else {
          objData.setProductPyaSum(prodVal);
          this.priorYearAdjProductMap.put(objData.getSortOrder(), objData);
        }

        totalPyaValue = totalPyaValue.add(sumVal);
      }

    }

    // Build new SDD xml

    StringBuffer xml = new StringBuffer(20000);

    // The result is built as text: input strings placed in attributes go through escapeXml, while
    // sums are written with BigDecimal.toString.
    xml.append("<data>\n");
    xml.append("  <class name=\"FCST_QTY_MEMBER\">\n");
    xml.append(
        "    <property name=\"FIELD_NAME\" datatype=\"STRING\" viewhidden=\"false\" viewtype=\"label\" viewcol=\"1\" viewlabel=\"Field Name\"/>\n");
    xml.append(
        "    <property name=\"FIELD_ID\" datatype=\"STRING\" vieweditable=\"false\" datarequired=\"false\" viewwidth=\"120\" viewlabel=\"Field\" viewhidden=\"true\"/>\n");
    xml.append(
        "    <property name=\"FIELD_CODE\" datatype=\"STRING\" vieweditable=\"false\" datarequired=\"false\" dataunit=\"\" viewwidth=\"150\" viewlabel=\"Field code\" viewhidden=\"true\"/>\n");
    xml.append(
        "    <property name=\"FORECAST_SCOPE\" datatype=\"STRING\" viewhidden=\"true\" vieweditable=\"false\" datarequired=\"false\" dataunit=\"\" viewlabel=\"\"/>\n");

    // Add data columns to SDD
    TreeMap prodMap = new TreeMap();
    // A TreeMap over Integer keys orders product columns numerically, so 2 comes before 10.
    prodMap.putAll(this.productMap);
    iter = prodMap.keySet().iterator();
    ObjectProperty forecastSumUom = null;
    boolean hasData = false;
    while (iter.hasNext()) {
      ObjectData objData = (ObjectData) prodMap.get(iter.next());
      ObjectProperty prodLabel = objData.getProperty("PRODUCT_LABEL");
      ObjectProperty prodUom = objData.getProperty("PRODUCT_UOM");
      // After the loop this holds the unit of the last product in sort order, and that unit is
      // used for both sum columns.
      forecastSumUom = objData.getProperty("FORECAST_SUM_UOM");
      hasData = true;

      this.log.debug("Product:" + prodLabel.getDatavalue() + " Sort: " + objData.getSortOrder());

      xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datatype=\"NUMBER\" viewlabel=\""
          + escapeXml(prodLabel.getDatavalue()) + "\" ");
      // viewcol is sort order times 10 plus 100, so sort order 3 gives 130; it stays below the sum
      // column's 10000 while sort order is below 990.
      xml.append("vieweditable=\"false\" viewcol=\"" + ((objData.getSortOrder().intValue() * 10) + 100)
          + "\" viewcolsumfunc=\"true\" viewtype=\"text\" ");
      xml.append(" viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" dataunit=\"" + escapeXml(prodUom.getDatavalue()) + "\"/>\n");

    }

    // With no FCST_NUMBERS objects forecastSumUom is still null, so hasData guards the call and
    // the unit is left empty.
    String sumUom = hasData ? escapeXml(forecastSumUom.getDatavalue()) : "";
    xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datatype=\"NUMBER\" viewlabel=\"Sum\" vieweditable=\"false\" ");
    xml.append(" viewcol=\"10000\" viewcolsumfunc=\"true\" viewtype=\"text\" viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" ");
    xml.append(" dataunit=\"" + sumUom + "\"/>\n");

    xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datatype=\"NUMBER\" viewlabel=\"Sum\" vieweditable=\"false\" ");
    xml.append(" viewcol=\"11000\" viewcolsumfunc=\"true\" viewtype=\"text\" viewwidth=\"120\" viewformatmask=\"###,###,##0.00000\" ");
    // The per-day column reuses the sum unit with "/DAY" appended, for example "BBL" becomes
    // "BBL/DAY".
    xml.append(" dataunit=\"" + sumUom + "/DAY\"/>\n");

    xml.append(
        "    <property name=\"FIELD_STATUS\" datatype=\"STRING\" viewlabel=\"Status\" vieweditable=\"false\" viewcol=\"12000\" viewcolstatus=\"true\" viewtype=\"label\" viewwidth=\"70\"/>\n");

    xml.append("  </class>\n");

    TreeMap sortFieldMap = new TreeMap();
    // Field keys are strings, so rows sort by field name, then by the text of the ID: "Alpha$9"
    // comes before "Beta$1", and "X$10" before "X$9".
    sortFieldMap.putAll(this.fieldMap);

    Iterator fIter = sortFieldMap.keySet().iterator();
    // Reset so the summary rows below are written only when at least one field row exists.
    hasData = false;

    // Cleared and refilled for each row, because convertMapToID builds the row ID from whatever
    // entries it holds.
    HashMap objectKeys = new HashMap(); // Used to make the ID that identifies this object.
    while (fIter.hasNext()) {
      hasData = true;
      ObjectData objField = (ObjectData) sortFieldMap.get(fIter.next());

      xml.append(
          "  <object name=\"FCST_QTY_MEMBER\" status=\"unchanged\" datarecordstatus=\"P\" datalastupdateddate=\"2007-01-01T10:00:56\">\n");

      try {
        objectKeys.clear();
        // The row ID comes from the field's first object's FORECAST_ID and MEMBER_NO with a fixed
        // member type; a DAOException here ends the whole transform as a TransformerException.
        objectKeys.put("OBJECT_ID", objField.getProperty("FORECAST_ID").getDatavalue());
        objectKeys.put("MEMBER_TYPE", "FIELD_PRODUCT");
        objectKeys.put("MEMBER_NO", objField.getProperty("MEMBER_NO").getDatavalue());
        xml.append("    <id>" + DAOHelper.convertMapToID("FCST_QTY_MEMBER", objectKeys) + "</id>\n");
      } catch (DAOException e) {
        throw new TransformerException(e.getMessage(), e);
      }
      xml.append("    <property name=\"FIELD_ID\" datavalue=\"" + escapeXml(objField.getFieldId()) + "\" datadaytime=\"\" status=\"unchanged\"/>\n");
      xml.append(
          "    <property name=\"FIELD_CODE\" datavalue=\"" + escapeXml(objField.getProperty("FIELD_CODE").getDatavalue()) + "\" datadaytime=\"\" status=\"unchanged\"/>\n");
      xml.append(
          "    <property name=\"FIELD_NAME\" datavalue=\"" + escapeXml(objField.getProperty("FIELD_NAME").getDatavalue()) + "\" datadaytime=\"\" status=\"unchanged\"/>\n");
      xml.append("    <property name=\"FORECAST_SCOPE\" datavalue=\"" + escapeXml(objField.getProperty("FORECAST_SCOPE").getDatavalue())
          + "\" datadaytime=\"\" status=\"unchanged\"/>\n");

      TreeMap sortProductMap = new TreeMap();
      sortProductMap.putAll(this.productMap);

      // Every field row gets one PRODUCTn cell for every header column, in the same order, so all
      // rows line up with the header.
      Iterator pIter = sortProductMap.keySet().iterator();
      while (pIter.hasNext()) {
        ObjectData objProduct = (ObjectData) sortProductMap.get(pIter.next());

        // This key must be built exactly as it is when fieldByProduct is filled, for example
        // "North$7" + "$" + 3 gives "North$7$3".
        ObjectData objData = (ObjectData) this.fieldByProduct
            .get(objField.getFieldKey() + "$" + objProduct.getSortOrder());
        if (objData != null) {
          xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datavalue=\"" + objData.getFieldProductSum()
              + "\" status=\"unchanged\"/>\n");
        } else {
          // A field with no forecast data for this product gets an empty cell rather than zero.
          xml.append("    <property name=\"PRODUCT" + objProduct.getSortOrder() + "\" datavalue=\"\" status=\"unchanged\"/>\n");
        }

      }

      xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\"" + objField.getFieldSum() + "\" status=\"unchanged\"/>\n");

      // Per-day value is the field sum divided by days in year, kept to 15 places with half-up
      // rounding: 100 over 365 gives 0.273972602739726.
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\"" + objField.getFieldSum().divide(daysInYear, MAX_SCALE, BigDecimal.ROUND_HALF_UP)
          + "\" status=\"unchanged\"/>\n");

      xml.append("    <property name=\"FIELD_STATUS\" datavalue=\"" + escapeXml(objField.getRecordStatus()) + "\" status=\"unchanged\"/>\n");
      xml.append("  </object>\n");
    }

    // add final summaries
    if (hasData) {
      // The Subtotal row covers only FCST_NUMBERS data: totalValue for the sum columns and each
      // product's productSum.
      xml.append("  <object name=\"FCST_QTY_MEMBER\" status=\"unchanged\">\n");
      xml.append(
          "    <property name=\"FIELD_NAME\" datatype=\"STRING\" datavalue=\"Subtotal\" vieweditable=\"false\" viewtype=\"label\"/>\n");
      xml.append("    <property name=\"FIELD_ID\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_CODE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FORECAST_SCOPE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_STATUS\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\"" + totalValue + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
          + totalValue.divide(daysInYear, MAX_SCALE, BigDecimal.ROUND_HALF_UP) + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");

      prodMap = new TreeMap();
      prodMap.putAll(this.productMap);
      iter = prodMap.keySet().iterator();
      while (iter.hasNext()) {
        ObjectData objData = (ObjectData) prodMap.get(iter.next());
        xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datavalue=\"" + objData.getProductSum()
            + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      }
      xml.append("  </object>\n");

      // The Prior Year Adj. row follows the header's product columns; a product that has forecast
      // data but no adjustment gets an empty cell.
      xml.append("  <object name=\"FCST_QTY_MEMBER\" status=\"unchanged\">\n");
      xml.append(
          "    <property name=\"FIELD_NAME\" datatype=\"STRING\" datavalue=\"Prior Year Adj.\" vieweditable=\"false\" viewtype=\"label\"/>\n");
      xml.append("    <property name=\"FIELD_ID\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_CODE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FORECAST_SCOPE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_STATUS\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\"" + totalPyaValue + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
          + totalPyaValue.divide(daysInYear, MAX_SCALE, BigDecimal.ROUND_HALF_UP) + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");

      prodMap = new TreeMap();
      prodMap.putAll(this.productMap);
      iter = prodMap.keySet().iterator();

      while (iter.hasNext()) {
        ObjectData objData = (ObjectData) prodMap.get(iter.next());

        ObjectData pyObjData = (ObjectData) this.priorYearAdjProductMap.get(objData.getSortOrder());
        if (pyObjData != null) {
          xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datavalue=\"" + pyObjData.getProductPyaSum()
              + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
        } else {
          xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
        }
      }
      xml.append("  </object>\n");

      // The Total row adds forecast and adjustment figures: for a product with productSum 40 and
      // productPyaSum -5 the cell is 35.
      xml.append("  <object name=\"FCST_QTY_MEMBER\" status=\"unchanged\">\n");
      xml.append(
          "    <property name=\"FIELD_NAME\" datatype=\"STRING\" datavalue=\"Total\" vieweditable=\"false\" viewtype=\"label\"/>\n");
      xml.append("    <property name=\"FIELD_ID\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_CODE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FORECAST_SCOPE\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"FIELD_STATUS\" datavalue=\"\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC\" datavalue=\"" + totalValue.add(totalPyaValue) + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      xml.append("    <property name=\"ALL_PROD_SUM_FUNC_DAY\" datavalue=\""
          + totalValue.add(totalPyaValue).divide(daysInYear, MAX_SCALE, BigDecimal.ROUND_HALF_UP) + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");

      prodMap = new TreeMap();
      prodMap.putAll(this.productMap);
      iter = prodMap.keySet().iterator();
      while (iter.hasNext()) {
        ObjectData objData = (ObjectData) prodMap.get(iter.next());
        // A product without adjustment data keeps its forecast sum unchanged in the Total row.
        BigDecimal prodTot = objData.getProductSum();
        ObjectData pyObjData = (ObjectData) this.priorYearAdjProductMap.get(objData.getSortOrder());
        if (pyObjData != null) {
          prodTot = prodTot.add(pyObjData.getProductPyaSum());
        }
        xml.append("    <property name=\"PRODUCT" + objData.getSortOrder() + "\" datavalue=\"" + prodTot
            + "\" status=\"unchanged\" viewcoltotalfunc=\"true\"/>\n");
      }
      xml.append("  </object>\n");

    }

    xml.append("</data> ");

    this.log.debug("XML so far:\n" + xml);

    Document dataOut = null;
    try {
      // On a DocumentException the stack trace is printed and dataOut stays null, which is what
      // the method then returns.
      dataOut = DocumentHelper.parseText(xml.toString());
    } catch (DocumentException e) {

      e.printStackTrace();
    }

    return dataOut;
  }

  // Escapes text for use inside a double-quoted XML attribute.
  private static String escapeXml(final String value) {
    // Null passes through, and string concatenation then writes it into the XML as the text
    // "null".
    if (value == null) {
      return null;
    }
    // The ampersand is replaced first so the entities added by later replacements are not escaped
    // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Holds a class-level property name with its 1-based position in the input's property list.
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

    public void setName(final String name) {
      this.name = name;
    }

    public int getSort() {
      return this.sort;
    }

    public void setSort(final int sort) {
      this.sort = sort;
    }
  }

  /**
   * One input object: its properties by name plus the values lifted from them. When it is the
   * first object of a group it also carries that group's running sums.
   */
  class ObjectData {
    /**
     * The same map transform fills after construction, keyed by property name.
     */
    private HashMap properties;
    private HashMap key;
    private String productId = "";
    private String fieldId = "";
    private String fieldKey = "";
    private String numberType = "";
    private String recordStatus = "";
    private Integer sortOrder = null;
    /**
     * Each sum starts at zero and only has meaning on the object that a map holds as the
     * accumulator for its group.
     */
    BigDecimal fieldProductSum = new BigDecimal("0");
    BigDecimal fieldSum = new BigDecimal("0");
    BigDecimal productSum = new BigDecimal("0");
    BigDecimal productPyaSum = new BigDecimal("0");

    public ObjectData(final HashMap properties) {
      this.properties = properties;
    }

    public HashMap getProperties() {
      return this.properties;
    }

    public void setProperties(final HashMap properties) {
      this.properties = properties;
    }

    /**
     * Returns null for a property the input object did not carry.
     */
    public ObjectProperty getProperty(final String name) {
      return (ObjectProperty) this.properties.get(name);
    }

    public HashMap getKey() {
      return this.key;
    }

    public void setKey(final HashMap key) {
      this.key = key;
    }

    public String getFieldId() {
      return this.fieldId;
    }

    public void setFieldId(final String fieldId) {
      this.fieldId = fieldId;
    }

    public String getProductId() {
      return this.productId;
    }

    public void setProductId(final String productId) {
      this.productId = productId;
    }

    public Integer getSortOrder() {
      return this.sortOrder;
    }

    public void setSortOrder(final Integer sortOrder) {
      this.sortOrder = sortOrder;
    }

    public BigDecimal getFieldProductSum() {
      return this.fieldProductSum;
    }

    public void setFieldProductSum(final BigDecimal fieldProductSum) {
      this.fieldProductSum = fieldProductSum;
    }

    public BigDecimal getProductSum() {
      return this.productSum;
    }

    public void setProductSum(final BigDecimal productSum) {
      this.productSum = productSum;
    }

    public BigDecimal getFieldSum() {
      return this.fieldSum;
    }

    public void setFieldSum(final BigDecimal fieldSum) {
      this.fieldSum = fieldSum;
    }

    public String getNumberType() {
      return this.numberType;
    }

    public void setNumberType(final String numberType) {
      this.numberType = numberType;
    }

    public BigDecimal getProductPyaSum() {
      return this.productPyaSum;
    }

    public void setProductPyaSum(final BigDecimal productPyaSum) {
      this.productPyaSum = productPyaSum;
    }

    /**
     * @return the recordStatus
     */
    public String getRecordStatus() {
      return this.recordStatus;
    }

    /**
     * @param recordStatus the recordStatus to set
     */
    public void setRecordStatus(final String recordStatus) {
      this.recordStatus = recordStatus;
    }

    public String getFieldKey() {
      return this.fieldKey;
    }

    public void setFieldKey(final String fieldKey) {
      this.fieldKey = fieldKey;
    }

  }

  /**
   * One input property as read: name, status and the raw datavalue text, which may still need
   * padding before it is parsed as a number.
   */
  class ObjectProperty {
    private String name = "";
    private String status = "";
    private String datavalue = "";
    private int sort = 0;

    public ObjectProperty(final String name, final String status, final String datavalue) {
      this.name = name;
      this.status = status;
      this.datavalue = datavalue;
    }

    public String getDatavalue() {
      return this.datavalue;
    }

    public void setDatavalue(final String datavalue) {
      this.datavalue = datavalue;
    }

    public String getName() {
      return this.name;
    }

    public void setName(final String name) {
      this.name = name;
    }

    public String getStatus() {
      return this.status;
    }

    public void setStatus(final String status) {
      this.status = status;
    }

    public int getSort() {
      return this.sort;
    }

    public void setSort(final int sort) {
      this.sort = sort;
    }

  }

}
