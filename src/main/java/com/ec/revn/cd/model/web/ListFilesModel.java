package com.ec.revn.cd.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ListFilesModel extends AbstractWebModel implements DocumentModel {
	private final static Logger LOG = Logger.getLogger(ListFilesModel.class);
	/**
	 * Stored by init; every argument value is resolved against it.
	 */
	private ViewEvent viewEvent;
	
	public ListFilesModel() {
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
	
	@Override
	public Document toDocument() throws ViewEventException {		
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		XMLFormatHelper result = null;
		// Placeholder text only; a listing is produced only after a filepath arg resolves to a
		// non-null folder and sets bPath.
		String stringPath = "folder, key not defined in database";
		String stringFilter = ".txt";
		boolean bPath = false;
		boolean bFilter = false;
		Date fromdate = null;
		Date todate = null;
		boolean bFromdate = false;
		boolean bTodate = false;
		
		try {			
			// xml document elements
			Iterator<Element> i = getConfiguration().elementIterator("arg");		
			while (i.hasNext()) {
				final Element param = i.next();
					
				// All four flags must be set before the listing is read, and the read happens at
				// the start of the next arg, so later xmlMerge and xslt args work on the file
				// list.
				if(result == null && bPath && bFilter && bFromdate && bTodate){
					LOG.debug("Got all parameters, reading filelist");
					String xml = generateXML(stringPath, stringFilter, fromdate, todate);
					result = new XMLFormatHelper(xml);

				}
				
				if ("filepath".equalsIgnoreCase(param.attributeValue("name"))) {
					String folder = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					if (LOG.isDebugEnabled())
						LOG.debug(param + ": " + folder);
					if(folder != null) {
						// The folder is normalised to end with the platform separator, so each
						// row's FILE_PATH reads like /data/in/ whether or not the argument had
						// one.
						if(!folder.endsWith(File.separator))
							folder = folder + File.separator;
						stringPath = folder;
						bPath = true;
					}
				}  else if ("filter".equalsIgnoreCase(param.attributeValue("name"))) {
					String filter = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					if (LOG.isDebugEnabled())
						LOG.debug(param + ": " + filter);
					// A null filter leaves bFilter false, which blocks the listing entirely.
					if(filter != null){
						stringFilter = filter;
						bFilter = true;
					}
				} else if ("fromdate".equalsIgnoreCase(param.attributeValue("name"))) {
					String fd = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					// An empty from date means no lower bound: Date(0) is the epoch, and the
					// filter keeps files modified at or after it.
					if(!"".equals(fd)) {
						fromdate = DateHelper.toDate(fd);
					} else {
						fromdate = new Date(0);
					}
					bFromdate = true;
				}					
				else if ("todate".equalsIgnoreCase(param.attributeValue("name"))) {
					String td = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					if(!"".equals(td)) {
						todate = DateHelper.toDate(td);
					} else {
						// An empty to date means no upper bound, since Long.MAX_VALUE milliseconds
						// lies after any real modification time.
						todate = new Date(Long.MAX_VALUE);
					}
					bTodate = true;
				}

				else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					String url = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
				}
				else if ("xslt".equalsIgnoreCase(param.attributeValue("name"))) { 
					genericUtilModel.performeXsltTransformation(result, param, viewEvent);
				}				
			}
			// Handles the case where the last of the four inputs is also the last arg.
			if(result == null && bPath && bFilter && bFromdate && bTodate) {
				LOG.debug("Got all parameters, reading filelist");
				result = new XMLFormatHelper(generateXML(stringPath, stringFilter, fromdate, todate));
			}
		} catch (DocumentException | TransformerException | ParseException e) {
			LOG.error(e.getMessage(), e);
			throw new ViewEventException(e.getMessage(), e);
		}
		return result.getDocument();
	}
	
	/**
	 * Builds a class header with four properties, the last one marked hidden, followed by one
	 * object per matching file in the order getDirectoryContent returns them.
	 */
	private String generateXML(String stringPath, String stringFilter, Date fromdate, Date todate) {
		StringBuilder xml = new StringBuilder();		
		try {			
			if(LOG.isDebugEnabled())	
				LOG.debug("reading from server path: '" + stringPath + "'\nreading from server with filter: '" + stringFilter + "'");
			// read file names from filesystem
			String[][] allFiles = getDirectoryContent(stringPath, stringFilter, fromdate, todate);
			
			xml.append("<data>");
			xml.append("<class name=\"FILE_LIST\">");
			xml.append("<property name=\"FILE_NAME\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Filename\" viewcol=\"1\" sortheader=\"true\"/>");
			xml.append("<property name=\"FILE_SIZE\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Size\" viewcol=\"2\"/>");
			xml.append("<property name=\"FILE_MODIFIED\" viewtype=\"label\" datatype=\"DATE\" viewlabel=\"Modified Date\" viewcol=\"3\" sortheader=\"true\"/>");
			xml.append("<property name=\"FILE_PATH\" datatype=\"STRING\" viewcol=\"4\" viewhidden=\"true\"/>");
			xml.append("</class>");
			
			// one object per file
			for(int j=0; j< allFiles.length; j++) {
				xml.append("<object name=\"FILE_LIST\">");
				xml.append("<property name=\"FILE_NAME\" datavalue=\"").append(escapeXml(allFiles[j][0])).append("\"/>");
				xml.append("<property name=\"FILE_SIZE\" datavalue=\"").append(allFiles[j][1]).append("\"/>");
				xml.append("<property name=\"FILE_MODIFIED\" datavalue=\"").append(allFiles[j][2]).append("\"/>");
				// Every row carries the same folder string, escaped because it is user-supplied
				// input placed in an attribute.
				xml.append("<property name=\"FILE_PATH\" datavalue=\"").append(escapeXml(stringPath)).append("\"/>");
				xml.append("</object>");
			}
			xml.append("</data>");
			if(LOG.isDebugEnabled()) {
				LOG.debug("FILELIST-XML: " + xml.toString());
			}
		} catch(RuntimeException e) {
			xml = new StringBuilder("<data><class name=\"FILE_LIST\"><property name=\"FILE_NAME\" viewtype=\"label\" datatype=\"STRING\" viewlabel=\"Filename\" viewcol=\"1\"/></class>");
			xml.append("<object name=\"FILE_LIST\">");
			xml.append("<property name=\"FILE_NAME\" datavalue=\"Error displaying content of ").append(escapeXml(stringPath)).append("\"/>");
			xml.append("</object>");
			xml.append("</data>");
			LOG.error("Got an exception, could it be the path specified in ctrl_property_meta reference: " + e.getMessage(), e);
		}
		return xml.length()==0?"<data/>":xml.toString();
	}
	
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Returns one {name, size, modified} triple per accepted entry, in the order File.listFiles
	 * gives them. Sizes above 1024 bytes switch to KB, and sizes above 1024*1024 bytes switch to
	 * MB, both with two decimals. For example, 1536 bytes gives 1.50 KB and 3145728 gives 3.00 MB,
	 * while exactly 1024 stays 1024 B.
	 */
	private String[][] getDirectoryContent(String path, String filter, Date fromdate, Date todate) {
		File pathContent = new File(path);
		File[] filenames = pathContent.listFiles(new TextFileRegExpFilter(filter, fromdate, todate));
		LOG.debug("Number of files added to listing: " + filenames.length);
		String[][] files = new String[filenames.length][];
		// Modification times are formatted in the JVM default time zone.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat decimalformat = new DecimalFormat("#.00");
		long filesize = 0;
		for(int i=0; i< filenames.length; i++) {
			// Get filename of file
			File f = new File(path, filenames[i].getName());
			files[i] = new String[3];
			files[i][0] = filenames[i].getName();
			filesize = f.length();
			String size = "" + filesize + " B ";
			if (filesize>1024*1024)
				size = ""+decimalformat.format(filesize / (1024.0*1024.0)) + " MB";
			else if (filesize>1024)
				size = ""+decimalformat.format( filesize / (1024.0)) + " KB";
			
			files[i][1] = size;			
			java.util.Date d = new java.util.Date(f.lastModified());
			files[i][2] = "" + dateformat.format(d);
		}
		return files;
	}
	
	/**
	 * Accepts plain files whose last-modified time lies in the half-open window from fromdate up
	 * to but not including todate, and whose whole name matches the regular expression in filter.
	 */
	private static class TextFileRegExpFilter implements FileFilter {
		private String filter="";
		private Date fromdate=null;
		private Date todate=null;
		
		public TextFileRegExpFilter(String filter, Date fromdate, Date todate) {
			this.filter=filter;
			this.fromdate=fromdate;
			this.todate=todate;
			LOG.debug("Constructor:");
			LOG.debug("\tthis.filter: " + this.filter);
			LOG.debug("\tthis.fromdate: " + this.fromdate);
			LOG.debug("\tthis.todate: " + this.todate);
		}

		public boolean accept(File f) {			
			LOG.debug("Accept / this.filter: "+filter);
			LOG.debug("Filename: "+f.getName());
			if (f.isDirectory()){
				LOG.debug("...is a directory, not showing ("+f.getName()+")");
				return false;
			}
			// Wrapped in java.sql.Date only to compare against the bounds; the millisecond value
			// is unchanged.
			Date lastModified = new Date(f.lastModified());
			// filter only if after fromdate and before todate
			if(fromdate.compareTo(lastModified) <= 0 && todate.after(lastModified)) {
				// String.matches tests the whole name against the pattern, so a suffix check needs
				// a form such as .*\.log rather than just the suffix.
				return f.getName().matches(filter);	
			} else {
				LOG.debug("Filtered out by date filtering.");
				return false;
			}
		}
	}
}
