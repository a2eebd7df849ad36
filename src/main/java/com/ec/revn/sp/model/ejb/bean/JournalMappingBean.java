/*
 * Runs the journal mapping process in a stateless EJB with bean-managed transactions, on its own
 * connection with auto-commit off. run builds MappingParameters from the user event's parameters
 * and starts a MappingLogger marked Running. It hands both to JournalMappingProcess, then commits,
 * or rolls back in simulation mode. On any failure it rolls back and rethrows the error as a
 * RemoteException, and the finally block passes the connection to cleanUp.
 */
package com.ec.revn.sp.model.ejb.bean;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.EjbUtility;
import com.ec.revn.frmw.logging.LogStatus;
import com.ec.revn.sp.cost.JournalEntryKey;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.journalMapping.DocumentCreationOption;
import com.ec.revn.sp.cost.journalMapping.JournalMappingProcess;
import com.ec.revn.sp.cost.journalMapping.MappingLogger;
import com.ec.revn.sp.cost.journalMapping.MappingParameters;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateless
@LocalBean
@RolesAllowed("WEB")
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
@TransactionManagement(TransactionManagementType.BEAN)
public class JournalMappingBean {
	/**
	 * JNDI names are derived once from this class through EjbUtility.
	 */
	public static final String JNDI_GLOBAL_NAME = EjbUtility.getGlobalName(JournalMappingBean.class);
	public static final String JNDI_APP_NAME = EjbUtility.getAppName(JournalMappingBean.class);
	public static final String JNDI_MODULE_NAME = EjbUtility.getModuleName(JournalMappingBean.class);

	public void run(UserEvent userEvent) throws RemoteException {
		// Defaults to a real run whose changes are committed.
		run(userEvent, false);
	}
	
	public void run(UserEvent userEvent, boolean rollbackOnFinish) throws RemoteException {
		Connection connection = null;
		try {
			connection = ConnectionFactory.getConnection();
			// Auto-commit is off, so all work done on this connection, which both the process and
			// the logger receive, ends in a single commit or rollback.
			connection.setAutoCommit(false);
			JournalMappingProcess journalMappingProcess = new JournalMappingProcess(connection);
			MappingLogger logger = MappingLogger.create(connection);
			logger.updateStatus(LogStatus.Running);
			MappingParameters parameters = getMappingParameter(logger, userEvent);
			if (rollbackOnFinish) {
				logger.writeInfo("Starting simulating Data Mapping, no change will be made.");
			} else {
				logger.writeInfo("Starting Data Mapping.");
			}
			journalMappingProcess.process(parameters, logger);
			if (!rollbackOnFinish) {
				connection.commit();
			} else {
				// In simulation mode everything written on this connection is discarded.
				connection.rollback();
			}
		} catch (Exception ex) {
			if (connection != null) {
				try {
					connection.rollback();
				} catch (Exception e1) {
					// If the first rollback throws, a second attempt is made, and only an
					// SQLException from that attempt is printed.
					try {
						connection.rollback();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}
					e1.printStackTrace();
				}
			}
			// The original exception is kept as the cause.
			throw new RemoteException(ex.getMessage(), ex);
		} finally {
			ConnectionFactory.cleanUp(connection);
		}
	}
	
	/**
	 * Returns null for a missing value, an empty string, or the text null in any letter case. For
	 * example, "NULL" gives null and "0" gives "0".
	 */
	private String getArg(Map<String, Object> values, String key) {
		Object screenArgument = values.get(key);
		String screenArgumentStr = screenArgument == null ? null : screenArgument.toString();
		return (screenArgumentStr == null || "".equals(screenArgumentStr) ||  "null".equals(screenArgumentStr.toLowerCase())) ? null : screenArgumentStr;
	}
	
	private MappingParameters getMappingParameter(MappingLogger logger, UserEvent userEvent) throws ParseException {
		MappingParameters parameters = new MappingParameters();
		// The target daytime is always today, whatever the event contains.
		parameters.setTargetDaytime(DateHelper.toDate(DateHelper.getToday()));
		Map<String, Object> args = null;
		// With a null event, only the target daytime and the user id are set.
		if (userEvent != null) {
			args = userEvent.getParmeters();
			parameters.setDataSet(getArg(args, "DATASET"));
			String period = getArg(args, "DAYTIME");
			parameters.setPeriod(period == null ? null : DateHelper.toDate(period));
			parameters.setContractGroupID(getArg(args, "CONTRACT_GROUP_ID"));
			parameters.setContractId(getArg(args, "CONTRACT_ID"));
			parameters.setAccrual(getArg(args, "ACCRUAL"));
			parameters.setUseDocumentKey(getArg(args, "USE_DOCUMENT_KEY"));
			// A document key selects ClearAndUseExisting; without one, Create is used.
			if (parameters.getUseDocumentKey() != null && parameters.getUseDocumentKey().length() != 0) {
				parameters.setDocumentCreationOption(DocumentCreationOption.ClearAndUseExisting);
			} else {
				parameters.setDocumentCreationOption(DocumentCreationOption.Create);
			}
			String journalEntryNumberStr = getArg(args, "JOURNAL_ENTRY_NO_TO_WATCH");
			if (journalEntryNumberStr != null && journalEntryNumberStr.length() > 0) {
				// Takes comma-separated numbers. For example, "12,abc,34" adds keys 12 and 34 as
				// Interfaced and logs that abc is skipped. Parts are not trimmed, so " 34" is
				// skipped as well.
				String[] jeNumbers = journalEntryNumberStr.split(",");
				for (String n : jeNumbers) {
					try {
						long jeNumber = Long.parseLong(n);
						parameters.getWatchingJournalEntries().add(new JournalEntryKey(jeNumber, JournalEntryType.Interfaced));
					} catch(NumberFormatException ex) {
						logger.writeInfo("Cannot parse watching Data entry number \"%s\", it is skipped.", n);
					}
				}
			}
		}
		// The user id comes from the session context, not from the event.
		parameters.setUserID(ECSessionContext.getUserId());
		return parameters;
	}


}
