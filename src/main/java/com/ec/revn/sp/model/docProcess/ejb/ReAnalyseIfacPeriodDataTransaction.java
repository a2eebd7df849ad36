/*
 * Stateless bean that re-analyses new sales quantity interface records. newTransaction casts its
 * record to ReAnalyseIfacDataParameter and calls
 * EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords with the contract, contract area, business
 * unit and user ids, in that order. It runs on a connection it opens itself, committing after the
 * call. On SQL failure it rolls back and rethrows as EJBException. The log item number, nav id and
 * type arguments are ignored, and the method returns null.
 */
package com.ec.revn.sp.model.docProcess.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.frmw.EjbUtility;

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

@Stateless
@LocalBean
@DeclareRoles( "WEB" )
@RolesAllowed( "WEB" )
@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
@TransactionManagement(TransactionManagementType.BEAN)
public class ReAnalyseIfacPeriodDataTransaction implements IDocumentProcessWorkItem{
	/**
	 * JNDI names that EjbUtility derives from this class, used by callers to look the bean up.
	 */
	public static final String JNDI_GLOBAL_NAME = EjbUtility.getGlobalName(ReAnalyseIfacPeriodDataTransaction.class);
	public static final String JNDI_APP_NAME = EjbUtility.getAppName(ReAnalyseIfacPeriodDataTransaction.class);
	public static final String JNDI_MODULE_NAME = EjbUtility.getModuleName(ReAnalyseIfacPeriodDataTransaction.class);
	
	private static final long serialVersionUID = 1L;
	private Logger log = Logger.getLogger(ReAnalyseIfacPeriodDataTransaction.class.getName());
	
	@Resource
	private SessionContext ctx = null;

	@Override
	public Object newTransaction(Object record, int dummyLogItemNo, String dummyNavId, String dummyType)
			throws RemoteException {
		// A record that is not a ReAnalyseIfacDataParameter fails this cast before a connection is
		// opened.
		reanalyseSalesQtyIfacRecords((ReAnalyseIfacDataParameter) record);		
		return null;
	}
	
	private void reanalyseSalesQtyIfacRecords(ReAnalyseIfacDataParameter parameter){
		CallableStatement statement = null;
		Connection connection = null;
		
		try {

			connection = ConnectionFactory.getConnection();
			// With autocommit off, the procedure's changes are kept only by the commit below and
			// can be undone on failure.
			connection.setAutoCommit(false);
			
			//call procedure
			statement = connection.prepareCall("begin EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords(?,?,?,?); end;");
			statement.setString (1, parameter.getContractID());
			statement.setString (2, parameter.getContractAreaID());
			statement.setString (3, parameter.getBusinessUnitID());
			statement.setString (4, parameter.getUserID());
			statement.execute();
			
			connection.commit();
			
		} catch (SQLException e) {
			log.fatal("Failed to re-analyse interface data." + e.getMessage());
			try{				
				// If this rollback throws, the catch below tries it once more and only prints its
				// errors. The original SQLException is rethrown wrapped in either case.
				if (connection != null) connection.rollback();
			}catch(Exception ex){
				try {
					connection.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				ex.printStackTrace();
			}
			throw new EJBException(e);
		} catch (NamingException e) {
			e.printStackTrace();
			// A failure to obtain a connection is rethrown as EJBException with its own message.
			throw new EJBException("Failed to look up connection for re-analysis of interface data.", e);
		}
		 finally {
			// Hands the connection and statement to ConnectionFactory.cleanUp on every path.
			ConnectionFactory.cleanUp(connection, statement, null);
		}	
	}

}
