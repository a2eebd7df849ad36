package com.ec.revn.dataloader.util;

import java.util.HashMap;

public class CommandLineUtil {
    /**
     * Returns the text after the last '=' of the first argument that starts with argName=,
     * /argName= or -argName=, compared case-insensitively. Returns an empty string when nothing
     * matches. Example: "-File=a=b" with argName "file" gives "b".
     */
    public String getArgument(String[] args, String argName)
    {
        String retval = "";

        String findString = argName + "=";
        String findString1 = "/" + argName + "=";
        String findString2 = "-" + argName + "=";

        for(int i=0; i < args.length; i++) {
            if (args[i].startsWith(findString) ||
                args[i].startsWith(findString1) ||
                args[i].startsWith(findString2) ||
                args[i].toUpperCase().startsWith(findString.toUpperCase()) ||
                args[i].toUpperCase().startsWith(findString1.toUpperCase()) ||
                args[i].toUpperCase().startsWith(findString2.toUpperCase())) {
                int place = args[i].lastIndexOf("=");
                retval = args[i].substring(place + 1);
                break;
            }
        }
        return retval;
    }

    /**
     * Builds a map of lower-cased names to lower-cased values, split at the last '='. An argument
     * without '=' maps to null. Any '/' or '-' prefix stays in the key, so "/Mode=Fast" becomes
     * "/mode" -> "fast".
     */
    public HashMap getArguments(String[] args)
    {
        //Parse args and fill hashmap with parameter
        HashMap params = new HashMap();


        //**** VARIABLES *************************************************
        String name = null;
        String value = null;
        //****************************************************************

        //Find arguments in argument list and store them as lower case name/value pairs
        for(int i=0; i < args.length; i++) {
            //Check for parameter name (identifier)
            int place = args[i].lastIndexOf("=");
            Object old = null;
            if (place < 0) {
                name = (args[i]).toLowerCase();
                value = null;   //Not really necessary
            } else {
                name = args[i].substring(0, place).toLowerCase();
                value = args[i].substring(place + 1).toLowerCase();
            }

            //Add to container, the first occurrence of a name is kept
            old = params.get(name);
            if (old != null) {
                old = value;
            } else {
                params.put(name,value);
            }


        }

        return params;
    }
    
}
