/*
 * Checked exception that SourceMapping throws when an operator does not fit the value category; it
 * keeps the offending mapping.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

public class InvalidSourceMappingException extends Exception
{
	private SourceMapping sourceMapping;
	public InvalidSourceMappingException(SourceMapping sourceMapping, String message)
	{
		super(message);
		this.sourceMapping = sourceMapping;
	}


}
