/*
 * Reshapes the XML behind a transaction inventory overview before display. It walks the
 * /data/object rows once, building a label-only header row for each new LABEL value and hiding
 * transaction rows tagged as rebalance lines. After the walk it inserts the headers into /data.
 * Then it applies the template attribute mappings loaded for the class and template code to the
 * /data/class properties. Properties with no mapping are removed from the class and from every
 * object, unless they are key attributes of the class. Both lookups abort the transform with
 * IllegalStateException when the database fails.
 */
package com.ec.revn.in.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.revn.in.model.ejb.TransInventoryTemplateObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TransInvOverviewTransformer implements IDocumentTransformer {
  private Logger log = Logger.getLogger(TransInvOverviewTransformer.class);

  /**
   * @param data
   *          XML document to be transformed
   * @param args
   *          Arguments given to the transformer (optional)
   * @return The transformed document
   * @throws TransformerException
   */
  public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
    // The document must contain a /data/class element, since its name attribute is read without a
    // null check.
    String className = ((Element) data.selectSingleNode("/data/class")).attributeValue("name");
    String templateCode = (String) args.get("TEMPLATE_CODE");

    if (log.isDebugEnabled()) {
      try {
        log.debug("TEMPLATE_CODE: " + templateCode);
        log.debug("XML to transform:\n" + XMLFormatHelper.toXml(data));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Key attributes are loaded before any change, so a lookup failure aborts with the document
    // untouched.
    ArrayList<String> keys = getClassKeyAttributes(className);
    Iterator<Element> i_object = data.selectNodes("/data/object").iterator();
    String attrName = "TRANSACTION_TAG";
    // Position of the current element among the /data/object elements, counted for every object,
    // hidden or not, so recorded header positions match object order.
    int currentIdx = 0;

    List<Element> groupRows = new ArrayList<Element>();
    List<Integer> groupRowIds = new ArrayList<Integer>();

    // Starts empty, so the first object carrying a non-empty LABEL always opens a group.
    String currentGroup = "";
    while (i_object.hasNext()) {
      Element objElem = i_object.next();

      Element labelEl = (Element) objElem.selectSingleNode("property[@name=\"LABEL\"]");

      if (labelEl != null) {
        // A new group starts only when LABEL differs from the last label seen; objects without a
        // LABEL neither open nor close a group, and a label that returns after another gets a
        // second header.
        if (!currentGroup.equals(labelEl.attributeValue("datavalue"))) {
          /*
           * Add group row
           */
          currentGroup = labelEl.attributeValue("datavalue");
          // "Rebalance Line" still becomes currentGroup, so the following objects with that label
          // get no header either.
          if (!currentGroup.equals("Rebalance Line")) {
            // The copy keeps the row's property names, but each property becomes a label, with the
            // group name shown only under DIM_1 and every other cell blank.
            Element groupEl = (Element) objElem.createCopy().detach();

            Iterator<Element> itProp = groupEl.selectNodes("property").iterator();
            while (itProp.hasNext()) {
              Element propElem = itProp.next();
              propElem.addAttribute("viewtype", "label");

              if ("DIM_1".equals(propElem.attributeValue("name"))) {
                propElem.addAttribute("datavalue", currentGroup);
              } else {
                propElem.addAttribute("datavalue", "");
              }
              log.debug("Sat " + propElem.attributeValue("name") + " to value " + propElem.attributeValue("datavalue"));
            }
            groupRows.add(groupEl); // Add the groupelement after all of them
            // have been iterated through otherwise they interfere with it
            groupRowIds.add(currentIdx);
          }
        }
      }

      if ("TRANS_INVENTORY_TRANS".equals(objElem.attributeValue("name"))) {
        
          // hide the rebalance row
        log.debug("found rebalance item:"+objElem.attributeValue("name"));
          // Each TRANS_INVENTORY_TRANS object must carry a TRANSACTION_TAG property, because prop
          // is dereferenced without a null check.
          Element prop = (Element) objElem.selectSingleNode("property[@name=\"" + attrName + "\"]");
          if ("REBALANCE_LINE".equals(prop.attributeValue("datavalue"))) {
            // Both the object and each of its properties are marked hidden.
            objElem.addAttribute("viewhidden", "true");
            log.debug("found rebalance item:"+prop.attributeValue("name"));
            Iterator<Element> itobj = objElem.selectNodes("property").iterator();
            while (itobj.hasNext()) {
              Element propElem = itobj.next();
              propElem.addAttribute("viewhidden", "true");
            }
          
          }
      }
      
      currentIdx++;
    }

    Element dataEl = (Element) data.selectSingleNode("/data");
    // dom4j's content() list is backed by the element, so adding to it inserts the header rows
    // into /data itself.
    List list = dataEl.content();

    // offset grows with every group row already inserted
    currentIdx = 1;

    // Position = object index + 1 for the class element + headers already inserted. Example:
    // headers recorded for objects 0 and 3 go in at 1 and then 5, each just before its object.
    // This holds only while /data's content is the class element followed directly by the objects.
    for (int i = 0; i < groupRows.size(); i++) {
      list.add(groupRowIds.get(i) + currentIdx, groupRows.get(i));
      currentIdx++;
    }

    ArrayList<TransInventoryTemplateObject> attrMappings = getAttrMappings(className, templateCode);
    data = transformClass(data, attrMappings, keys);
    return data;
  }

  /**
   * Each class property is matched against every mapping whose attribute syntax equals its name.
   * Matched properties become read-only, visible text columns. Unmatched, non-key properties are
   * detached here and from every object.
   */
  private Document transformClass(Document data, ArrayList<TransInventoryTemplateObject> attrMappings, ArrayList<String> keys) throws TransformerException {
    Iterator<Element> itProp = data.selectNodes("/data/class/property").iterator();

    while (itProp.hasNext()) {
      Element propElem = itProp.next();
      String attrName = propElem.attributeValue("name");
      String attrType = propElem.attributeValue("datatype");
      boolean found = false;

      Iterator<TransInventoryTemplateObject> itInv = attrMappings.iterator();
      while (itInv.hasNext()) {
        TransInventoryTemplateObject invTmplObj = itInv.next();

        // The syntax is never null, because the mapping query excludes such rows. When several
        // mappings share a syntax, later ones overwrite the attributes set by earlier ones.
        if (invTmplObj.getAttributeSyntax().equals(attrName)) {
          log.debug("Transforming attribute [" + attrName + "]");
          found = true;

          propElem.addAttribute("viewhidden", "false");
          propElem.addAttribute("vieweditable", "false");
          propElem.addAttribute("viewtype", "text");

          propElem.addAttribute("viewlabel", invTmplObj.getAttributeLabel());

          if (invTmplObj.getAttributeLabelHeader() != null) {
            propElem.addAttribute("viewlabelhead", invTmplObj.getAttributeLabelHeader());
          }

          if (invTmplObj.getFormatMask() != null) {
            propElem.addAttribute("viewformatmask", invTmplObj.getFormatMask());
          }

          if (invTmplObj.getSumFunction() != null) {
            propElem.addAttribute("viewcolsumfunc", "true");
          }

          if (invTmplObj.getSortOrder() != null) {
            propElem.addAttribute("viewcol", "" + invTmplObj.getSortOrder());
          }

          // Unit only gives the unit, currency only gives the currency, and both give
          // "currency/unit", e.g. "EUR/t"; with neither, dataunit is left as it was.
          if (invTmplObj.getAttributeUnit() != null && invTmplObj.getAttributeCurrency() == null) {
            propElem.addAttribute("dataunit", invTmplObj.getAttributeUnit());
          } else if (invTmplObj.getAttributeCurrency() != null && invTmplObj.getAttributeUnit() == null) {
            propElem.addAttribute("dataunit", invTmplObj.getAttributeCurrency());
          } else if (invTmplObj.getAttributeCurrency() != null && invTmplObj.getAttributeUnit() != null) {
            propElem.addAttribute("dataunit", invTmplObj.getAttributeCurrency() + "/" + invTmplObj.getAttributeUnit());
          }

          // Adjust width of columns
          if (invTmplObj.getSortOrder() == 1) {
            propElem.addAttribute("viewwidth", "150");
          } else if ("NUMBER".equals(attrType)) {
            propElem.addAttribute("viewwidth", "100");
          } else if ("DATE".equals(attrType)) {
            propElem.addAttribute("viewwidth", "70");
          } else if ("STRING".equals(attrType)) {
            propElem.addAttribute("viewwidth", "150");
          }
        }
      }

      // For properties that weren't mapped into template, check if shall be
      // skipped or hidden
      if (!found) {
        // required to detach any attributes that is not part of the template
        boolean skip = false;
        // Key attributes stay in the document untouched even without a mapping, so objects keep
        // their identifying values.
        for (int i = 0; i < keys.size(); i++) {
          if (keys.get(i).equals(attrName)) {
            log.debug("Skipping detach of attribute [" + attrName + "]");
            skip = true;
          }
        }
        if (!skip) {
          log.debug("Detaching attribute [" + attrName + "]");
          // The property is detached from each object first, then from the class below, so no row
          // keeps a value for a column the class no longer declares.
          Iterator<Element> itobj = data.selectNodes("/data/object").iterator();
          while (itobj.hasNext()) {
            Element objElem = itobj.next();
            Element propToDetach = (Element) objElem.selectSingleNode("property[@name=\"" + attrName + "\"]");
            if (propToDetach != null) {
              propToDetach.detach();
            }
          }

          propElem.detach();
        }
      }
    }

    if (log.isDebugEnabled()) {
      try {
        log.debug("Transformed XML:\n" + XMLFormatHelper.toXml(data));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return data;
  }

  /**
   * Errors abort the transform rather than yield an empty or partial list, which would leave fewer
   * properties protected from detaching.
   */
  private ArrayList<String> getClassKeyAttributes(String className) {
    ArrayList<String> keys = new ArrayList<String>();
    // A class with no key rows yields an empty list, which protects no property from detaching.
    String sql = "SELECT ATTRIBUTE_NAME FROM class_attribute WHERE is_key = 'Y' AND class_name = ?";
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, className);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        keys.add(rs.getString("ATTRIBUTE_NAME"));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Could not load key attributes for class " + className, e);
    } catch (NamingException e) {
      throw new IllegalStateException("Could not load key attributes for class " + className, e);
    } finally {
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }

    return keys;
  }

  private ArrayList<TransInventoryTemplateObject> getAttrMappings(String className, String templateCode) {
    ArrayList<TransInventoryTemplateObject> retArr = new ArrayList<TransInventoryTemplateObject>();
    String scope = null;

    // Any other class name leaves scope null, and IN (NULL,'ALL') never matches a NULL comparison,
    // so only the 'ALL' rows for the template are returned.
    if ("TRANS_INVENTORY_BALANCE".equals(className)) {
      scope = "BALANCE";
    } else if ("TRANS_INVENTORY_TRANS".equals(className)) {
      scope = "TRANSACTION";
    }

    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    // The database functions turn the stored UOM, currency id and format mask into display text.
    // The currency name is the version valid at the current time.
    String sql = "SELECT ATTRIBUTE_NAME,"
        + "\r\n       ATTRIBUTE_SYNTAX,"
        + "\r\n       LABEL,"
        + "\r\n       LABEL_HEADER,"
        + "\r\n       ecdp_unit.GetUnitLabel(UOM) UOM,"
        + "\r\n       ec_currency_version.name(CURRENCY_ID, SYSDATE, '<=') CURRENCY,"
        + "\r\n       ec_prosty_codes.code_text(FORMAT_MASK, 'CNTR_FORMAT_MASK') FORMAT_MASK,"
        + "\r\n       SUM_FUNCTION,"
        + "\r\n       SORT_ORDER"
        + "\r\n  FROM TRANS_INVENTORY_TMPL_ATTR"
        + "\r\n WHERE ATTRIBUTE_SYNTAX IS NOT NULL"
        + "\r\n   AND TRANS_INVENTORY_SCOPE IN (?,'ALL')"
        + "\r\n   AND TEMPLATE_CODE = ?"
        + "\r\n ORDER BY SORT_ORDER ";

    try {
      if (log.isDebugEnabled()) {
        log.debug("Attribute query:\r\n" + sql);
        log.debug("Parameter 1 (Scope) is: " + scope);
        log.debug("Parameter 2 (Template Code) is: " + templateCode);
      }

      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, scope);
      pstmt.setString(2, templateCode);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        log.debug("Adding attribute [" + rs.getString("ATTRIBUTE_NAME") + "] with syntax [" + rs.getString("ATTRIBUTE_SYNTAX") + "]");

        // getInt returns 0 for a NULL SORT_ORDER, so such mappings set viewcol "0" and never take
        // the first-column width.
        TransInventoryTemplateObject invTmpl = new TransInventoryTemplateObject(rs.getString("ATTRIBUTE_NAME"), rs.getString("ATTRIBUTE_SYNTAX"),
            rs.getString("LABEL"), rs.getString("LABEL_HEADER"), rs.getString("UOM"), rs.getString("CURRENCY"), rs.getString("FORMAT_MASK"), rs
                .getString("SUM_FUNCTION"), rs.getInt("SORT_ORDER"));

        retArr.add(invTmpl);
      }
    } catch (SQLException e) {
      // On failure the transform is aborted, since an empty or partial list would make
      // transformClass detach every non-key property it does not find.
      throw new IllegalStateException("Could not load template attributes for " + templateCode, e);
    } catch (NamingException e) {
      // Naming failures (no connection source) abort the transform the same way as SQL errors.
      throw new IllegalStateException("Could not load template attributes for " + templateCode, e);
    } finally {
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }

    return retArr;
  }
}
