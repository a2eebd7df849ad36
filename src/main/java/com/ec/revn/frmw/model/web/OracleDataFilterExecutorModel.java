package com.ec.revn.frmw.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccommon.dao.model.ejb.ecdb.ECDBUtil;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;
import com.ec.revn.frmw.entity.extract.ParameterValue;
import com.ec.revn.frmw.entity.extract.oracle.OracleDataFilterExecutor;
import com.ec.revn.frmw.sql.ConnectionHelper;
import com.ec.revn.util.Guard;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.xml.transform.TransformerException;

import oracle.jdbc.OracleConnection;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class OracleDataFilterExecutorModel extends AbstractWebModel implements
		DocumentModel {

	private static final Logger log = Logger
			.getLogger(OracleDataFilterExecutorModel.class.getName());
	/**
	 * genericUtilModel, xmlResolveArgs, daoEcdbMaster and dao are all set in init and are null
	 * before it runs.
	 */
	private GenericUtilModel genericUtilModel;
	private XMLResolveArgs xmlResolveArgs;
	private DAOEcdbMaster daoEcdbMaster;
	private DAO dao;

	private static final String ARG_ROW_LIMIT = "rowLimit";
	private static final String ARG_DATA_FILTER_ID = "dataFilterId";
	private static final String ARG_DATA_FILTER_VERSION = "dataFilterVersion";
	private static final String ARG_PARAMETER_NAMES = "parameterNames";
	private static final String ARG_PARAMETER_VALUES = "parameterValues";
	private final static String Xpath_ArgNodeFormat = "arg[@name='%s']";
	private static final String NodeName_Argument = "arg";
	private static final String NodeName_XmlMerge = "xmlMerge";
	private static final String NodeName_Name = "name";
	private static final String NodeName_XSLT = "xslt";
	private static final String NodeName_Transform = "transform";
	private static final String NodeName_ViewEditable = "vieweditable";
	private static final String FalseString = "false";

	private ViewEvent viewEvent;

	/**
	 * setReadOnly runs after applyDaoMetaClass, so its false value replaces any vieweditable that
	 * the meta class set. Merges and transforms then see the read-only document.
	 */
	public Document toDocument() throws ViewEventException {
		try {
			XMLFormatHelper result = new XMLFormatHelper();
			result.setDocument(this.getMainDocument(this.viewEvent));
			DAOHelper.applyDaoMetaClass(result.getDocument(), this.viewEvent,
					dao);
			setReadOnly(result);
			mergeAndTransform(result);

			return result.getDocument();
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new ViewEventException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeAndTransform(XMLFormatHelper result)
			throws IOException, DocumentException, TransformerException,
			IllegalAccessException, InstantiationException,
			ClassNotFoundException, com.ec.eccore.util.transform.TransformerException {
		// Arg nodes are handled in document order, and names are compared without regard to case.
		// Args with other names, such as rowLimit, are ignored here.
		Iterator i = getConfiguration().selectNodes(NodeName_Argument).iterator();
		while (i.hasNext()) {
			Element param = (Element) i.next();
			if (NodeName_XmlMerge.equalsIgnoreCase(param.attributeValue(NodeName_Name))) {
				final String url = (String) xmlResolveArgs.resolveArgumentValue(param, this.viewEvent);
				genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
			} else if (NodeName_XSLT.equalsIgnoreCase(param.attributeValue(NodeName_Name))) {
				genericUtilModel.performeXsltTransformation(result, param, this.viewEvent);
			} else if (NodeName_Transform.equalsIgnoreCase(param.attributeValue(NodeName_Name))) {
				genericUtilModel.doTransformation(result, param, this.viewEvent);
			}
		}
	}

	/**
	 * Each property element ends up with vieweditable="false", whether or not it already had that
	 * attribute.
	 */
	private void setReadOnly(XMLFormatHelper result) {
		List propertyNodes = DAOEcdbMaster.dataClassPropertyXPath.selectNodes(result.getDocument());

		for (Object nodeObj : propertyNodes) {
			Element node = (Element) nodeObj;
			Attribute viewEditableAttr = node
					.attribute(OracleDataFilterExecutorModel.NodeName_ViewEditable);
			if (viewEditableAttr == null)
				node.addAttribute(NodeName_ViewEditable, FalseString);
			else
				viewEditableAttr.setValue(FalseString);
		}
	}

	/**
	 * A null viewEvent is rejected by Guard before anything else runs. Any failure in the JNDI
	 * lookup or in helper setup is wrapped in WebModelInitException.
	 */
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		Guard.ensureArgumentIsNotNull("viewEvent", viewEvent);
		this.viewEvent = viewEvent;

		try {
			InitialContext initialContext = new InitialContext();
			dao = (DAO) initialContext.lookup(DAO.JNDI_GLOBAL_NAME);
			this.daoEcdbMaster = ECDBUtil.getEcdbMaster();
			this.genericUtilModel = new GenericUtilModel();
			this.xmlResolveArgs = new XMLResolveArgs();
		} catch (Exception e) {
			throw new WebModelInitException(e.getMessage(), e);
		}
	}

	public String toXml() throws ViewEventException {
		try {
			return XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
	}

	/**
	 * Names and values are split on commas and paired by position: "a,b" and "1,2" give (a,1) and
	 * (b,2). Values therefore cannot contain commas. String.split drops trailing empty strings, so
	 * "a,b" with "1," gives one value and throws the count-mismatch exception.
	 */
	private ParameterValue[] getParameters(String parameterNames,
			String parameterValues) throws ViewEventException {
		List<ParameterValue> result = new ArrayList<ParameterValue>();
		String[] names = parameterNames.split(",");
		String[] values = parameterValues.split(",");

		if (names.length != values.length)
			throw new ViewEventException(
					"Number of parameter names and values are not the same.");

		for (int i = 0; i < names.length; i++) {
			result.add(new ParameterValue(names[i], values[i]));
		}

		return result.toArray(new ParameterValue[] {});
	}

	/**
	 * The pooled connection is taken before argument resolution and is released in finally, even
	 * when parsing fails.
	 */
	public Document getMainDocument(ViewEvent viewEvent) throws Exception {
		Connection oriConnection = ConnectionFactory.getConnection();

		try {
			Element rowLimitNode = (Element) getConfiguration()
					.selectSingleNode(
							String.format(Xpath_ArgNodeFormat, ARG_ROW_LIMIT));
			Element dataFilterIDNode = (Element) getConfiguration()
					.selectSingleNode(
							String.format(Xpath_ArgNodeFormat,
									ARG_DATA_FILTER_ID));
			Element dataFilterVersionNode = (Element) getConfiguration()
					.selectSingleNode(
							String.format(Xpath_ArgNodeFormat,
									ARG_DATA_FILTER_VERSION));
			Element parameterNamesNode = (Element) getConfiguration()
					.selectSingleNode(
							String.format(Xpath_ArgNodeFormat,
									ARG_PARAMETER_NAMES));
			Element parameterValuesNode = (Element) getConfiguration()
					.selectSingleNode(
							String.format(Xpath_ArgNodeFormat,
									ARG_PARAMETER_VALUES));

			String rowLimitStr = StringUtility.convertToString(
					xmlResolveArgs.resolveArgumentValue(rowLimitNode,
							viewEvent), null);
			String dataFilterID = StringUtility.convertToString(
					xmlResolveArgs.resolveArgumentValue(dataFilterIDNode,
							viewEvent), null);
			String dataFilterVersionStr = StringUtility.convertToString(
					xmlResolveArgs.resolveArgumentValue(dataFilterVersionNode,
							viewEvent), null);
			String parameterNames = StringUtility.convertToString(
					xmlResolveArgs.resolveArgumentValue(parameterNamesNode,
							viewEvent), null);
			String parameterValues = StringUtility.convertToString(
					xmlResolveArgs.resolveArgumentValue(parameterValuesNode,
							viewEvent), null);

			// The resolved version string is turned into a java.sql.Date, which together with the
			// filter id forms the ObjectEntityKey.
			Date dataFilterVersion = DateHelper
					.toDate(dataFilterVersionStr);
			int rowLimit = Integer.valueOf(rowLimitStr);

			ParameterValue[] parameters = this.getParameters(parameterNames,
					parameterValues);

			// The executor needs Oracle-specific access, so the pooled connection is converted to
			// an OracleConnection first.
			final OracleConnection connectionToUse = ConnectionHelper
					.getOracleConnection(oriConnection);

			OracleDataFilterExecutor executor = new OracleDataFilterExecutor(
					connectionToUse);
			// The resolved row limit is passed as the executor's maximum row length before the
			// filter is run.
			executor.setMaxRowLength(rowLimit);
			return executor.executeDocument(new ObjectEntityKey(dataFilterID,
					dataFilterVersion), parameters);

		} finally {
			// The pooled connection is handed back once the document has been built or an
			// exception has left the method.
			ConnectionFactory.cleanUp(oriConnection);
		}
	}
}
