// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.resourcebundle.model.ejb;

/**
 * Turns error texts into the message shown to the user; a configured subclass may override it.
 */
public class TextResourceHelper
{
    public String getPrettyPrintMessage(String message)
    {
        return message;
    }
}
