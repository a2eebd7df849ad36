// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common.exception;

public class CalculationException extends Exception
{
    public CalculationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
