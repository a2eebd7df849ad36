/*
 * Removes every field of a named view group from a view document, together with same-named object
 * properties, and hides the group's subgroup, but only after every numbered check in the argument
 * map passes. Checks run as check1, check2 and so on until one number has neither value; group
 * names are then read from property1_name, property2_name and so on until one is missing. Each
 * name goes to delete, which edits the given document in place.
 */
package com.ec.revn.frmw.model.ejb;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteGroupAttributes  implements IDocumentTransformer
{
  private static final Logger LOG = Logger.getLogger(DeleteGroupAttributes.class);

  public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
    String scope;
    int paramNum;
    String prefix;
    try {
      LOG.info("DeleteAttributes transform started");

      // Scope defaults to class, and BOTH in any letter case calls delete once for class and once
      // for object.
      scope = "class";
      if (args.get("scope") != null) {
        scope = args.get("scope").toString();
      }

      // A check passes when its two values are equal, or unequal under the notequal operator in
      // any case; one missing value is unequal, and a failing check ends the transform with
      // nothing removed.
      for (paramNum = 0; ;) {
        paramNum++;
        prefix = Integer.toString(paramNum);
        Object val1 = args.get("check" + prefix + "_value1");
        Object val2 = args.get("check" + prefix + "_value2");

        if ((val1 == null) && (val2 == null))
        {
          String propName;
          int numUpdates = 0;
          for (paramNum=0; ;) {
            paramNum++;
            prefix = Integer.toString(paramNum);

            // Each name here is a view group value, not a property name.
            propName = (String)args.get("property" + prefix + "_name");
            if (propName == null) {
              LOG.info("DeleteAttributes transform completed, " + numUpdates + " attributes deleted");
              break;
            }

            if ("BOTH".equals(scope.toUpperCase())) {
              numUpdates += delete(data, propName, "class");
              numUpdates += delete(data, propName, "object");
            } else {
              numUpdates += delete(data, propName, scope);
            }
          }

          break;
        }

        String op = (String)args.get("check" + prefix + "_operator");
        boolean eq = (((val1 == null) && (val2 == null)) || ((val1 != null) && (val2 != null) && (val1.equals(val2))));

        LOG.debug("Check " + prefix + ": val1='" + val1 + "', val2='" + val2 + "', op='" + op + "', eq=" + eq);

        if ((op != null) && (op.equalsIgnoreCase("notequal"))) {
          if (eq) {
            LOG.info("Check values are equal and operator is 'not equal', skipping transform.");
            break;
          }
        }
        else if (!(eq)) {
          LOG.info("Check values are not equal and operator is 'equal', skipping transform.");
          break;
        }
      }
    }
    catch (Exception ex) {
      throw new TransformerException("DeleteAttributes transform failed, exception message is " + ex.getMessage(), ex);
    }

    return data;
  }

  private int delete(Document data, String viewGroup, String scope) {
    int numUpdates = 0;

    // The union finds property and label elements at any depth whose viewgroup attribute equals
    // the name.
    String xpath = "//property[@viewgroup='" + viewGroup + "']" + "| //label[@viewgroup='" + viewGroup + "']";

    List list = data.selectNodes(xpath);

    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      Element prop = (Element)iter.next();
      String propName = prop.attributeValue("name");
      if (LOG.isDebugEnabled()) LOG.debug("Deleting property [" + propName + "] with viewgroup=" + prop.attributeValue("viewgroup"));
      prop.detach();

      // Object properties sharing the removed field's name are detached as well, but only the
      // viewgroup matches add to the count.
      List<Element> objectPropElements = data.selectNodes("//object/property[@name='" + propName + "']");
      for (Element objectProp : objectPropElements)
              objectProp.detach();

      numUpdates++;
    }

    // Hide the subgroup whose fields were removed
    Element groupElmt = (Element) data.selectSingleNode("//group[@viewsubgroup='" + viewGroup + "']");
    // Only the first group with this viewsubgroup is marked; when none exists the count is
    // returned as is.
    if (groupElmt != null) {
      if (LOG.isDebugEnabled()) LOG.debug("Setting viewhidden=true for subgroup: group[@viewsubgroup='" + viewGroup + "']");
      groupElmt.addAttribute("viewhidden", "true");
    }

    return numUpdates;
  }
}
