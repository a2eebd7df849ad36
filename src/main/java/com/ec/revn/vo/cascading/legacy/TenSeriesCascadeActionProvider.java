/*
 * Collects the measurement rows of each updated stream item value's cascade tree into one set
 * keyed by code, then runs a single calculation over that set. A writer row for a code displaces
 * any reader or self row with that code, while a reader or self row is kept only if the code is
 * not yet known.
 */
package com.ec.revn.vo.cascading.legacy;

import com.ec.revn.util.Dates;
import com.ec.revn.vo.cascading.CascadeProcessContext;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.cascading.process.action.Action;
import com.ec.revn.vo.cascading.process.action.ActionProvider;
import com.ec.revn.vo.core.model.StreamItemValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TenSeriesCascadeActionProvider extends ActionProvider {

	@Override
	public List<Action> getJobs(CascadeJob parameters) {
		List<Action> actions = new LinkedList<Action>();
		actions.add(new TenSeriesCascadeDelegate());
		return actions;
	}

	/**
	 * Runs the legacy cascade for all updated stream item values of the job.
	 */
	class TenSeriesCascadeDelegate extends Action {

		@Override
		public void run(CascadeProcessContext context) {

			CascadeJob job = context.getParameters();

			TenSeriesCascadeBusinessAction cascade = new TenSeriesCascadeBusinessAction(context.getConnection(), job.getUserId());
			HashMap<String, Measurement> allMeasurements = new LinkedHashMap<String, Measurement>();
			HashMap<String, Measurement> reads = new LinkedHashMap<String, Measurement>();
			HashMap<String, Measurement> writes = new LinkedHashMap<String, Measurement>();

			cascade.setForecastId(job.getForecastId());
			cascade.setPeriodType(job.getDaytime().getPeriodType().getCode());

			try {

			for (StreamItemValue.Info valInfo : job.getAllUpdatedSI()) {
				cascade.readTree(valInfo.getStreamItemId(), Dates.toSqlDate(valInfo.getDaytime().getDate()), valInfo
					.getDaytime().getPeriodType().getCode());

				for (Measurement m : cascade.getMeasurements_hash().values()) {
					// Types starting with "READ", or exactly "SELF", count as readers. For
					// example, code X first read from one tree and then written in another ends up
					// only in writes.
					if (m.getType().startsWith("READ") || m.getType().equals("SELF")) {
						// reader or self row: keep only if not known yet
						if (!writes.containsKey(m.getCode()) && !reads.containsKey(m.getCode())) {
							reads.put(m.getCode(), m);
						}
					} else {
						// writer row: replaces any earlier entry for the code
						if (reads.containsKey(m.getCode())) {
							reads.remove(m.getCode());
						}
						// Removing before putting moves the code to the end of the LinkedHashMap's
						// insertion order; a plain put would keep its first position.
						if (writes.containsKey(m.getCode())) {
							writes.remove(m.getCode());
						}
						writes.put(m.getCode(), m);
					}

				}
			}

			// Readers are inserted before writers. No code can be in both maps, so the second
			// putAll overwrites nothing.
			allMeasurements.putAll(reads);
			allMeasurements.putAll(writes);


			cascade.setMeasurements_hash(allMeasurements);
			cascade.calculate();

			} finally {
				// Runs even when readTree or calculate throws.
				cascade.closePreparedStatements();
			}

		}

	}

}
