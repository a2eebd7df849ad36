// Stand-in for the host framework, written from the project's callers.
package com.ec.eccommon.dao.model.ejb.ecdb;

public class ECDBUtil
{
    private static final DAOEcdbMaster MASTER = new DAOEcdbMaster();

    public static DAOEcdbMaster getEcdbMaster()
    {
        return MASTER;
    }
}
