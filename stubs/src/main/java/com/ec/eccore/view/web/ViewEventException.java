// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.view.web;

public class ViewEventException extends Exception
{
    public ViewEventException(String message)
    {
        super(message);
    }

    public ViewEventException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
