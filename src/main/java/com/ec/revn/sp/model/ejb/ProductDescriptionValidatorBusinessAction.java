/*
 * Checks each submitted object in document order to see whether its product description
 * (PRODUCT_NODE_ITEM_ID) lies on the node that its stream item points to, by running a lookup
 * against ov_product_node_item. init stores the UserEvent that execute reads the document from. An
 * object with no stream item fails the request with status 2, while an object with no product
 * description ends the check at once with status 0. Any exception, including a failed lookup, is
 * turned into status 2 with ERR-00001 text.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ProductDescriptionValidatorBusinessAction implements BusinessAction {
	private static final Logger LOG = Logger.getLogger(ProductDescriptionValidatorBusinessAction.class);

	protected UserEvent ue = null;

	@Override
	public Object execute(Connection con) throws BusinessActionExecuteException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Running ProductDescriptionValidatorBusinessAction.execute()");
		}

		UserEventResponse response = new UserEventResponse();

		// Objects from JDBC
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			// The document is a DOM representation of the submitted objects
			Document document = ue.getDocument();
			List list = document.selectNodes("/data/object");

			// Declared outside the loop, so when an object lacks one of these properties the value
			// read for the previous object stays in effect.
			String stream_item_id = "";
			String product_node_item_id = "";

			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element object = (Element) iter.next();

				Iterator pIt = object.elements().iterator();

				while (pIt.hasNext()) {
					// Get the property element and retrieve the datavalue
					// attribute.
					Element prop = (Element) pIt.next();

					if ("STREAM_ITEM_ID".equals(prop.attributeValue("name"))) {
						stream_item_id = prop.attributeValue("datavalue");
					} else if ("PRODUCT_NODE_ITEM_ID".equals(prop.attributeValue("name"))) {
						product_node_item_id = prop.attributeValue("datavalue");
					}
				}

				// Returning here ends the loop, so objects after one without a product description
				// are not checked.
				if ("".equals(stream_item_id)) {
					throw new Exception("Missing value for Stream Item.");
				} else if ("".equals(product_node_item_id)) {
					// No product description selected! (Allowed)
					response.setStatusCode(0);
					return response;
				}
				
				// Query DB to find out if the product description belongs to the stream item node
				String sql;
				
				StringBuilder queryBuilder = new StringBuilder();
				// DECODE chooses the node from the stream item's value point at each row's
				// daytime. TO_NODE gives the stream's to-node, FROM_NODE gives its from-node, and
				// anything else gives NULL, which never equals node_id. A row is found only when
				// the given product node item sits on the chosen node.
				queryBuilder.append("SELECT 'x' FROM ov_product_node_item WHERE ")
					.append("DECODE(ec_stream_item_version.value_point(?, daytime, '<='),")
					.append("      'TO_NODE', ec_strm_version.to_node_id(ec_stream_item.stream_id(?), daytime, '<='),")
					.append("      'FROM_NODE', ec_strm_version.from_node_id(ec_stream_item.stream_id(?), daytime, '<='),")
					.append("      NULL) = node_id ")
					.append("AND object_id = ?")
				;
						
				
				sql = queryBuilder.toString();

				if(LOG.isDebugEnabled()) {
					LOG.debug("SQL Statement Prepared: " + sql);
				}

				ps = con.prepareStatement(sql);
				// The stream item id is bound three times, once for each placeholder inside the
				// DECODE.
				ps.setString(1, stream_item_id);
				ps.setString(2, stream_item_id);
				ps.setString(3, stream_item_id);
				ps.setString(4, product_node_item_id);
				rs = ps.executeQuery();

				// If no result, throw exception
				if(!rs.next()) {
					throw new Exception("Product Description is not related to the stream item.");
				}

				// Closes this object's statement and result set and nulls the references, so
				// finally does not close them again.
				ConnectionFactory.cleanUp(null, ps, rs);
				rs = null;
				ps = null;
			}

			response.setStatusCode(0);
		} catch (Exception e) {
			// Exceptions are reported through the response and are not rethrown.
			e.printStackTrace();
			LOG.warn(e.getMessage());

			response.setStatusCode(2);
			response.setText("ERR-00001: " + e.getMessage());
			return response;
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}

		return response;

	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.ue = userEvent;

	}

}
