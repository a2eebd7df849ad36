/*
 * Turns a user event's XML document into cascade jobs for the value objects it names. readAll
 * walks each object element, converts its id into a key map through DAOHelper to get OBJECT_ID and
 * DAYTIME, and picks a period type from the class-name prefix. It then builds a Period from the
 * start and end dates and adds one CascadeJob per Daytime in that period's range, each tagged with
 * the event user's id. Objects whose class matches none of the four handled prefixes yield no
 * jobs.
 */
package com.ec.revn.vo.cascading.job;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.Period;
import com.ec.revn.vo.core.model.PeriodType;

import java.sql.Date;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class UserEventJobReader extends CascadeJobReader {
    private UserEvent userEvent;

    public UserEventJobReader(UserEvent userEvent) {
        Guard.ensureArgumentIsNotNull("userEvent", userEvent);
        this.userEvent = userEvent;
    }

    @Override
    public List<CascadeJob> readAll() {
        List<CascadeJob> parametersList = new LinkedList<CascadeJob>();

        if (userEvent != null) {
            Document document = userEvent.getDocument();

            Element propertyNode = null;
            Element forecastNode = null;
            String forecastId = null;

            // Selects each object element directly under the data root; an empty selection leaves
            // the returned list empty.
            List list = document.selectNodes("/data/object");

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Element object = (Element) iter.next();
                // Reset for every object so that a forecast id read for a forecast-month object is
                // not carried into jobs for later objects.
                propertyNode = null;
                forecastNode = null;
                forecastId = null;
                String endDate = null;
                // Upper-casing the class name makes the prefix checks below match regardless of
                // the attribute's case.
                String className = object.attributeValue("name").toUpperCase();
                String id = object.element("id").getStringValue();
                Map<String, String> objectKeys = null;
                try {
                    // A DAO failure aborts the whole read with an IllegalStateException, and no
                    // partial list is returned.
                    objectKeys = DAOHelper.convertIDToMap(className, id);
                } catch (DAOException e) {
                    throw new IllegalStateException("Cannot convert object id to id map", e);
                }
                
                String object_id = objectKeys.get("OBJECT_ID");
                String startDate = objectKeys.get("DAYTIME");

                // Only these four class prefixes produce jobs; any other object is passed over
                // without error.
                if (className.startsWith("STIM_DAY_VALUE") || className.startsWith("STIM_MTH_VALUE")
                        || className.startsWith("STIM_FCST_MTH_VALUE")
                        || className.startsWith("STIM_PERIOD_GEN_VALUE")) {
                    PeriodType periodType;
                    if (className.startsWith("STIM_DAY_VALUE")) {
                        periodType = PeriodType.Day;
                        // Day and month values describe a single date, so the period starts and
                        // ends on the key's DAYTIME.
                        endDate = startDate;
                    } else if (className.startsWith("STIM_MTH_VALUE")) {
                        periodType = PeriodType.Month;
                        endDate = startDate;
                    } else if (className.startsWith("STIM_FCST_MTH_VALUE")) {
                        periodType = PeriodType.ForecastMonth;
                        endDate = startDate;
                        // Only this branch sets forecastId, read from the datavalue attribute of
                        // the FORECAST_ID property; jobs from the other branches carry null.
                        forecastNode = (Element) object.selectSingleNode("property[@name=\"FORECAST_ID\"]");
                        forecastId = forecastNode.attributeValue("datavalue");
                    } else if (className.startsWith("STIM_PERIOD_GEN_VALUE")) {
                        // Period generic values carry their own period type and end date as
                        // properties, and propertyNode is reused to read both.
                        propertyNode = (Element) object.selectSingleNode("property[@name=\"PERIOD\"]");
                        periodType = PeriodType.parse(propertyNode.attributeValue("datavalue"));

                        propertyNode = (Element) object.selectSingleNode("property[@name=\"END_DATE\"]");
                        endDate = propertyNode.attributeValue("datavalue");
                    } else {
                        throw new IllegalStateException("Cascade can only be run on VO, not a valid class.");
                    }
                    // An END_DATE property with no datavalue collapses the period to its start
                    // date, for example a start of the first with no end gives a one-date period.
                    if (endDate == null) {
                        endDate = startDate;
                    }

                    Date startDateObj = null;
                    Date endDateObj = null;
                    try {
                        // Both date strings are parsed by DateHelper; a parse failure becomes an
                        // IllegalArgumentException that quotes the bad value.
                        startDateObj = DateHelper.toDate(startDate);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("Argument 'startDate' ('" + startDate + "') is invalid", e);
                    }
                    try {
                        endDateObj = DateHelper.toDate(endDate);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("Argument 'endDate' ('" + endDate + "') is invalid", e);
                    }
                    Period period = new Period(startDateObj, endDateObj, periodType);

                    // Each job from one object shares the same user id, forecast id and object id
                    // and differs only in its daytime.
                    for (Daytime daytime : period.range()) {
                        parametersList.add(new CascadeJob(daytime,
                                ECSessionContext.getUserId(userEvent.getUserPrincipal()), forecastId, object_id));
                    }
                }
            }
        }

        return parametersList;
    }
}
