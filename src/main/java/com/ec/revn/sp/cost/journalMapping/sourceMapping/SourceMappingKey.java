/*
 * Identifies a source mapping row by the inherited key fields plus its source type, source code
 * and group number. equals and hashCode use the same fields and compare the source type by its
 * code, so keys built separately still match in hash sets and maps.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.util.Guard;

import java.util.Date;

public class SourceMappingKey extends DataEntityKey
{
	private static final int classNameHashCode = SourceMappingKey.class.getName().hashCode();

	private MappingSourceType mappingSourceType;
	private String sourceCode;
	private int groupNumber;

	public SourceMappingKey(String parentObjectID, Date daytime, MappingSourceType mappingSourceType, String sourceCode, int groupNumber)
	{
		super(parentObjectID, daytime);

        // Both are dereferenced in equals and hashCode, so null is refused here.
        Guard.ensureArgumentIsNotNull("mappingSourceType", mappingSourceType);
        Guard.ensureArgumentIsNotNull("sourceCode", sourceCode);

        this.mappingSourceType = mappingSourceType;
		this.sourceCode = sourceCode;
		this.groupNumber = groupNumber;
	}

	public MappingSourceType getMappingSourceType()
	{
		return mappingSourceType;
	}

	public String getSourceCode()
	{
		return sourceCode;
	}

	public int getGroupNumber()
	{
		return groupNumber;
	}

	@Override
	public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        // Fields held by DataEntityKey are compared first through its equals.
        if (!super.equals(o))
            return false;

        SourceMappingKey that = (SourceMappingKey) o;

        if (groupNumber != that.groupNumber)
            return false;
        // Source types are compared by their code, the SOURCE_TYPE column that buildCondition
        // matches, since each read builds new MappingSourceType objects.
        if (!mappingSourceType.getCode().equals(that.mappingSourceType.getCode()))
            return false;
        if (!sourceCode.equals(that.sourceCode))
            return false;

        return true;
    }

    /**
     * Combines the parent hash with type code, source code and group number in a chain of
     * multiply-by-31 steps, over the same fields equals checks.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + mappingSourceType.getCode().hashCode();
        result = 31 * result + sourceCode.hashCode();
        result = 31 * result + groupNumber;
        return result;
    }
}
