/*
 * Reads stream-item relations, quantities and other values for an inventory from an Oracle
 * database through one shared JDBC connection. It splits inventory totals across those stream
 * items at a fixed decimal precision, and deletes an inventory's derived rows for a year.
 * getInvStreamItems finds the stream items valid at an ISO daytime. OtherValHandler uses it in
 * initialize() to load each item's qty1 and the summed other_value, then calculate() shares that
 * value by quantity and getOthVal reads the result. QtyHandler takes stream items through putSi
 * and totals through setQty1/setQty2, and its calculate() splits them evenly before getSiQty is
 * called. Both handlers push leftover rounding back into single shares so the shares add up to the
 * total.
 */
package com.ec.revn.in.model.ejb.util;

import com.ec.revn.sp.model.ejb.GenericException;
import com.ec.revn.in.model.ejb.SvoUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class HistoricUtils {

	/**
	 * Shared by the outer methods and by both inner handlers; the class only prepares statements
	 * on it and never closes it.
	 */
	private Connection conn;
	private static final Logger LOG = Logger.getLogger(HistoricUtils.class);

	public HistoricUtils(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Returns the from_object_id of every STREAM_ITEM relation to inventoryId that is valid at
	 * isoDaytime, has an INV_STREAM_ITEM_TYPE of INV or OWN, and links to a field that also has a
	 * valid FIELD relation to the inventory; a non-null fieldId fixes that field. Validity means
	 * start_date <= daytime < end_date, with a null end_date replaced by daytime plus one day so
	 * open-ended rows pass. isoDaytime must fit the YYYY-MM-DDTHH24:MI:SS mask. No match gives an
	 * empty list.
	 */
	public ArrayList getInvStreamItems(String inventoryId, String fieldId,
			String isoDaytime) throws SQLException {

		/**
		 * This following piece of sql finds all stream items connected to an
		 * inventory object, sharing a field with the inventory and valid at
		 * the given daytime.
		 */

		/**
		 * kontrollera att stream itemet är en inv_stream_item_type = INV/OWN
		 */
		String siSql = new StringBuilder()
				.append("SELECT from_object_id FROM objects_relation ")
				.append("WHERE to_object_id = ? ")
				.append("AND role_name = 'STREAM_ITEM' ")
				.append("AND start_date <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append("AND Nvl(end_date, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > ")
				.append("to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append("AND EcDp_Objects.GetObjRelAttrText(from_object_id,to_object_id,'STREAM_ITEM',to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'INV_STREAM_ITEM_TYPE') IN ('INV','OWN') ")
				.append("AND EXISTS (")
				.append("SELECT 'x'")
				.append("FROM objects_relation sifield, objects_relation invfield ")
				.append("WHERE sifield.role_name = 'FIELD' ")
				.append("AND invfield.role_name = 'FIELD' ")
				.append("AND sifield.to_object_id = objects_relation.from_object_id ")
				.append("AND sifield.from_object_id = invfield.from_object_id ")
				.append("AND invfield.to_object_id = objects_relation.to_object_id ")
				.append(fieldId == null ? "" : "AND invfield.from_object_id=? ")
				.append("AND sifield.start_date <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append("AND Nvl(sifield.end_date, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > ")
				.append("to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append("AND invfield.start_date <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append("AND Nvl(invfield.end_date, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > ")
				.append("to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ")
				.append(")").toString();

		// Logs the parameters in the same order they are bound below, so the numbering matches the
		// placeholders.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Finding connected stream_items: " + siSql);
			LOG.debug("Parameter 1: " + inventoryId);
			int counter = 2;
			for (int i = 0; i < 4; i++) {
				LOG.debug("Parameter " + counter++ + ": " + isoDaytime);
			}
			if (fieldId != null) {
				LOG.debug("Parameter " + counter++ + ": " + fieldId);
			}
			for (int i = 0; i < 6; i++) {
				LOG.debug("Parameter " + counter++ + ": " + isoDaytime);
			}
		}

		PreparedStatement psSi = conn.prepareStatement(siSql);
		psSi.setString(1, inventoryId);
		// Binding order must follow the placeholders: 1 is the inventory, 2 to 5 are the four
		// outer daytimes, then fieldId only when its clause was appended, then six daytimes for
		// the two FIELD relations. Example: with fieldId null there are eleven parameters, with it
		// twelve.
		int counter = 2;
		for (int i = 0; i < 4; i++) {
			psSi.setString(counter++, isoDaytime);
		}
		if (fieldId != null) {
			psSi.setString(counter++, fieldId);
		}
		for (int i = 0; i < 6; i++) {
			psSi.setString(counter++, isoDaytime);
		}
		ResultSet rsSi = psSi.executeQuery();

		// The query has no ORDER BY, so the list order is whatever the database returns;
		// OtherValHandler walks items in this order.
		ArrayList<String> sis = new ArrayList<String>();
		while (rsSi.next()) {
			if (LOG.isDebugEnabled())
				LOG.debug("Found stream_item: " + rsSi.getString("from_object_id"));
			sis.add(rsSi.getString("from_object_id"));
		}
		psSi.close();
		rsSi.close();

		return sis;
	}

	// ---------------
	public class OtherValHandler {

		/**
		 * Number of decimals each allocated share is rounded to; it also sets the smallest
		 * correction step, 10^-precision, in calculate().
		 */
		private int precision;
		private String inventoryId;
		private String isoDaytime;

		// hashmap med quantities att basera allokering på
		private HashMap qtyMap;
		// värdena vi allokerar i denna hashmap
		private HashMap othValMap;
		// Om inventory totalt är i overlift
		private boolean inOverlift;

		// total qty för inventory
		private double invQty;
		// total other_value för inventory
		private double invOthVal;

		/**
		 * Stream item ids filled by initialize(); calculate() walks them in this order, and every
		 * id is a key in qtyMap.
		 */
		private ArrayList sis;

		/**
		 * Only stores the arguments; nothing is read from the database until initialize() runs.
		 */
		public OtherValHandler(int noOfDecimals, String inventoryId,
				String isoDaytime) {
			precision = noOfDecimals;
			this.inventoryId = inventoryId;
			this.isoDaytime = isoDaytime;
			this.othValMap = new HashMap();
			this.qtyMap = new HashMap();
			this.inOverlift = false;
		}

		/**
		 * Must run before calculate(): it loads the stream items, adds each qty1 to invQty, stores
		 * it in qtyMap and reads invOthVal. A negative total quantity marks overlift, which
		 * switches calculate() to the overlift rule. A second call would add the quantities onto
		 * the existing invQty.
		 */
		public void initialize() throws SQLException {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Initializing OtherValHandler...");
			}

			// A null fieldId leaves the field filter out, so items of any field shared with the
			// inventory are taken.
			this.sis = getInvStreamItems(this.inventoryId, null, isoDaytime);
			for (int i = 0; i < sis.size(); i++) {
				String siId = (String) sis.get(i);
				double qty = getSiQty(siId);
				this.invQty += qty;
				this.qtyMap.put(siId, new Double(qty));
			}
			this.invOthVal = getInvOthVal();

			if (invQty < 0) {
				inOverlift = true;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Added all qtys to hashmap.");
				LOG.debug("Total qty: " + invQty);
				LOG.debug("Total other value: " + invOthVal);
				LOG.debug("Initializing done...");
			}

		}

		/**
		 * Reads qty1 of one stream item for this inventory at exactly isoDaytime; the statement
		 * and result set are closed in finally even when the query fails.
		 */
		private double getSiQty(String siId) throws SQLException {
			String siQtySql = "SELECT qty1 FROM inv_stim_mth_historic WHERE object_id=? AND inventory_object_id=? "
					+ "AND daytime=to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
			PreparedStatement ps = conn.prepareStatement(siQtySql);
			ResultSet rs = null;
			double qty;
			try {
				ps.setString(1, siId);
				ps.setString(2, inventoryId);
				ps.setString(3, isoDaytime);
				rs = ps.executeQuery();
				// A stream item without a historic row has no quantity.
				qty = rs.next() ? rs.getDouble(1) : 0;
			} finally {
				if (rs != null) {
					rs.close();
				}
				ps.close();
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Qty for " + siId + ": " + qty);
			}

			return qty;
		}

		/**
		 * Sums other_value over all historic rows of the inventory at isoDaytime; SUM gives SQL
		 * NULL when there are no rows, which getDouble turns into 0.
		 */
		private double getInvOthVal() throws SQLException {
			String othValSql = "SELECT sum(other_value) FROM inv_stim_mth_historic WHERE inventory_object_id=? "
					+ "AND daytime=to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
			PreparedStatement ps = conn.prepareStatement(othValSql);
			ps.setString(1, inventoryId);
			ps.setString(2, isoDaytime);
			ResultSet rs = ps.executeQuery();
			rs.next();
			double otherValTot = rs.getDouble(1);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Found otherValue: " + otherValTot);
			}
			ps.close();
			rs.close();
			return otherValTot;
		}

		/**
		 * Returns the allocated other_value for the stream_item, or zero if
		 * none was allocated.
		 * 
		 * @param siId
		 *            stream item object id
		 */
		public double getOthVal(String siId) {
			// Shares exist only after calculate(); before that every id takes the zero branch.
			Double d = (Double) othValMap.get(siId);
			if (d == null) {
				LOG.warn("Didnt find any other value for stream item, returning zero.");
				return 0d;
			}
			return d.doubleValue();
		}

		/**
		 * Function that calculates distributed other_value for each stream_item
		 */
		public void calculate() {

			if (LOG.isDebugEnabled()) {
				LOG.debug("About to calculate other values.");
			}

			double rest = Math.abs(invOthVal);
			double allocatedValue = 0d;

			// Overlift rule: only items with a negative quantity get a share, in proportion to
			// their part of the negative total olQty; all others get zero. Example at precision 0:
			// quantities -30, -10 and 20 give invQty -20 and olQty -40, and for invOthVal 100 the
			// shares are 75, 25 and 0.
			if (inOverlift) {
				double olQty = 0d;
				for (int i = 0; i < sis.size(); i++) {
					String siId = (String) sis.get(i);
					double siQty = ((Double) qtyMap.get(siId)).doubleValue();
					if (siQty < 0) {
						olQty += siQty;
						if (LOG.isDebugEnabled()) {
							LOG.debug("olQty is now: " + olQty);
						}
					}
				}

				for (int i = 0; i < sis.size(); i++) {
					String siId = (String) sis.get(i);
					double siQty = ((Double) qtyMap.get(siId)).doubleValue();
					double siOthVal = 0d;
					if (siQty < 0) {
						siOthVal = SvoUtility.round(siQty / olQty * invOthVal,
								precision);

					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Allocates to " + siId + ": " + siOthVal);
					}
					allocatedValue += siOthVal;
					this.othValMap.put(siId, new Double(siOthVal));
				}
			} else {
				// Normal rule: each item gets siQty/invQty of invOthVal, rounded. Example at
				// precision 2: quantities 10, 20 and 30 with invOthVal 100 give 16.67, 33.33 and
				// 50.00.
				for (int i = 0; i < sis.size(); i++) {
					String siId = (String) sis.get(i);
					double siQty = ((Double) qtyMap.get(siId)).doubleValue();
					double siOthVal = SvoUtility.round(siQty / invQty
							* invOthVal, precision);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Allocates to " + siId + ": " + siOthVal);
					}
					allocatedValue += siOthVal;
					this.othValMap.put(siId, new Double(siOthVal));
					rest -= Math.abs(siOthVal);

					if (LOG.isDebugEnabled()) {
						LOG.debug("|Rest| is now: " + rest);
					}
				}
			}

			// Rounding each share can leave the sum off the total. The exact double comparison
			// lets even float noise in here, but diff is rounded to precision, so such noise
			// becomes zero and no step is taken.
			if (allocatedValue != invOthVal) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Allocated value is different from inventory value.");
					LOG.debug("Allocated value: " + allocatedValue);
					LOG.debug("Inv value: " + invOthVal);
				}

				int siSize = sis.size();
				// A positive diff means too much was handed out. Example: three equal quantities
				// and invOthVal 100 at precision 2 give 33.33 each, allocatedValue 99.99 and diff
				// -0.01. The step becomes -0.01, and the first non-zero item is raised to 33.34.
				double diff = SvoUtility.round(allocatedValue - invOthVal,
						precision);
				// One unit of the last kept decimal, signed like diff so that each step shrinks
				// diff toward zero.
				double defaultStepsize = Math.pow(10, -precision);
				if (diff < 0d) {
					defaultStepsize = defaultStepsize * -1;
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("Diff: " + diff);
					LOG.debug("DefaultStepsize: " + defaultStepsize);
				}

				// Spread the rounding difference over the non-zero stream items
				int siCnt = 0;
				double stepsize = defaultStepsize;
				// Each pass moves one stepsize from one non-zero stream item, round robin by
				// siCnt, and resets the step afterwards. Because the smallest step is one unit of
				// the last decimal at precision, diff reaches exactly zero.
				while (Math.abs(diff) > 0) {
					// Grows the step by tens while ten times the step still fits in the per-item
					// part of diff. Example at precision 2 with three items and diff 3.00:
					// floor(1.00) is 1, so the step grows to 0.1 and then to 1.0. After that pass
					// diff is 2.00 and floor(0.66) is 0, so the reset step of 0.01 is used.
					while (Math.abs(stepsize * 10) <= Math.floor(Math
							.abs(diff / siSize))) {
						stepsize = stepsize * 10;

						if (LOG.isDebugEnabled()) {
							LOG.debug("Stepsize increased to: " + stepsize
									+ " diff/siCnt: "
									+ Math.floor(Math.abs(diff / siSize)));
						}

					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Using stepsize: " + stepsize);
					}
					// Scans round robin from siCnt for a non-zero share, so items that got nothing
					// stay at zero; siCnt carries over, so the next step starts after the item
					// just changed. infCnt counts misses and throws GenericException when it
					// reaches Integer.MAX_VALUE, which happens when every share is zero.
					int infCnt = 0;
					while (true) {
						String siId = (String) sis.get(siCnt % siSize);
						double d = ((Double) othValMap.get(siId)).doubleValue();
						if (d != 0d) {
							d = d + ((stepsize) * -1);
							this.othValMap.put(siId, new Double(d));
							diff = SvoUtility.round(diff - stepsize, precision);
							if (LOG.isDebugEnabled()) {
								LOG.debug("Diff is now: " + diff);
							}
							siCnt++;
							stepsize = defaultStepsize;
							break;
						}
						siCnt++;
						infCnt++;
						if (infCnt == Integer.MAX_VALUE) {
							throw new GenericException(
									"Didn't find any stream item to allocate to; aborting...");
						}
					}
				}
			}

		}

	}

	/**
	 * Splits a total qty1, and optionally qty2, evenly over the stream items given to putSi. The
	 * use order is putSi for each item, setQty1 (required) and maybe setQty2, then calculate(),
	 * then getSiQty.
	 */
	public class QtyHandler {

		int precision;
		/**
		 * Selectors for getSiQty and allocateRest; any value other than QTY2 is treated as QTY1.
		 */
		public static final int QTY1 = 1;
		public static final int QTY2 = 2;

		public QtyHandler(int noOfDecimals) {
			this.precision = noOfDecimals;
		}

		/**
		 * Dubbel HashMap som används till att bryta ned quantity till
		 * stream_item.
		 */
		HashMap fieldSis = new HashMap();
		/**
		 * Every id passed to putSi, in call order. Its size is the divisor of the even split, and
		 * a duplicate id counts each time, while siQty1 and siQty2 keep one entry per id.
		 */
		ArrayList sis = new ArrayList();
		HashMap siQty1 = new HashMap();
		HashMap siQty2 = new HashMap();

		/**
		 * Value of these two will be distributed out on the stream items
		 * below.
		 */
		double qty1 = 0d;
		double qty2 = 0d;
		/**
		 * Only qty1Set is required by calculate(); qty2Set decides whether siQty2 is filled and
		 * corrected at all, so an unset qty2 reads back as zero.
		 */
		boolean qty1Set = false;
		boolean qty2Set = false;

		/**
		 * Setting this value will assume that a calculate() will be executed
		 * afterwards.
		 */
		public void setQty1(double d) {
			qty1Set = true;
			qty1 = d;
		}

		public void setQty2(double d) {
			qty2 = d;
			qty2Set = true;
		}

		/**
		 * Pre: calculate() needs to be executed in order to returning useful
		 * values
		 * 
		 * @param siObjId
		 *            stream item object id
		 * @param which
		 *            QTY1 or QTY2
		 */
		public double getSiQty(String siObjId, int which) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to get qty" + which + " for si " + siObjId);
			}
			HashMap localMap;
			if (which == QtyHandler.QTY2)
				localMap = siQty2;
			else
				localMap = siQty1;

			Double qty = (Double) localMap.get(siObjId);
			if (qty == null) {
				if (LOG.isDebugEnabled())
					LOG.debug("Couldn't find a value to this stream item: "
							+ siObjId + "; returning zero.");
				return 0d;
			}

			if (LOG.isDebugEnabled())
				LOG.debug("Returning " + qty.doubleValue());

			// Rounds the stored share to precision again; for example 3.336 at precision 2 becomes
			// 3.34.
			return Math.round(qty.doubleValue()
					* Math.pow(10, precision))
					/ Math.pow(10, precision);
		}

		/**
		 * Records the item twice: in sis, which drives the split, and in the list kept under its
		 * field key in fieldSis, which allocateRest uses to choose where the remainder goes.
		 */
		public void putSi(String siObjId, String isoDaytime) {
			if (LOG.isDebugEnabled())
				LOG.debug("Adding stream item " + siObjId + ".");

			String fieldObjId = "TODO:FIX_ME";

			ArrayList siList = null;
			if (!fieldSis.containsKey(fieldObjId)) {
				siList = new ArrayList();
			} else {
				siList = (ArrayList) this.fieldSis.get(fieldObjId);
			}

			siList.add(siObjId);
			this.fieldSis.put(fieldObjId, siList);
			this.sis.add(siObjId);
		}

		/**
		 * Distributes qty1 (and qty2 if set) evenly over the stream items,
		 * rounded to the given precision. Any rounding difference is added to
		 * the first stream item of the field with the most stream items.
		 */
		public void calculate() throws GenericException {
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to calculate qtys.");
			}

			if (!qty1Set) {
				throw new GenericException("No quantity to allocate.");
			}

			if (sis.isEmpty()) {
				throw new GenericException("No stream items to allocate to.");
			}

			// Example at precision 2: qty1 10 over three items gives q1 3.33 and siQtySum1 9.99,
			// so diff1 of 0.01 goes to allocateRest and one item ends at 3.34.
			double q1 = Math.round(qty1 / sis.size() * Math.pow(10, precision))
					/ Math.pow(10, precision);
			double q2 = Math.round(qty2 / sis.size() * Math.pow(10, precision))
					/ Math.pow(10, precision);
			
			double siQtySum1 = Math.round(q1 * sis.size()
					* Math.pow(10, precision))
					/ Math.pow(10, precision);
			double siQtySum2 = Math.round(q2 * sis.size()
					* Math.pow(10, precision))
					/ Math.pow(10, precision);

			/*
			 * Loop all stream items and allocate the per-item value.
			 */
			for (int i = 0; i < sis.size(); i++) {
				// q2 is computed even when qty2 was not set, but it is stored only when it was.
				siQty1.put(sis.get(i), new Double(q1));
				if (qty2Set) {
					siQty2.put(sis.get(i), new Double(q2));
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Qty1 pr si: " + q1);
				LOG.debug("Total allocated: " + siQtySum1);
				LOG.debug("Qty entered: " + qty1);
				if (qty2Set) {
					LOG.debug("Qty2 pr si: " + q2);
					LOG.debug("Total allocated: " + siQtySum2);
					LOG.debug("Qty entered: " + qty2);
				}
			}

			// The two comparisons amount to inequality; the difference is rounded to precision, so
			// it is a whole number of last-decimal units.
			if (siQtySum1 < qty1 || siQtySum1 > qty1) {
				double diff1 = Math.round((qty1 - siQtySum1)
						* Math.pow(10, precision))
						/ Math.pow(10, precision);
				allocateRest(QtyHandler.QTY1, diff1);
			}

			if (qty2Set && (siQtySum2 < qty2 || siQtySum2 > qty2)) {
				double diff2 = Math.round((qty2 - siQtySum2)
						* Math.pow(10, precision))
						/ Math.pow(10, precision);
				allocateRest(QtyHandler.QTY2, diff2);
			}
		}

		/**
		 * Adds diff to one share, the first item of the field list with the most entries. Ties go
		 * to whichever field the HashMap iterator returns first, because only a strictly larger
		 * list replaces the current pick. Each id in a field list was also added to sis, so
		 * calculate() has stored a value for it.
		 */
		private void allocateRest(int which, double diff) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to allocate " + diff + " of qty" + which);
			}

			HashMap map = null;
			if (which == QtyHandler.QTY2)
				map = siQty2;
			else
				map = siQty1;

			String fieldObjIdMax = null;
			int maxSiCount = -1;

			Iterator it = fieldSis.keySet().iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				ArrayList list = (ArrayList) fieldSis.get(key);
				if (list.size() > maxSiCount) {
					maxSiCount = list.size();
					fieldObjIdMax = key;
				}
			}

			// With no putSi calls fieldSis is empty, and nothing is adjusted; calculate() already
			// throws in that case.
			if (fieldObjIdMax == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Didn't find any field to allocate to, returning...");
				}
				return;
			}

			ArrayList list = (ArrayList) fieldSis.get(fieldObjIdMax);

			String siObjId = (String) list.get(0);
			if (siObjId == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Didn't find any stream item to allocate to, returning...");
				}
				return;
			}

			Double d = (Double) map.get(siObjId);
			Double newQty = new Double((d.doubleValue() + diff));

			map.put(siObjId, newQty);
		}

	}

	/**
	 * Deletes the object's rows whose daytime falls in the same calendar year as isoDaytime from
	 * four tables, one statement each, in the order set by j: inv_valuation, inv_dist_valuation,
	 * inv_layer, then inv_stim_mth_historic, where the id is in inventory_object_id. The method
	 * issues no commit or rollback itself.
	 */
	public void unProcess(String objectId, String isoDaytime)
			throws SQLException {
		for (int j = 0; j <= 3; j++) {
			String fromTable = null;
			String idCol = null;
			if (j == 0) {
				/* Remove in the following order: */
				fromTable = "inv_valuation";
				idCol = "object_id";
			} else if (j == 1) {
				fromTable = "inv_dist_valuation";
				idCol = "object_id";
			} else if (j == 2) {
				fromTable = "inv_layer";
				idCol = "object_id";
			}

			if (j == 3) {
				fromTable = "inv_stim_mth_historic";
				idCol = "inventory_object_id";
			}

			// trunc(...,'YYYY') on both sides compares only the year, so every row of that year is
			// removed, not just the given day.
			String sqlRemove = new StringBuilder()
					.append("DELETE FROM ")
					.append(fromTable)
					.append(" WHERE ")
					.append(idCol)
					.append("=? ")
					.append("AND trunc(daytime,'YYYY')=trunc(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY')")

					.toString();

			PreparedStatement psRemove1 = conn.prepareStatement(sqlRemove);
			psRemove1.setString(1, objectId);
			psRemove1.setString(2, isoDaytime);
			int removed = psRemove1.executeUpdate();

			// Logged at debug level without a level check; a table with no matching rows logs
			// zero.
			LOG.debug("Removed " + removed + " rows from " + fromTable);

			psRemove1.close();
		}

		LOG.debug("Done \"unprocess\" for " + isoDaytime);

	}
}
