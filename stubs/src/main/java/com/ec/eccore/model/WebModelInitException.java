// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.model;

public class WebModelInitException extends Exception
{
    public WebModelInitException()
    {
        super();
    }

    public WebModelInitException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
