package com.ec.revn.util;

/**
 * Represents the sorting direction of a sequence of elements.
 */
public enum SortingDirection {

    /**
     * Smallest item appears first.
     */
    Ascending(1),

    /**
     * Largest item appears first.
     */
    Descending(-1);


    //--------------------------- State and Logic -------------------------------

    private int compareResultConvertVal;

    /**
     * The stored factor is 1 or -1 and is multiplied into each comparison result.
     */
    private SortingDirection(int compareResultConvertVal) {
        this.compareResultConvertVal = compareResultConvertVal;
    }

    private int getCompareResultConvertVal() { return this.compareResultConvertVal; }

    /**
     * Apply effect of this sorting direction on result of a comparison operation.
     *
     * @param compareResult Sort operation like <code>val1.compareTo(val2)</code>
     *                      or equivalent where <code>compareResult = val1 op val2</code>
     *                      and <code>op</code> is some operator
     * @return converted value of <code>compareResult</code> that would form an
     * equivalence when the original <code>compareResult</code> was granted
     * to a less-than or greater-than operation like
     * <code>convertedVal1 op convertedVal2</code>.
     */
    public int decorateCompareResult(int compareResult) {
        // Descending flips the sign, so a compareTo result of 3 becomes -3 and 0 stays 0; the
        // magnitude is kept.
        return compareResult * this.getCompareResultConvertVal();
    }

}
