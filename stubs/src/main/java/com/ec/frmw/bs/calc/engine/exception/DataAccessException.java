// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

public class DataAccessException extends CalculationException
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
