// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception
{
    public UnableToMakeBusinessAction(String message)
    {
        super(message);
    }
}
