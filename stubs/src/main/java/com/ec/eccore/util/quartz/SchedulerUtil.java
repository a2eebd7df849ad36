// Stand-in for the host framework's SchedulerUtil, written from the project's callers.
package com.ec.eccore.util.quartz;

/**
 * Scheduler helpers.
 */
public class SchedulerUtil {
    /**
     * The daytime for a scheduled job's data. The stand-in's scheduler runs in the local time
     * zone, as EC daytimes (yyyy-MM-dd'T'HH:mm:ss) are, so the text stays as it is.
     */
    public static String ECDateToLocal(String daytime) {
        return daytime;
    }
}
