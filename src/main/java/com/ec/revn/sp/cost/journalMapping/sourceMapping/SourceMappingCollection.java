/*
 * Keeps source mappings in insertion order and writes them as one parenthesised WHERE fragment for
 * a target period. buildQuery walks the mappings with a stack of open groups. A change of group
 * number closes the current group and starts one joined by OR, and members of one group number are
 * joined by AND. A run of adjacent mappings with the same attribute and group number is wrapped in
 * its own group joined by OR. After the groups it adds a period equality, an optional month filter
 * from the mapping item's date filter and, for interfaced sources, an IS_MAX_SOURCE_DOC_VER_IND
 * check; the Collection methods delegate to the inner set.
 */
package com.ec.revn.sp.cost.journalMapping.sourceMapping;

import com.ec.eccore.util.date.DateHelper;
import com.ec.revn.sp.cost.JournalEntryType;
import com.ec.revn.sp.cost.journalMapping.MappingDateFilter;
import com.ec.revn.sp.cost.journalMapping.MappingItem;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.ConditionBuilder;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Stack;

public class SourceMappingCollection implements Collection<SourceMapping>
{
    /**
     * Supplies the date filter and journal entry source that buildQuery reads; the constructor
     * refuses null.
     */
    private MappingItem journalMapping;
    /**
     * Insertion order decides grouping in buildQuery, and a mapping equal to one already held is
     * not added again.
     */
    private LinkedHashSet<SourceMapping> innerList;
    /**
     * Overwritten from journalMapping each time buildQuery reaches the filter step.
     */
    private MappingDateFilter dateFilter;
	
	/**
	 * Members of a ForceGroupByGroupNumber group are joined with AND, and members of an
	 * AutoGroupOnSameSrcType group with OR.
	 */
	enum GroupType
	{
		ForceGroupByGroupNumber,
		AutoGroupOnSameSrcType
		;
	} // end of GroupType enum

    /**
     * Represents one open parenthesis on buildQuery's stack. processedSourceSetupCount counts
     * members already written inside it, which decides whether a connective comes before the next
     * one; sourceType is the column name an auto group was opened for.
     */
    class Group
    {
        GroupType type;
        int processedSourceSetupCount;
        int groupNo;
        String sourceType;

        Group(GroupType type, int groupNo, String sourceType)
        {
            this.type = type;
            this.groupNo = groupNo;
            this.sourceType = sourceType;
            processedSourceSetupCount = 0;
        } // end of constructor
    } // end of Group class

    public SourceMappingCollection(MappingItem item)
    {
        Guard.ensureArgumentIsNotNull("item", item);
        this.journalMapping = item;
        innerList = new LinkedHashSet<>();
    }

    public MappingItem getJournalMapping()
    {
        return journalMapping;
    }

    public void buildQuery(SqlBuilder sqlBuilder, Date targetPeriod) throws Exception
    {
        // An empty collection writes nothing at all, not even the period condition.
        if (innerList.size() == 0)
            return;

        SourceMapping[] sourceObjects = new SourceMapping[innerList.size()];
        innerList.toArray(sourceObjects);

        // Holds only groups of the current group number: a force group at the bottom and at most
        // one auto group above it.
        Stack<Group> sourceSetupGroups = new Stack<>();

        // parentheses group
		sqlBuilder.startGroup();

        // For mappings in order (group 1, X), (group 1, X), (group 1, Y), (group 2, Z), the loop
        // writes ( ( (X OR X) AND Y ) OR ( Z ) ), with the outermost pair opened before the loop.
        // Only adjacent mappings share a group, so group numbers 1, 2, 1 give three groups joined
        // by OR.
        for (int i = 0; i < sourceObjects.length; i++)
        {
            SourceMapping currentSource = sourceObjects[i];

            // For the first mapping the group-number check below fails, so it falls through to the
            // same-attribute branch and may open an auto group at once.
            if (sourceSetupGroups.size() == 0)
            {
                sqlBuilder.startGroup();
                sourceSetupGroups.push(new Group(GroupType.ForceGroupByGroupNumber, currentSource.getGroupNo(), currentSource.getType().getJournalEntryAttribute().getColumnName()));
            } // end of if statement

            // start of new ForceGroupByGroupNumber group
            if (sourceSetupGroups.peek().groupNo != currentSource.getGroupNo())
            {
                // close existing ForceGroupByGroupNumber group
                closeCurrentForceGroup(sqlBuilder, sourceSetupGroups);

                // OR between ForceGroupByGroupNumber group
                sqlBuilder.or();

                // open new ForceGroupByGroupNumber group
                sqlBuilder.startGroup();
                increaseGroupMemberCount(sourceSetupGroups);
                sourceSetupGroups.push(new Group(GroupType.ForceGroupByGroupNumber, currentSource.getGroupNo(), currentSource.getType().getJournalEntryAttribute().getColumnName()));

                // A new group number can itself begin with a same-attribute run.
                if (shouldOpenGroup_SameSrcType(sourceObjects, i, currentSource))
                {
                    openGroup_SameSrcType(sqlBuilder, sourceSetupGroups, currentSource);
                } // end of if statement
            } // end of if statement
            // current group is an AutoGroupOnSameSrcType group
            else if (sourceSetupGroups.peek().type == GroupType.AutoGroupOnSameSrcType)
            {
                // close current AutoGroupOnSameSrcType group and open another group if the source attribute is different. NOTE: source operator is not considered in auto group
                if (!sourceSetupGroups.peek().sourceType.equals(currentSource.getType().getJournalEntryAttribute().getColumnName()))
                {
                    // An auto group is opened only when the next mapping matches, so a differing
                    // column means the run has ended.
                    sqlBuilder.endGroup();
                    sourceSetupGroups.pop();

                    if (shouldOpenGroup_SameSrcType(sourceObjects, i, currentSource))
                    {
                        // open AutoGroupOnSameSrcType group
                        openGroup_SameSrcType(sqlBuilder, sourceSetupGroups, currentSource);
                    } // end of if statement
                } // end of if statement
            }
            // for group number that is not auto group, group with same src type when necessary. NOTE: operator is not considered to group with same src type
            else if (shouldOpenGroup_SameSrcType(sourceObjects, i, currentSource))
            {
                openGroup_SameSrcType(sqlBuilder, sourceSetupGroups, currentSource);
            } // end of else/if statements

            // The connective goes only after a group's first member: AND inside a group number, OR
            // inside a same-attribute run. An auto group counts as one member of its force group,
            // so the mapping after a run is ANDed to it.
            if (sourceSetupGroups.peek().processedSourceSetupCount > 0)
            {
                switch (sourceSetupGroups.peek().type)
                {
                    case ForceGroupByGroupNumber:
                        sqlBuilder.and();
                        break;
                    case AutoGroupOnSameSrcType:
                        sqlBuilder.or();
                        break;
                    default:
                        break;
                } // end of switch
			} // end of if statement

            // Each condition gets a fresh ConditionBuilder over the shared sqlBuilder; an
            // InvalidSourceMappingException here leaves the fragment partly written.
            currentSource.buildCondition(new ConditionBuilder(sqlBuilder), targetPeriod);
            increaseGroupMemberCount(sourceSetupGroups);
		}

        // close all groups
        while (sourceSetupGroups.size() > 0)
        {
            // Closes what is still open, at most a force group and one auto group.
            sourceSetupGroups.pop();
            sqlBuilder.endGroup();
        }

        // The outer group must close first so that the filters below AND with the whole mapping
        // expression and not only its last member.
        sqlBuilder.endGroup();

        String periodDateStr = DateHelper.toIsoDate(targetPeriod);
        // Requires the period column to equal the target period, passed as ISO text through
        // TO_DATE.
        sqlBuilder.and().equalsTo("period", "to_date('" + periodDateStr + "','YYYY-MM-DD\"T\"HH24:MI:SS')");

        //Set up MappingDateFilter condition here
        dateFilter = journalMapping.getMappingDateFilter();
        // A null filter or NOFILTERING adds nothing. Each other filter compares daytime truncated
        // to its month with period; for example NEXTMONTH requires that month to equal
        // ADD_MONTHS(period,1).
        if((dateFilter!=null)&&(dateFilter!= MappingDateFilter.NOFILTERING))
        {
            String dayTime = "TRUNC(daytime,'MM')";
            String period = "period";
            switch (dateFilter)
            {
                case CURRENTMONTH:
                    sqlBuilder.and().equalsTo(dayTime, period);
                    break;
                case ALLEXCEPTCURRENTMONTH:
                    sqlBuilder.and().notEqualsTo(dayTime, period);
                    break;
                case CURRENTANDFUTUREMONTHS:
                    sqlBuilder.and().greaterThanOrEqualsTo(dayTime, period);
                    break;
                case CURRENTANDPREVIOUSMONTHS:
                    sqlBuilder.and().lessThanOrEqualsTo(dayTime, period);
                    break;
                case PREVIOUSMONTHS:
                    sqlBuilder.and().lessThan(dayTime, period);
                    break;
                case FUTUREMONTHS:
                    sqlBuilder.and().greaterThan(dayTime, period);
                    break;
                case NEXTMONTH:
                    sqlBuilder.and().equalsTo(dayTime,"ADD_MONTHS(period,1)");
                    break;
                case LASTMONTH:
                    sqlBuilder.and().equalsTo(dayTime, "ADD_MONTHS(period,-1)");
                    break;
				default:
                    break;
            }
        }

        // Only interfaced sources get the IS_MAX_SOURCE_DOC_VER_IND = 'Y' condition; other journal
        // entry types skip it.
        if (journalMapping.getJournalEntrySource().toJournalEntryType() == JournalEntryType.Interfaced)
		{
            sqlBuilder.and().equalsTo("IS_MAX_SOURCE_DOC_VER_IND", "'Y'");
		} // end of if statement
	} // end of buildQuery method

    @Override
    public int size()
    {
        return innerList.size();
    } // end of size

    @Override
    public boolean isEmpty()
    {
        return innerList.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return innerList.contains(o);
    }

    @Override
    public Iterator<SourceMapping> iterator()
    {
        return innerList.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return innerList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return innerList.toArray(a);
    }

    @Override
    public boolean add(SourceMapping sourceMapping)
    {
        return innerList.add(sourceMapping);
    }

    @Override
    public boolean remove(Object o)
    {
        return innerList.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return innerList.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends SourceMapping> c)
    {
        return innerList.addAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return innerList.retainAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        return innerList.removeAll(c);
    }

    @Override
    public void clear()
    {
        innerList.clear();
    } // end of clear method

    // private methods

    private boolean shouldOpenGroup_SameSrcType(SourceMapping[] sourceObjects, int i, SourceMapping currentSource)
    {
        // True only when a next mapping exists with the same attribute object, compared with ==,
        // and the same group number; the last mapping never opens a group.
        return i < sourceObjects.length - 1
                && currentSource.getType().getJournalEntryAttribute() == sourceObjects[i + 1].getType().getJournalEntryAttribute()
                && currentSource.getGroupNo() == sourceObjects[i + 1].getGroupNo();
    } // end of shouldOpenGroup_SameSrcType method

    /**
     * The new auto group counts as one member of the force group below it, so an AND comes first
     * when that group already has members; the current mapping then starts the run with no
     * connective.
     */
    private void openGroup_SameSrcType(SqlBuilder sqlBuilder, Stack<Group> sourceSetupGroups, SourceMapping currentSource)
    {
        if (sourceSetupGroups.peek().processedSourceSetupCount > 0)
        {
            sqlBuilder.and();
        } // end of if statement

        sqlBuilder.startGroup();
        increaseGroupMemberCount(sourceSetupGroups);
        sourceSetupGroups.push(new Group(GroupType.AutoGroupOnSameSrcType, currentSource.getGroupNo(), currentSource.getType().getJournalEntryAttribute().getColumnName()));
    } // end of openGroup_SameSrcType method

    /**
     * Because the stack only ever holds one group number, popping that number's groups leaves it
     * empty before the next group opens.
     */
    private void closeCurrentForceGroup(SqlBuilder sqlBuilder, Stack<Group> sourceSetupGroups)
    {
        int oldGroupNo = sourceSetupGroups.peek().groupNo;

        // closes every group of the old group number, auto groups included
        while (sourceSetupGroups.size() > 0 && sourceSetupGroups.peek().groupNo == oldGroupNo)
        {
            sqlBuilder.endGroup();
            sourceSetupGroups.pop();
        }
    } // end of closeCurrentForceGroup method

    /**
     * Counts a member for the innermost open group only, and does nothing when the stack is empty.
     */
    private void increaseGroupMemberCount(Stack<Group> sourceSetupGroups)
    {
        if (sourceSetupGroups.size() > 0)
            sourceSetupGroups.peek().processedSourceSetupCount++;
    } // end of increaseGroupMemberCount method
} // end of SourceMappingCollection class
