package com.ec.revn.cd.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/*
 * This Model is used to list all the files present in the specified path.
 *
 */

public class ListAllLogFilesModel extends AbstractWebModel implements DocumentModel {

	private static final Logger LOG = Logger.getLogger(ListAllLogFilesModel.class);

	private ViewEvent viewEvent = null;

	public void init(ViewEvent viewEvent) throws WebModelInitException {
		try {
			LOG.debug("Initializing ListAllLogFilesModel");
			this.viewEvent = viewEvent;
		} catch(Exception e) {
			throw new WebModelInitException();
		}
	}

	public Document toDocument() throws ViewEventException {

      XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
      XMLFormatHelper result = new XMLFormatHelper();

      String xml ="";
      String stringPath = "";

      try{
        Iterator i = getConfiguration().elementIterator("arg");
        while (i.hasNext()) {

          Element param = (Element)i.next();

          // Get corresponding xml data (from filepath parameter)
          if("filepath".equalsIgnoreCase(param.attributeValue("name"))) {
            String folder = (String)xmlResolveArgs.resolveArgumentValue(param, viewEvent);
              LOG.debug(param+ ": " + folder);
              // A null resolution keeps the previous path, which starts as the empty string.
              if(folder != null){
                stringPath = folder;
              }
              // File.list returns null when the path is not a readable directory. The loop guard
              // below then emits the class definition with no objects.
              String[] allFiles = this.getDirectoryContent(stringPath, ".xml");

              xml += "<data><class name=\"FILE_LIST\"><property name=\"FILE_NAME\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Filename\" viewcol=\"1\"/></class>";

              for(int j=0; allFiles != null && j<allFiles.length; j++) {
                xml += "<object name=\"FILE_LIST\">";
                // Entry names are escaped because they are placed inside an attribute value.
                xml += "<property name=\"FILE_NAME\" datavalue=\"" + escapeXml(allFiles[j]) + "\"/>";
                xml += "</object>";
              }

              xml += "</data>";

              LOG.debug("FILELIST-XML: "+ xml);
          }
        }

        // The XML text is parsed only after every arg is read, so a parse failure caused by any
        // arg lands in the catch below.
        result.createDocument();
        result.addXml(xml);
      }
      catch (DocumentException e){
        // The fallback keeps the same class definition so the view still renders, with a single
        // row reporting the path that failed.
        xml = "<data><class name=\"FILE_LIST\"><property name=\"FILE_NAME\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Filename\" viewcol=\"1\"/></class>";
        xml += "<object name=\"FILE_LIST\">";
        xml += "<property name=\"FILE_NAME\" datavalue=\"Error displaying content of " + escapeXml(stringPath) + "\"/>";
        xml += "</object>";
        xml += "</data>";

        LOG.error("Got an exception, could it be the path specified in ctrl_property_meta reference: " + e.getMessage(), e);
        // A failure here is only logged, so the method still returns whatever document the helper
        // holds.
        try {
          result.createDocument();
          result.addXml(xml);
        } catch (DocumentException e2) {
          LOG.error("Could not build error document: " + e2.getMessage(), e2);
        }
      }

		return result.getDocument();
	}

   /**
    * The ampersand is replaced first so the & brought in by the later entities is not escaped
    * again; a<b&c becomes a&lt;b&amp;c.
    */
   private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

   // extFilter is not applied; all entries of the directory are returned
   private String[] getDirectoryContent(String path, String extFilter) {
    File pathContent = new File(path);
    return pathContent.list();

  }

	public String toXml() throws ViewEventException {
		String xml = null;

		try {
			xml = XMLFormatHelper.toXml(toDocument());
			return xml;
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
	}
}
