/*
 * Keeps an optional principal override in a static field: getPrincipal returns it when set and
 * otherwise asks the current session context, and reset clears it.
 */
package com.ec.revn.frmw;

import com.ec.eccore.util.session.ECSessionContext;

import java.security.Principal;

public final class UserSession {
    /**
     * Static, so one override is shared by every thread and caller until it is replaced or reset.
     */
    private static Principal _principal;

    public static Principal getPrincipal(){
        
        if (_principal == null)
            return ECSessionContext.getCurrentPrincipal();
        else
            return _principal;
    }
    
    public static void setPrincipal(Principal principal){
        _principal = principal;
    }
    
    public static void reset(){
        _principal = null;
    }
    
}
