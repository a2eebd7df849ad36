package com.ec.revn.cd.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.sql.Date;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ListCustPropsModel extends AbstractWebModel implements DocumentModel {
	private final static Logger LOG = Logger.getLogger(ListCustPropsModel.class);

	/**
	 * Set by init and passed to every argument resolution and GenericUtilModel call; it is null
	 * until init runs.
	 */
	private ViewEvent viewEvent = null;
	
	public ListCustPropsModel() 
	{}
	
	@Override
	public Document toDocument () throws ViewEventException {		
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		XMLFormatHelper result = null;
		String abstractKey = null;
		
		try {
			Iterator i = this.getConfiguration().elementIterator("arg");		
			
			while (i.hasNext())
			{
				final Element param = (Element) i.next();

				// The document is built lazily at the top of the iteration after abstractKey is
				// read, so the xmlMerge, xslt and transform args that follow it in the
				// configuration work on the generated list.
				if (abstractKey!=null && result==null)
				{
					String xml = generateXml(abstractKey);
					result = new XMLFormatHelper(xml);
					
				}
				
				if ("abstractKey".equalsIgnoreCase(param.attributeValue("name"))) {
					abstractKey = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					LOG.debug("abstractKey: " + abstractKey);
					if ("".equals(abstractKey)) {
						throw new GenericException("Input field cannot be empty...");
					}
				} else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					String url = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
				} else if ("xslt".equalsIgnoreCase(param.attributeValue("name"))) { 
					genericUtilModel.performeXsltTransformation(result, param, viewEvent);
				} else if ("transform".equalsIgnoreCase(param.attributeValue("name"))) {
					genericUtilModel.doTransformation(result, param, viewEvent);
				}  
				
			}
			// Covers a configuration where abstractKey is the last arg, in which case the loop
			// never reaches the lazy build above.
			if (abstractKey!=null && result==null)
			{
				result = new XMLFormatHelper(generateXml(abstractKey));
			}
		} catch (DocumentException e) {
			LOG.error("DocumentException: " + e.getMessage(), e);
			e.printStackTrace();
			throw new ViewEventException("Error parsing document", e);
		} catch (TransformerException e) {
			LOG.error("com.ec.eccore.util.transform.TransformerException: " + e.getMessage(), e);
			throw new ViewEventException("Error transforming document", e);
		}
		return result.getDocument();
	}

	public void init(ViewEvent viewEvent) throws WebModelInitException {
		try {
			LOG.debug("Initializing ListFilesModel");
			this.viewEvent = viewEvent;
		} catch (Exception e) {
			throw new WebModelInitException();
		}
	}
	
	public String toXml()
	throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		return xml;
	}
	
	/**
	 * Reads KEY_1, KEY_2 and so on as values valid today and emits one LIST object per value,
	 * stopping at the first missing number. For example, key COLOURS with COLOURS_1 and COLOURS_2
	 * defined yields two objects, and the lookup of COLOURS_3 ends the loop through
	 * FinderException. A key that already ends in an underscore is used as it is.
	 */
	private String generateXml(String abstractKey)
	{
		if (abstractKey.endsWith("_")==false)
			abstractKey=abstractKey+"_";

		String xml = "";
		xml += "<data><class name=\"LIST\">";
		xml += "<property name=\"VALUE\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Value\" viewcol=\"1\"/>";
		xml += "</class>";
 
		String value;
		int i = 1;
		
		try{
			CustomiseView custview = CustomiseMgr.getCustomiseView();
			Date date = new Date((new java.util.Date()).getTime());
			
			// Read numbered properties until the next one is not found
			while (true)
			{
				CustomiseProperty cp = custview.getProperty(abstractKey+i);				
				value = cp.getValueString(date);
				
				LOG.debug("value"+i+": "+value);			
				xml +="<object name=\"LIST\">";
				// Values are escaped because they are placed inside a double-quoted attribute.
				xml +="<property name=\"VALUE\" datavalue=\""+escapeXml(value) + "\"/>";
				xml +="</object>";
				
				i++;
			}
		}
		catch (FinderException fe){
			//Row not found
			LOG.debug("FinderException; Could not find value"+i+"; terminating and returning.");
		}
		catch (EJBException e){
			e.printStackTrace();
			// A GenericException thrown here is not caught by the GenericException handler below,
			// since sibling catch clauses do not see each other's exceptions; the finally block
			// still runs, but its string is discarded.
			throw new GenericException("Got EJBException, throwing GenericException.");
		}
		catch (NamingException e){
			e.printStackTrace();
			throw new GenericException("Got NamingException, throwing GenericException.");
		}
		catch (GenericException e){
			// A GenericException raised while reading is only logged, and the items gathered so
			// far are still returned.
			LOG.warn("GenericException e:"+e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit path, so both the normal path and the logged GenericException
			// path return a string closed with </data>.
			xml +="</data>";
			if(LOG.isDebugEnabled()) 
				LOG.debug("xml is: " + xml);			
		}
		
		return xml;
	}

	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again; for example, a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
