/*
 * Names the left or right side; NullValueSortingOption uses it to mark the null operand.
 */
package com.ec.revn.util;

public enum LeftRight {
	Left,
	Right
}
