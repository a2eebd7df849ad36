// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.session;

import java.security.Principal;

/**
 * The session's user and the system name ("EC"). The stand-in runs one user at a time: the runner
 * sets the current principal (seen by every thread, scheduler threads included) with
 * setCurrentPrincipal.
 */
public class ECSessionContext
{
    private static volatile Principal currentPrincipal;
    private static final String SYSTEM_NAME = "EC";

    private ECSessionContext()
    {
    }

    /**
     * @return the user id of the principal (its name), null for null
     */
    public static String getUserId(Principal principal)
    {
        return principal == null ? null : principal.getName();
    }

    public static String getUserId()
    {
        return getUserId(currentPrincipal);
    }

    public static Principal getCurrentPrincipal()
    {
        return currentPrincipal;
    }

    public static void setCurrentPrincipal(Principal principal)
    {
        currentPrincipal = principal;
    }

    public static String getSystemName()
    {
        return SYSTEM_NAME;
    }
}
