/*
 * Builds the action list for a cascade job from the stream items that depend on its updated items.
 * getDependencies runs the daily or monthly query, with the stream-item IDs expanded into bind
 * marks, and reads each row as a DependencyItem. getJobs then queues every item for reading and
 * adds one bulk retrieval. After that it appends a calculation action per item, so all reads come
 * before any calculation.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.util.sql.Query;
import com.ec.revn.util.sql.SqlResource;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.cascading.process.action.actions.EmptyCalculateAction;
import com.ec.revn.vo.cascading.process.action.actions.FormulaSIValueCalculateAction;
import com.ec.revn.vo.cascading.process.action.actions.InterfacedSIValueCalculateAction;
import com.ec.revn.vo.cascading.process.action.actions.SplitKeyBasedSIValueCalculateAction;
import com.ec.revn.vo.core.model.PeriodType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DefaultActionProvider extends ActionProvider {
	private Connection connection;
	/**
	 * Both queries are loaded once, when the class is initialised, and are shared by all
	 * instances.
	 */
	private static String DailyJobQuery;
	private static String MonthlyJobQuery;
	static{
		DailyJobQuery = SqlResource.getSql("com/ec/revn/vo/model/ejb/CascadeBusinessAction/GetActionsForDaily.sql");
		MonthlyJobQuery = SqlResource.getSql("com/ec/revn/vo/model/ejb/CascadeBusinessAction/GetActionsForMonthly.sql");
	}
	private PeriodType periodType;
	
	public DefaultActionProvider(Connection connection, PeriodType periodType){
		this.connection = connection;
		this.periodType = periodType;
	}

	public List<Action> getJobs(CascadeJob parameters) {
		
		List<DependencyItem> dependencies = getDependencies(parameters, this.periodType);
		LinkedList<Action> actions = new LinkedList<Action>();
		
		// No dependencies yields an empty list, without even the retrieval step.
		if (dependencies.size() > 0) {
			addActionsToReadAllValues(dependencies, actions);
			for (DependencyItem item : dependencies) {
				// Unknown types add no calculation action, though the item is still queued for
				// reading.
				switch (item.getType()) {
				case ReferencesOrThis:
					addCalculateAction(actions, item);
					break;
				case BeingReferenced:
					addCalculateWhenNullAction(actions, item);
					break;
				case This:
					addCalculateAction(actions, item);
					break;
				}
			}
		}
		return actions;
	}

	/**
	 * For BeingReferenced items, only ExceptionalSplitKey and Formula add an action, built with
	 * true; other methods add nothing.
	 */
	private void addCalculateWhenNullAction(LinkedList<Action> actions,
			DependencyItem item) {
		switch (item.getCalculationMethod()) {
			case ExceptionalSplitKey:
				{
					actions.add(new SplitKeyBasedSIValueCalculateAction(item.getStreamItemRef(), true));
					break;
				}
			case Formula:				
				{
					actions.add(new FormulaSIValueCalculateAction(item.getStreamItemRef(), true));
					break;
				}			
		}
	}

	/**
	 * Split-key and formula actions are built with false here. Overwritten adds nothing, and any
	 * unlisted method gets an empty calculate action.
	 */
	private void addCalculateAction(LinkedList<Action> actions, DependencyItem item) {
		switch (item.getCalculationMethod()) {
			case SplitKey:
			case ExceptionalSplitKey:
				{
					actions.add(new SplitKeyBasedSIValueCalculateAction(item.getStreamItemRef(), false));
					break;
				}
			case Formula:				
				{
					actions.add(new FormulaSIValueCalculateAction(item.getStreamItemRef(), false));
					break;
				}
			case Interfaced:				
				{
					actions.add(new InterfacedSIValueCalculateAction(item.getStreamItemRef()));
					break;
				}
			case Overwritten:
				break;
			default:{
				actions.add(new EmptyCalculateAction(item.getStreamItemRef()));
			}
		}
	}

	private void addActionsToReadAllValues(List<DependencyItem> dependencies,
			List<Action> actions) {
		for (DependencyItem item : dependencies) {
			actions.add(new AddToReadListAction(item.getStreamItemRef()));
		}
		actions.add(new RetrieveAllPendingValuesJob());	
	}	

	private List<DependencyItem> getDependencies(CascadeJob parameters, PeriodType periodType) {
		String sql = null;
		// Any period type other than Day or Month fails before the database is touched.
		switch(periodType){
		case Day: 
			sql = DailyJobQuery;
			break;
		case Month:
			sql = MonthlyJobQuery;
			break;
		default:
			throw new IllegalArgumentException("Period type '" + periodType + "' is not supported");
		}		
		List<Object> ids = new ArrayList<Object>();
		for (Object id : parameters.getAllUpdatedSIIds()) {
			ids.add(String.valueOf(id));
		}
		// The job's date fills the plain ? marks in order, up to four of them.
		Object[] queryParam = new Object[]{
				parameters.getDaytime().getDate(),
				parameters.getDaytime().getDate(),
				parameters.getDaytime().getDate(),
				parameters.getDaytime().getDate()
		};
		List<Object> boundParams = new ArrayList<Object>();
		sql = bindStreamItemIds(sql, ids, queryParam, boundParams);
		Query<DependencyItem> query = new Query<DependencyItem>(sql, new DependencyItemReader());
		return query.get(connection, boundParams.toArray());
	}

	/**
	 * Rewrites each %STREAM_ITEM_IDS% as one ? per ID and fills boundParams in mark order.
	 * Example: "d = ? AND id IN (%STREAM_ITEM_IDS%) AND e = ?" with ids [7, 9] and params [a, b,
	 * c, d] gives "d = ? AND id IN (?,?) AND e = ?", binding [a, 7, 9, b, c, d]. With no IDs, the
	 * placeholder becomes empty text and binds nothing.
	 */
	private static String bindStreamItemIds(String sql, List<Object> ids, Object[] params, List<Object> boundParams) {
		String placeholder = "%STREAM_ITEM_IDS%";
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				marks.append(",");
			}
			marks.append("?");
		}
		StringBuilder text = new StringBuilder();
		int paramIndex = 0;
		boolean inLiteral = false;
		int i = 0;
		while (i < sql.length()) {
			// The placeholder is checked before the quote state, so it is replaced even inside a
			// literal.
			if (sql.startsWith(placeholder, i)) {
				text.append(marks);
				boundParams.addAll(ids);
				i += placeholder.length();
				continue;
			}
			char c = sql.charAt(i);
			// A ? inside single quotes takes no parameter.
			if (c == '\'') {
				inLiteral = !inLiteral;
			} else if (c == '?' && !inLiteral && paramIndex < params.length) {
				boundParams.add(params[paramIndex++]);
			}
			text.append(c);
			i++;
		}
		// Parameters not matched by a ? go after all the others.
		while (paramIndex < params.length) {
			boundParams.add(params[paramIndex++]);
		}
		return text.toString();
	}

}
