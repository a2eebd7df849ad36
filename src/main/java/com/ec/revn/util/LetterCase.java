/*
 * Choice of upper or lower letter case, with NotSpecified when neither applies.
 */
package com.ec.revn.util;

public enum LetterCase {
	Upper,
	Lower,
	NotSpecified
}
