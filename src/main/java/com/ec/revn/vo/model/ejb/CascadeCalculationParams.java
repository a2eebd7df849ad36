package com.ec.revn.vo.model.ejb;

/**
 * Parameters of cascade calculation
 *
 */
public class CascadeCalculationParams
{
    /**
     * Stream item pending number
     */
    public static final String STIM_PENDING_NO = "STIM_PENDING_NO";

    /**
     * Id of the user
     */
    public static final String USER_ID = "USER_ID";

    /**
     * Date/time of the job
     */
    public static final String DAYTIME = "DAYTIME";

    /**
     * Indicates if the job should run immediate
     */
    public static final String IMMEDIATE = "RUN_IMMEDIATE";

    /**
     * Period of the calculation
     */
    public static final String PERIOD = "PERIOD";
}
