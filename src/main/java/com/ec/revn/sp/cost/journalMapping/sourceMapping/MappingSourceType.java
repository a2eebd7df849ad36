/*
 * Holds, with no setters, a mapping source's code, the journal entry attribute whose column
 * conditions test, the value category of its values and a value type name. SourceMapping reads the
 * column and category to decide how to build SQL, and SourceMappingKey compares types by code
 * alone.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.revn.sp.cost.JournalEntryAttribute;

public class MappingSourceType
{
	private static final String combinedCodeFormat = "%s:%s;%s";
	private JournalEntryAttribute journalEntryAttribute;
	private ValueCategory valueCategory;

	private String valueTypeName;
	private String code;

	public MappingSourceType(String code, JournalEntryAttribute columnName, ValueCategory valueCategory, String valueTypeName)
	{
		this.code = code;
		journalEntryAttribute = columnName;
		this.valueCategory = valueCategory;
		this.valueTypeName = valueTypeName;
	}

	public JournalEntryAttribute getJournalEntryAttribute()
	{
		return journalEntryAttribute;
	}

	public ValueCategory getValueCategory()
	{
		return valueCategory;
	}

    public String getValueTypeName()
	{
		return valueTypeName;
	}

	public String getCode()
	{
		return code;
	}

    /**
     * Joins category code, value type name and column name; for example category code C, type name
     * T and column COL give "C:T;COL".
     */
    public String generateMappingSourceTypeString()
    {
        return String.format(combinedCodeFormat, getValueCategory().getCode(),
                getValueTypeName(), getJournalEntryAttribute().getColumnName());
    }
}
