/*
 * Copies DAO metadata attributes onto the property elements of the document's class and then
 * numbers those properties for display. It takes the name of the last /data/class element and uses
 * it to look up the DAO class. Each property's DAO attributes are copied onto it: all of them when
 * args "all" is "true", otherwise only the keys listed in attr_1, attr_2 and so on. Properties
 * that have no DAO metadata get viewhidden="true". A dao_meta query then sets viewcol and datatype
 * in sort order. SQL and naming errors are only logged, and the document is returned as far as it
 * got; the connection, statement and result set are released in finally.
 */
package com.ec.revn.frmw.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class AlignAttributesWithDAOTransformer  implements IDocumentTransformer {
	private Logger log = Logger.getLogger(AlignAttributesWithDAOTransformer.class);
		
	@SuppressWarnings("unchecked")
	public Document transform(Document data, Map args, ViewEvent viewEvent)	throws TransformerException {
		int cnt;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String className;
		String doAll = "N";
		
		if(log.isDebugEnabled()){
			try {
				log.debug("BEFORE TRANSFORM " + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Element classElm = null;
			List classList = data.selectNodes("/data/class");
			Iterator iter = classList.iterator();
			// The loop runs to the end, so classElm is left on the last matching class element;
			// only that element is processed.
			while(iter.hasNext()) {
				classElm = (Element)iter.next();
			}
			className = classElm.attributeValue("name");
			log.debug("Document class name: " + className);
	
			DAOClass daoClass = getDAOClass(className);
	
			// The value must be exactly the string "true"; any other value, or a missing key,
			// keeps attribute filtering on.
			cnt=1;
			if(args.containsKey("all") && "true".equals(args.get("all")))
				doAll = "Y";
			
			if("N".equals(doAll)) {
				log.debug("Arguments recieved for alignment with class: ");
				// The attr_n keys are read only up to the first gap: with attr_1, attr_2 and
				// attr_4 present, only attr_1 and attr_2 count.
				while (args.containsKey("attr_" + cnt)) {
					log.debug("attr_"+cnt+": "+args.get("attr_" + cnt));
					cnt++;
				}
			} else {
				log.debug("Transformer will attempt to set all attributes on class properties based on DAO meta.");
			}
	
			conn = ConnectionFactory.getConnection();
			/* Add attributes to class properties based on dao meta config */
			List propList = classElm.selectNodes("property");
			iter = propList.iterator();
	
			while(iter.hasNext()) {
				Element prop;
				String propName;
				
				prop = (Element)iter.next();
				propName = prop.attributeValue("name");
				log.debug("Checking Class Property: " + propName);
	
				DAOProperty daoProp = daoClass.getProperty(propName);
				if(daoProp != null) {
					Map attrMap = daoProp.getAttributes();
					Iterator it = attrMap.entrySet().iterator();
					while(it.hasNext()) {
						// The counter is reset for each DAO attribute, so the whole attr_n list is
						// scanned again for every entry.
						cnt = 1;
						Map.Entry pairs = (Map.Entry)it.next();
							
						if("Y".equals(doAll)) {
							log.debug("Setting value " + pairs.getValue().toString() + " on attribute " + pairs.getKey().toString());
							prop.addAttribute(pairs.getKey().toString(), pairs.getValue().toString());
						}
						else {
							while (args.containsKey("attr_" + cnt)) {
								// The match against the DAO key is case-sensitive. The value
								// written always comes from the DAO metadata, never from args.
								if(args.get("attr_" + cnt).toString().equals(pairs.getKey().toString())) {
									log.debug("Setting value " + pairs.getValue().toString() + " on attribute " + pairs.getKey().toString());
									prop.addAttribute(pairs.getKey().toString(), pairs.getValue().toString());
								}
								cnt++;
							}
						}
					}
				} else {
					log.debug("Class Property " + propName + " was not found in dao class meta, and is therefore set to hidden!");
					// A property without DAO metadata stays in the document but is marked hidden.
					prop.addAttribute("viewhidden", "true");
				}
			}	
			
			
			
			/* Update sorting and datatype on class properties accordingly to sort value of property in dao meta */
			log.debug("Updating column sorting and datatype based on dao meta SORT_ORDER and DATA_TYPE for class " + className);
			// Rows flagged is_report_only = 'Y' are skipped, and NULL counts as 'N'. The ORDER BY
			// sets the viewcol sequence, with property_name breaking ties on sort_order.
			pstmt = conn.prepareStatement("SELECT property_name, sort_order, data_type FROM dao_meta WHERE class_name = ? and NVL(is_report_only, 'N') != 'Y' order by sort_order, property_name");
			pstmt.setString(1, className);
			rs = pstmt.executeQuery();
			// The counter advances only when a property is found, so viewcol values have no gaps:
			// for rows A, B, C where B is absent from the document, A gets 1 and C gets 2.
			cnt = 1;
			while(rs.next()) {
	
				// A row with a NULL name, sort order or data type is skipped and does not use up a
				// viewcol number.
				if(!(rs.getString("PROPERTY_NAME") == null) && !(rs.getString("SORT_ORDER") == null) && !(rs.getString("DATA_TYPE") == null)) {
					Element propSorted = (Element) classElm.selectSingleNode("property[@name = '" + rs.getString("PROPERTY_NAME") + "']");
					if(propSorted != null) {
						log.debug("Setting viewcol=" + Integer.valueOf(cnt).toString() + " and datatype=" + rs.getString("DATA_TYPE") + " on property " + propSorted.attributeValue("name"));
						propSorted.addAttribute("viewcol", Integer.valueOf(cnt).toString());
						propSorted.addAttribute("datatype", rs.getString("DATA_TYPE"));
						cnt++;
					} else
						log.debug("Property " + rs.getString("PROPERTY_NAME") + " was not found in buffer class!");
						
				}
			}
		}
		catch (SQLException e) {
			log.error(e);
		} catch (NamingException e) {
			log.error(e);
		} finally {
			// This runs on both success and error, so the connection is always handed back.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		return data;
	}

	private DAOClass getDAOClass(String className) {
		return DaoMetaClassEJB.getInstance().getClassObject(className);
	}
}
