package com.ec.revn.cd.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;

public class ViewInterfaceContentsClobModel extends AbstractWebModel implements
		DocumentModel {

	private static final Logger LOG = Logger
			.getLogger(ViewInterfaceContentsClobModel.class);

	/**
	 * Set only by init; it is null until then.
	 */
	private String interfaceNo;

	/**
	 * Reads the interface number from the view event
	 * 
	 * @throws WebModelInitException
	 */
	public void init(ViewEvent e) throws WebModelInitException {
		try{
			LOG.debug("Initializing ViewInterfaceContentsClobModel");
			LOG.debug(XMLFormatHelper.toXml(e.getDocument()));
			LOG.debug("interfaceNo = " + interfaceNo);
			// Get the interface number from the request
			interfaceNo= e.getParameter("RetrieveArgs.InterfaceList.INTERFACE_NO");
		}catch(Exception ex){
			throw new WebModelInitException();
		}
	}

	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document",
					e);
		}
		return xml;
	}

	public Document toDocument() throws ViewEventException {
		XMLFormatHelper result = new XMLFormatHelper();
		Connection conn = null;
		try {
			String xml = null;
			result.createDocument();
	        String contents = null;
			conn = ConnectionFactory.getConnection();
			
			contents = readClob(conn, interfaceNo);
			// keep the content from closing the CDATA section early
			contents = contents.replace("]]>", "]]]]><![CDATA[>");
			
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<data>\n"
					+ "  <class name=\"TEXTVIEW\">\n"
					+ "    <property name=\"TEXT\"/>\n" + "  </class>\n"
					+ "  <object name=\"TEXTVIEW\">\n"
					+ "    <property name=\"TEXT\"><![CDATA[" + contents + "]]></property>\n" + "  </object>\n"
					+ "</data>\n";
			
			
			
			LOG.debug("xml is:"+xml);
			result.addXml(xml);
			
			
		} catch (DocumentException | SQLException | NamingException e) {
			e.printStackTrace();
		} finally {
			// Only the connection is passed here; readClob releases its own statement and result
			// set.
			ConnectionFactory.cleanUp(conn, null, null);
		}
		return result.getDocument();
	}
	
	/**
	 * Returns an empty string when no row matches or when file_content is null. Only the first
	 * matching row is read. SQL and read failures become a GenericException that carries only the
	 * interface number.
	 */
	public static String readClob(Connection conn, String no) {
		
		String contents = "";
		String query = "SELECT path, file_content FROM interface_content WHERE interface_no = ?";
	  
		Reader clobStream = null;
		Clob clob       = null;
		PreparedStatement stmt = null;
		ResultSet rset     = null;
		LOG.debug("readClob: "+no);
		LOG.debug("Executing query: "+query);
		try{
			stmt = conn.prepareStatement(query);
			stmt.setString(1, no);
			rset = stmt.executeQuery();
	  
			if(rset.next()) {
	    
				clob = rset.getClob(2);
				if(clob==null)
					return "";
	    
				// get the CLOB content as a stream
				clobStream = clob.getCharacterStream();
				// The content is read ten characters at a time, and each chunk is appended to the
				// result.
				char[] buffer = new char[10];
				int read;
				while((read = clobStream.read(buffer)) != -1) {
					String chunk= new String(buffer, 0, read);
					contents = contents + chunk;
				}
			} else {
				return "";
			}
		} catch (SQLException | IOException e) {
			throw new GenericException("Unable to read file : "+no);
		} finally {
			try {
				if(clobStream != null) {
					clobStream.close();
				}
			}catch(IOException ex) {
				LOG.error(null,ex);
			}finally {
				// Releases the statement and result set but not conn, which the caller owns and
				// closes.
				ConnectionFactory.cleanUp(stmt, rset); 
			}
		}
		return contents;
	}
}
