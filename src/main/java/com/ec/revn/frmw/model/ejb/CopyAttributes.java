/*
 * Copies one attribute's value into another attribute on matching property or label elements of a
 * view document, but only after every numbered check in the argument map passes. The transform
 * first walks check1, check2 and so on, then walks property1, property2 and so on, each walk
 * ending at the first number with nothing set. Each property entry is handed to copy, which edits
 * the given document in place, and that same document is returned.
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

public class CopyAttributes implements IDocumentTransformer
{
  private static final Logger LOG = Logger.getLogger(CopyAttributes.class);

  public Document transform(Document data, Map args, ViewEvent viewEvent)  throws TransformerException
  {
    try
    {
      LOG.info("CopyAttributes transform started");

      // Scope defaults to class and names the element under /data; BOTH, in any letter case, runs
      // class and then object.
      String scope = "class";
      if (args.get("scope") != null) {
        scope = args.get("scope").toString();
      }

      // A check passes when value1 equals value2, or when they differ if the operator is notequal
      // in any case; one missing side counts as unequal, and the first failing check returns the
      // document untouched.
      for (int paramNum=0; ;)
      {
        paramNum++;
        String prefix = Integer.toString(paramNum);
        Object val1 = args.get("check" + prefix + "_value1");
        Object val2 = args.get("check" + prefix + "_value2");

        // Both values absent ends the checks, e.g. check1 A and A with no operator, then nothing
        // at check2, lets the copy phase start.
        if ((val1 == null) && (val2 == null))
        {
          LOG.info("All check values matches operators, continuing transform.");  
  
          int numUpdates = 0;
          for (paramNum=0; ;) {
            paramNum++;
            prefix = Integer.toString(paramNum);
        
            String propName = (String)args.get("property" + prefix + "_name");
            String attrFromName = (String)args.get("attribute" + prefix + "_from_name");
            String attrToName = (String)args.get("attribute" + prefix + "_to_name");
            // A gap ends the walk, so property1 and property3 without property2 leaves property3
            // unused.
            if (propName == null) {
              LOG.info("DeleteAttributes transform completed, " + numUpdates + " attributes deleted");
              break;
            }
            if ("BOTH".equals(scope.toUpperCase())) {
              numUpdates += this.copy(data, propName, attrFromName, attrToName, "class");
              numUpdates += this.copy(data, propName, attrFromName, attrToName, "object");
            } else {
              numUpdates += this.copy(data, propName, attrFromName, attrToName, scope);
            }
          }
          break;
        }

        String op = (String)args.get("check" + prefix + "_operator");
        boolean eq = (((val1 == null) && (val2 == null)) || ((val1 != null) && (val2 != null) && 
          (val1.equals(val2))));
        LOG.debug("Check " + prefix + ": val1='" + val1 + "', val2='" + val2 + "', op='" + op + 
          "', eq=" + eq);
        if ((op != null) && (op.equalsIgnoreCase("notequal")))
        {
          if (eq)
          {
            LOG.info("Check values are equal and operator is 'not equal', skipping transform.");  
            break;
          }
        } 
        else if (!(eq)) { 
          LOG.info("Check values are not equal and operator is 'equal', skipping transform.");  
          break;
        }
      }
      return data;
    } catch (Exception ex) {
      throw new TransformerException("DeleteAttributes transform failed, exception message is " + 
        ex.getMessage(), ex);
    }
  }
  public int copy(Document data, String propName, String attrFromName, String attrToName, String scope)
  {
    int numUpdates = 0;
    // A name of % takes every property in the scope; any other name must match the name attribute
    // exactly.
    String xpath = "/data/" + scope + "/property" + 
      ((propName.equals("%")) ? "" : new StringBuilder().append("[@name='").append(propName).append("']").toString());
    LOG.debug("Using xpath " + xpath);
    List list = data.selectNodes(xpath);
    // Labels are tried only when no property matched.
    if (list.size() == 0) {
      xpath = "/data/" + scope + "/label" + 
        ((propName.equals("%")) ? "" : new StringBuilder().append("[@name='").append(propName).append("']").toString());
      LOG.debug("Using xpath " + xpath);
      list = data.selectNodes(xpath);
    }
    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      Element prop = (Element)iter.next();
      LOG.debug("Found property '" + prop.attributeValue("name")  +
        "',   " + attrFromName);

      prop.addAttribute(attrToName,  prop.attributeValue(attrFromName));

      numUpdates++;
    }

    return numUpdates;
  }
}
