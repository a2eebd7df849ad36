/*
 * Finds dataset-flow reports that have no report number yet. For each one, it creates report
 * metadata through ReportGenerator and schedules a Quartz trigger that runs
 * BusinessControllerInvokerJob, passing the dataset report id and the new report number. Before
 * scheduling a row, validate checks that the named schedule is enabled and configured, and setUser
 * records the calling user as its run-as user. The trigger name is the schedule name with a
 * timestamp suffix. The response field is shared: execute creates it, and the helpers write status
 * 2 and error text into it. Because of this, init must come first, then execute, which alone calls
 * the helpers.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.ReportGenerator;
import com.ec.frmw.scheduler.job.BusinessControllerInvokerJob;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.SchedulerRepository;

public class GenPendingReportBusinessAction implements BusinessAction {
    private static final Logger LOG = Logger
            .getLogger(GenPendingReportBusinessAction.class);

    protected UserEvent ue = null;
    /**
     * Created at the start of each execute call and also written by validate and setUser, so those
     * helpers must only run inside execute.
     */
    private UserEventResponse response;
    private Element context = null;
    private XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

    public GenPendingReportBusinessAction() {
        super();
    }

    /**
     * Rows are handled one at a time, so a failure partway through leaves earlier rows already
     * scheduled. Status 0 is set only after the whole result set is read without an exception.
     */
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        response = new UserEventResponse();

        PreparedStatement psDet = null;

        try {
            Scheduler sch = null;
            String sysName;

            String name = null;
            String group = null;
            String daytime = null;

            PreparedStatement pstmt_group = null;
            ResultSet rs_group = null;
            String id_group = null;
            String code = "REVN";

            // get all new reports without a report number from the view
            String detailSql = "SELECT report_version,id,report_runable_no,schedule,functional_area_id"
                    + " FROM tv_dataset_flow_report where report_no is null";
            // Selects only rows whose report_no is still null, which is the pending set.
            psDet = conn.prepareStatement(detailSql);
            try (ResultSet rs = psDet.executeQuery()) {
                while (rs.next()) {
                    final String version = rs.getString("report_version");
                    // The id and runable number are read with getInt and then widened to long.
                    final long id = rs.getInt("id");
                    final long report_runable = rs.getInt("report_runable_no");
                    final String schedule = rs.getString("schedule");
                    final String functional_area_id = rs.getString("functional_area_id");

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("version: " + version + ",   id:" + id + ",   report_runable:" + report_runable
                                + ",   schedule:" + schedule + ",  functional_area_id:" + functional_area_id);
                    }

                    final ReportGenerator reportGenerator = new ReportGenerator();
                    // The returned number is later stored under REPORT_NO in the trigger's data
                    // map.
                    final long reportNo = reportGenerator.createReportMetaData(report_runable, version, null, null, false,
                            null, null, null);

                    sysName = ECSessionContext.getSystemName();
                    // The scheduler is looked up per row by the session's system name. A missing
                    // scheduler is only logged here.
                    sch = SchedulerRepository.getInstance().lookup(sysName);

                    if (null == sch) {
                        LOG.debug("Scheduler not in repository");
                    }

                    name = schedule;
                    group = functional_area_id;
                    // Missing names and groups are only logged. The validate call below is what
                    // rejects a row, because a null or empty name or group matches no schedule
                    // row.
                    if ((name == null) || "".equals(name)) {
                        LOG.debug("Missing job");
                    }
                    if ((group == null) || "".equals(group)) {
                        LOG.debug("Missing group");
                    }

                    // If no matching configured schedule exists, validate throws
                    // BusinessActionExecuteException. None of the catch blocks below handle it, so
                    // it leaves execute and skips the remaining rows. psDet is still closed by the
                    // finally block.
                    validate(conn, name, group);
                    setUser(conn, name, group);
                    daytime = getNow();
                    // For example, name "JOB" becomes "JOB--!##RERUN##!" followed by the current
                    // yyyy-MM-ddTHH:mm:ss stamp. Using the same name with the same group keeps
                    // each trigger distinct from the job itself.
                    final String newName = appendName(name, daytime);
                    final SimpleTrigger trigger = new SimpleTrigger(newName, group);
                    final JobDataMap map = trigger.getJobDataMap();
                    // The conversion happens after the trigger name is built, so the name keeps
                    // the unconverted stamp while SCHEDULE_DAYTIME gets the converted one.
                    daytime = SchedulerUtil.ECDateToLocal(daytime);

                    map.put("SCHEDULE_DAYTIME", daytime);
                    map.put("SCHEDULE_GROUP", group);
                    map.put("SCHEDULE_NAME", name);

                    // Adds ds_report_id and REPORT_NO after the three schedule keys.
                    map.putAll(getArgValueMap(id, reportNo));

                    // The trigger points at the job by its plain schedule name, not by the
                    // suffixed trigger name.
                    trigger.setJobGroup(group);
                    trigger.setJobName(name);
                    JobDetail detail = sch.getJobDetail(name, group);

                    // The first time a name and group are seen, the job is created with
                    // BusinessControllerInvokerJob and stored together with the trigger. Otherwise
                    // only the new trigger is added against the existing job. In both cases the
                    // trigger's own data map holds the same values, because the map was taken from
                    // the trigger.
                    if (detail == null) {
                        detail = new JobDetail(name, group, BusinessControllerInvokerJob.class);
                        detail.setJobDataMap(map);
                        sch.scheduleJob(detail, trigger);
                    } else {
                        detail.setJobDataMap(map);
                        sch.scheduleJob(trigger);
                    }
                    // give 1 second sleep.
                    try {
                        // Trigger names use one-second resolution. Pausing one second per row
                        // keeps two rows with the same schedule name and group from producing the
                        // same trigger name. An interrupt is ignored.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                response.setStatusCode(0);
            } catch (SQLException e) {
                LOG.warn("Pending report generation failed");
                response.setStatusCode(2);

                response.setText("ERR-00001: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (java.sql.SQLException e) {
            LOG.warn("Pending report generation failed");
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LOG.warn("Pending report generation failed");
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (SchedulerException e) {
            LOG.warn("Pending report generation failed");
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LOG.warn("Pending report generation failed");
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();
        } catch (ReportException e) {
            response.setStatusCode(2);

            response.setText("ERR-00001: " + e.getMessage());
            e.printStackTrace();

        } finally {
            // Always closes the detail statement. A close failure overwrites any earlier status
            // and text with its own.
            try {
                if (psDet != null) {
                    psDet.close();
                }
            } catch (SQLException e) {
                LOG.warn("Pending report generation failed");
                response.setStatusCode(2);

                response.setText("ERR-00001: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.ue = userEvent;
    }

    /**
     * Builds a local-time stamp in the default time zone in the form yyyy-MM-ddTHH:mm:ss, joining
     * separate date and time formats with a literal T.
     */
    private String getNow() {
        String daytime = null;
        final String dateSeperator = "-";
        final String timeSeperator = ":";

        final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy" + dateSeperator + "MM" + dateSeperator + "dd");
        final SimpleDateFormat sdfTime = new SimpleDateFormat("HH" + timeSeperator + "mm" + timeSeperator + "ss");
        final Date today = new Date();

        daytime = sdfDay.format(today) + "T" + sdfTime.format(today);
        return daytime;
    }

    /**
     * If the name already carries the rerun marker, everything from the marker onward is replaced.
     * So "JOB--!##RERUN##!old" with stamp S becomes "JOB--!##RERUN##!S" rather than getting a
     * second suffix.
     */
    String appendName(final String name, String daytime) {
        String newName = null;

        final int rerunAppendagePos = name.indexOf("--!##RERUN##!");

        if (!(rerunAppendagePos < 0)) {
            newName = name.substring(0, rerunAppendagePos) + "--!##RERUN##!" + daytime;
        } else {
            newName = name + "--!##RERUN##!" + daytime;
        }

        return newName;
    }

    /**
     * Both values are stored as strings. Nothing in this method throws the declared IOException.
     */
    public JobDataMap getArgValueMap(final long id, final long report_no) throws IOException {
        final JobDataMap map = new JobDataMap();

        // add the two params.
        map.put("ds_report_id", String.valueOf(id));
        map.put("REPORT_NO", String.valueOf(report_no));

        return map;
    }

    /**
     * Passes only when at least one schedule row is enabled and has pin_to and schedule_type set
     * for this name and group. Otherwise it throws. An SQL error is only written to the response
     * and not rethrown, so execute carries on with the row.
     */
    private void validate(Connection conn, String name, String group) throws BusinessActionExecuteException {
        PreparedStatement ps = null;
        final String failMessage = "Cannot run schedule job " + name
                + " because it has not been configured\n\nPlease configure the job before you continue.";

        final String q = "select 1\r\n" + "  from schedule s\r\n" + " where s.enabled_ind = 'Y'\r\n"
                + "   and s.pin_to is not null\r\n" + "   and s.schedule_type is not null\r\n" + "   and s.name = ?\r\n"
                + "   and s.schedule_group = ?";

        try {
            ps = conn.prepareStatement(q);

            ps.setString(1, name);
            ps.setString(2, group);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new BusinessActionExecuteException(failMessage);
                }
            }

        } catch (SQLException e) {
            LOG.fatal("Got an exception: " + e.getMessage(), e);
            response.setStatusCode(2);
            response.setText(e.getMessage());

        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                LOG.fatal("Got an exception: " + e.getMessage(), e);
                response.setStatusCode(2);
                response.setText(e.getMessage());

                e.printStackTrace();
            }
        }
    }

    /**
     * Records the calling user as run_as_user on the matching schedule row. A success message is
     * logged only when exactly one row changes. An SQL error is wrapped in IllegalStateException,
     * which execute catches.
     */
    private void setUser(Connection conn, String name, String group) {
        PreparedStatement ps = null;

        final String q = "update schedule s set s.run_as_user = ? where s.name = ? and s.schedule_group = ?";

        int result = 0;

        try {
            ps = conn.prepareStatement(q);

            ps.setString(1, ECSessionContext.getUserId(ue.getUserPrincipal()));
            ps.setString(2, name);
            ps.setString(3, group);

            result = ps.executeUpdate();

            if (result == 1) {
                LOG.info("Run user has been set to " + ECSessionContext.getUserId(ue.getUserPrincipal())
                        + " for schedule job " + name);
            }
        } catch (SQLException e) {
            LOG.fatal("Got an exception: " + e.getMessage(), e);
            response.setStatusCode(2);
            response.setText(e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);

        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                LOG.fatal("Got an exception: " + e.getMessage(), e);
                response.setStatusCode(2);
                response.setText(e.getMessage());

                e.printStackTrace();
            }
        }
    }
}
