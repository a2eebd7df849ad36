// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.transform;

public class TransformerException extends Exception
{
    public TransformerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
