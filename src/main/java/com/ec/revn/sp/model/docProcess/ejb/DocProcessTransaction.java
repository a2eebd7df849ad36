/*
 * Creates documents of several kinds by calling one stored procedure per kind, each call in its
 * own short JDBC transaction. The public entry point checks the runtime class of the incoming
 * record and hands it to a private create method. Each create method opens a connection with
 * auto-commit off, binds the record's getters to a callable statement and executes it. It then
 * copies the run status and log item number into a fresh result object and commits. A failed call
 * is rolled back and reported as an ERROR run status, unless it failed before the result object
 * existed, in which case an EJBException is thrown.
 */
package com.ec.revn.sp.model.docProcess.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.EjbUtility;
import com.ec.revn.sp.model.docProcess.bean.I_DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.I_ERPDocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.I_ERPDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.CargoDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.DocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.Document;
import com.ec.revn.sp.model.docProcess.bean.impl.ERPDocProcessObj;
import com.ec.revn.sp.model.docProcess.bean.impl.ERPDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.PPAPriceDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.PPAQuantityDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.PeriodDocument;
import com.ec.revn.sp.model.docProcess.bean.impl.StagingDocument;
import com.ec.revn.sp.model.docProcess.util.SQLFactory;

import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Each create method takes its connection from ConnectionFactory and commits or rolls back on that
 * connection itself, so the JDBC calls inside each method set the unit of work. No state is kept
 * between calls, and every caller must hold the WEB role.
 */
@Stateless
@LocalBean
@DeclareRoles({ "WEB" })
@RolesAllowed({ "WEB" })
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
@TransactionManagement(value = TransactionManagementType.BEAN)
public class DocProcessTransaction implements IDocumentProcessWorkItem
{

	// Global, application and module JNDI names are worked out from this class by EjbUtility once,
	// when the class is initialised.
	public static final String JNDI_GLOBAL_NAME = EjbUtility.getGlobalName(DocProcessTransaction.class);
	public static final String JNDI_APP_NAME = EjbUtility.getAppName(DocProcessTransaction.class);
	private static final long serialVersionUID = 1L;
	public static final String JNDI_MODULE_NAME = EjbUtility.getModuleName(DocProcessTransaction.class);

	// Failures are written to this logger at debug level only, and each is also printed with
	// printStackTrace.
	private Logger log = Logger.getLogger(DocProcessTransaction.class.getName());

	@Resource
	private SessionContext ctx = null;

	// The order of the checks matters: PPAPriceDocument is tested first, so it reaches the price
	// procedure even if it also extends one of the later types. PPAQuantityDocument shares the
	// period procedure, and because that method casts to PeriodDocument, such records must be
	// PeriodDocument instances. logType only reaches the price procedure. A record of none of
	// these types, or null, returns null without touching the database. A logItemNo of -1 means no
	// existing log item.
	@Override
	public Object newTransaction(final Object record, final int logItemNo, final String navId, final String logType)
			throws RemoteException
	{

		Object obj = null;

		if (record instanceof PPAPriceDocument)
		{
			obj = createPPAPriceDocument((Document) record, logItemNo, navId, logType);
		}
		else if (record instanceof PPAQuantityDocument)
		{
			obj = createPeriodDocument((Document) record, logItemNo, navId);

		}
		else if (record instanceof PeriodDocument)
		{
			obj = createPeriodDocument((Document) record, logItemNo, navId);
		}
		else if (record instanceof CargoDocument)
		{
			obj = createCargoDocument((Document) record, logItemNo, navId);
		}
		else if (record instanceof ERPDocument)
		{
			// ERP records are cast to the I_ERPDocument interface, not to Document, and come back
			// as an I_ERPDocProcessObj.
			obj = createERPDocument((I_ERPDocument) record, logItemNo, navId);
		}
		else if (record instanceof StagingDocument)
		{
			obj = createStagingDocument((Document) record, logItemNo, navId);
		}

		return obj;
	}



	// Runs the period create statement and returns its run status and log item number together
	// with the record. The record's document key is replaced by the key the procedure hands back.
	// Period dates and the delivery point come from a cast to PeriodDocument, so any other record
	// type fails with ClassCastException, which is not caught here.
	private I_DocProcessObj createPeriodDocument(final Document record, final int logItemNo, final String navId)
	{
		I_DocProcessObj obj = null;
		String sql = null;
		CallableStatement cs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionFactory.getConnection();
			// With auto-commit off, the procedure's work stays uncommitted until the explicit
			// commit after the out values are read. The rollback in the catch depends on this.
			conn.setAutoCommit(false);

			sql = SQLFactory.PeriodDocCreateStmt;
			// NAV_ID is replaced as text before the statement is prepared, so navId becomes part
			// of the SQL text rather than a bound parameter. replaceFirst reads a '$' or backslash
			// in navId as a group reference or escape. A null navId throws NullPointerException,
			// which neither catch handles.
			sql = sql.replaceFirst("NAV_ID", navId);
			cs = conn.prepareCall(sql);

			// The result object is created only after the connection and statement exist. The
			// catch uses obj == null to tell an early failure, which is rethrown, from a failed
			// call, which becomes an ERROR status.
			obj = new DocProcessObj();

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumPeriodDocCreateStmt.RUN_STATUS.pos(),
					SQLFactory.EnumPeriodDocCreateStmt.RUN_STATUS.type());

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.type());

			// new parameter is in out
			cs.registerOutParameter(SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.pos(),
					SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.type());
			// NEW_DOC_KEY is both input and output. An existing key is sent as is, while null or
			// "" is sent as SQL NULL. Either way, the procedure's output value is read back after
			// execute.
			if (!(record.getDocumentKey() == null || "".equals(record.getDocumentKey())))
			{
				// if we have a real value
				cs.setString(SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.pos(), record.getDocumentKey());
			}
			else
			{
				// otherwise pass null
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.type());
			}

			// Contract id, action, contract doc id and status are bound as they are, with no
			// null-or-empty check.
			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.CONTRACT_ID.pos(), record.getContractId());
			cs.setDate(SQLFactory.EnumPeriodDocCreateStmt.DAYTIME.pos(), record.getDaytime());
			cs.setDate(SQLFactory.EnumPeriodDocCreateStmt.PERIOD_FROM.pos(), ((PeriodDocument) record)
					.getPeriodFromDate());
			cs.setDate(SQLFactory.EnumPeriodDocCreateStmt.PERIOD_TO.pos(), ((PeriodDocument) record).getPeriodToDate());
			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.ACTION.pos(), record.getCurrAction());
			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.CONTRACT_DOC_ID.pos(), record.getContractDocId());
			cs.setDate(SQLFactory.EnumPeriodDocCreateStmt.DOCUMENT_DATE.pos(), record.getDocumentDate());
			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.DOCUMENT_STATUS.pos(), record.getDocStatus());
			// OWNER and USER below both take record.getUser().
			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.OWNER.pos(), record.getUser());

			// Optional text inputs follow one rule: null or "" becomes SQL NULL, and any other
			// value is passed through. For example, a delivery point of "" is bound as NULL, not
			// as an empty string.
			if (!(("".equals(((PeriodDocument) record).getDeliveryPointId()) || ((PeriodDocument) record)
					.getDeliveryPointId() == null)))
			{
				cs.setString(SQLFactory.EnumPeriodDocCreateStmt.DELIVERY_POINT_ID.pos(),
						((PeriodDocument) record).getDeliveryPointId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.DELIVERY_POINT_ID.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.DELIVERY_POINT_ID.type());
			}

			if (!(("".equals(record.getCustomerId()) || record.getCustomerId() == null)))
			{
				cs.setString(SQLFactory.EnumPeriodDocCreateStmt.CUSTOMER_ID.pos(), record.getCustomerId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.CUSTOMER_ID.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.CUSTOMER_ID.type());
			}

			if (!(("".equals(record.getSourceNodeId()) || record.getSourceNodeId() == null)))
			{
				cs.setString(SQLFactory.EnumPeriodDocCreateStmt.SOURCE_NODE_ID.pos(), record.getSourceNodeId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.SOURCE_NODE_ID.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.SOURCE_NODE_ID.type());
			}

			cs.setString(SQLFactory.EnumPeriodDocCreateStmt.USER.pos(), record.getUser());

			// LOG_ITEM_NO is first set to NULL and then set again just below. -1 is the marker for
			// no log item, so 42 is bound as 42 and -1 as NULL. The parameter was also registered
			// as output, so the procedure's value is read back after execute.
			cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.type());
			if (logItemNo == -1)
			{
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.type());
			}
			else
			{
				cs.setInt(SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.pos(), logItemNo);
			}

			if (!("".equals(record.getPrecDocKey()) || record.getPrecDocKey() == null))
			{
				cs.setString(SQLFactory.EnumPeriodDocCreateStmt.PREC_DOC_KEY.pos(), record.getPrecDocKey());
			}
			else
			{
				cs.setNull(SQLFactory.EnumPeriodDocCreateStmt.PREC_DOC_KEY.pos(),
						SQLFactory.EnumPeriodDocCreateStmt.PREC_DOC_KEY.type());
			}

			// Any SQLException from here on is raised after obj exists, so it ends in an ERROR
			// result rather than an exception.
			cs.execute();

			obj.setRunStatus(cs.getString(SQLFactory.EnumPeriodDocCreateStmt.RUN_STATUS.pos()));
			// Per JDBC, getInt returns 0 when the output is SQL NULL, so a log item number of 0
			// means none came back.
			obj.setLogItemNo(cs.getInt(SQLFactory.EnumPeriodDocCreateStmt.LOG_ITEM_NO.pos()));

			// Overwrites the key on the caller's own record object, even if it already had one. If
			// the procedure returns NULL, getString yields null and the key becomes null.
			record.setDocumentKey(cs.getString(SQLFactory.EnumPeriodDocCreateStmt.NEW_DOC_KEY.pos()));

			obj.setDocument(record);

			// The commit happens only after all outputs are read. An exception anywhere above
			// skips it and goes to the rollback path.
			conn.commit();
		}
		catch (final SQLException e)
		{
			// A rollback is tried once. If it throws IllegalStateException, SecurityException or
			// SQLException, the rollback is tried a second time, and a further SQLException is
			// only printed. conn is non-null in those inner handlers, because they only run after
			// the guarded rollback has started.
			this.log.debug("Failed to process record " + e.getMessage());
			e.printStackTrace();
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (final IllegalStateException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SecurityException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SQLException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			// obj is null only when the failure came before it was created, in getConnection,
			// setAutoCommit or prepareCall, so the error is rethrown. Otherwise the result is
			// returned with ERROR status. Fields this method had not yet set, such as the document
			// when execute itself failed, are left unset.
			if (obj == null)
			{
				throw new EJBException(e);
			}
			obj.setRunStatus(DocProcessObj.RunStatus.ERROR.toString());
		}
		catch (final NamingException e)
		{
			e.printStackTrace();
			throw new EJBException(e);
		}
		finally
		{
			// Runs on every path, including after a commit or a rethrow, so the statement and
			// connection are always passed back to ConnectionFactory.
			ConnectionFactory.cleanUp(conn, cs, null);
		}

		return obj;
	}

	// Unlike the period and cargo methods, this procedure has no new-key output. The record's
	// existing key is input only, and the record is returned with its key unchanged. logType is
	// bound to its own parameter exactly as received.
	private I_DocProcessObj createPPAPriceDocument(final Document record, final int logItemNo, final String navId,
			final String logType)
	{
		I_DocProcessObj obj = null;
		String sql = null;
		CallableStatement cs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(false);

			sql = SQLFactory.PPAPriceDocCreateStmt;
			sql = sql.replaceFirst("NAV_ID", navId);
			cs = conn.prepareCall(sql);

			obj = new DocProcessObj();

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumPPAPriceDocCreateStmt.RUN_STATUS.pos(),
					SQLFactory.EnumPPAPriceDocCreateStmt.RUN_STATUS.type());

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.type());

			// no new document key here
			cs.setString(SQLFactory.EnumPPAPriceDocCreateStmt.CONTRACT_ID.pos(), record.getContractId());

			if (!(record.getDocumentKey() == null || "".equals(record.getDocumentKey())))
			{
				// if we have a real value
				cs.setString(SQLFactory.EnumPPAPriceDocCreateStmt.DOCUMENT_KEY.pos(), record.getDocumentKey());
			}
			else
			{
				// otherwise pass null
				cs.setNull(SQLFactory.EnumPPAPriceDocCreateStmt.DOCUMENT_KEY.pos(),
						SQLFactory.EnumPPAPriceDocCreateStmt.DOCUMENT_KEY.type());
			}

			// Period dates come from a cast to PPAPriceDocument, which the dispatch in
			// newTransaction guarantees.
			cs.setDate(SQLFactory.EnumPPAPriceDocCreateStmt.PERIOD_FROM.pos(),
					((PPAPriceDocument) record).getPeriodFromDate());
			cs.setDate(SQLFactory.EnumPPAPriceDocCreateStmt.PERIOD_TO.pos(),
					((PPAPriceDocument) record).getPeriodToDate());

			cs.setString(SQLFactory.EnumPPAPriceDocCreateStmt.USER.pos(), record.getUser());

			cs.setNull(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.type());
			// Same -1 rule as the period method: -1 binds NULL, and any other number is bound as
			// given.
			if (logItemNo == -1)
			{
				cs.setNull(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.pos(),
						SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.type());
			}
			else
			{
				cs.setInt(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.pos(), logItemNo);
			}

			cs.setString(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_TYPE.pos(), logType);

			cs.execute();

			obj.setRunStatus(cs.getString(SQLFactory.EnumPPAPriceDocCreateStmt.RUN_STATUS.pos()));
			obj.setLogItemNo(cs.getInt(SQLFactory.EnumPPAPriceDocCreateStmt.LOG_ITEM_NO.pos()));

			obj.setDocument(record);

			conn.commit();
		}
		catch (final SQLException e)
		{
			this.log.debug("Failed to process record " + e.getMessage());
			e.printStackTrace();
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (final IllegalStateException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SecurityException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SQLException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			// Same split as the other create methods: an early failure is rethrown, and a failed
			// call returns ERROR.
			if (obj == null)
			{
				throw new EJBException(e);
			}
			obj.setRunStatus(DocProcessObj.RunStatus.ERROR.toString());
		}
		catch (final NamingException e)
		{
			e.printStackTrace();
			throw new EJBException(e);
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, cs, null);
		}

		return obj;
	}

	// Runs the cargo create statement. Like the period method, it reads a new document key back
	// into the record. It also binds cargo, parcel, loading port and generated-key values taken
	// from a cast to CargoDocument.
	private I_DocProcessObj createCargoDocument(final Document record, final int logItemNo, final String navId)
	{
		I_DocProcessObj obj = null;
		String sql = null;
		CallableStatement cs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(false);

			sql = SQLFactory.CargoDocCreateStmt;
			sql = sql.replaceFirst("NAV_ID", navId);
			cs = conn.prepareCall(sql);

			obj = new DocProcessObj();

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumCargoDocCreateStmt.RUN_STATUS.pos(),
					SQLFactory.EnumCargoDocCreateStmt.RUN_STATUS.type());

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.type());

			// new parameters is in out
			cs.registerOutParameter(SQLFactory.EnumCargoDocCreateStmt.NEW_DOC_KEY.pos(),
					SQLFactory.EnumCargoDocCreateStmt.NEW_DOC_KEY.type());

			cs.setString(SQLFactory.EnumCargoDocCreateStmt.CONTRACT_ID.pos(), record.getContractId());
			// cargo_name is cargo_no!
			cs.setString(SQLFactory.EnumCargoDocCreateStmt.CARGO_NAME.pos(), ((CargoDocument) record).getCargoNo());
			// The cargo number is bound as it is, but the parcel number follows the
			// null-or-empty-to-NULL rule.
			if (!(("".equals(((CargoDocument) record).getParcelNo()) || ((CargoDocument) record).getParcelNo() == null)))
			{
				cs.setString(SQLFactory.EnumCargoDocCreateStmt.PARCEL_NO.pos(), ((CargoDocument) record).getParcelNo());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.PARCEL_NO.pos(),
						SQLFactory.EnumCargoDocCreateStmt.PARCEL_NO.type());
			}
			cs.setDate(SQLFactory.EnumCargoDocCreateStmt.DAYTIME.pos(), record.getDaytime());
			cs.setString(SQLFactory.EnumCargoDocCreateStmt.ACTION.pos(), record.getCurrAction());
			cs.setString(SQLFactory.EnumCargoDocCreateStmt.CONTRACT_DOC_ID.pos(), record.getContractDocId());
			// The validation level is always sent as the literal OPEN, whatever the record holds.
			cs.setString(SQLFactory.EnumCargoDocCreateStmt.VALIDATION_LEVEL.pos(), "OPEN");
			cs.setDate(SQLFactory.EnumCargoDocCreateStmt.DOCUMENT_DATE.pos(), record.getDocumentDate());
			cs
					.setString(SQLFactory.EnumCargoDocCreateStmt.DOCUMENT_STATUS.pos(),
							((CargoDocument) record).getDocStatus());
			// OWNER and USER again both take record.getUser().
			cs.setString(SQLFactory.EnumCargoDocCreateStmt.OWNER.pos(), record.getUser());

			if (!(("".equals(((CargoDocument) record).getLoadingPortId()) || ((CargoDocument) record)
					.getLoadingPortId() == null)))
			{
				cs.setString(SQLFactory.EnumCargoDocCreateStmt.LOADING_PORT_ID.pos(),
						((CargoDocument) record).getLoadingPortId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.LOADING_PORT_ID.pos(),
						SQLFactory.EnumCargoDocCreateStmt.LOADING_PORT_ID.type());
			}

			if (!(("".equals(record.getCustomerId()) || record.getCustomerId() == null)))
			{
				cs.setString(SQLFactory.EnumCargoDocCreateStmt.CUSTOMER_ID.pos(), record.getCustomerId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.CUSTOMER_ID.pos(),
						SQLFactory.EnumCargoDocCreateStmt.CUSTOMER_ID.type());
			}

			if (!(("".equals(record.getSourceNodeId()) || record.getSourceNodeId() == null)))
			{
				cs.setString(SQLFactory.EnumCargoDocCreateStmt.SOURCE_NODE_ID.pos(), record.getSourceNodeId());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.SOURCE_NODE_ID.pos(),
						SQLFactory.EnumCargoDocCreateStmt.SOURCE_NODE_ID.type());
			}

			cs.setString(SQLFactory.EnumCargoDocCreateStmt.USER.pos(), record.getUser());

			cs.setNull(SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.type());
			if (logItemNo == -1)
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.pos(),
						SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.type());
			}
			else
			{
				cs.setInt(SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.pos(), logItemNo);
			}

			// The generated and preceding document keys each become SQL NULL when null or "", as
			// in the period method.
			if (!(("".equals(((CargoDocument) record).getGenDocKey()) || ((CargoDocument) record).getGenDocKey() == null)))
			{
				cs
						.setString(SQLFactory.EnumCargoDocCreateStmt.GEN_DOC_KEY.pos(),
								((CargoDocument) record).getGenDocKey());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.GEN_DOC_KEY.pos(),
						SQLFactory.EnumCargoDocCreateStmt.GEN_DOC_KEY.type());
			}

			if (!(("".equals(record.getPrecDocKey()) || record.getPrecDocKey() == null)))
			{
				cs.setString(SQLFactory.EnumCargoDocCreateStmt.PREC_DOC_KEY.pos(), record.getPrecDocKey());
			}
			else
			{
				cs.setNull(SQLFactory.EnumCargoDocCreateStmt.PREC_DOC_KEY.pos(),
						SQLFactory.EnumCargoDocCreateStmt.PREC_DOC_KEY.type());
			}

			cs.execute();

			obj.setRunStatus(cs.getString(SQLFactory.EnumCargoDocCreateStmt.RUN_STATUS.pos()));
			obj.setLogItemNo(cs.getInt(SQLFactory.EnumCargoDocCreateStmt.LOG_ITEM_NO.pos()));

			// As in the period method, the procedure's key output replaces the record's key, and
			// becomes null if the procedure returns SQL NULL.
			record.setDocumentKey(cs.getString(SQLFactory.EnumCargoDocCreateStmt.NEW_DOC_KEY.pos()));

			obj.setDocument(record);

			conn.commit();
		}
		catch (final SQLException e)
		{
			this.log.debug("Failed to process record " + e.getMessage());
			e.printStackTrace();
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (final IllegalStateException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SecurityException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SQLException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			if (obj == null)
			{
				throw new EJBException(e);
			}
			obj.setRunStatus(DocProcessObj.RunStatus.ERROR.toString());
		}
		catch (final NamingException e)
		{
			e.printStackTrace();
			throw new EJBException(e);
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, cs, null);
		}

		return obj;
	}

	// Works on the I_ERPDocument interface and fills an ERPDocProcessObj instead of DocProcessObj.
	// No new key is read back. Contract id, contract doc id, external key and status code are
	// bound without the null-or-empty check.
	private I_ERPDocProcessObj createERPDocument(final I_ERPDocument record, final int logItemNo, final String navId)
	{
		I_ERPDocProcessObj obj = null;
		String sql = null;
		CallableStatement cs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(false);

			sql = SQLFactory.ERPDocCreateStmt;
			sql = sql.replaceFirst("NAV_ID", navId);
			cs = conn.prepareCall(sql);

			obj = new ERPDocProcessObj();

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumERPDocCreateStmt.RUN_STATUS.pos(),
					SQLFactory.EnumERPDocCreateStmt.RUN_STATUS.type());

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.type());

			// new parameters is in out
			cs.registerOutParameter(SQLFactory.EnumERPDocCreateStmt.NEW_DOC_KEY.pos(),
					SQLFactory.EnumERPDocCreateStmt.NEW_DOC_KEY.type());

			cs.setString(SQLFactory.EnumERPDocCreateStmt.CONTRACT_ID.pos(), record.getContractId());
			cs.setString(SQLFactory.EnumERPDocCreateStmt.CONTRACT_DOC_ID.pos(), record.getContractDocId());
			cs.setString(SQLFactory.EnumERPDocCreateStmt.EXT_DOC_KEY.pos(), record.getExtDocKey());

			// The preceding document key and the document number each turn null or "" into SQL
			// NULL.
			if (!("".equals(record.getPrecedingDocumentKey()) || record.getPrecedingDocumentKey() == null))
			{
				cs.setString(SQLFactory.EnumERPDocCreateStmt.PRECEDING_DOCUMENT_KEY.pos(), record
						.getPrecedingDocumentKey());
			}
			else
			{
				cs.setNull(SQLFactory.EnumERPDocCreateStmt.PRECEDING_DOCUMENT_KEY.pos(),
						SQLFactory.EnumERPDocCreateStmt.PRECEDING_DOCUMENT_KEY.type());
			}

			cs.setDate(SQLFactory.EnumERPDocCreateStmt.DAYTIME.pos(), record.getDaytime());
			cs.setString(SQLFactory.EnumERPDocCreateStmt.STATUS_CODE.pos(), record.getStatusCode());

			if (!("".equals(record.getDocumentNumber()) || record.getDocumentNumber() == null))
			{
				cs.setString(SQLFactory.EnumERPDocCreateStmt.DOCUMENT_NUMBER.pos(), record.getDocumentNumber());
			}
			else
			{
				cs.setNull(SQLFactory.EnumERPDocCreateStmt.DOCUMENT_NUMBER.pos(),
						SQLFactory.EnumERPDocCreateStmt.DOCUMENT_NUMBER.type());
			}

			cs.setString(SQLFactory.EnumERPDocCreateStmt.USER.pos(), record.getUser());

			cs.setNull(SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.pos(), SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO
					.type());
			if (logItemNo == -1)
			{
				cs.setNull(SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.pos(),
						SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.type());
			}
			else
			{
				cs.setInt(SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.pos(), logItemNo);
			}

			cs.execute();

			obj.setRunStatus(cs.getString(SQLFactory.EnumERPDocCreateStmt.RUN_STATUS.pos()));
			obj.setLogItemNo(cs.getInt(SQLFactory.EnumERPDocCreateStmt.LOG_ITEM_NO.pos()));

			// The record goes into the ERP-specific slot of the result through setERPDocument.
			obj.setERPDocument(record);

			conn.commit();
		}
		catch (final SQLException e)
		{
			this.log.debug("Failed to process record " + e.getMessage());
			e.printStackTrace();
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (final IllegalStateException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SecurityException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SQLException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			if (obj == null)
			{
				throw new EJBException(e);
			}
			// The error value comes from ERPDocProcessObj's own RunStatus, matching the result
			// type created above.
			obj.setRunStatus(ERPDocProcessObj.RunStatus.ERROR.toString());
		}
		catch (final NamingException e)
		{
			e.printStackTrace();
			throw new EJBException(e);
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, cs, null);
		}

		return obj;
	}

	// The simplest create: there is no NAV_ID substitution, so navId is not used and the statement
	// text is taken exactly as SQLFactory holds it. Only contract id, contract doc id, daytime and
	// the log item are bound, and the record comes back with its key unchanged.
	private I_DocProcessObj createStagingDocument(final Document record, final int logItemNo, final String navId)
	{
		I_DocProcessObj obj = null;
		String sql = null;
		CallableStatement cs = null;
		Connection conn = null;

		try
		{
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(false);

			sql = SQLFactory.StagingDocCreateStmt;
			cs = conn.prepareCall(sql);

			obj = new DocProcessObj();

			// define out parameters
			cs.registerOutParameter(SQLFactory.EnumStagingDocCreateStmt.RUN_STATUS.pos(),
					SQLFactory.EnumStagingDocCreateStmt.RUN_STATUS.type());
			// Only two outputs are registered, run status and log item number, with no document
			// key.
			cs.registerOutParameter(SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.type());

			cs.setString(SQLFactory.EnumStagingDocCreateStmt.CONTRACT_ID.pos(), record.getContractId());
			cs.setString(SQLFactory.EnumStagingDocCreateStmt.CONTRACT_DOC_ID.pos(), record.getContractDocId());
			cs.setDate(SQLFactory.EnumStagingDocCreateStmt.DAYTIME.pos(), record.getDaytime());

			cs.setNull(SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.pos(),
					SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.type());
			if (logItemNo == -1)
			{
				cs.setNull(SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.pos(),
						SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.type());
			}
			else
			{
				cs.setInt(SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.pos(), logItemNo);
			}

			cs.execute();

			obj.setRunStatus(cs.getString(SQLFactory.EnumStagingDocCreateStmt.RUN_STATUS.pos()));
			obj.setLogItemNo(cs.getInt(SQLFactory.EnumStagingDocCreateStmt.LOG_ITEM_NO.pos()));

			obj.setDocument(record);

			conn.commit();
		}
		catch (final SQLException e)
		{
			this.log.debug("Failed to process record " + e.getMessage());
			e.printStackTrace();
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (final IllegalStateException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SecurityException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			catch (final SQLException e1)
			{
				try
				{
					conn.rollback();
				}
				catch (final SQLException e2)
				{
					e2.printStackTrace();
				}
				e1.printStackTrace();
			}
			if (obj == null)
			{
				throw new EJBException(e);
			}
			// As in the other methods, an ERROR result after a failed execute carries no document,
			// because setDocument comes after execute.
			obj.setRunStatus(DocProcessObj.RunStatus.ERROR.toString());
		}
		catch (final NamingException e)
		{
			e.printStackTrace();
			throw new EJBException(e);
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, cs, null);
		}

		return obj;
	}
}
