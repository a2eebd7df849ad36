/*
 * Recalculates the forecast month values of the stream items that depend, through formulas or
 * splits, on an updated item, and writes the changed rows back. readTree fills the code-keyed row
 * map from the formula index and the value table, and calculate walks that map in insertion order,
 * so each writer reads the rows it refers to after they have been recalculated. forecastId must be
 * set before readTree, because every value read and every update binds it, and setPeriodType must
 * be given the forecast month code before calculate. The four prepared statements are created on
 * first use, shared by all calls on one instance, and released only by closePreparedStatements;
 * the connection is not closed here.
 */
package com.ec.revn.vo.cascading.legacy;

import com.ec.revn.util.Strings;
import com.ec.revn.vo.cascading.services.DbStreamItemValueService;
import com.ec.revn.vo.cascading.services.DbUnitService;
import com.ec.revn.vo.core.model.PeriodType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The legacy cascade of forecast month values. Despite its name it is a plain helper:
 * TenSeriesCascadeActionProvider reads the dependency tree of each updated stream item, merges the
 * rows by code and lets this class recalculate the writer rows and write them back for the user and
 * forecast. Rows of type READ are inputs, SELF is the updated item, WRITE are the items whose
 * formula refers to it, directly or through other writers.
 */
@Deprecated
public class TenSeriesCascadeBusinessAction {
    private Logger log = Logger.getLogger(TenSeriesCascadeBusinessAction.class);

    /**
     * Looked up with an item id, it returns the ids that readTree treats as the item's dependents;
     * it is run once per visited item in the breadth-first walk.
     */
    private static final String GET_DEPENDENTS_SQL = "SELECT object_id FROM stream_item_formula WHERE stream_item_id = ?";

    /**
     * The reverse lookup. It gives the ids that a calculated item refers to, which become READ
     * rows or constraints on the writer order.
     */
    private static final String GET_REFERENCES_SQL = "SELECT stream_item_id FROM stream_item_formula WHERE object_id = ?";

    /**
     * The version join picks the version whose daytime is on or before the value's daytime and
     * whose end date is absent or later. NVL prefers the value row's own calc_method over the
     * version's. Because of the LEFT JOIN, a value row with no matching version still comes back,
     * with a null formula.
     */
    private static final String GET_VALUE_SQL = "SELECT v.*, si.object_code, siv.formula, "
            + "NVL(v.calc_method, siv.calc_method) AS item_calc_method, siv.set_to_zero_method_mth "
            + "FROM stim_fcst_mth_value v JOIN stream_item si ON si.object_id = v.object_id "
            + "LEFT JOIN stream_item_version siv ON siv.object_id = v.object_id AND siv.daytime <= v.daytime "
            + "AND (siv.end_date IS NULL OR siv.end_date > v.daytime) "
            + "WHERE v.object_id = ? AND v.daytime = ? AND v.forecast_id = ?";

    /**
     * The 13 placeholders are bound by position in write, so the order here and in write must stay
     * the same.
     */
    private static final String UPDATE_VALUE_SQL = "UPDATE stim_fcst_mth_value SET net_volume_value = ?, "
            + "net_mass_value = ?, net_energy_value = ?, net_extra1_value = ?, net_extra2_value = ?, "
            + "net_extra3_value = ?, split_share = ?, status = ?, record_status = ?, last_updated_by = ? "
            + "WHERE object_id = ? AND daytime = ? AND forecast_id = ?";

    private Connection connection;
    private String userId;
    /**
     * Bound as the third parameter of every value read and as the last key of every update.
     */
    private String forecastId;
    /**
     * Checked only by calculate; readTree checks the code it is given instead.
     */
    private String periodType;
    /**
     * A LinkedHashMap, so iteration follows insertion: READ rows, then SELF, then the writers in
     * dependency order, which is the order calculate needs. Re-putting an existing code replaces
     * the row but keeps its first position. Through the setter a caller can supply a merged map; a
     * plain HashMap there would lose the order.
     */
    private HashMap<String, Measurement> measurements_hash = new LinkedHashMap<String, Measurement>();

    // cached statements, released by closePreparedStatements()
    private PreparedStatement dependentsStatement;
    private PreparedStatement referencesStatement;
    private PreparedStatement valueStatement;
    private PreparedStatement updateStatement;

    /**
     * Only stores the arguments. No statement is prepared until the first query.
     */
    public TenSeriesCascadeBusinessAction(Connection connection, String userId) {
        this.connection = connection;
        this.userId = userId;
    }

    public void setForecastId(String forecastId) {
        this.forecastId = forecastId;
    }

    public void setPeriodType(String periodTypeCode) {
        this.periodType = periodTypeCode;
    }

    /**
     * Returns the live map, so changes made by calculate are visible to the caller and the
     * reverse.
     */
    public HashMap<String, Measurement> getMeasurements_hash() {
        return measurements_hash;
    }

    public void setMeasurements_hash(HashMap<String, Measurement> measurements_hash) {
        this.measurements_hash = measurements_hash;
    }

    /**
     * Replaces the rows with the dependency tree of one stream item: its inputs (READ), the item
     * (SELF) and its dependents (WRITE), each writer after the writers its formula refers to. Items
     * without a value row for the daytime and forecast are left out.
     */
    public void readTree(String streamItemId, java.sql.Date daytime, String periodTypeCode) {
        // Fails before any query for a code other than the forecast month code.
        checkPeriodType(periodTypeCode);
        // Each call starts a fresh map and drops the rows of an earlier tree.
        measurements_hash = new LinkedHashMap<String, Measurement>();

        try {
            // the dependents, found by walking the formula index upwards
            Set<String> writers = new LinkedHashSet<String>();
            // Breadth-first queue. The writers set also serves as the visited set, so each
            // dependent is queried once even if several items lead to it. The updated item itself
            // is never added, so a formula cycle back to it ends the walk. Example: with B = A + 1
            // and C = B * 2, reading A gives B, reading B gives C, and reading C gives nothing, so
            // writers = [B, C].
            LinkedList<String> toVisit = new LinkedList<String>();
            toVisit.add(streamItemId);
            while (!toVisit.isEmpty()) {
                for (String dependent : readIds(getDependentsStatement(), toVisit.removeFirst())) {
                    if (!dependent.equals(streamItemId) && writers.add(dependent)) {
                        toVisit.add(dependent);
                    }
                }
            }

            // the items that the item and its dependents refer to
            Map<String, List<String>> references = new HashMap<String, List<String>>();
            Set<String> readers = new LinkedHashSet<String>();
            // The updated item goes first, followed by the writers. Each of them has its
            // references read exactly once, and those results are kept in references for the
            // ordering step.
            List<String> calculated = new ArrayList<String>(writers);
            calculated.add(0, streamItemId);
            for (String id : calculated) {
                references.put(id, readIds(getReferencesStatement(), id));
                for (String reference : references.get(id)) {
                    // References outside the calculated set are plain inputs. Example: for B = A +
                    // X with A the updated item, X becomes a READ row while A does not.
                    if (!calculated.contains(reference)) {
                        readers.add(reference);
                    }
                }
            }

            // a writer comes after every writer it refers to; a cycle keeps the order found
            List<String> orderedWriters = new ArrayList<String>();
            // Seeded with the updated item so that references to it never block a writer.
            Set<String> placed = new LinkedHashSet<String>();
            placed.add(streamItemId);
            boolean progress = true;
            // Each pass places every unplaced writer whose writer references are all placed. A
            // writer placed earlier in a pass can unblock a later one in the same pass. Example:
            // with writers [C, B] and C referring to B, the first pass skips C and places B, and
            // the second pass places C, giving [B, C]. The loop stops when every writer is placed
            // or a pass places none.
            while (orderedWriters.size() < writers.size() && progress) {
                progress = false;
                for (String writer : writers) {
                    if (!placed.contains(writer) && placedAll(references.get(writer), writers, placed)) {
                        orderedWriters.add(writer);
                        placed.add(writer);
                        progress = true;
                    }
                }
            }
            // Writers left over by a cycle go last, in the order the walk found them.
            for (String writer : writers) {
                if (!placed.contains(writer)) {
                    orderedWriters.add(writer);
                }
            }

            // Inserting in this order fixes the iteration order of the map. addMeasurement skips
            // ids that have no value row.
            for (String id : readers) {
                addMeasurement(id, "READ", daytime, periodTypeCode);
            }
            addMeasurement(streamItemId, "SELF", daytime, periodTypeCode);
            for (String id : orderedWriters) {
                addMeasurement(id, "WRITE", daytime, periodTypeCode);
            }
        } catch (SQLException e) {
            // The SQLException is logged together with its stack trace, while the CascadeException
            // carries only the message text.
            String msg = "Failed to read the cascade tree of stream item '" + streamItemId + "': " + e.getMessage();
            log.error(msg, e);
            throw new CascadeException(msg);
        }
    }

    /**
     * Recalculates every writer row in the order of the rows, by formula or split share, and the
     * other units of a SELF row whose conversion factors have a source. Rows that have changed are
     * written back for the user and forecast.
     */
    public void calculate() {
        // Uses the field, so setPeriodType must have been called with the forecast month code
        // first.
        checkPeriodType(periodType);
        for (Measurement m : measurements_hash.values()) {
            // Any type that neither starts with READ nor equals SELF is recalculated as a writer.
            // Inputs and the updated item only get their other units derived, and only when
            // selfUpdate() returns true.
            if (!m.getType().startsWith("READ") && !m.getType().equals("SELF")) {
                calculateWriter(m);
            } else if (m.selfUpdate()) {
                convertOtherUnits(m);
                m.setIsCalculated(true);
            }

            // Rows that were not marked calculated are not written. These include inputs without
            // selfUpdate, writers with another calc method, and splits without a source or share.
            // A calculated row is written only when update() returns true, after fixNullNetValues
            // has run.
            if (m.isCalculated()) {
                m.fixNullNetValues();
                if (m.update()) {
                    write(m);
                }
            }
            m.debugMeasurement("[" + m.getType() + "] ");
        }
    }

    public void closePreparedStatements() {
        // A failing close is logged and the remaining statements are still closed. The fields are
        // then cleared, so a later call prepares fresh statements and a second call does nothing.
        for (PreparedStatement statement : new PreparedStatement[] { dependentsStatement, referencesStatement,
                valueStatement, updateStatement }) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.warn("Failed to close statement", e);
                }
            }
        }
        dependentsStatement = null;
        referencesStatement = null;
        valueStatement = null;
        updateStatement = null;
    }

    private void checkPeriodType(String periodTypeCode) {
        // A null code fails here as well, since the comparison runs on the enum's code.
        if (!PeriodType.ForecastMonth.getCode().equals(periodTypeCode)) {
            throw new CascadeException("Period type '" + periodTypeCode + "' is not supported by the ten series cascade");
        }
    }

    /**
     * Only references that are themselves writers can block. Readers and the updated item count as
     * satisfied. The list is never null for a writer, because every writer's references were read
     * at 419.
     */
    private static boolean placedAll(List<String> references, Set<String> writers, Set<String> placed) {
        for (String reference : references) {
            if (writers.contains(reference) && !placed.contains(reference)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the id as the first parameter and collects the first column of every row. The result
     * set is closed even when reading fails, but the statement stays open for reuse.
     */
    private List<String> readIds(PreparedStatement statement, String id) throws SQLException {
        List<String> ids = new ArrayList<String>();
        statement.setString(1, id);
        ResultSet rs = statement.executeQuery();
        try {
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        } finally {
            rs.close();
        }
        return ids;
    }

    private void addMeasurement(String objectId, String type, java.sql.Date daytime, String periodTypeCode)
            throws SQLException {
        // Binds object, daytime and forecast. Only the first row of the result is read.
        PreparedStatement statement = getValueStatement();
        statement.setString(1, objectId);
        statement.setDate(2, daytime);
        statement.setString(3, forecastId);
        ResultSet rs = statement.executeQuery();
        try {
            if (!rs.next()) {
                log.debug("No forecast value for stream item '" + objectId + "' on " + daytime);
                return;
            }
            Measurement m = new Measurement();
            m.setType(type);
            m.setObjectId(objectId);
            // The map key is the object code, not the id. Formula operands and split sources are
            // looked up by this code.
            m.setCode(rs.getString("object_code"));
            m.setDaytime(rs.getDate("daytime"));
            m.setPeriod(periodTypeCode);
            m.setFormula(Strings.emptyIfNull(rs.getString("formula")));
            m.setCalcMethod(Strings.emptyIfNull(rs.getString("item_calc_method")));
            m.setConversionMethod(Strings.emptyIfNull(rs.getString("conversion_method")));
            m.setMasterUomGroup(Strings.emptyIfNull(rs.getString("master_uom_group")));
            m.setVolumeUom(Strings.emptyIfNull(rs.getString("volume_uom_code")));
            m.setMassUom(Strings.emptyIfNull(rs.getString("mass_uom_code")));
            m.setEnergyUom(Strings.emptyIfNull(rs.getString("energy_uom_code")));
            m.setExtra1Uom(Strings.emptyIfNull(rs.getString("extra1_uom_code")));
            m.setExtra2Uom(Strings.emptyIfNull(rs.getString("extra2_uom_code")));
            m.setExtra3Uom(Strings.emptyIfNull(rs.getString("extra3_uom_code")));
            // Must follow the unit setters. Any master group other than V, M or E gives a null
            // master unit.
            m.setMasterUom(getUom(m, m.getMasterUomGroup()));
            // The values may be null; calculateWriter and the conversions pass nulls through as
            // missing.
            m.setNetVolumeValue(rs.getBigDecimal("net_volume_value"));
            m.setNetMassValue(rs.getBigDecimal("net_mass_value"));
            m.setNetEnergyValue(rs.getBigDecimal("net_energy_value"));
            m.setNetExtra1Value(rs.getBigDecimal("net_extra1_value"));
            m.setNetExtra2Value(rs.getBigDecimal("net_extra2_value"));
            m.setNetExtra3Value(rs.getBigDecimal("net_extra3_value"));
            m.setSplitShare(rs.getBigDecimal("split_share"));
            // The conversion factors and their units are kept as read, without
            // Strings.emptyIfNull; convert treats a null or empty unit alike.
            m.setDensity(rs.getBigDecimal("density"));
            m.setDensityMassUOM(rs.getString("density_mass_uom"));
            m.setDensityVolumeUOM(rs.getString("density_volume_uom"));
            m.setGCV(rs.getBigDecimal("gcv"));
            m.setGCVEnergyUOM(rs.getString("gcv_energy_uom"));
            m.setGCVVolumeUOM(rs.getString("gcv_volume_uom"));
            m.setMCV(rs.getBigDecimal("mcv"));
            m.setMCVEnergyUOM(rs.getString("mcv_energy_uom"));
            m.setMCVMassUOM(rs.getString("mcv_mass_uom"));
            m.setBoeFactor(rs.getBigDecimal("boe_factor"));
            m.setBoeFromUom(rs.getString("boe_from_uom_code"));
            m.setBoeUom(rs.getString("boe_to_uom_code"));
            m.setDensitySourceId(rs.getString("density_source_id"));
            m.setGcvSourceId(rs.getString("gcv_source_id"));
            m.setMcvSourceId(rs.getString("mcv_source_id"));
            m.setBoeSourceId(rs.getString("boe_source_id"));
            m.setStatus(rs.getString("status"));
            m.setRecordStatus(rs.getString("record_status"));
            m.setSetToZeroMethod(rs.getString("set_to_zero_method_mth"));
            measurements_hash.put(m.getCode(), m);
        } finally {
            rs.close();
        }
    }

    /**
     * FO items evaluate their formula, SK and EK items take their share of the source item named by
     * the formula (an SK formula "SOURCE*SHARE" also gives the share). Other calculation methods are
     * not recalculated.
     */
    private void calculateWriter(Measurement m) {
        // Collects every row the result was taken from, duplicates included, for decideStatus.
        List<Measurement> inputs = new ArrayList<Measurement>();
        String calcMethod = m.getCalcMethod();

        if ("FO".equals(calcMethod)) {
            m.setNetMasterValue(evaluate(m.getFormula(), m, m.getMasterUomGroup(), m.getMasterUom(), inputs));
            // With CALCULATED, each other unit is evaluated from the inputs' own values in that
            // unit rather than converted from the master value. Extra units are evaluated with no
            // group, so each operand uses the input's value in that exact unit.
            if ("CALCULATED".equals(m.getConversionMethod())) {
                for (String group : new String[] { m.getSecondUomGroup(), m.getThirdUomGroup() }) {
                    if (!Strings.isNullOrEmpty(getUom(m, group))) {
                        setValue(m, group, evaluate(m.getFormula(), m, group, getUom(m, group), inputs));
                    }
                }
                for (int i = 1; i <= 3; i++) {
                    if (!Strings.isNullOrEmpty(getExtraUom(m, i))) {
                        setExtraValue(m, i, evaluate(m.getFormula(), m, null, getExtraUom(m, i), inputs));
                    }
                }
            }
        } else if ("SK".equals(calcMethod) || "EK".equals(calcMethod)) {
            // Example: the SK formula "GAS_A*0.4" has its star at index 5, so the share evaluates
            // to 0.4 and the source becomes "GAS_A". The share may itself be an expression of
            // codes. For EK the whole formula is the source code, and the split share stored on
            // the row is used as is.
            String source = m.getFormula();
            int starIndex = source.indexOf("*");
            if ("SK".equals(calcMethod) && starIndex >= 0) {
                m.setSplitShare(evaluate(source.substring(starIndex + 1), m, m.getMasterUomGroup(), m.getMasterUom(), inputs));
                source = source.substring(0, starIndex);
            }
            // Trimmed because the source is a map key, while evaluate already skips spaces.
            Measurement sourceRow = measurements_hash.get(source.trim());
            // Returning here skips setIsCalculated, so the row is neither recalculated nor
            // written.
            if (sourceRow == null || m.getSplitShare() == null) {
                log.debug("No source or split share for stream item '" + m.getCode() + "', it is not split");
                return;
            }
            inputs.add(sourceRow);
            // Example: a source master value of 1000 in the row's master unit with a share of 0.4
            // gives 400. If the source's unit differs, its value is converted to the row's unit
            // first.
            m.setNetMasterValue(share(getValueIn(sourceRow, m.getMasterUomGroup(), m.getMasterUom(), m), m));
            if ("CALCULATED".equals(m.getConversionMethod())) {
                for (String group : new String[] { m.getSecondUomGroup(), m.getThirdUomGroup() }) {
                    if (!Strings.isNullOrEmpty(getUom(m, group))) {
                        setValue(m, group, share(getValueIn(sourceRow, group, getUom(m, group), m), m));
                    }
                }
                for (int i = 1; i <= 3; i++) {
                    if (!Strings.isNullOrEmpty(getExtraUom(m, i))) {
                        // Extra units take the source's value in exactly that unit, with no
                        // conversion.
                        setExtraValue(m, i, share(sourceRow.getValueByUom(getExtraUom(m, i)), m));
                    }
                }
            }
        } else {
            // Other calc methods leave the row uncalculated, so calculate does not write it.
            return;
        }

        // With CONVERSION_FACTOR, only the master value was recalculated above, and the other
        // units are derived from it.
        if ("CONVERSION_FACTOR".equals(m.getConversionMethod())) {
            convertOtherUnits(m);
        }
        decideStatus(m, inputs);
        m.setIsCalculated(true);
    }

    /**
     * A missing value stays missing. The split share is non-null here, because the SK/EK branch
     * returned earlier when it was null.
     */
    private static BigDecimal share(BigDecimal value, Measurement m) {
        return value == null ? null : value.multiply(m.getSplitShare());
    }

    /**
     * Evaluates + - * / and parentheses over numbers and stream item codes. A code stands for that
     * item's value in the unit group (converted to the given unit) or, without a group, in the
     * given unit. Null when an operand has no value.
     */
    private BigDecimal evaluate(String formula, Measurement m, String group, String uom, List<Measurement> inputs) {
        // The appended space flushes the last operand. Example: "A + 2*(B-1)" becomes [valueA,
        // "+", 2, "*", "(", valueB, "-", 1, ")"]. An operand is first tried as a number and
        // otherwise looked up as a code. An unknown code or an operand with no value makes the
        // whole result null, and so does an empty or blank formula.
        List<Object> tokens = new ArrayList<Object>();
        StringBuilder operand = new StringBuilder();
        for (char c : (formula + " ").toCharArray()) {
            if ("+-*/() ".indexOf(c) < 0) {
                operand.append(c);
                continue;
            }
            if (operand.length() > 0) {
                BigDecimal value;
                try {
                    value = new BigDecimal(operand.toString());
                } catch (NumberFormatException e) {
                    Measurement input = measurements_hash.get(operand.toString());
                    if (input == null) {
                        return null;
                    }
                    inputs.add(input);
                    // With a group, the input's value in that group is converted to the requested
                    // unit for the calculated row's object and daytime.
                    value = group == null ? input.getValueByUom(uom) : getValueIn(input, group, uom, m);
                }
                if (value == null) {
                    return null;
                }
                tokens.add(value);
                operand.setLength(0);
            }
            if (c != ' ') {
                tokens.add(String.valueOf(c));
            }
        }
        if (tokens.isEmpty()) {
            return null;
        }

        try {
            // A one-element array holds the read position shared by sum, product and factor.
            // Leftover tokens are an error. Example: "A B" stops at position 1 of 2. Malformed
            // input surfaces as a runtime exception: a trailing operator reads past the end, an
            // operator where a number belongs fails the cast in factor, and division by zero
            // throws ArithmeticException. Each of these becomes a CascadeException naming the
            // formula and the item.
            int[] position = { 0 };
            BigDecimal result = sum(tokens, position);
            if (position[0] != tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + tokens.get(position[0]) + "'");
            }
            return result;
        } catch (RuntimeException e) {
            throw new CascadeException("Cannot evaluate formula '" + formula + "' of stream item '" + m.getCode()
                    + "': " + e.getMessage());
        }
    }

    /**
     * Lowest precedence, evaluated left to right. Example: "10-2-3" gives (10-2)-3 = 5.
     */
    private static BigDecimal sum(List<Object> tokens, int[] position) {
        BigDecimal result = product(tokens, position);
        while (position[0] < tokens.size() && ("+".equals(tokens.get(position[0])) || "-".equals(tokens.get(position[0])))) {
            boolean add = "+".equals(tokens.get(position[0]++));
            BigDecimal value = product(tokens, position);
            result = add ? result.add(value) : result.subtract(value);
        }
        return result;
    }

    /**
     * Multiplication is exact. Division rounds HALF_EVEN to MAX_SCALE decimal places, so "1/3"
     * gives 0.333… to that scale, and a zero divisor throws.
     */
    private static BigDecimal product(List<Object> tokens, int[] position) {
        BigDecimal result = factor(tokens, position);
        while (position[0] < tokens.size() && ("*".equals(tokens.get(position[0])) || "/".equals(tokens.get(position[0])))) {
            boolean multiply = "*".equals(tokens.get(position[0]++));
            BigDecimal value = factor(tokens, position);
            result = multiply ? result.multiply(value)
                    : result.divide(value, DbStreamItemValueService.MAX_SCALE, RoundingMode.HALF_EVEN);
        }
        return result;
    }

    /**
     * A unary minus applies to the next factor only. Example: "-2*3" is (-2)*3, and "--2" is 2. A
     * parenthesis starts a full sum that must be closed by ")".
     */
    private static BigDecimal factor(List<Object> tokens, int[] position) {
        Object token = tokens.get(position[0]++);
        if ("-".equals(token)) {
            return factor(tokens, position).negate();
        }
        if ("(".equals(token)) {
            BigDecimal result = sum(tokens, position);
            if (!")".equals(tokens.get(position[0]++))) {
                throw new IllegalArgumentException("')' expected");
            }
            return result;
        }
        return (BigDecimal) token;
    }

    /**
     * ACCRUAL when any input is ACCRUAL, else FINAL; the record status is that of the last input
     * that is V or A, else P.
     */
    private static void decideStatus(Measurement m, List<Measurement> inputs) {
        String status = "FINAL";
        String recordStatus = "P";
        for (Measurement input : inputs) {
            // Skips a formula operand that is the row itself. Example: inputs with record statuses
            // V, then A, then P give A. With no inputs, such as a formula of numbers only, the
            // result is FINAL and P.
            if (input == m) {
                continue;
            }
            if ("ACCRUAL".equals(input.getStatus())) {
                status = "ACCRUAL";
            }
            if ("V".equals(input.getRecordStatus()) || "A".equals(input.getRecordStatus())) {
                recordStatus = input.getRecordStatus();
            }
        }
        m.setStatus(status);
        m.setRecordStatus(recordStatus);
    }

    /**
     * Derives the second and third unit groups from the master value with density, GCV and MCV (a
     * BOE energy unit with the BOE factor), and the extra units by unit conversion or BOE factor.
     */
    private void convertOtherUnits(Measurement m) {
        // The second and third groups are filled before the extras, so the extras use the freshly
        // derived group values.
        for (String group : new String[] { m.getSecondUomGroup(), m.getThirdUomGroup() }) {
            String uom = getUom(m, group);
            if (Strings.isNullOrEmpty(uom)) {
                continue;
            }
            if ("E".equals(group) && Measurement.isBOEUnit(uom)) {
                setValue(m, group, getBoeValue(m, uom));
            } else {
                setValue(m, group, getAcrossValue(m, group));
            }
        }
        for (int i = 1; i <= 3; i++) {
            String uom = getExtraUom(m, i);
            if (Strings.isNullOrEmpty(uom)) {
                continue;
            }
            if (Measurement.isBOEUnit(uom)) {
                setExtraValue(m, i, getBoeValue(m, uom));
            } else {
                // Finds the group of the extra unit, then converts the row's value in that group
                // from the group's unit to the extra unit. A group other than V, M or E gives no
                // value, and the extra becomes null.
                String group = DbUnitService.GetUomGroupQuery.getOne(connection, uom);
                BigDecimal value = getValue(m, group);
                setExtraValue(m, i, value == null ? null : convert(value, getUom(m, group), uom, m));
            }
        }
    }

    /**
     * Volume = Mass / Density, Mass = Volume * Density, Energy = Volume * GCV, Volume = Energy / GCV,
     * Energy = Mass * MCV, Mass = Energy / MCV, each in the factor's units. Without a factor the
     * stored value stays; without a master value there is none.
     */
    private BigDecimal getAcrossValue(Measurement m, String group) {
        // A pair not listed below, including a group equal to the master group, keeps the stored
        // value.
        String master = m.getMasterUomGroup();
        BigDecimal factor;
        String factorFromUom;
        String factorToUom;
        boolean divide;
        if ("V".equals(master) && "M".equals(group)) {
            factor = m.getDensity();
            factorFromUom = m.getDensityVolumeUOM();
            factorToUom = m.getDensityMassUOM();
            divide = false;
        } else if ("M".equals(master) && "V".equals(group)) {
            factor = m.getDensity();
            factorFromUom = m.getDensityMassUOM();
            factorToUom = m.getDensityVolumeUOM();
            divide = true;
        } else if ("V".equals(master) && "E".equals(group)) {
            factor = m.getGCV();
            factorFromUom = m.getGCVVolumeUOM();
            factorToUom = m.getGCVEnergyUOM();
            divide = false;
        } else if ("E".equals(master) && "V".equals(group)) {
            factor = m.getGCV();
            factorFromUom = m.getGCVEnergyUOM();
            factorToUom = m.getGCVVolumeUOM();
            divide = true;
        } else if ("M".equals(master) && "E".equals(group)) {
            factor = m.getMCV();
            factorFromUom = m.getMCVMassUOM();
            factorToUom = m.getMCVEnergyUOM();
            divide = false;
        } else if ("E".equals(master) && "M".equals(group)) {
            factor = m.getMCV();
            factorFromUom = m.getMCVEnergyUOM();
            factorToUom = m.getMCVMassUOM();
            divide = true;
        } else {
            return getValue(m, group);
        }

        // Without a master value the derived value is null, which clears the stored one.
        if (m.getNetMasterValue() == null) {
            return null;
        }
        // A missing factor, or a zero one when dividing, keeps the stored value. Multiplying by
        // zero gives zero.
        if (factor == null || (divide && factor.signum() == 0)) {
            return getValue(m, group);
        }
        // Example: a master value of 100 m3 with density 0.8 t per m3 is first brought to the
        // factor's volume unit (unchanged if already m3). Multiplying gives 80 in t, which is then
        // converted to the row's mass unit.
        BigDecimal base = convert(m.getNetMasterValue(), m.getMasterUom(), factorFromUom, m);
        if (base == null) {
            return getValue(m, group);
        }
        BigDecimal result = divide ? base.divide(factor, DbStreamItemValueService.MAX_SCALE, RoundingMode.HALF_EVEN)
                : base.multiply(factor);
        return convert(result, factorToUom, getUom(m, group), m);
    }

    private BigDecimal getBoeValue(Measurement m, String boeUom) {
        // Passes all six values with their units, turning empty units into null, together with the
        // BOE source unit, the target unit and the factor. The query returns the value.
        return DbStreamItemValueService.GetBOEStimValueQuery.getOne(connection, m.getObjectId(), m.getDaytime(),
                m.getNetVolumeValue(), nullIfEmpty(m.getVolumeUom()), m.getNetMassValue(), nullIfEmpty(m.getMassUom()),
                m.getNetEnergyValue(), nullIfEmpty(m.getEnergyUom()), m.getNetExtra1Value(),
                nullIfEmpty(m.getExtra1Uom()), m.getNetExtra2Value(), nullIfEmpty(m.getExtra2Uom()),
                m.getNetExtra3Value(), nullIfEmpty(m.getExtra3Uom()), nullIfEmpty(m.getBoeFromUom()), boeUom,
                m.getBoeFactor());
    }

    /**
     * The input's value in the unit group, converted to the unit for the calculated row.
     */
    private BigDecimal getValueIn(Measurement input, String group, String uom, Measurement m) {
        // The input's own unit for the group is the source unit. The conversion runs for the
        // calculated row's object and daytime.
        BigDecimal value = getValue(input, group);
        return value == null ? null : convert(value, getUom(input, group), uom, m);
    }

    private BigDecimal convert(BigDecimal value, String fromUom, String toUom, Measurement m) {
        // A missing unit on either side, or the same unit on both, returns the value unchanged
        // without a query.
        if (Strings.isNullOrEmpty(fromUom) || Strings.isNullOrEmpty(toUom) || fromUom.equals(toUom)) {
            return value;
        }
        return DbUnitService.ConvertForecastUnitQuery.getOne(connection, value, fromUom, toUom, m.getObjectId(),
                m.getDaytime());
    }

    private static String nullIfEmpty(String value) {
        return Strings.replaceNullOrEmpty(value, null);
    }

    /**
     * Any group other than V, M or E, including null, has no unit.
     */
    private static String getUom(Measurement m, String group) {
        if ("V".equals(group))
            return m.getVolumeUom();
        if ("M".equals(group))
            return m.getMassUom();
        if ("E".equals(group))
            return m.getEnergyUom();
        return null;
    }

    private static BigDecimal getValue(Measurement m, String group) {
        if ("V".equals(group))
            return m.getNetVolumeValue();
        if ("M".equals(group))
            return m.getNetMassValue();
        if ("E".equals(group))
            return m.getNetEnergyValue();
        return null;
    }

    /**
     * A group other than V, M or E is ignored.
     */
    private static void setValue(Measurement m, String group, BigDecimal value) {
        if ("V".equals(group))
            m.setNetVolumeValue(value);
        else if ("M".equals(group))
            m.setNetMassValue(value);
        else if ("E".equals(group))
            m.setNetEnergyValue(value);
    }

    /**
     * Any index other than 1 or 2 means extra 3; callers pass only 1 to 3.
     */
    private static String getExtraUom(Measurement m, int i) {
        return i == 1 ? m.getExtra1Uom() : i == 2 ? m.getExtra2Uom() : m.getExtra3Uom();
    }

    private static void setExtraValue(Measurement m, int i, BigDecimal value) {
        if (i == 1)
            m.setNetExtra1Value(value);
        else if (i == 2)
            m.setNetExtra2Value(value);
        else
            m.setNetExtra3Value(value);
    }

    private void write(Measurement m) {
        try {
            PreparedStatement statement = getUpdateStatement();
            // The parameter positions follow UPDATE_VALUE_SQL, with userId as last_updated_by and
            // the row's object and daytime with forecastId as the key. No commit is issued here.
            statement.setBigDecimal(1, m.getNetVolumeValue());
            statement.setBigDecimal(2, m.getNetMassValue());
            statement.setBigDecimal(3, m.getNetEnergyValue());
            statement.setBigDecimal(4, m.getNetExtra1Value());
            statement.setBigDecimal(5, m.getNetExtra2Value());
            statement.setBigDecimal(6, m.getNetExtra3Value());
            statement.setBigDecimal(7, m.getSplitShare());
            statement.setString(8, m.getStatus());
            statement.setString(9, m.getRecordStatus());
            statement.setString(10, userId);
            statement.setString(11, m.getObjectId());
            statement.setDate(12, m.getDaytime());
            statement.setString(13, forecastId);
            statement.executeUpdate();
        } catch (SQLException e) {
            String msg = "Failed to write the forecast value of stream item '" + m.getCode() + "': " + e.getMessage();
            log.error(msg, e);
            throw new CascadeException(msg);
        }
    }

    private PreparedStatement getDependentsStatement() throws SQLException {
        // Each statement is prepared once and reused by later calls until closePreparedStatements
        // clears it.
        if (dependentsStatement == null)
            dependentsStatement = connection.prepareStatement(GET_DEPENDENTS_SQL);
        return dependentsStatement;
    }

    private PreparedStatement getReferencesStatement() throws SQLException {
        if (referencesStatement == null)
            referencesStatement = connection.prepareStatement(GET_REFERENCES_SQL);
        return referencesStatement;
    }

    private PreparedStatement getValueStatement() throws SQLException {
        if (valueStatement == null)
            valueStatement = connection.prepareStatement(GET_VALUE_SQL);
        return valueStatement;
    }

    private PreparedStatement getUpdateStatement() throws SQLException {
        if (updateStatement == null)
            updateStatement = connection.prepareStatement(UPDATE_VALUE_SQL);
        return updateStatement;
    }
}
