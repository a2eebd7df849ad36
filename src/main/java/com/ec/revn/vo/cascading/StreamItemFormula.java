/*
 * Evaluates an arithmetic formula over stream item values. Spaces are removed and the text is
 * split on + - * / and parentheses into operands. A numeric operand stays a literal, and any other
 * operand is resolved through the value collection to a measurement. Each operand is then replaced
 * in the text by its plain decimal string. The database evaluates the resulting expression as
 * XQuery, and the number it returns is wrapped with the target unit. The two eval variants differ
 * only in how the target unit is chosen and how operands are converted to it.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.cascading.services.IStreamItemValueService;
import com.ec.revn.vo.core.model.StreamItemValue;
import com.ec.revn.vo.core.model.Unit;
import com.ec.revn.vo.core.model.UnitGroup;
import com.ec.revn.vo.core.model.Value;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class StreamItemFormula {

    private String           formula;
    /**
     * Reference of the stream item this formula computes; the unit-group variant reads its value
     * to pick the result unit and as the context for converting operands.
     */
    private ECObjectReference calculatingStreamItem;

    public StreamItemFormula(ECObjectReference calculatingStreamItem, String formula) {
        this.calculatingStreamItem = calculatingStreamItem;
        this.formula = formula;
    }

    public String getFormula() {
        return this.formula;
    }

    /**
     * The result unit is the calculating stream item's main unit within unitGroup, and each stream
     * item operand is converted through valueService relative to that item's current value.
     * Returns null when an operand lookup throws a null or illegal-state exception, when it yields
     * no measurement, or when the database returns no number.
     */
    public Value eval(IStreamItemValueCollection valueGetter, UnitGroup unitGroup, IStreamItemValueService valueService, Connection connection) {
        // These two lines run before the try block, so a missing calculating value propagates its
        // exception instead of yielding null.
        StreamItemValue currentValue = valueGetter.get(this.calculatingStreamItem);
        Unit targetUnit = currentValue.getMainUnit(unitGroup);

        String input = this.formula.trim();
        // Splitting on single spaces and concatenating the tokens strips every space, e.g. "A + 2
        // * B" becomes "A+2*B"; other whitespace such as tabs is kept.
        StringTokenizer st = new StringTokenizer(input, " ", false);
        String trimmedInput = "";
        BigDecimal rawResult = null;
        while (st.hasMoreElements()) {
            trimmedInput += st.nextElement();
        }

        // Yields operands only, while the operators stay in trimmedInput. Adjacent delimiters such
        // as "(A" produce empty strings, which the loop skips.
        String[] arr = trimmedInput.split("\\+|\\-|\\*|\\/|\\(|\\)");
        String si = null; 
        try{ 
	        for (int i = 0; i < arr.length; i++) {
	            si = arr[i];
	            si = si.trim();
	            if(si.length() == 0){
	            	continue;
	            }
	            
	            BigDecimal solvedValue = null; 
	            
	            try{
	                // A token that parses as a double is a literal; BigDecimal.valueOf goes
	                // through the double's string form, so "2" becomes 2.0 and is written back as
	                // "2.0".
	                double val = Double.valueOf(si);
	                solvedValue = BigDecimal.valueOf(val);
	            } catch(Exception e){	            	
	            }
	                      	
	            if(solvedValue == null){
	                // Any non-numeric token is looked up as a stream item; the collection may
	                // throw IllegalStateException for an item that was not loaded, which the outer
	                // catch turns into a null result.
	                StreamItemValue meas = valueGetter.get(new ECObjectReference(null, null, si));
	                Value par = valueService.getMainValueForSIValue(unitGroup, meas, currentValue);
	                solvedValue = par.getMeasurement();
	            }
	            
	            if(solvedValue == null){
	            	return null;
	            }
	            
	            String value = solvedValue.toPlainString();
	            // The lookarounds replace the token only where it does not touch a word character
	            // or a dot, so token A leaves AB untouched and token 10 does not match inside
	            // 10.0. Pattern.quote keeps characters in the token from acting as regex syntax.
	            // replaceAll substitutes every occurrence, so a repeated operand is fully replaced
	            // on its first visit.
	            trimmedInput = trimmedInput.replaceAll("(?<![\\w.])" + Pattern.quote(si) + "(?![\\w.])", value);
	        }
        } catch(NullPointerException ne){
        	return null;
        } catch(IllegalStateException ne){
        	return null;
        }

        // In XQuery, division is written div, so each '/' is rewritten before evaluation; e.g.
        // "10.0/4.0" becomes "10.0 div 4.0" and yields 2.5.
        String sql = "select xmlquery(replace(?, '/', ' div ' ) returning content).getNumberVal() from dual";
        PreparedStatement ps = null;

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, trimmedInput);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the first row is read; if there is none, or the value is SQL NULL,
                    // rawResult stays null and the method returns null.
                    rawResult = rs.getBigDecimal(1);
                }
            }
        } catch (Exception e) {
            // Any failure to prepare or execute the statement, including an expression the
            // database rejects, surfaces as an unchecked exception rather than as null.
            throw new RuntimeException(e);
        } finally {
        	try {
				if(ps != null){
					ps.close();
				}
			} catch (SQLException e) {
				// A failure to close the statement is only printed, so it does not replace the
				// result or an exception already being thrown.
				e.printStackTrace();
			}
        }

        if (rawResult != null) {
            return new Value(rawResult, targetUnit);
        }
        return null;
    }

    /**
     * As in the unit-group variant, numbers are literals; other operands are stream item codes,
     * converted to targetUnit.
     */
    public Value eval(IStreamItemValueCollection valueGetter, Unit targetUnit, IStreamItemValueService valueService, Connection connection) {
        String input = this.formula.trim();
        StringTokenizer st = new StringTokenizer(input, " ", false);
        String trimmedInput = "";
        BigDecimal rawResult = null;
        while (st.hasMoreElements()) {
            trimmedInput += st.nextElement();
        }

        String[] arr = trimmedInput.split("\\+|\\-|\\*|\\/|\\(|\\)");
        String si = null;
        
        try{  
	        for (int i = 0; i < arr.length; i++) {
	            si = arr[i].trim();
	            if(si.length() == 0){
	            	continue;
	            }
	            String value;
	            try{
	                // Only NumberFormatException marks a non-literal here, whereas the unit-group
	                // variant catches any exception from parsing.
	                value = BigDecimal.valueOf(Double.valueOf(si)).toPlainString();
	            } catch(NumberFormatException e){
	                StreamItemValue meas = valueGetter.get(new ECObjectReference(null, null, si));
	                // The operand's value is read directly in targetUnit; a missing value or
	                // measurement raises a NullPointerException, which the outer catch maps to
	                // null.
	                value = meas.getValue(targetUnit).getMeasurement().toPlainString();
	            }
	            trimmedInput = trimmedInput.replaceAll("(?<![\\w.])" + Pattern.quote(si) + "(?![\\w.])", value);
	        }
        } catch(NullPointerException ne){
        	return null;
        } catch(IllegalStateException ne){
        	return null;
        }

        String sql = "select xmlquery(replace(?, '/', ' div ' ) returning content).getNumberVal() from dual";
        PreparedStatement ps = null;

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, trimmedInput);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    rawResult = rs.getBigDecimal(1);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
        	try {
				if(ps != null){
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }

        if (rawResult != null) {
            return new Value(rawResult, targetUnit);
        }
        return null;
    }

}
