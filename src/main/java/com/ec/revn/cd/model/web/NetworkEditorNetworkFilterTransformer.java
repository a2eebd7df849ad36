/*
 * Prunes a dom4j network-editor document down to the nodes and streams that belong to one
 * allocation network at a given date. transform first reads the network's member node ids from the
 * database. It then makes three passes over the children of the data element. In the first, a
 * stream with exactly one member endpoint nominates its other endpoint. In the second, nominated
 * WELL and SND_WELL_GROUP objects become members. In the third, objects outside the member set are
 * collected and removed. getStreamInfo and getID read endpoint and id values from the object
 * elements in every pass.
 */
package com.ec.revn.cd.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class NetworkEditorNetworkFilterTransformer implements IDocumentTransformer {
	
	private static final Logger LOG = Logger.getLogger(NetworkEditorNetworkFilterTransformer.class);

	/**
	 * Overwritten with the period of each database row read in transform, so it ends up holding
	 * the last row's period; it persists across calls on the same instance.
	 */
	private String allocNetworkPeriod = "";
	
	/**
	 * Endpoint ids and period of one stream object, filled by getStreamInfo; an id stays null and
	 * the period stays empty when its property is absent.
	 */
	private class StreamInfo {
		public String fromNodeID = null;
		public String toNodeID = null;
		public String allocStreamPeriod = "";

	}

	@Override
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		try{
			LOG.debug("NodeStreamDiagramNetworkFilterTransformer transform started");
			// first of all get the element
			Element dataElm = (Element) data.selectSingleNode("data");
			String networkid = (String) args.get("ALLOC_NETWORK_ID");
			String date = (String) args.get("DATE");
			boolean applyFilter = false;
			// The filter runs only when a data element exists and the network id is non-empty;
			// otherwise the document is returned unchanged. The date is not checked and goes
			// straight into the SQL.
			if (dataElm == null) {
				LOG.debug("No data element, skipping filter");
			} else if (networkid == null || networkid.equals("")) {
				LOG.debug("No network id, skipping filter.");
			} else {
				LOG.debug("Filtering data against networkid=" + networkid + ", date=" + date);
				applyFilter = true;
			}
			
			if (!applyFilter)
				return data;
			// 1. First look for any allocation network records in the db for that network that are valid at the given date

			
			HashMap nodeIDsInNetwork = new HashMap();
			HashMap nodeIDsPotentiallyInNetwork = new HashMap();

			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionFactory.getConnection();
				// Selects each element id listed for the network whose validity interval contains
				// the date: daytime at or before it, and end_date after it or unset. The date must
				// be text in the year-month-day, T, hour:minute:second form given to to_date.
				String sql = "select ta.element_id, tb.period \r\n" + 
				"from dv_alloc_network_list ta, calc_collection_version tb \r\n" + 
				"where ta.object_id=tb.object_id and ta.object_id=?\r\n" +
				"and ta.daytime<=to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') and (ta.end_date>to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') or ta.end_date is null)\r\n";
				LOG.debug("Using SQL:\r\n" + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, networkid);
				pstmt.setString(2, date);
				pstmt.setString(3, date);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String id = rs.getString(1);
					allocNetworkPeriod = rs.getString(2);
					LOG.debug("Adding explicit node (from db) with id=" + id + " to network list");
					nodeIDsInNetwork.put(id, null);
				}				
			} finally {
				try {
					// Cleanup errors are ignored so they cannot replace the query result or an
					// earlier exception.
					ConnectionFactory.cleanUp(conn, pstmt, rs);
				}catch(Exception e){}
			}
			
			// 2. iterate through any streams and see if they use them, if so check the opposite node...
			Iterator firstIt = dataElm.elementIterator();
			while (firstIt.hasNext()) {
				Element elm = (Element) firstIt.next();
				if (elm.getName().equals("object")) {
					String name = elm.attributeValue("name");
					if (name != null && (name.equals("ALLOC_STREAM") || name.equals("ALLOC_REVN_STREAM") || name.equals("SND_WELL_GROUP_STREAM"))) {
						StreamInfo si = getStreamInfo(elm);
						 // Example: with members {A}, stream A->B nominates B and stream B->A
						 // nominates B, while A->A and C->D nominate nothing. Only one hop is
						 // followed, because nominations are not added to nodeIDsInNetwork during
						 // this pass.
						 boolean fromInNetwork = nodeIDsInNetwork.containsKey(si.fromNodeID);
						 boolean toInNetwork = nodeIDsInNetwork.containsKey(si.toNodeID);
						 LOG.debug("Checking " + name + " with fromId=" + si.fromNodeID + "" + si.toNodeID + " => fromInNet=" + fromInNetwork + "" + toInNetwork);
						 if (fromInNetwork && !toInNetwork && si.toNodeID != null) {
							 nodeIDsPotentiallyInNetwork.put(si.toNodeID, null);
							 LOG.debug("Added potential well ID " + si.toNodeID);
						 } 
						 else if (!fromInNetwork && toInNetwork && si.fromNodeID != null) {
							 nodeIDsPotentiallyInNetwork.put(si.fromNodeID, null);
							 LOG.debug("Added potential well ID " + si.fromNodeID);
						 }
					}
				}
			}
			
			// 3. go over any potential wells and snd wells and see if they are on one of our lists
			Iterator secondIt = dataElm.elementIterator();
			while (secondIt.hasNext()) {
				Element elm = (Element) secondIt.next();
				if (elm.getName().equals("object")) {
					String name = elm.attributeValue("name");
					// Only WELL and SND_WELL_GROUP objects are promoted; a nominated id on any
					// other object type stays outside the network, so that object is removed in
					// the next pass.
					if (name != null && (name.equals("WELL") || name.equals("SND_WELL_GROUP"))) {
						String id = getID(elm);
						boolean isCandidate = nodeIDsPotentiallyInNetwork.containsKey(id);
						LOG.debug("Checking " + name + " with id=" + id + ", isCandidate=" + isCandidate);
						if (isCandidate) {
							LOG.debug("Adding " + name + " with id=" + id + " to network list");
							nodeIDsInNetwork.put(id, null);
						}
					}
				}
			}
			
			// 4. Finally iterate through all the nodes once more and see which should now be deleted
			ArrayList elementsToRemove = new ArrayList();
			Iterator thirdIt = dataElm.elementIterator();
			while (thirdIt.hasNext()) {
				Element elm = (Element) thirdIt.next();
				String type = elm.getName();
				String name = elm.attributeValue("name");
				boolean remove = false;
				if (type.equals("class")) {
					// don't do anything with the class defs
					continue;
				}
				if (type.equals("object")) {
					if (name.equals("ALLOC_STREAM") || name.equals("ALLOC_REVN_STREAM") || name.equals("SND_WELL_GROUP_STREAM") ) {
						// check endpoints for delete inclusion
						StreamInfo si = getStreamInfo(elm);
						if (!nodeIDsInNetwork.containsKey(si.fromNodeID) && !nodeIDsInNetwork.containsKey(si.toNodeID)) {
							remove = true;
						}
						// log the endpoints of REVN streams
						if (name.equals("ALLOC_REVN_STREAM")) {
							LOG.debug("REVN-AZJ: FromNode=" + si.fromNodeID + " | ToNode=" + si.toNodeID);
						}
						// Every ALLOC_STREAM object is removed whatever its endpoints, so only
						// ALLOC_REVN_STREAM and SND_WELL_GROUP_STREAM objects can remain.
						if (name.equals("ALLOC_STREAM")){
							remove = true;
						}
					} else if (!name.equals("NETWORK_EDITOR_META")) {
						String id = getID(elm);
						if (!nodeIDsInNetwork.containsKey(id)) {
							remove = true;
						}
					}
				}
				if (remove) {
					LOG.debug("Adding element of type " + type + " name=" + name + " to removal list");
					elementsToRemove.add(elm);
				}
			}
			
			// now cycle through the removal elements and remove them
			Iterator removeIt = elementsToRemove.iterator();
			while (removeIt.hasNext()) {
				Element elm = (Element) removeIt.next();
				dataElm.remove(elm);
			}
			
			LOG.debug("Removed " + elementsToRemove.size() + " elements.");
			
			elementsToRemove.clear();
			nodeIDsInNetwork.clear();
			nodeIDsPotentiallyInNetwork.clear();
			elementsToRemove = null;
			nodeIDsInNetwork = null;
			nodeIDsPotentiallyInNetwork = null;
			
			return data;
		}catch(Exception ex){
			// Any failure, SQL or runtime, is wrapped with its message and cause; the finally log
			// runs on both paths.
			throw new TransformerException("NodeStreamDiagramNetworkFilterTransformer transform failed, exception message is " + ex.getMessage(),ex);
		}
		finally{
			LOG.debug("NodeStreamDiagramNetworkFilterTransformer transform done");
		}
	}
	
	/**
	 * Matches child elements by their name attribute and takes their datavalue attribute; when a
	 * property name repeats, its last occurrence wins.
	 */
	private StreamInfo getStreamInfo(Element objElm) {
		StreamInfo info = new StreamInfo();
		Iterator propIt = objElm.elementIterator();
		while (propIt.hasNext()) {
			Element propElm = (Element) propIt.next();
			String name = propElm.attributeValue("name");
			if (name != null && name.equals("FROM_NODE_ID")) {
				info.fromNodeID = propElm.attributeValue("datavalue");
			} else if (name != null && name.equals("TO_NODE_ID")) {
				info.toNodeID = propElm.attributeValue("datavalue");
			}else if (name != null && name.equals("ALLOC_PERIOD")){
				info.allocStreamPeriod=propElm.attributeValue("datavalue");
			}
		}
		return info;
	}
	
	/**
	 * dom4j elementText returns the text of the first id child, or null when there is none.
	 */
	private String getID(Element objElm) {
		return objElm.elementText("id");
	}

}
