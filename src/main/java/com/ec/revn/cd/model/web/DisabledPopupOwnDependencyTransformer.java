package com.ec.revn.cd.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Marks the own _ID property of each non-excluded popup property with a PopupDependency attribute,
 * and the popup property itself when the Disabled.POPUP parameter is set to true
 */
public class DisabledPopupOwnDependencyTransformer implements IDocumentTransformer {

  private static final Logger LOG = Logger.getLogger(DisabledPopupOwnDependencyTransformer.class);
  
  public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException 
  {
    try 
    {
      LOG.debug("DisabledPopupOwnDependencyTransformer transform started"); 
      ArrayList popupDepLst = new ArrayList();
      boolean isPropPopupDisabled = false;
      if(args.get("Disabled.POPUP") != null)
      isPropPopupDisabled = Boolean.parseBoolean((String)args.get("Disabled.POPUP")); 
      Hashtable excludeLst = getExcludeList(args);     
      
      List props = data.selectNodes("/data/class/property");
      Iterator propIt = props.iterator();

    //Iterating over the returned properties of the document object to check if the property is popup and not part of exclusion list then added for popup dependency removal
      while (propIt.hasNext()) {
        Element prop = (Element) propIt.next();
        
        if (prop.attributeValue("name").indexOf("_POPUP") != -1) {
          String attrPopupName = prop.attributeValue("name");
          String attrName = attrPopupName.substring(0, attrPopupName.indexOf("_POPUP"));
          
          LOG.debug("From " + attrPopupName + "; got " + attrName + "");
          if (!excludeLst.containsKey(attrName)) {
              LOG.debug("From " + attrPopupName + "; got " + attrName + "; add this into removal list."); 
              popupDepLst.add(attrName + "_ID");  
              if (isPropPopupDisabled)      
                popupDepLst.add(attrName + "_POPUP");
          }
        }
      }

      Iterator propIt1 = props.iterator();
      
      //Iterate all the properties from the document and check if the properties matches the disabled popups and add PopupDependency attribute for the one which needs to be skipped
      while (propIt1.hasNext()) {
        Element prop = (Element) propIt1.next();
        for (int i=0;i<popupDepLst.size();i++){
            if (prop.attributeValue("name").equals(popupDepLst.get(i)))
                prop.addAttribute("PopupDependency","");
        }
      }
      
      if (LOG.isDebugEnabled())
      LOG.debug("DisabledPopupOwnDependencyTransformer transform completed."
                      + "\n" + XMLFormatHelper.toXml(data));

      return data;
    } catch (Exception ex) {
      throw new TransformerException(
              "DisabledPopupOwnDependencyTransformer transform failed, exception message is "+ex.getMessage(), ex);
    }
  }
  
  /*
   * Search for all Exclude_0, Exclude_1, .. and add them into a exclude list
   */
  private Hashtable getExcludeList(Map args) 
  {
    Hashtable excludeLst = new Hashtable();
    // look for all Exclude_x parameters and add excluded into a search list
    Iterator tmp = args.keySet().iterator();
    while (tmp.hasNext())
    {
        String key = (String)tmp.next();
        
        if (key.indexOf("Exclude_")!=-1)
        {
            LOG.debug("Found arg '"+key+"' value '"+args.get(key)+"'");
            excludeLst.put(args.get(key), args.get(key));
        }
    }
            
    return excludeLst;
  }
}
