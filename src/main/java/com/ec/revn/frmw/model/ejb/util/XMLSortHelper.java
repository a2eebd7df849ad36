package com.ec.revn.frmw.model.ejb.util;

import java.util.Comparator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Utility class containing helper methods for sorting XMLs, based on the
 * dom4j-library.
 * 
 *
 */
public class XMLSortHelper {

	private Logger log = Logger.getLogger(XMLSortHelper.class);

	/*
	 * Compares two elements by the "datavalue" attribute of their child
	 * property element with the given name.
	 */
	public static class StringElementComparator implements Comparator
	{
		String propertyName_ = "";
		public StringElementComparator(String propertyName)
		{
			propertyName_ = propertyName;
		}
		
		@Override
		public int compare( Object e1, Object e2 )
		{
			if (e1 instanceof Element && e2 instanceof Element)
			{
				Element element1 = (Element) e1;
				Element element2 = (Element) e2;

				String content1 = datavalue(element1);
				String content2 = datavalue(element2);
				//Elements are only of type string...
				if (content1 == null)
					return content2 == null ? 0 : -1;
				if (content2 == null)
					return 1;
				return content1.compareTo(content2);
			}
			else
				return 0;
		}

		private String datavalue(Element element)
		{
			Element property = (Element) element.selectSingleNode("property[@name=\""+propertyName_+"\"]");
			return property == null ? null : property.attributeValue("datavalue");
		}
	}
}
