package com.ec.revn.util;

public enum NullValueSortingOption {
	/**
	 * Special behavior where the Null represents the largest possible value.
	 */
	ConsiderNullAsBiggest(1),

	/**
	 * Special behavior where the Null represents the smallest possible value.
	 */
	ConsiderNullAsSmallest(-1);

	private int compareValue;

	private NullValueSortingOption(int compareValue) {
		this.compareValue = compareValue;
	}

	/**
	 * For ConsiderNullAsBiggest, a null on the Left gives 1 and a null on the Right gives -1.
	 */
	public int getCompareValue(LeftRight nullItem) {
		Guard.ensureArgumentIsNotNull("nullItem", nullItem);
		return nullItem == LeftRight.Left ? compareValue : compareValue * -1;
	}
}
