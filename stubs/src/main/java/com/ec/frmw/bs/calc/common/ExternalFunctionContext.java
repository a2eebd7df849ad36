// Stand-in for the host framework, written from the project's callers.
package com.ec.frmw.bs.calc.common;

/**
 * The context the engine hands to ExternalFunction.init. The project's functions read nothing
 * from it.
 */
public class ExternalFunctionContext
{
}
