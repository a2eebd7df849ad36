/*
 * Builds a PopupDependency string for a view from the property names in a data document. The
 * ViewEvent constructor looks up the DAO over JNDI. getDependencyFromAllAttributes then fetches
 * the query XML from a URL and has the DAO turn it into an empty-row document. For each property
 * other than the return column, it writes target.prop=source.prop mappings for the to-popup and
 * from-popup pairs, joins them with $ and appends any extra arguments.
 */
package com.ec.revn.cd.model.util;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
        * This class contains the functionality for retrieving the 
        * PopupDependency values used for populating a View
        */
public class PopupDependencyValuesHelper {
	

	 public PopupDependencyValuesHelper() {
	}
	
	/**
	 * Only this constructor sets dao, which getXmlDocument needs; any failure while looking it up
	 * is rethrown as a WebModelInitException without the original cause.
	 */
	public PopupDependencyValuesHelper(ViewEvent viewEvent) throws WebModelInitException 
	{
	
		viewId = viewEvent.getViewID();
		try {
			// Look up the DAO through JNDI
			log.debug("Initializing GenericDaoModel");
			this.viewEvent = viewEvent;
			InitialContext initialContext = new InitialContext();
            dao = (DAO) initialContext.lookup(DAO.JNDI_GLOBAL_NAME);	
		}
		catch(Exception e)
		{
			throw new WebModelInitException();
		}
	}

	
	
	private static Logger log = Logger
			.getLogger(PopupDependencyValuesHelper.class);
	


	private DAO dao = null;

	private ViewEvent viewEvent = null;

	private String viewId = null;
	
	
	/**
	 * Loads the query XML from the URL and returns the DAO's empty-row document for it; parse,
	 * read and DAO failures are logged and rethrown as ViewEventException.
	 */
	private  Document getXmlDocument(String url) throws ViewEventException
	{
		Document doc = null;
		try {
			XMLFormatHelper queryXml = new XMLFormatHelper();
			XMLFormatHelper result = new  XMLFormatHelper();
			queryXml.getDocumentFromUrl(url, false);
			result.setDocument(dao.getEmptyRow(queryXml.getDocument()));
			doc = result.getDocument();
			log.debug("Got xml doc:\n"+ XMLFormatHelper.toXml(doc) + "\n");
			
		}
		catch(DocumentException de)
		{
			
			log.error("Got an exception: " + de.getMessage(), de);
			throw new ViewEventException(de.getMessage(), de);
		}
		catch(IOException ioe)
		{
			log.error("Got an exception: " + ioe.getMessage(), ioe);
			throw new ViewEventException(ioe.getMessage(), ioe);
		}
		catch(DAOException dao)
		{
			log.error("Got an exception: " + dao.getMessage(), dao);
			throw new ViewEventException(dao.getMessage(), dao);
		}
		
		
		return doc;
	}
	
	/**
	 * Puts the separator in front of newValue only when currentValue already has text, so "" plus
	 * "A" gives "A" and "A" plus "B" with "$" gives "A$B"; a null currentValue is returned as null
	 * and the new value is dropped.
	 */
	private String appendDependency(String currentValue, String newValue, String separator) {
		
		if ( (currentValue != null) && (currentValue.length() > 0)) {
			currentValue += separator + newValue;
		}
		else
		if ( (currentValue != null) && (currentValue.length() == 0)) {
			currentValue +=  newValue;
		}
		return currentValue;
	}
	
	public String getDependencyFromAllAttributes(String url, String returnColumn, String additionalArgs, String toPopup, String fromPopup,
												 String excludeToPopup, String excludeFromPopup)  throws ViewEventException {														   
																					 		
				
		String newDependency = "";
		String toPopupTarget = "";
		String toPopupSrc = "";
		String fromPopupTarget = "";
		String fromPopupSrc = "";
		boolean hasToPopup = false;
		boolean hasFromPopup = false;
		
		Document data = getXmlDocument(url);
		
		//process exclusions and inclusions
		//popup pairs have the format target:source
		String[] toPopupPair = ( (toPopup != null) && (toPopup.length() > 0 ) 
				&& (toPopup.indexOf(":") != -1) ) ? toPopup.split(":") : null;
		String[] fromPopupPair = ( (fromPopup != null) && (fromPopup.length() > 0 ) 
				&& (fromPopup.indexOf(":") != -1) ) ?  fromPopup.split(":") : null;
		//list property names to exclude - format: <property_name>:<property_name>
		String[] exToPopup = ((excludeToPopup != null) && (excludeToPopup.length() > 0)) ? 
							  excludeToPopup.split(":") : null;
		String[] exFromPopup = ((excludeFromPopup != null) && (excludeFromPopup.length()) > 0 )? 
							   excludeFromPopup.split(":") : null;
	
		//process the to and from popup pairs passed in (if they were)
		if(toPopupPair != null) {
			 // Only the first two colon-separated parts are used, so "T:S:X" maps target T to
			 // source S.
			 toPopupTarget = toPopupPair[0];
	         toPopupSrc = toPopupPair[1];
	         hasToPopup = true;
			
			log.debug("TO_POPUP => " + toPopupTarget + " : " + toPopupSrc); 
		}
		if(fromPopupPair != null) {
			 fromPopupTarget = fromPopupPair[0];
	         fromPopupSrc = fromPopupPair[1];
	         hasFromPopup = true;
			
			log.debug("FROM_POPUP => " + fromPopupTarget + " : " + fromPopupSrc); 
		}
		// Exclusions are prefixed by side, so a name excluded for TO_POPUP still maps for
		// FROM_POPUP; matching against this list is case-sensitive, while the return column check
		// below ignores case.
		ArrayList<String> excludeList = new ArrayList<String>();
		if(exToPopup != null) {
			for(int i=0; i<exToPopup.length; i++){
				excludeList.add("TO_POPUP." + exToPopup[i]);
			}
		}
		if(exFromPopup != null) {
			for(int i=0; i<exFromPopup.length; i++){
				excludeList.add("FROM_POPUP." + exFromPopup[i]);
			}
		}
					
		// Each property element's name attribute drives one mapping per active side; with neither
		// pair given, only additionalArgs can end up in the result.
		List props = data.selectNodes("/data/class/property");
		String propName = "";
	    for (Iterator it = props.iterator(); it.hasNext(); ) {
			Element prop = (Element)it.next();
			
			//ignore return column
			if ( ! prop.attributeValue("name").equalsIgnoreCase(returnColumn)) {
				propName = prop.attributeValue("name");
				
				//every property not excluded is mapped for TO_POPUP and FROM_POPUP
						if ( hasToPopup && ! excludeList.contains("TO_POPUP." + propName)) {
							// For pair T:S and property NAME this adds T.NAME=S.NAME; with a
							// from-pair F:G as well, each property contributes
							// T.NAME=S.NAME$F.NAME=G.NAME.
							newDependency = 	appendDependency(newDependency, toPopupTarget + "." + propName + "=" + toPopupSrc + "." + propName, "$");
						}
						
						if (hasFromPopup && !excludeList.contains("FROM_POPUP." + propName)) {
							newDependency = appendDependency(newDependency, fromPopupTarget + "." + propName + "=" + fromPopupSrc + "." + propName, "$");
						}
			  }	
	    }
		
		//process any additional popup args requested
		if ( (additionalArgs != null) && (additionalArgs.length() > 0) ) {
			
			// Extra arguments go last, after a $ if any mappings came first.
			newDependency = appendDependency(newDependency, additionalArgs, "$");
			
		}
		log.debug("Our new PopupDependency value is: " + newDependency);
		return newDependency;
	
	}
	

}
