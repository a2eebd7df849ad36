package com.ec.revn.cd.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LogFileModel extends AbstractWebModel implements DocumentModel {

    private static final Logger LOG = Logger.getLogger(LogFileModel.class);
   
    /**
     * Null until init runs.
     */
    private ViewEvent viewEvent = null;

    /** Creates a new instance of LogfileModel */
    public LogFileModel() {
    }

    public void init(ViewEvent viewEvent) throws WebModelInitException {
	try {
	    LOG.debug("Initializing LogFileModel");
	    this.viewEvent = viewEvent;
	} catch (Exception e) {
	    throw new WebModelInitException();
	}
    }

    @Override
    public Document toDocument() throws ViewEventException {
	GenericUtilModel genericUtilModel = new GenericUtilModel();
	XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
	// Created up front, so merge and transform args run on this helper even when no file is read.
	XMLFormatHelper result = new XMLFormatHelper();
	String xml = null;
	String stringFile = "";
	String stringPath = "";

	try {
	    // xml document elements
	    Iterator i = this.getConfiguration().elementIterator("arg");
	    while (i.hasNext()) {
		final Element param = (Element) i.next();

		if ("xmlResultUrl".equalsIgnoreCase(param.attributeValue("name"))) {
		    String filename = (String) xmlResolveArgs
			    .resolveArgumentValue(param, viewEvent);
		    // A null name keeps the previous value, which starts empty, and an empty name means
		    // the filepath arg below reads nothing.
		    if (filename != null)
			stringFile = filename;

		    Iterator j = param.elementIterator("arg");
		    while (j.hasNext()) {
			Element arg = (Element) j.next();
			String name = arg.attributeValue("name");
			String value = (String) xmlResolveArgs
				.resolveArgumentValue(arg, viewEvent);

			// The file is read while the filepath arg is processed, so the file name must already
			// have been set by the enclosing xmlResultUrl value.
			if (name.equalsIgnoreCase("filepath")) {// filepath
			    stringPath = value;
			    if (stringFile != null && !"".equals(stringFile)) {
				LOG.debug("reading from local path: "
					+ stringPath + "!!");
				LOG.debug("reading from local file: "
					+ stringFile + "!!");

				StringWriter sw = new StringWriter();
				// The file is decoded with the platform default charset, since no charset is given
				// to InputStreamReader.
				InputStream is = new FileInputStream(fileInFolder(
					stringPath, stringFile));
				// Read the whole file into the writer
				char[] buffer = new char[640000];

				int charsRead = 0;
				BufferedReader br = new BufferedReader(
					new InputStreamReader(is),
					buffer.length);
				// Copies in chunks of up to 640000 chars until read returns -1 at the end of the
				// stream.
				while ((charsRead = br.read(buffer)) != -1) {
				    sw.write(buffer, 0, charsRead);
				}
				br.close();
				sw.close();
				// The text goes in as element content, so dom4j escapes characters such as < and
				// &, and line breaks are kept as they are in the file.
				xml = DocumentHelper.createElement("pre").addText(sw.toString()).asXML();
				result.createDocument();
				result.addXml(xml);     
			    }
			}
		    }
		} else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
		    String url = (String) xmlResolveArgs.resolveArgumentValue(
			    param, viewEvent);
		    genericUtilModel.performeXmlMerge(result, url, param,
			    viewEvent);
		} else if ("xslt".equalsIgnoreCase(param.attributeValue("name"))) {
		    genericUtilModel.performeXsltTransformation(result, param,
			    viewEvent);
		} else if ("transform".equalsIgnoreCase(param
			.attributeValue("name"))) {
		    genericUtilModel.doTransformation(result, param, viewEvent);
		}
	    }
	} catch (RemoteException e) {
	    LOG.error("Got an exception: " + e.getMessage(), e);
	    throw new ViewEventException("Error reading log file", e);
	} catch (Exception e) {
	    LOG.error("Got an exception: " + e.getMessage(), e);
	    throw new ViewEventException("Error reading log file", e);
	}
	LOG.debug("reading local file, finished: " + stringFile + "!!");
	return result.getDocument();
    }

    /**
     * Resolves prefix + name, a plain string concatenation, and requires the canonical result to
     * lie under a base directory. The base is the folder itself when it ends in a separator, and
     * otherwise its parent: for example, folder /var/log/app with name x.log forms
     * /var/log/appx.log. Dot-dot segments or links that lead outside the base make it throw
     * IOException.
     */
    private static File fileInFolder(String folder, String name)
	    throws IOException {
	String prefix = folder == null ? "" : folder;
	File baseDir = new File(prefix).getAbsoluteFile();
	if (!prefix.isEmpty() && !prefix.endsWith("/")
		&& !prefix.endsWith(File.separator)
		&& baseDir.getParentFile() != null) {
	    baseDir = baseDir.getParentFile();
	}
	String basePath = baseDir.getCanonicalPath();
	if (!basePath.endsWith(File.separator)) {
	    basePath = basePath + File.separator;
	}
	File target = new File(prefix + name).getCanonicalFile();
	if (!target.getPath().startsWith(basePath)) {
	    throw new IOException("File is outside the log folder: " + name);
	}
	return target;
    }

    /**
     * Replaces each non-overlapping occurrence of source, working left to right, and returns an
     * empty string for a null origin; for example, replace("a--b--c", "--", "+") gives a+b+c.
     */
    protected String replace(String origin, String source, String dest) {
	if (origin == null)
	    return "";
	int i;
	StringBuffer returnVal = new StringBuffer();
	while (!origin.equals("")) {
	    i = origin.indexOf(source);
	    if (i != -1) {
		returnVal.append(origin.substring(0, i) + dest);
		origin = origin.substring(i + source.length());
	    } else {
		returnVal.append(origin);
		origin = "";
	    }
	}
	return returnVal.toString();
    }

    public String toXml() throws ViewEventException {
	String xml = null;
	try {
	    xml = XMLFormatHelper.toXml(toDocument());
	} catch (IOException e) {
	    throw new ViewEventException("Error parsing document", e);
	}
	return xml;
    }

}
