// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.ejb;

import java.util.concurrent.ExecutionException;

public class BusinessActionExecuteException extends ExecutionException
{
    public BusinessActionExecuteException(String message)
    {
        super(message);
    }

    public BusinessActionExecuteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
