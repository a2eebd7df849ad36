/*
 * Represents one source mapping row and turns it into one SQL condition on the source type's
 * journal entry column. The row has a source type, a value category, an operator, a code and a
 * group number. buildCondition branches on the operator. IN and NOT IN then branch on the
 * mapping's value category and, for object lists, on the source type's own category. They either
 * match the code directly or use a subquery of the list's member codes valid at the target period.
 * Single-value operators throw InvalidSourceMappingException for list categories, and the EcCode
 * category is refused whenever it is set.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.eccore.util.date.DateHelper;
import com.ec.revn.frmw.ValueNotSupportedException;
import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.util.sql.builder.ConditionBuilder;

import java.util.Date;

public class SourceMapping extends Entity<SourceMappingKey>
{
    private String code;
    private String comments;

	private MappingSourceType type;
    private ValueCategory valueCategory;
    private SourceMappingOperator operator;
    /**
     * Stays 0 when the four-argument constructor is used or the five-argument one gets null;
     * SourceMappingCollection groups and joins mappings by this number.
     */
    private int groupNo;

    public SourceMapping()
	{

	}

	public SourceMapping(MappingSourceType type, ValueCategory valueCategory, SourceMappingOperator operator, String code) throws Exception
	{
		this(type, valueCategory, operator, code, null);
	}

    public SourceMapping(MappingSourceType type, ValueCategory valueCategory, SourceMappingOperator operator, String code, Integer groupNo) throws Exception
	{
		this.type = type;
		this.code = code;
		this.operator = operator;
		setValueCategory(valueCategory);

        if (groupNo != null)
            this.groupNo = groupNo;
	}

    public MappingSourceType getType()
	{
		return type;
	}

	public void setType(MappingSourceType type)
	{
		this.type = type;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public SourceMappingOperator getOperator()
	{
		return operator;
	}

	public void setOperator(SourceMappingOperator operator)
	{
		this.operator = operator;
	}

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    } // end of setComments

    public ValueCategory getValueCategory()
	{
		return valueCategory;
	}

	/**
	 * Validation runs before the assignment, so a rejected category leaves the old value in place;
	 * both constructors go through here and so can throw too.
	 */
	public void setValueCategory(ValueCategory valueCategory) throws Exception
	{
        validateValueCategory(valueCategory);
        this.valueCategory = valueCategory;
    }

    /**
     * Only EcCode is refused; null and every other category pass.
     */
    private void validateValueCategory(ValueCategory valueCategory) throws Exception
    {
        if (valueCategory == ValueCategory.EcCode)
        {
            throw new ValueNotSupportedException(String.format("The value category \"%s\" is not supported.", valueCategory), valueCategory);
        }
    } // end of validateValueCategory method(ValueCategory)

    public void setGroupNo(int groupNo)
    {
        this.groupNo = groupNo;
    } // end of setGroupNo method(int)

    public int getGroupNo()
    {
        return groupNo;
    }

    /**
     * The column is always the source type's column name in lower case, and valued operators quote
     * the code through toSqlLiteral; targetPeriod matters only for object-list IN and NOT IN.
     */
    public void buildCondition(ConditionBuilder conditionBuilder, Date targetPeriod) throws InvalidSourceMappingException
	{
		String columnName = getType().getJournalEntryAttribute().getColumnName();

        switch (getOperator())
		{
			// The null checks ignore both the code and the value category.
			case IsNull:
				conditionBuilder.isNull(columnName.toLowerCase());
				break;
			case IsNotNull:
				conditionBuilder.isNotNull(columnName.toLowerCase());
				break;
			case In:
                buildCondition_In(conditionBuilder, targetPeriod);
                break;
			case NotIn:
                buildCondition_NotIn(conditionBuilder, targetPeriod);
                break;
			case Like:
                buildCondition_Like(conditionBuilder);
                break;
			// not() is written before the LIKE so that it negates it; NotEquals below follows the
			// same pattern with equality.
			case NotLike:
				conditionBuilder.not();
                buildCondition_Like(conditionBuilder);
                break;
            case Equals:
                buildCondition_Equals(conditionBuilder);
                break;
            case NotEquals:
                conditionBuilder.not();
                buildCondition_Equals(conditionBuilder);
                break;
            default:
				break;
		} // end of switch
    } // end of buildCondition method(ConditionBuilder, Date)

    /**
     * An Object mapping becomes column IN the single quoted code. An ObjectList mapping picks its
     * subquery by the source type's category, Object or EcCode. Any other combination adds no
     * condition.
     */
    private void buildCondition_In(ConditionBuilder conditionBuilder, Date targetPeriod)
    {
        if (ValueCategory.Object == getValueCategory())
        {
            conditionBuilder.in(getType().getJournalEntryAttribute().getColumnName().toLowerCase(), toSqlLiteral(getCode()));
        }
        else if (ValueCategory.ObjectList == getValueCategory())
        {
            switch (getType().getValueCategory())
            {
                case Object:
                    buildCondition_InObjectList(conditionBuilder, getType().getJournalEntryAttribute().getColumnName().toLowerCase(), getCode(), targetPeriod);
                    break;
                case EcCode:
                    buildCondition_InECObjectList(conditionBuilder, getType().getJournalEntryAttribute().getColumnName().toLowerCase(), getCode(), getType().getValueTypeName(), targetPeriod);
                    break;
                default:
                    break;
            } // end of switch statement
        } // end of if/else if statement
    } // end of buildCondition_In method(ConditionBuilder, Date)

    /**
     * Mirrors buildCondition_In, but writes not() ahead of the same IN or subquery condition.
     */
    private void buildCondition_NotIn(ConditionBuilder conditionBuilder, Date targetPeriod)
    {
        if (ValueCategory.Object == getValueCategory())
        {
            conditionBuilder.not().in(getType().getJournalEntryAttribute().getColumnName().toLowerCase(), toSqlLiteral(getCode()));
        }
        else if (ValueCategory.ObjectList == getValueCategory())
        {
            switch (getType().getValueCategory())
            {
                case Object:
                    conditionBuilder.not();
                    buildCondition_InObjectList(conditionBuilder, getType().getJournalEntryAttribute().getColumnName().toLowerCase(), getCode(), targetPeriod);
                    break;
                case EcCode:
                    conditionBuilder.not();
                    buildCondition_InECObjectList(conditionBuilder, getType().getJournalEntryAttribute().getColumnName().toLowerCase(), getCode(), getType().getValueTypeName(), targetPeriod);
                    break;
                default:
                    break;
            } // end of switch statement
        } // end of if/else statement
    } // end of buildCondition_NotIn method(ConditionBuilder, Date)

    /**
     * Equality needs a single Object value; an ObjectList or other category throws instead of
     * writing a condition.
     */
    private void buildCondition_Equals(ConditionBuilder conditionBuilder) throws InvalidSourceMappingException
    {
        if (ValueCategory.Object == getValueCategory())
		{
			conditionBuilder.equalsTo(getType().getJournalEntryAttribute().getColumnName().toLowerCase(), toSqlLiteral(getCode()));
        } // end of if statement
        else
        {
            throw new InvalidSourceMappingException(this, String.format("Operator %s cannot be used with object of type %s.", SourceMappingOperator.Equals.getCode(), getValueCategory()));
        } // end of if/else statement
    } // end of buildCondition_Equals method(ConditionBuilder)

    /**
     * LIKE uses the quoted code as the pattern unchanged apart from quote doubling, so any
     * wildcards must already be in the stored code.
     */
    private void buildCondition_Like(ConditionBuilder conditionBuilder) throws InvalidSourceMappingException
	{
        if (ValueCategory.Object == getValueCategory())
        {
            conditionBuilder.like(getType().getJournalEntryAttribute().getColumnName().toLowerCase(), toSqlLiteral(getCode()));
        } // end of if statement
        else
        {
            throw new InvalidSourceMappingException(this, String.format("Operator %s cannot be used with object of type %s.", SourceMappingOperator.Like.getCode(), getValueCategory()));
        } // end of if/else statement
    } // end of buildCondition_Like method(ConditionBuilder)

    /**
     * Matches sourceColumn against the generic object codes of the object list with this code,
     * keeping only rows valid at targetPeriod. The checks cover the list's START_DATE and
     * END_DATE, the setup row's daytime and end_date, and the member object's start and end dates
     * looked up through ecdp_objects. A null end date is replaced by the period plus one day, so
     * open-ended rows pass, and a null object start date is replaced by the period itself.
     */
    private void buildCondition_InObjectList(ConditionBuilder conditionBuilder, String sourceColumn, String code, Date targetPeriod)
    {
        String isoPeriod = DateHelper.toIsoDate(targetPeriod);
        // Wraps the ISO text in an Oracle TO_DATE whose mask reads the date and time on either
        // side of a literal T; both subquery builders compare against this expression.
        String isoPeriodToDate = String.format("TO_DATE('%s', 'YYYY-MM-DD\"T\"HH24:MI:SS')", isoPeriod);

        // select object based on "in" with its child objects
        // NOTE: object_list_setup is child of object_list
        conditionBuilder
                .in(sourceColumn)
                .startGroup()
                .select("s.generic_object_code")
                .from("object_list_setup s, object_list l")
                .where()
                .equalsTo("l.object_code", toSqlLiteral(code))
                .and()
                .equalsTo("s.object_id", "l.object_id")
                .and()
                .lessThanOrEqualsTo("l.START_DATE", isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(l.END_DATE, %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .and()
                .lessThanOrEqualsTo("s.daytime", isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(s.end_date, %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .and()
                .lessThanOrEqualsTo(String.format("nvl(ecdp_objects.GetObjStartDate(NVL(obj_id,ecdp_objects.GetObjIDFromCode(generic_class_name, generic_object_code)))," + isoPeriodToDate + ")", isoPeriodToDate), isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(ecdp_objects.GetObjEndDate(NVL(obj_id,ecdp_objects.GetObjIDFromCode(generic_class_name, generic_object_code))), %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .endGroup();
    } // end of buildCondition_InObjectList method(ConditionBuilder, String, String, Date)

    /**
     * Builds the same subquery as buildCondition_InObjectList, but keeps only setup rows whose
     * generic_class_name is EC_CODE_OBJECT. It also lists ov_ec_code_object in FROM and does not
     * check the member object's start date.
     */
    private void buildCondition_InECObjectList(ConditionBuilder conditionBuilder, String sourceColumn, String code, String ecCodeType, Date targetPeriod)
    {
        String isoPeriod = DateHelper.toIsoDate(targetPeriod);
        String isoPeriodToDate = String.format("TO_DATE('%s', 'YYYY-MM-DD\"T\"HH24:MI:SS')", isoPeriod);

        // select object based on "in" with its child objects
        // NOTE: object_list_setup is child of object_list
        conditionBuilder
                .in(sourceColumn)
                .startGroup()
                .select("s.generic_object_code")
                .from("object_list_setup s, object_list l, ov_ec_code_object ec_code_obj")
                .where()
                .equalsTo("l.object_code", toSqlLiteral(code))
                .and()
                .equalsTo("s.object_id", "l.object_id")
                .and()
                .equalsTo("s.generic_class_name", "'EC_CODE_OBJECT'")
                .and()
                .lessThanOrEqualsTo("l.START_DATE", isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(l.END_DATE, %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .and()
                .lessThanOrEqualsTo("s.daytime", isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(s.end_date, %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .and()
                .greaterThan(String.format("NVL(ecdp_objects.GetObjEndDate(NVL(obj_id,ecdp_objects.GetObjIDFromCode(generic_class_name, generic_object_code))), %s + 1)", isoPeriodToDate), isoPeriodToDate)
                .endGroup();
    } // end of buildCondition_InECObjectList method(ConditionBuilder, String, String, String, Date)

    /**
     * Wraps a value as an SQL string literal; for example ab'c becomes 'ab''c'.
     */
    private static String toSqlLiteral(String value)
    {
        // single quotes are doubled so the value stays inside the string literal
        return "'" + (value == null ? null : value.replace("'", "''")) + "'";
    } // end of toSqlLiteral method(String)
} // end of SourceMapping class
