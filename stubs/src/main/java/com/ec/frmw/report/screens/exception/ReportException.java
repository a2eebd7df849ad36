// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.report.screens.exception;

public class ReportException extends Exception
{
    public ReportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
