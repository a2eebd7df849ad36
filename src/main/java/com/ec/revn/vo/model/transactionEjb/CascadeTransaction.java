/*
 * Runs a batch of cascade calculations in its own container transaction and reports the outcome as
 * a CascadeSet. newTransaction turns each CascadeRun into a CascadeJob keyed by a Daytime built
 * from the run's date and period, and gathers all the jobs in one JobMerge. It then hands that
 * merge to a CascadeProcess bound to the caller's connection. Any exception marks the transaction
 * for rollback and returns a FAILURE bean instead of propagating.
 */
package com.ec.revn.vo.model.transactionEjb;

import com.ec.eccore.util.date.DateHelper;
import com.ec.revn.frmw.EjbUtility;
import com.ec.revn.vo.cascading.CascadeProcess;
import com.ec.revn.vo.cascading.CascadeProcessLogger;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.cascading.job.JobMerge;
import com.ec.revn.vo.cascading.legacy.CascadeRun;
import com.ec.revn.vo.cascading.legacy.CascadeSet;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

/**
 * REQUIRES_NEW suspends any caller transaction and starts a fresh one per call, so setRollbackOnly
 * below undoes only this call's work; only the WEB role may invoke it.
 */
@Stateless
@LocalBean
@DeclareRoles({"WEB"})
@RolesAllowed("WEB")
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class CascadeTransaction {
    // CONSTANTS
    public static final String JNDI_GLOBAL_NAME = EjbUtility.getGlobalName(CascadeTransaction.class);
    public static final String JNDI_APP_NAME = EjbUtility.getAppName(CascadeTransaction.class);
    public static final String JNDI_MODULE_NAME = EjbUtility.getModuleName(CascadeTransaction.class);
    private static final long serialVersionUID = 1L;
    private Logger log = Logger.getLogger(CascadeTransaction.class.getName());
    @Resource
    private SessionContext ctx = null;    // get a reference to the context when the bean is created


    public CascadeTransaction() {
    }

    public CascadeSet newTransaction( int id, String period, Set<CascadeRun> set, Connection con) throws RemoteException{
        // Used heap is total minus free bytes, divided by 1024: 300,000,000 total and 100,000,000
        // free logs 195312kB.
        log.info("Memory usage before variable initialization is " +(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024 + "kB");
        // This READY bean with the caller's period is what returns when the set is empty and
        // processing succeeds.
        CascadeSet bean = new CascadeSet(id, period, null);
        bean.setStatus(CascadeSet.StatusCode.READY);
        CascadeRun cr = null;
        CascadeProcess cascadeProcess = new CascadeProcess(con);
        String defaultUserId = "scheduler";
        JobMerge jobMerge = new JobMerge();
        try {
            log.info("About to calculate "+set.size()+" items");
            Iterator<CascadeRun> iter = set.iterator();
            while (iter.hasNext()) {
                cr = iter.next();
                log.info("Add cascade job for: "+cr.getObjectId()+" "+cr.getPeriod()+" "+cr.getDate());
                Daytime daytime = new Daytime(DateHelper.toDate(cr.getDate()), PeriodType.parse(cr.getPeriod()));
                jobMerge.getJobsToMerge().add(new CascadeJob(daytime, defaultUserId, cr.getForecastId(), cr.getObjectId()));
                // The bean is rebuilt for every run, so on success it carries the period of the
                // last run iterated, which depends on the set's iteration order.
                bean = new CascadeSet(id, cr.getPeriod(), null);
                bean.setStatus(CascadeSet.StatusCode.READY);
            }
            log.info("Running cascade jobs");
            // All jobs run in one call after the loop, so if this throws, cr holds the last run
            // added rather than the job that failed.
            cascadeProcess.process(CascadeProcessLogger.create(con), jobMerge);
            log.info("Cascade completed");
        } catch (Exception e)   {
            ctx.setRollbackOnly();
            // cr stays null when the failure comes before the first run is read, for example when
            // set is null; then only status and message are filled in.
            if (cr != null) {
                bean.setDaytime(cr.getDate());
                bean.setFailureSourceStreamItemId(cr.getObjectId());
                bean.setPeriod(cr.getPeriod());
                // Only the FCST_MTH period keeps the run's forecast id; every other period reports
                // NA.
                if ("FCST_MTH".equals(cr.getPeriod())) {
                    bean.setForecastId(cr.getForecastId());
                }
                else {
                    bean.setForecastId("NA");
                }
            }
            bean.setStatus(CascadeSet.StatusCode.FAILURE);
            bean.setCascadeMessage(e.getMessage());
            log.info(e.getMessage());
            return bean;
        }
        System.gc();
        log.info("Memory usage after execution is " +(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024 + "kB");
        return bean;
    }
}
